package com.dralevel.common.utils;

import java.util.Arrays;
import java.util.Properties;
import java.util.stream.StreamSupport;

import org.springframework.core.env.AbstractEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MutablePropertySources;

public class EnvironmentUtils {

    /**
     * Loads all the properties from the specified {@link Environment} instance
     * into the {@link Properties} instance.
     *
     * @param environment the {@link Environment} instance
     * @param key an optional key prefix for searching specific properties.
     * @return A (possibly empty) {@link Properties} instance with the properties found
     */
    public static Properties getAsProperties(Environment environment, String key ) {
        Properties properties = new Properties();
        // The environment must be an AbstractEnvironment, because only that type exposes its
        // property sources.
        MutablePropertySources mutablePropertySources = ((AbstractEnvironment) environment).getPropertySources();
        // Only enumerable sources can list their names, so other sources are skipped. Each value
        // is read back through the environment, so a name found in several sources gets the one
        // value the environment resolves for it. A null key keeps every name.
        StreamSupport.stream(mutablePropertySources.spliterator(),false)
                .filter(ps -> ps instanceof EnumerablePropertySource)
                .map(ps -> ((EnumerablePropertySource<?>) ps).getPropertyNames())
                .flatMap(Arrays::stream)
                .filter(propertyName -> (key == null || propertyName.startsWith(key)))
                .forEach(propName -> properties.setProperty(propName, environment.getProperty(propName)));
        return properties;
    }
}
