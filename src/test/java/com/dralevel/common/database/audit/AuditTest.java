/*
 * Integration tests of the audit log on PostgreSQL. Each insert through JPA must leave a row in
 * public.audit_log naming the table, the operation and the user from CurrentUserContext, or the
 * system user when none is set. setUp enables the log for public.item through AuditManager and
 * wraps a JpaAuditTransactionManager in the TransactionTemplate that every insert runs in.
 * lastAuditRow reads back the newest log row with JdbcTemplate.
 */
package com.dralevel.common.database.audit;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dralevel.common.database.DbType;
import com.dralevel.common.database.TestDatabases;
import com.dralevel.common.exception.ServiceRuntimeException;
import com.dralevel.common.security.context.CurrentUserContext;
import com.dralevel.common.security.rbac.CurrentUser;

import java.sql.SQLException;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.jpa.SharedEntityManagerCreator;
import org.springframework.transaction.support.TransactionTemplate;

class AuditTest {

    /**
     * Mapped to the item table that the migrations create; only id and name are written.
     */
    @Entity(name = "item")
    static class Item {
        @Id
        Long id;
        String name;
    }

    record User(Long id, String username, String ip) implements CurrentUser<Long> {
    }

    /**
     * Its username throws, which makes the audited transaction fail as it begins.
     */
    record UserWithoutName(Long id, String ip) implements CurrentUser<Long> {
        @Override
        public String username() {
            throw new IllegalStateException("no session");
        }
    }

    private static DataSource dataSource;
    private static EntityManager entityManager;
    private static TransactionTemplate transactions;

    @BeforeAll
    static void setUp() throws SQLException {
        dataSource = TestDatabases.freshDatabase(TestDatabases.properties(DbType.POSTGRES, "common_audit_test")).openDataSource();
        // The first instance is discarded: building AuditManager twice on one data source must not
        // fail.
        new AuditManager(dataSource);
        new AuditManager(dataSource).enableAuditLog("public.item");

        var factory = TestDatabases.entityManagerFactory(dataSource, AuditTest.class.getPackageName());
        entityManager = SharedEntityManagerCreator.createSharedEntityManager(factory);
        // afterPropertiesSet is called by hand, since no container manages this transaction
        // manager.
        var transactionManager = new JpaAuditTransactionManager();
        transactionManager.setEntityManagerFactory(factory);
        transactionManager.afterPropertiesSet();
        transactions = new TransactionTemplate(transactionManager);
    }

    @AfterEach
    void clearUser() {
        // The user lives in a ThreadLocal, so it would otherwise carry over into the next test on
        // the same thread.
        CurrentUserContext.clear();
    }

    @Test
    void writesRecordTheUserInContext() {
        CurrentUserContext.set(new User(7L, "alice", "127.0.0.1"));
        insert(1L, "first");

        var row = lastAuditRow();
        // The log stores the user id as text, so id 7 reads back as the string 7.
        assertEquals("7", row.get("user_id"));
        assertEquals("alice", row.get("username"));
        assertEquals("127.0.0.1", row.get("user_ip"));
        assertEquals("INSERT", row.get("operation"));
        assertEquals("public.item", row.get("table_name"));
        assertEquals("first", row.get("name"));
    }

    @Test
    void writesWithoutAUserRecordTheSystemUser() {
        insert(2L, "second");

        var row = lastAuditRow();
        // With no user in context the row holds DefaultSystemUser: id 0, name system, no IP.
        assertEquals("0", row.get("user_id"));
        assertEquals("system", row.get("username"));
        assertNull(row.get("user_ip"));
    }

    @Test
    void aFailedBeginLeavesTheThreadUsable() {
        CurrentUserContext.set(new UserWithoutName(8L, null));
        // The ServiceRuntimeException comes from the failed begin; the next insert on the same
        // thread must still succeed and be audited.
        assertThrows(ServiceRuntimeException.class, () -> insert(3L, "failed"));
        CurrentUserContext.clear();

        insert(4L, "after");
        assertEquals("after", lastAuditRow().get("name"));
    }

    @Test
    void enablingAMissingTableIsOnlyLogged() {
        assertDoesNotThrow(() -> new AuditManager(dataSource).enableAuditLog("no_such_table"));
    }

    private static void insert(Long id, String name) {
        var item = new Item();
        item.id = id;
        item.name = name;
        // The shared entity manager joins the transaction that the template opens, so persist is
        // written at its commit.
        transactions.executeWithoutResult(status -> entityManager.persist(item));
    }

    private static Map<String, Object> lastAuditRow() {
        // The highest id is taken as the newest row; the ->> operator reads the name field of the
        // new_row JSON as text.
        return new JdbcTemplate(dataSource).queryForMap("select table_name, operation, user_id, username, user_ip, "
                + "new_row ->> 'name' as name from public.audit_log order by id desc limit 1");
    }
}
