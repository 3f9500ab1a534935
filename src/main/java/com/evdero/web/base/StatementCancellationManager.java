package com.evdero.web.base;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * Manages cancellation of SQL statements and result sets based on executionId.
 * This singleton registry stores Statement and ResultSet objects keyed by executionId,
 * allowing their execution/iteration to be cancelled.
 */
@Slf4j
public class StatementCancellationManager {

    // Thread-safe maps: executionId -> Statement or ResultSet
    private final Map<String, Statement> statementMap = new ConcurrentHashMap<>();
    /**
     * Keyed by executionId, not resultSetId. A second register for the same id replaces the first
     * entry.
     */
    private final Map<String, ResultSet> resultSetMap = new ConcurrentHashMap<>();

    /**
     * Created eagerly and shared by every session, so clear() affects all sessions at once.
     */
    private static final StatementCancellationManager INSTANCE = new StatementCancellationManager();

    private StatementCancellationManager() {
    }

    public static StatementCancellationManager getInstance() {
        return INSTANCE;
    }


    /**
     * Register a Statement with its executionId.
     *
     * @param executionId The unique execution ID
     * @param statement The Statement object to register
     */
    public void registerStatement(String executionId, Statement statement) {
        if (executionId != null && statement != null) {
            statementMap.put(executionId, statement);
            log.trace("Registered statement for execution ID: {}", executionId);
        }
    }

    /**
     * Register a ResultSet with its executionId.
     *
     * @param executionId The unique execution ID
     * @param resultSet The ResultSet object to register
     */
    public void registerResultSet(String executionId, ResultSet resultSet) {
        if (executionId != null && resultSet != null) {
            resultSetMap.put(executionId, resultSet);
            log.trace("Registered result set for execution ID: {}", executionId);
        }
    }

    /**
     * Unregister the Statement of an execution.
     *
     * @param executionId The execution ID
     */
    public void unregisterStatement(String executionId) {
        if (executionId != null) {
            statementMap.remove(executionId);
            log.trace("Unregistered statement for execution ID: {}", executionId);
        }
    }

    /**
     * Unregister the ResultSet of an execution.
     *
     * @param executionId The execution ID
     */
    public void unregisterResultSet(String executionId) {
        if (executionId != null) {
            resultSetMap.remove(executionId);
            log.trace("Unregistered result set for execution ID: {}", executionId);
        }
    }

    /**
     * Check if an execution has been cancelled.
     *
     * @param executionId The execution ID
     * @return true if no result set is registered for the execution
     */
    public boolean isCancelled(String executionId) {
        if (executionId == null) {
            return false;
        }

        // Cancellation is inferred from absence. An execution whose result set was never
        // registered, or was already unregistered, also reads as cancelled. A null id reads as not
        // cancelled.
        return !resultSetMap.containsKey(executionId);
    }

    /**
     * Cancel a SQL execution by executionId.
     * This calls cancel() on the Statement and stops tracking the ResultSet.
     *
     * @param executionId The execution ID to cancel
     * @return true if the statement was cancelled or a result set was removed, false otherwise
     */
    public boolean cancelExecution(String executionId) {
        if (executionId == null) {
            log.warn("Cannot cancel execution: executionId is null");
            return false;
        }

        boolean cancelled = false;

        // Step 1: cancel the statement to interrupt a running query
        Statement statement = statementMap.get(executionId);
        if (statement != null) {
            try {
                log.info("Cancelling statement for execution ID: {}", executionId);
                // The statement stays registered after cancel(), so a repeated cancelExecution
                // cancels it again and still returns true. If cancel() throws, only a removed
                // result set can make the result true.
                statement.cancel();
                cancelled = true;
                // Don't remove yet - let normal cleanup happen
            } catch (SQLException e) {
                log.error("Failed to cancel statement for execution ID: {}", executionId, e);
            }
        }

        // Step 2: remove the result set from the map
        ResultSet resultSet = resultSetMap.remove(executionId);
        if (resultSet != null) {
            log.info("Removed ResultSet from tracking for execution ID: {} (will be re-registered on next loadMoreData call)", executionId);

            cancelled = true;
        }

        if (!cancelled) {
            log.warn("No statement or result set found for execution ID: {}", executionId);
        }

        return cancelled;
    }

    /**
     * Clear all registered statements and result sets.
     */
    public void clear() {
        // Drops references only; nothing is cancelled or closed.
        statementMap.clear();
        resultSetMap.clear();
        log.trace("Cleared all registered statements and result sets");
    }
}
