/*
 * Checks that getAsProperties keeps only names starting with the given key, takes each value from
 * the highest source and resolves placeholders, and that a null key keeps every name.
 */
package com.dralevel.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

class EnvironmentUtilsTest {

    @Test
    void getAsPropertiesKeepsTheNamesWithTheKeyAndTheResolvedValues() {
        var environment = new StandardEnvironment();
        environment.getPropertySources().addFirst(new MapPropertySource("low", Map.of("app.name", "hidden")));
        environment.getPropertySources().addFirst(new MapPropertySource("high",
                Map.of("app.name", "shop", "app.url", "${app.name}/home", "other", "x")));

        var properties = EnvironmentUtils.getAsProperties(environment, "app.");
        // app.url resolves against shop, the high source's value, not against hidden.
        assertEquals(Map.of("app.name", "shop", "app.url", "shop/home"), properties);

        assertEquals("x", EnvironmentUtils.getAsProperties(environment, null).getProperty("other"));
    }
}
