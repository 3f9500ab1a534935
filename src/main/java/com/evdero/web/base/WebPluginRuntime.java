/*
 * Makes sure the installed plugins are scanned into the shared pluginManager once. Both methods
 * are synchronized on the class, so concurrent callers wait for a scan in progress instead of
 * starting a second one.
 */
package com.evdero.web.base;

import com.evdero.web.utils.PluginManager;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WebPluginRuntime {

    private static final Logger log = LoggerFactory.getLogger(WebPluginRuntime.class);
    public static final PluginManager pluginManager = new PluginManager();
    /**
     * Set only after a scan succeeds, so ensurePluginsScanned tries again after an IOException,
     * while scanInstalledPlugins rescans on every call.
     */
    private static boolean scanned;

    private WebPluginRuntime() {
    }

    public static synchronized void ensurePluginsScanned() {
        if (scanned) {
            return;
        }
        try {
            scanInstalledPlugins();
        } catch (IOException e) {
            log.error("Failed to scan web plugins", e);
        }
    }

    public static synchronized void scanInstalledPlugins() throws IOException {
        pluginManager.scanInstalledPlugins();
        scanned = true;
    }
}
