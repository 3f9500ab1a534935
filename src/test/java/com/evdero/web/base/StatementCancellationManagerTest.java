/*
 * Uses the singleton StatementCancellationManager with H2 statements and result sets registered
 * under string ids. The manager is shared across tests, so each test uses its own id and its own
 * in-memory database.
 */
package com.evdero.web.base;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StatementCancellationManagerTest {

    /**
     * getInstance gives the same manager to every test, so registrations made in one test remain
     * visible in the others.
     */
    private final StatementCancellationManager manager = StatementCancellationManager.getInstance();

    @Test
    void cancelStopsALongQueryOnAnotherThread() throws Exception {
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:cancel");
        Statement statement = connection.createStatement();
        manager.registerStatement("long", statement);
        CompletableFuture<ResultSet> query = CompletableFuture.supplyAsync(() -> {
            try {
                // Cross-joining 100000 rows with 100000 rows keeps the query running on a pool
                // thread well past the 500 ms wait.
                return statement.executeQuery("select count(*) from system_range(1, 100000) a, system_range(1, 100000) b");
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });
        Thread.sleep(500);

        assertTrue(manager.cancelExecution("long"));

        // get wraps the IllegalStateException thrown in the lambda, whose own cause is the
        // SQLException raised by the cancel. Hence getCause is called twice.
        ExecutionException failure = assertThrows(ExecutionException.class, () -> query.get(10, TimeUnit.SECONDS));
        assertInstanceOf(SQLException.class, failure.getCause().getCause());
        manager.unregisterStatement("long");
    }

    @Test
    void isCancelledFollowsTheRegisteredResultSet() throws Exception {
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:registered");
        ResultSet rs = connection.createStatement().executeQuery("select 1");
        manager.registerResultSet("paged", rs);
        assertFalse(manager.isCancelled("paged"));

        // Cancelling a registered result set marks it as cancelled. A second cancel returns false.
        assertTrue(manager.cancelExecution("paged"));
        assertTrue(manager.isCancelled("paged"));
        assertFalse(manager.cancelExecution("paged"));
    }

    @Test
    void aNullIdIsRefused() throws Exception {
        ResultSet rs = DriverManager.getConnection("jdbc:h2:mem:null").createStatement().executeQuery("select 1");
        // Registering under a null id does not throw, yet cancel and isCancelled both answer false
        // for null.
        manager.registerResultSet(null, rs);
        assertFalse(manager.cancelExecution(null));
        assertFalse(manager.isCancelled(null));
    }
}
