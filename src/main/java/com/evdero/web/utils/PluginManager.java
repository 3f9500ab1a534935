/*
 * Lists plugin jars. scanInstalledPlugins looks in ~/.sqlife/plugins, keeps the files whose names
 * end in .jar, sorts them and logs each one; the getter returns the result of the last scan.
 */
package com.evdero.web.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Knows the plugin jars installed in ~/.sqlife/plugins.
 */
@Slf4j
public class PluginManager {

    @Getter
    private List<Path> installedPlugins = List.of();

    /**
     * Replaces the previous scan; an absent folder holds no plugin.
     */
    public void scanInstalledPlugins() throws IOException {
        Path folder = Path.of(System.getProperty("user.home"), ".sqlife", "plugins");
        if (!Files.isDirectory(folder)) {
            installedPlugins = List.of();
            return;
        }
        try (Stream<Path> files = Files.list(folder)) {
            // Only the folder's direct entries are listed; sorted orders them by path, and toList
            // gives an unmodifiable list.
            installedPlugins = files.filter(f -> f.getFileName().toString().endsWith(".jar")).sorted().toList();
        }
        installedPlugins.forEach(plugin -> log.info("Found plugin {}", plugin.getFileName()));
    }
}
