/*
 * Integration tests of Database against the PostgreSQL and MariaDB servers on localhost. They
 * cover creating a database, opening connections and pooled data sources, running or only
 * validating Flyway migrations, baselining an existing schema, choosing the password candidate
 * that connects, and mapping type names to DbType. Every test first drops and recreates its own
 * named database through TestDatabases.freshDatabase, so no test depends on another's state.
 */
package com.dralevel.common.database;

import static com.dralevel.common.database.TestDatabases.environment;
import static com.dralevel.common.database.TestDatabases.freshDatabase;
import static com.dralevel.common.database.TestDatabases.properties;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.SQLException;

import org.flywaydb.core.api.exception.FlywayValidateException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class DatabaseTest {

    @ParameterizedTest
    @EnumSource(DbType.class)
    void createMakesTheDatabaseOnceAndOpenConnectionReachesIt(DbType type) throws SQLException {
        var database = freshDatabase(properties(type, "common_create_test"));
        // freshDatabase has already called create, so this second call checks that create on an
        // existing database does not fail.
        database.create();

        // Each server names the connected database its own way; the Postgres query pads a null
        // second column so both results read alike.
        try (var connection = database.openConnection();
             var rs = connection.createStatement().executeQuery(type == DbType.POSTGRES
                     ? "select current_database(), null"
                     : "select database(), @@character_set_database")) {
            rs.next();
            assertEquals("common_create_test", rs.getString(1));
            // Only MariaDB is given a character set.
            assertEquals(type == DbType.POSTGRES ? null : "utf8mb4", rs.getString(2));
        }
    }

    @ParameterizedTest
    @EnumSource(DbType.class)
    void openDataSourceAppliesMigrationsToAConfiguredPool(DbType type) throws SQLException {
        var properties = properties(type, "common_pool_test");
        // Pool settings come from the datasource.connection-pool properties and must show up on
        // the resulting HikariDataSource.
        properties.put("datasource.connection-pool.name", "common-pool");
        properties.put("datasource.connection-pool.max-pool-size", "3");

        var dataSource = (HikariDataSource) freshDatabase(properties).openDataSource();
        // Listing dataSource in the try closes the pool at the end; counting rows of item, a table
        // made by the migrations, proves they ran.
        try (dataSource; var connection = dataSource.getConnection();
             var rs = connection.createStatement().executeQuery("select count(*) from item")) {
            assertEquals("common-pool", dataSource.getPoolName());
            assertEquals(3, dataSource.getMaximumPoolSize());
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    void noDDLOnlyValidatesAndFailsWhileAMigrationIsPending() throws SQLException {
        var properties = properties(DbType.POSTGRES, "common_validate_test");
        // With datasource.noDDL removed, openDataSource is expected to validate without migrating,
        // and to fail because the fresh database still has pending migrations.
        properties.remove("datasource.noDDL");
        var database = freshDatabase(properties);

        assertThrows(FlywayValidateException.class, database::openDataSource);

        // noDDL false migrates, after which noDDL true finds nothing pending and validation
        // passes; each pool is closed at once.
        properties.put("datasource.noDDL", "false");
        ((HikariDataSource) Database.fromEnvironment(environment(properties)).openDataSource()).close();
        properties.put("datasource.noDDL", "true");
        ((HikariDataSource) Database.fromEnvironment(environment(properties)).openDataSource()).close();
    }

    @Test
    void baselineOnMigrateBaselinesADatabaseThatHasTables() throws SQLException {
        var properties = properties(DbType.POSTGRES, "common_baseline_test");
        // Baseline-on-migrate at version 1 should record the existing schema as version 1 instead
        // of running V1.
        properties.put("datasource.migration.baseline-on-migrate", "true");
        properties.put("datasource.migration.baseline-version", "1");
        var database = freshDatabase(properties);
        try (var connection = database.openConnection()) {
            // The table that V1 creates: V1 would fail if it ran.
            connection.createStatement().execute("create table item (id bigint primary key)");
        }

        try (var dataSource = (HikariDataSource) database.openDataSource();
             var connection = dataSource.getConnection();
             var rs = connection.createStatement().executeQuery("select version, type from flyway_schema_history")) {
            rs.next();
            assertEquals("1", rs.getString(1));
            assertEquals("BASELINE", rs.getString(2));
        }
    }

    @Test
    void fromEnvironmentKeepsTheFirstPasswordCandidateThatConnects() throws SQLException {
        var properties = properties(DbType.MARIADB, "common_password_test");
        // The plain password sets up the database; the encrypted one then has to be decrypted with
        // PASSWORD_ENCRYPTION_KEY before it connects.
        freshDatabase(properties);
        properties.put("datasource.password", TestDatabases.ENCRYPTED_MARIADB_PASSWORD);
        Database.fromEnvironment(environment(properties)).openConnection().close();

        // Neither the decrypted nor the literal candidate connects, so fromEnvironment itself
        // throws.
        properties.put("datasource.password", "wrong");
        var wrong = assertThrows(RuntimeException.class, () -> Database.fromEnvironment(environment(properties)));
        assertEquals("Couldn't connect to the database with provided password", wrong.getMessage());

        properties.remove("datasource.host");
        var missing = assertThrows(NullPointerException.class, () -> Database.fromEnvironment(environment(properties)));
        assertEquals("Database host not defined", missing.getMessage());
    }

    @Test
    void fromStringMapsTheTypeNames() {
        // Both mysql and internal map to MARIADB; an unknown name such as oracle throws
        // IllegalStateException.
        assertEquals(DbType.POSTGRES, DbType.fromString("postgres"));
        assertEquals(DbType.MARIADB, DbType.fromString("mysql"));
        assertEquals(DbType.MARIADB, DbType.fromString("internal"));
        assertThrows(IllegalStateException.class, () -> DbType.fromString("oracle"));
    }
}
