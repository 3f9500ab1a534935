/*
 * Builds Session objects over in-memory H2 connections to check the keep-alive task and
 * clearResult. cfg supplies a DbCfg whose only varied setting is the keep-alive value.
 */
package com.evdero.web.base;

import com.evdero.common.dto.DbCfg;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SessionTest {

    private static DbCfg cfg(int keepAlive) {
        DbCfg cfg = new DbCfg();
        cfg.setDbType("02");
        cfg.setDbKeepAlive(keepAlive);
        return cfg;
    }

    @Test
    void keepAlivePingsUntilTheConnectionCloses() throws Exception {
        Connection real = DriverManager.getConnection("jdbc:h2:mem:keepalive");
        AtomicInteger statements = new AtomicInteger();
        // The proxy forwards every call to the real connection and counts createStatement calls.
        // That lets a keep-alive ping be detected without inspecting H2.
        Connection counted = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("createStatement")) {
                        statements.incrementAndGet();
                    }
                    return method.invoke(real, args);
                });
        Session session = new Session("s1", counted, cfg(1));
        // With keep-alive 1, at least one statement is expected within 2.5 seconds, while the task
        // keeps running.
        Thread.sleep(2500);
        assertTrue(statements.get() >= 1);
        assertFalse(session.getKeepAliveTask().isCancelled());

        // The real connection is closed under the proxy, and the task is expected to cancel itself
        // within 1.5 seconds.
        real.close();
        Thread.sleep(1500);
        assertTrue(session.getKeepAliveTask().isCancelled());
    }

    @Test
    void clearResultClosesWhatItHoldsAndKeepsTheConnection() throws Exception {
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:clear");
        Session session = new Session("s2", connection, cfg(0));
        // The value is cast to a clob so that a live character stream can be handed to the
        // session.
        ResultSet rs = connection.createStatement().executeQuery("select cast('text' as clob)");
        rs.next();
        Reader clob = rs.getClob(1).getCharacterStream();
        Blob blob = connection.createBlob();
        blob.setBytes(1, new byte[]{1, 2, 3});
        Path file = Files.writeString(Path.of("target", "session-stream.txt"), "data");
        InputStream stream = Files.newInputStream(file);
        session.addResultSet("rs", rs, "exec");
        session.addClob("clob", clob);
        session.addBlob("blob", blob);
        session.addStream("stream", stream);

        // This single call must close the result set, the clob reader, the blob and the file
        // stream. It must also forget the "rs" id and its execution id "exec", while leaving the
        // connection open.
        session.clearResult();

        assertTrue(rs.isClosed());
        // Use after closing is detected by reads and lengths that throw, since these objects
        // expose no closed flag.
        assertThrows(IOException.class, clob::read);
        assertThrows(SQLException.class, blob::length);
        assertThrows(IOException.class, stream::read);
        assertNull(session.getResultSet("rs"));
        assertNull(session.getExecutionId("rs"));
        assertFalse(connection.isClosed());
    }
}
