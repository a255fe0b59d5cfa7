/*
 * Runs the classpath script scripts/audit.sql against the data source when the object is
 * constructed, through Spring's resource populator. After that, enableAuditLog switches on
 * auditing for one table at a time by calling the database procedure public.add_audit_log.
 */
package com.dralevel.common.database.audit;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

public class AuditManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuditManager.class);

    private final DataSource dataSource;

    public AuditManager(DataSource dataSource) {
        this.dataSource = dataSource;
        // A script failure throws from the constructor, so no instance exists without the script
        // having run.
        init();
    }

    private void init() {
        var resource = new ClassPathResource("scripts/audit.sql");
        var populator = new ResourceDatabasePopulator(resource);
        DatabasePopulatorUtils.execute(populator, dataSource);
    }

    /**
     * Errors are only logged, so the caller cannot tell whether auditing was enabled. The ?::text
     * cast is PostgreSQL syntax.
     */
    public void enableAuditLog(String table) {
        try (var connection = dataSource.getConnection();
             var cs = connection.prepareCall("{call public.add_audit_log(?::text)}")) {
            cs.setString(1, table);
            cs.execute();
        } catch (SQLException e) {
            LOGGER.error("Error enabling audit log for table "+ table, e);
        }
    }

}
