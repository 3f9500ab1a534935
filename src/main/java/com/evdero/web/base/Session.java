/*
 * Holds the server-side state of one database session: the JDBC connection, an optional periodic
 * keep-alive query, and maps from string ids to open result sets, CLOB readers, BLOBs and input
 * streams, so later calls can find these objects by id. Objects are added and looked up through
 * the map methods. clearResult is the teardown step: it stops the keep-alive task and closes or
 * frees everything still registered. All maps are ConcurrentHashMaps, so separate threads can add
 * to them and clear them at the same time.
 */
package com.evdero.web.base;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.utils.ThreadPoolUtil;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * Lombok generates getters for all fields and setters only for non-final ones, so connection can
 * be replaced after construction. The keep-alive task reads the field on each run, so it uses the
 * replacement.
 */
@Data
@Slf4j
public class Session {

    private final String sessionId;
    private final DbCfg dbCfg;
    private ScheduledFuture<?> keepAliveTask;
    private Connection connection;
    // resultSetId -> resultSet
    private Map<String, ResultSet> resultSetMap = new ConcurrentHashMap<>();
    // resultSetId -> executionId
    private Map<String, String> rsIdToExecutionIdMap = new ConcurrentHashMap<>();
    // clobId --> Reader
    private Map<String, Reader> clobMap = new ConcurrentHashMap<>();
    private Map<String, Blob> blobMap = new ConcurrentHashMap<>();
    private Map<String, InputStream> isMap = new ConcurrentHashMap<>();
    private boolean dirty;

    public Session(String sessionId, Connection connection, DbCfg dbCfg) {
        this.sessionId = sessionId;
        this.dbCfg = dbCfg;
        this.connection = connection;
        // A null or non-positive interval leaves keepAliveTask null, and clearResult checks for
        // that before cancelling.
        if (dbCfg.getDbKeepAlive() != null && dbCfg.getDbKeepAlive() > 0) {
            String keepAliveSql;
            // "01" is the Oracle database type
            if (dbCfg.getDbType().equals("01")) {
                keepAliveSql = "select 1 from dual";
            } else {
                keepAliveSql = "select 1";
            }
            // The first ping runs after one interval and then once per interval; for example, 300
            // gives pings at 300s, 600s and so on. The task catches every exception because a
            // scheduled task that throws is never run again.
            keepAliveTask = ThreadPoolUtil.SCHEDULER.scheduleAtFixedRate(() -> {
                try {
                    if (this.connection == null || this.connection.isClosed()) {
                        log.warn("Connection is closed, cannot execute keep-alive SQL.");
                        // Cancelling from inside the task stops all later pings, and nothing in
                        // this class schedules them again.
                        keepAliveTask.cancel(true);
                    } else {
                        try (Statement st = this.connection.createStatement()) {
                            st.execute(keepAliveSql);
                        }
                        log.info("Keep alive for session {}", sessionId);
                    }
                } catch (Exception e) {
                    log.error("Error executing keep-alive SQL", e);
                }
            }, dbCfg.getDbKeepAlive(), dbCfg.getDbKeepAlive(), TimeUnit.SECONDS);
        }
    }

    public void addResultSet(String resultSetId, ResultSet resultSet) {
        this.resultSetMap.put(resultSetId, resultSet);
    }

    public void addResultSet(String resultSetId, ResultSet resultSet, String executionId) {
        this.resultSetMap.put(resultSetId, resultSet);
        // A null execution id is skipped because ConcurrentHashMap rejects null values;
        // getExecutionId then returns null for this result set.
        if (executionId != null) {
            this.rsIdToExecutionIdMap.put(resultSetId, executionId);
        }
    }

    public String getExecutionId(String resultSetId) {
        return rsIdToExecutionIdMap.get(resultSetId);
    }

    public ResultSet getResultSet(String resultSetId) {
        return this.resultSetMap.get(resultSetId);
    }

    /**
     * Drops the id from both maps; the returned result set is not closed here.
     */
    public ResultSet removeResultSet(String resultSetId) {
        rsIdToExecutionIdMap.remove(resultSetId);
        return this.resultSetMap.remove(resultSetId);
    }

    public void addClob(String clobId, Reader reader) {
        this.clobMap.put(clobId, reader);
    }

    public Reader getClob(String clobId) {
        return this.clobMap.get(clobId);
    }

    public void removeClob(String clobId) {
        this.clobMap.remove(clobId);
    }

    public void addBlob(String blobId, Blob blob) {
        this.blobMap.put(blobId, blob);
    }

    public Blob getBlob(String blobId) {
        return this.blobMap.get(blobId);
    }

    public void addStream(String streamId, InputStream stream) {
        this.isMap.put(streamId, stream);
    }

    public InputStream getStream(String streamId) {
        return this.isMap.get(streamId);
    }

    public void removeStream(String streamId) {
        this.isMap.remove(streamId);
    }

    // clear all resources related to this session
    public void clearResult() {
        if (keepAliveTask != null) {
            if (!keepAliveTask.isCancelled()) {
                keepAliveTask.cancel(true);
            }
        }
        // Each close has its own try, so one failure does not stop the rest. The maps are cleared
        // afterwards, and the connection itself is left open.
        resultSetMap.values().forEach(rs -> {
            try {
                rs.close();
            } catch (Exception e) {
                log.error("Error closing result set", e);
            }
        });
        resultSetMap.clear();
        rsIdToExecutionIdMap.clear();
        clobMap.values().forEach(c -> {
            try {
                c.close();
            } catch (Exception e) {
                log.error("Error freeing clob", e);
            }
        });
        clobMap.clear();
        // Blob has no close method, so each blob is released with free().
        blobMap.values().forEach(b -> {
            try {
                b.free();
            } catch (Exception e) {
                log.error("Error freeing blob", e);
            }
        });
        blobMap.clear();
        isMap.values().forEach(in -> {
            try {
                in.close();
            } catch (Exception e) {
                log.error("Error freeing inputStream", e);
            }
        });
        isMap.clear();
    }
}
