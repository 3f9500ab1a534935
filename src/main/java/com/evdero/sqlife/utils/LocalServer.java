/*
 * Runs an MCP server inside the program on Jetty. start builds a streamable-HTTP transport, wraps
 * it in a sync MCP server, mounts the transport as a servlet and starts Jetty on the loopback
 * address. stop closes the MCP server, stops Jetty and clears both static fields. Both methods are
 * synchronized on the class, so a start and a stop never interleave.
 */
package com.evdero.sqlife.utils;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.transport.HttpServletStreamableServerTransportProvider;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import lombok.extern.slf4j.Slf4j;

/**
 * The local MCP server: MCP over streamable HTTP at http://127.0.0.1:&lt;port&gt;/mcp, reachable from
 * this machine only.
 */
@Slf4j
public class LocalServer {

    private static Server server;
    private static McpSyncServer mcpServer;

    public static synchronized void start(int port) {
        HttpServletStreamableServerTransportProvider transport =
                HttpServletStreamableServerTransportProvider.builder().mcpEndpoint("/mcp").build();
        mcpServer = McpServer.sync(transport).serverInfo("SQLife", "1.0").build();

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(transport), "/mcp");
        server.setHandler(context);
        try {
            server.start();
            log.info("MCP server started on port {}", port);
        } catch (Exception e) {
            log.error("Failed to start MCP server on port {}", port, e);
            // Undoes a failed start, so the fields are null again and a later start can retry.
            stop();
        }
    }

    /**
     * Frees the port; does nothing when no server runs.
     */
    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        mcpServer.close();
        try {
            server.stop();
        } catch (Exception e) {
            log.error("Failed to stop MCP server", e);
        }
        // Setting the fields to null makes a second stop return early.
        server = null;
        mcpServer = null;
    }
}
