/*
 * Declares the operations a database worker offers, most of them returning a Result that carries
 * either the data or a failure. Apart from connect and reconnect, every method takes a sessionId
 * string to pick its session. The four default methods return a failed Result holding the
 * localized OperationNotSupported text, so a worker only needs to override the features its
 * database supports.
 */
package com.evdero.web.base;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbPackage;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.dto.DbTablespace;
import com.evdero.common.dto.ExplainData;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.dto.oracle.DbType;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;

import java.io.InputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.util.List;

public interface WorkerInterface {

    Result<String> connect(DbCfg dbCfg);

    Result<String> reconnect(DbCfg dbCfg, String oldSessionId);

    Result<Void> setAutoCommit(String sessionId, boolean isAutoCommit);

    Result<Void> setDefaultSchema(String sessionId, String schemaName);

    Result<List<DBSchema>> getSchemaList(String sessionId);

    Result<List<DbObject>> getObjectList(String sessionId, String schemaName, List<String> types);

    Result<List<DbObject>> getExportableObjects(String sessionId, String schemaName);

    Result<List<DbTable>> getTables(String sessionId, String schemaName);

    /**
     * The wildcard lets an implementation return whichever subtype of DbTableOrView fits the
     * object it finds.
     */
    Result<? extends DbTableOrView> getTableAndView(String sessionId, String schemaName, String tableName);

    Result<DbTable.Index> getIndex(String sessionId, String schemaName, String indexName);

    Result<DbTable.Constraint> getConstraint(String sessionId, String schemaName, String constraintName);

    /**
     * Fallback for workers without data-file lookup: returns a failed Result whose message is the
     * translation of the OperationNotSupported key.
     */
    default Result<DbTablespace> getDataFile(String sessionId, String dataFileName) {
        return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    Result<String> loadDDL(String sessionId, DbObject dbObject, ObjectOption option);

    Result<DbData> execute(String sessionId, SqlWrapper sqlWrapper);

    Result<DbData> executeBatch(String sessionId, SqlWrapper sqlWrapper, List<List<Object>> batchParams);

    /**
     * Takes a resultSetId, while closeResultSet takes an executionId; Session links the two
     * through addResultSet and getExecutionId.
     */
    Result<DbData> loadMoreData(String sessionId, String resultSetId);

    Result<Boolean> stop(String sessionId, SqlWrapper sqlWrapper);

    /**
     * Writes into a piped stream, so the caller must read the connected input end on another
     * thread, or the write blocks once the pipe buffer fills. Because the method is void, it
     * reports no Result.
     */
    void writeObject(String sessionId, String schemaName, String objectName, PipedOutputStream outStream, boolean isOra, boolean isMysql);

    /**
     * Get data id and transform to input stream for download
     *
     * @param sessionId Session ID
     * @param dataId Data ID
     * @return the data as an input stream
     */
    Result<InputStream> getDataInputStream(String sessionId, String dataId);

    /**
     * Get data id and transform to reader for download (plain text)
     *
     * @param sessionId Session ID
     * @param dataId Data ID
     * @return the data as a reader
     */
    Result<Reader> getDataReader(String sessionId, String dataId);

    Result<Void> disconnect(String sessionId, boolean closeResultSet, String reason);

    Result<Void> commit(String sessionId);

    Result<Void> rollback(String sessionId);

    /**
     * Manually close ResultSet by executionId
     *
     * @param sessionId Session ID
     * @param executionId Execution ID
     * @return Result indicating success or failure
     */
    Result<Void> closeResultSet(String sessionId, String executionId);

    Result<ExplainData> explain(String sessionId, SqlWrapper sqlWrapper);

    /**
     * Compiling an object fails with the same message unless a worker overrides this.
     */
    default Result<Void> compile(String sessionId, DbObject dbObject) {
        return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    Result<List<DbObject>> getObjectsFast(String sessionId, String schema, boolean isCache);

    Result<List<DbColumn>> getColumnsFast(String sessionId, String schema, String table);

    /**
     * Package lookup fails unless a worker overrides this.
     */
    default Result<DbPackage> getPackage(String sessionId, String schema, String packageName) {
        return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Type lookup fails the same way unless overridden.
     */
    default Result<DbType> getType(String sessionId, String schema, String typeName) {
        return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("OperationNotSupported"));
    }
}
