/*
 * Lists the two supported database servers, each with its JDBC driver class, a Hibernate dialect
 * name, and the folder name under db/migration that Database reads scripts from.
 */
package com.dralevel.common.database;

public enum DbType {

    MARIADB("org.mariadb.jdbc.Driver", "org.hibernate.dialect.MariaDB103Dialect", "mariadb"),

    POSTGRES("org.postgresql.Driver", "org.hibernate.dialect.PostgreSQL10Dialect", "postgresql");

    private final String driver;

    private final String dialect;

    private final String jdbcSchema;

    DbType(String driver, String dialect, String jdbcSchema) {
        this.driver = driver;
        this.dialect = dialect;
        this.jdbcSchema = jdbcSchema;
    }

    public String getDriver() {
        return driver;
    }

    public String getDialect() {
        return dialect;
    }

    public String getJdbcSchema() {
        return jdbcSchema;
    }

    /**
     * Matching is exact and case-sensitive: "internal" and "mysql" map to MARIADB and "postgres"
     * maps to POSTGRES. Any other value throws IllegalStateException, and null throws
     * NullPointerException.
     */
    public static DbType fromString(String value) {
        if (value.equals("internal") || value.equals("mysql")) return MARIADB;
        else if (value.equals("postgres")) return POSTGRES;
        else throw new IllegalStateException("Unexpected Database type: " + value);
    }

}
