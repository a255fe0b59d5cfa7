/*
 * Shared fixtures for the database tests: a property map for each server, a Spring Environment
 * built from such a map, a helper that drops and recreates a database, and a Hibernate entity
 * manager factory over a data source. Tests usually call properties, adjust the map, then pass it
 * to freshDatabase, whose Database is built through environment and Database.fromEnvironment.
 */
package com.dralevel.common.database;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

/**
 * The servers that .ci/run starts on localhost, and the users it makes there.
 */
public class TestDatabases {

    /**
     * The password of the common user on MariaDB; Postgres uses the postgres user with password
     * postgres.
     */
    public static final String MARIADB_PASSWORD = "common-secret";

    /**
     * The MariaDB password encrypted with the key that surefire puts in PASSWORD_ENCRYPTION_KEY.
     */
    public static final String ENCRYPTED_MARIADB_PASSWORD = "y1GLR9K+WnXtXfDp6pLQX78xlujP1AJECzLzlhVWaeQ=";

    /**
     * The datasource.* properties of the given database with migrations turned on.
     */
    public static Map<String, Object> properties(DbType type, String database) {
        var postgres = type == DbType.POSTGRES;
        var properties = new HashMap<String, Object>();
        properties.put("datasource.type", postgres ? "postgres" : "mysql");
        properties.put("datasource.host", "localhost");
        properties.put("datasource.port", postgres ? "5432" : "3306");
        properties.put("datasource.database", database);
        properties.put("datasource.user", postgres ? "postgres" : "common");
        properties.put("datasource.password", postgres ? "postgres" : MARIADB_PASSWORD);
        // noDDL false lets openDataSource run migrations; tests that need validation only remove
        // or change it.
        properties.put("datasource.noDDL", "false");
        return properties;
    }

    public static Environment environment(Map<String, Object> properties) {
        var environment = new StandardEnvironment();
        // addFirst gives the map the highest precedence, above the system properties and
        // environment variables of StandardEnvironment.
        environment.getPropertySources().addFirst(new MapPropertySource("test", properties));
        return environment;
    }

    /**
     * Drops the database, then creates it anew from the properties.
     */
    public static Database freshDatabase(Map<String, Object> properties) throws SQLException {
        var type = DbType.fromString((String) properties.get("datasource.type"));
        // Connects outside the target database: Postgres to its postgres maintenance database,
        // MariaDB with no database selected.
        var url = type == DbType.POSTGRES ? "jdbc:postgresql://localhost:5432/postgres" : "jdbc:mariadb://localhost:3306";
        try (var connection = DriverManager.getConnection(url, (String) properties.get("datasource.user"),
                (String) properties.get("datasource.password"));
             var statement = connection.createStatement()) {
            // The name is concatenated into the SQL, so it must be a plain identifier; with
            // (force) makes Postgres end other sessions still on the database.
            statement.execute("drop database if exists " + properties.get("datasource.database")
                    + (type == DbType.POSTGRES ? " with (force)" : ""));
        }
        // Creation goes through Database itself, so the recreated database gets the settings under
        // test.
        var database = Database.fromEnvironment(environment(properties));
        database.create();
        return database;
    }

    /**
     * A Hibernate EntityManagerFactory built by Spring for the entities in the given package.
     */
    public static EntityManagerFactory entityManagerFactory(DataSource dataSource, String entityPackage) {
        var factory = new LocalContainerEntityManagerFactoryBean();
        factory.setDataSource(dataSource);
        factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        factory.setPackagesToScan(entityPackage);
        // The dialect is always PostgreSQL, so the factory suits only Postgres data sources.
        factory.getJpaPropertyMap().put("hibernate.dialect", DbType.POSTGRES.getDialect());
        // afterPropertiesSet builds the factory, since no Spring container calls it here.
        factory.afterPropertiesSet();
        return factory.getObject();
    }
}
