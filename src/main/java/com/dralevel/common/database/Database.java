/*
 * Builds database access from Spring environment properties. fromEnvironment reads and checks the
 * connection settings, resolves the stored password by trying it against a server-level
 * connection, and loads the pool and migration settings. create makes sure the named database
 * exists on the server. openDataSource starts a Hikari pool on that database and runs Flyway
 * validation or migration through it, and openConnection returns a single unpooled connection.
 * Both of those URLs name the database, so create has to run first whenever the database may be
 * missing.
 */
package com.dralevel.common.database;

import com.dralevel.common.database.config.ConnectionPoolConfig;
import com.dralevel.common.database.config.MigrationConfig;
import com.dralevel.common.security.utils.PasswordUtils;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.configuration.FluentConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

public class Database {

    private static final Logger LOGGER = LoggerFactory.getLogger(Database.class);

    /**
     * Template filled with host, port and database name. The PostgreSQL variant adds
     * escapeSyntaxCallMode=callIfNoReturn, which that driver reads to decide how JDBC {call}
     * escapes are sent.
     */
    private static final Function<DbType, String> JDBC_URL = type -> type == DbType.POSTGRES
            ? "jdbc:postgresql://%s:%s/%s?escapeSyntaxCallMode=callIfNoReturn"
            : "jdbc:mariadb://%s:%s/%s";

    /**
     * Server-level URL for use before the target database exists. PostgreSQL needs some database
     * in the URL, so it points at the default postgres database, while MariaDB leaves the name
     * out.
     */
    private static final Function<DbType, String> JDBC_URL_NO_DB = type -> type == DbType.POSTGRES
            ? "jdbc:postgresql://%s:%s/postgres?escapeSyntaxCallMode=callIfNoReturn"
            : "jdbc:mariadb://%s:%s";

    /**
     * Returns a row only when a database with that exact name exists, so create reads an empty
     * result as missing.
     */
    private static final BiFunction<DbType, String, String> CHECK_DB_EXISTS_QUERY = (type, db) -> type == DbType.POSTGRES
            ? String.format("SELECT datname FROM pg_catalog.pg_database WHERE datname = '%s'", db)
            : String.format("SELECT schema_name FROM information_schema.schemata WHERE schema_name = '%s'", db);

    /**
     * MariaDB databases are created with the utf8mb4 character set and unicode collation, while
     * PostgreSQL takes the server defaults.
     */
    private static final BiFunction<DbType, String, String> CREATE_DB_QUERY = (type, db) -> type == DbType.POSTGRES
            ? String.format("create database %s", db)
            : String.format("create database %s character set = 'utf8mb4' collate = 'utf8mb4_unicode_ci'", db);

    private final String host;

    private final String port;

    private final String user;

    private final String password;

    private final String database;

    private final DbType type;

    /**
     * When true, openDataSource only validates the migration history and never changes the schema.
     */
    private final boolean noDDL;

    private final ConnectionPoolConfig connectionPoolConfig;

    private final MigrationConfig migrationConfig;

    private Database(String host, String port, String user, String password, String database, DbType type, boolean noDDL,
                     ConnectionPoolConfig connectionPoolConfig, MigrationConfig migrationConfig) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.database = database;
        this.type = type;
        this.noDDL = noDDL;
        this.connectionPoolConfig = connectionPoolConfig;
        this.migrationConfig = migrationConfig;
    }

    public static Database fromEnvironment(Environment environment) {
        // Defaults to true when the property is absent, so migrations run only when it is
        // explicitly false.
        var noDDL = environment.getProperty("datasource.noDDL", Boolean.class, true);

        // A missing property fails with a NullPointerException carrying the given message, and an
        // unknown type value throws IllegalStateException from DbType.fromString.
        var type = DbType.fromString(
                Objects.requireNonNull(environment.getProperty("datasource.type"), "Database type not defined")
        );

        var host = Objects.requireNonNull(environment.getProperty("datasource.host"), "Database host not defined");

        var port = Objects.requireNonNull(environment.getProperty("datasource.port"), "Database port not defined");

        var database = Objects.requireNonNull(environment.getProperty("datasource.database"), "Database name not defined");

        var user = Objects.requireNonNull(environment.getProperty("datasource.user"), "Database user not defined");

        var password = Objects.requireNonNull(environment.getProperty("datasource.password"), "Database password not defined");

        // The configured value goes to PasswordUtils together with a check that opens a trial
        // server-level connection. An empty result aborts startup, and the value that is kept is
        // the one returned, not the raw property.
        var decryptedPassword = PasswordUtils.decryptAndTest(password, pwd -> testConnection(type, host, port, user, pwd))
                .map(String::valueOf)
                .orElseThrow(() -> new RuntimeException("Couldn't connect to the database with provided password"));

        var connectionPoolConfig = ConnectionPoolConfig.fromEnvironment(environment);
        LOGGER.info("Connection pool configuration: {}. Unspecified (null) properties will fallback to Hikari's defaults",
                connectionPoolConfig);

        var migrationConfig = MigrationConfig.fromEnvironment(environment);
        LOGGER.info("Migration configuration: {}", migrationConfig);

        return new Database(host, port, user, decryptedPassword, database, type, noDDL, connectionPoolConfig, migrationConfig);
    }

    public void create() {
        // Connects without the database name because the database may not exist yet. The
        // try-with-resources closes rs, statement and connection in reverse order.
        try (var connection = DriverManager.getConnection(String.format(JDBC_URL_NO_DB.apply(type), host, port), user, password);
             var statement = connection.createStatement();
             var rs = statement.executeQuery(CHECK_DB_EXISTS_QUERY.apply(type, database))) {

            // Running the update on the same statement closes rs under JDBC rules, which is
            // harmless because rs is not read again.
            if (!rs.next()) {
                statement.executeUpdate(CREATE_DB_QUERY.apply(type, database));
                LOGGER.info("Database '{}' created successfully", database);
            }

        } catch (SQLException e) {
            // Any SQL failure, including one from the create statement itself, surfaces unchecked
            // with the existence-check message.
            throw new RuntimeException("Checking of database existence failed", e);
        }
    }

    public final DataSource openDataSource() {

        // The pool is built first because Flyway runs its checks and migrations through it.
        var ds = new HikariDataSource(toHikariConfig(connectionPoolConfig));

        try {
            // Scripts come from db/migration/<jdbcSchema>, for example db/migration/postgresql for
            // POSTGRES.
            var flyway = toFlywayConfig(migrationConfig)
                    .dataSource(ds)
                    .locations(String.format("db/migration/%s", type.getJdbcSchema()))
                    .load();

            if (noDDL) {
                LOGGER.info("No DDL mode enabled. Skipping database migrations. Only validation will be performed.");
                flyway.validate();
            } else {
                LOGGER.info("No DDL mode disabled. Applying database migrations");
                // repair runs before migrate so that failed entries and checksum mismatches in
                // Flyway's history table do not stop the migration.
                flyway.repair();
                flyway.migrate();
            }
        } catch (RuntimeException e) {
            // A failed validation or migration closes the pool it has already started
            ds.close();
            throw e;
        }

        // The caller owns the returned pool and is responsible for closing it.
        return ds;
    }

    /**
     * Each call opens a new, unpooled connection that the caller must close, and any failure is
     * wrapped unchecked.
     */
    public final Connection openConnection() {
        try {
            return DriverManager.getConnection(String.format(JDBC_URL.apply(type), host, port, database), user, password);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns false instead of throwing, so a rejected password reads as a failed check. It
     * connects without the database name, so it works before create has run.
     */
    private static boolean testConnection(DbType type, String host, String port, String user, String password) {
        LOGGER.info("Trying to establish a database connection. Host: {}, port: {}, user: {}", host, port, user);
        try (var ignored = DriverManager.getConnection(String.format(JDBC_URL_NO_DB.apply(type), host, port), user, password)) {
            LOGGER.info("Database connection successfully established");
            return true;
        } catch (SQLException e) {
            LOGGER.error("Failed to establish the database connection");
            return false;
        }
    }

    private HikariConfig toHikariConfig(ConnectionPoolConfig config) {
        var hikariConfig = new HikariConfig();

        // The pool URL includes the database name, so that database must already exist.
        hikariConfig.setJdbcUrl(String.format(JDBC_URL.apply(type), host, port, database));
        hikariConfig.setUsername(user);
        hikariConfig.setPassword(password);
        hikariConfig.setDriverClassName(type.getDriver());

        // A null setting leaves Hikari's own default in place.
        Optional.ofNullable(config.getConnectionTimeout()).ifPresent(hikariConfig::setConnectionTimeout);
        Optional.ofNullable(config.getIdleTimeout()).ifPresent(hikariConfig::setIdleTimeout);
        Optional.ofNullable(config.getMinimumIdle()).ifPresent(hikariConfig::setMinimumIdle);
        Optional.ofNullable(config.getMaximumPoolSize()).ifPresent(hikariConfig::setMaximumPoolSize);
        Optional.ofNullable(config.getMaxLifeTime()).ifPresent(hikariConfig::setMaxLifetime);
        Optional.ofNullable(config.getName()).ifPresent(hikariConfig::setPoolName);

        return hikariConfig;
    }

    private FluentConfiguration toFlywayConfig(MigrationConfig config) {
        var flywayConfig = Flyway.configure();

        // The baseline version is applied only when baselineOnMigrate is on, and is otherwise
        // ignored even if it is set.
        flywayConfig.baselineOnMigrate(config.isBaselineOnMigrate());
        if (config.isBaselineOnMigrate()) {
            Optional.ofNullable(config.getBaselineVersion()).ifPresent(flywayConfig::baselineVersion);
        }

        return flywayConfig;
    }

}
