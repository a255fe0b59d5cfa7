/*
 * Immutable migration settings read from datasource.migration properties; baselineOnMigrate falls
 * back to false when unset, while a missing baselineVersion stays null.
 */
package com.dralevel.common.database.config;

import lombok.Value;
import lombok.With;

import org.springframework.core.env.Environment;

@With
@Value
public class MigrationConfig {
    boolean baselineOnMigrate;
    String baselineVersion;

    public static MigrationConfig fromEnvironment(Environment environment) {
        return new MigrationConfig(
                environment.getProperty("datasource.migration.baseline-on-migrate", Boolean.class, false),
                environment.getProperty("datasource.migration.baseline-version", String.class)
        );
    }
}
