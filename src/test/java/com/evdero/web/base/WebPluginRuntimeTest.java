/*
 * Checks that WebPluginRuntime scans the user plugins folder once through ensurePluginsScanned and
 * picks up later jars only through scanInstalledPlugins.
 */
package com.evdero.web.base;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WebPluginRuntimeTest {

    /**
     * Writes a valid but empty jar, which is enough for it to be listed as installed.
     */
    private static Path plugin(Path folder, String name) throws Exception {
        Path jar = folder.resolve(name);
        new JarOutputStream(Files.newOutputStream(jar)).close();
        return jar;
    }

    @Test
    void scansOnceUntilAskedAgain() throws Exception {
        Path folder = Files.createDirectories(Path.of(System.getProperty("user.home"), ".sqlife", "plugins"));
        // Empties the folder first, so the expected lists contain only the jars made here.
        try (var old = Files.list(folder)) {
            for (Path p : old.toList()) {
                Files.delete(p);
            }
        }
        Path first = plugin(folder, "first.jar");
        WebPluginRuntime.ensurePluginsScanned();
        assertEquals(List.of(first), WebPluginRuntime.pluginManager.getInstalledPlugins());

        Path second = plugin(folder, "second.jar");
        WebPluginRuntime.ensurePluginsScanned();
        // The second jar is ignored because a scan has already run.
        assertEquals(List.of(first), WebPluginRuntime.pluginManager.getInstalledPlugins());

        WebPluginRuntime.scanInstalledPlugins();
        // The explicit rescan lists both jars, in the order first then second.
        assertEquals(List.of(first, second), WebPluginRuntime.pluginManager.getInstalledPlugins());
    }
}
