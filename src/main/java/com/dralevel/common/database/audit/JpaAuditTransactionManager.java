/*
 * Extends Spring's JPA transaction manager so each transaction it begins also tags the database
 * session with the current user's id, username and IP. After the superclass begins, the
 * EntityManager bound to the thread is looked up and each non-null value is written with a native
 * "set local" statement. A default system user stands in when the context has no user. Because
 * "set local" lasts only until the transaction ends, the values do not carry over to later
 * transactions on a pooled connection. If writing fails, the half-begun transaction is released
 * and the error is rethrown as ServiceRuntimeException.
 */
package com.dralevel.common.database.audit;

import com.dralevel.common.exception.ServiceRuntimeException;
import com.dralevel.common.security.context.CurrentUserContext;
import com.dralevel.common.security.rbac.CurrentUser;
import com.dralevel.common.security.rbac.impl.DefaultSystemUser;

import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

import javax.persistence.EntityManager;

import org.jetbrains.annotations.NotNull;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class JpaAuditTransactionManager extends JpaTransactionManager {

    public static final String USER_ID = "transaction.user_id";

    public static final String USERNAME = "transaction.username";

    public static final String USER_IP = "transaction.user_ip";

    @Override
    protected void doBegin(@NotNull Object transaction, @NotNull TransactionDefinition definition) {

        // Must run first: it opens the EntityManager, starts the transaction and binds the holder,
        // and the "set local" statements only take effect inside that transaction.
        super.doBegin(transaction, definition);

        // Looked up under the factory key that the superclass binds. If nothing is bound, the
        // transaction goes ahead untagged and only an error is logged.
        Optional.ofNullable(TransactionSynchronizationManager.getResource(obtainEntityManagerFactory()))
                .map(resource -> (EntityManagerHolder) resource)
                .map(EntityManagerHolder::getEntityManager)
                .ifPresentOrElse(em -> {
                    try {

                        var userInfo  = CurrentUserContext.<CurrentUser<?>>get()
                                .orElseGet(() -> {
                                    logger.debug(String.format("No user info available for transaction: %s", definition.getName()));
                                    return DefaultSystemUser.get();
                                });

                        // A null field writes nothing for that key, because setLocal skips null
                        // values.
                        setLocal(em, USER_ID, userInfo.id());
                        setLocal(em, USERNAME, userInfo.username());
                        setLocal(em, USER_IP, userInfo.ip());

                    } catch (Throwable e) {
                        // The half-begun transaction's EntityManager is released and the holders
                        // the superclass bound are unbound before the error propagates. A pre-bound
                        // EntityManager is not closed there, so it stays bound.
                        cleanUpAfterFailedBegin(transaction);
                        // The factory binding is removed only when cleanup actually closed the
                        // EntityManager.
                        if (!em.isOpen()) {
                            TransactionSynchronizationManager.unbindResourceIfPossible(obtainEntityManagerFactory());
                        }
                        // The connection holder bound under the DataSource is removed as well, if
                        // this manager has a DataSource.
                        Optional.ofNullable(getDataSource()).ifPresent(TransactionSynchronizationManager::unbindResourceIfPossible);
                        throw new ServiceRuntimeException("Could not open JPA EntityManager for transaction", e);
                    }
                }, () -> logger.error(String.format("No Entity Manager available for transaction: %s", definition.getName())));
    }

    /**
     * Example: username O'Brien becomes the statement set local transaction.username = 'O''Brien'.
     */
    private void setLocal(EntityManager em, String param, Object value) {
        // Single quotes are doubled so the value stays inside the SQL string literal
        Optional.ofNullable(value).ifPresent(v -> em.createNativeQuery(
                String.format("set local %s = '%s'", param, String.valueOf(v).replace("'", "''"))).executeUpdate());
    }

    /**
     * The method is looked up with the transaction object's runtime class as the exact parameter
     * type. Reflection failures are only logged, so the caller still rethrows the original error.
     */
    private void cleanUpAfterFailedBegin(Object transaction) {
        try {
            // The superclass cleanup method is private, so it is invoked reflectively
            var closeEntityManagerAfterFailedBegin = getClass().getSuperclass()
                    .getDeclaredMethod("closeEntityManagerAfterFailedBegin", transaction.getClass());
            closeEntityManagerAfterFailedBegin.setAccessible(true);
            closeEntityManagerAfterFailedBegin.invoke(this, transaction);
        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            logger.error("Could not properly release resources after failed transaction begin", e);
        }
    }

}
