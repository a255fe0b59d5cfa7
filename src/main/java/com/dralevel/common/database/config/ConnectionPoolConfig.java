/*
 * Immutable holder for connection pool settings read from Spring Environment properties under
 * datasource.connection-pool. Lombok @Value generates the getters and the all-args constructor,
 * and @With returns adjusted copies instead of mutating.
 */
package com.dralevel.common.database.config;

import lombok.Value;
import lombok.With;

import org.springframework.core.env.Environment;

@With
@Value
public class ConnectionPoolConfig {
    Long connectionTimeout;
    Long idleTimeout;
    Integer minimumIdle;
    Integer maximumPoolSize;
    Long maxLifeTime;
    String name;

    /**
     * Arguments must follow field declaration order, because that is the order of the Lombok
     * constructor's parameters. No defaults are passed, so any property missing from the
     * environment stays null.
     */
    public static ConnectionPoolConfig fromEnvironment(Environment environment) {
        return new ConnectionPoolConfig(
                environment.getProperty("datasource.connection-pool.connection-timeout", Long.class),
                environment.getProperty("datasource.connection-pool.idle-timeout", Long.class),
                environment.getProperty("datasource.connection-pool.minimum-idle", Integer.class),
                environment.getProperty("datasource.connection-pool.max-pool-size", Integer.class),
                environment.getProperty("datasource.connection-pool.max-lifetime", Long.class),
                environment.getProperty("datasource.connection-pool.name", String.class)
        );
    }
}
