/*
 * Runs the desktop program as a JavaFX Application. start creates ~/.sqlife, loads the prefs and
 * shows the window, then restores saved state and starts the MCP server when the prefs enable it.
 * stop undoes this and writes the prefs file. The static fields are filled by start and read from
 * other classes, such as FormatUtil.
 */
package com.evdero.sqlife;

import com.evdero.common.utils.ContextUtils;
import com.evdero.sqlife.utils.LocalServer;
import com.evdero.sqlife.utils.StateManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

import static com.evdero.common.ResourceBundleHolder.tr;

/**
 * The desktop program. Its prefs are the defaults of /config.properties with the user's values
 * from ~/.sqlife/prefs.properties over them; only the user's values are stored back.
 */
@Slf4j
public class DesktopApp extends Application {

    public static Properties prefs;
    public static MainWindow mainWindow;
    public static StateManager stateManager;

    private static Path home() {
        return Path.of(System.getProperty("user.home"), ".sqlife");
    }

    @Override
    public void start(Stage stage) throws IOException {
        Files.createDirectories(home());
        Properties defaults = new Properties();
        // The resource must exist, because a null stream makes load throw.
        try (InputStream in = DesktopApp.class.getResourceAsStream("/config.properties")) {
            defaults.load(in);
        }
        // getProperty falls through to the defaults, so even without a user file every default key
        // has a value.
        prefs = new Properties(defaults);
        Path userPrefs = home().resolve("prefs.properties");
        if (Files.exists(userPrefs)) {
            // The file is read as UTF-8 characters, which matches the writer in stop.
            try (Reader reader = Files.newBufferedReader(userPrefs, StandardCharsets.UTF_8)) {
                prefs.load(reader);
            }
        }

        mainWindow = new MainWindow();
        stage.setTitle(tr("App.title"));
        stage.setScene(new Scene(mainWindow, 1000, 700));
        stage.show();

        // Created only after the scene is set, because MainWindow's getState and setState reach
        // the window through getScene().
        stateManager = new StateManager();
        stateManager.restoreState();
        // parseBoolean gives false for a missing key, so the server then stays off.
        if (Boolean.parseBoolean(prefs.getProperty("prefs.mcp.enabled"))) {
            LocalServer.start(Integer.parseInt(prefs.getProperty("prefs.mcp.port")));
        }
    }

    @Override
    public void stop() throws IOException {
        ContextUtils.setClosing(true);
        stateManager.cleanExit();
        LocalServer.stop();
        try (Writer writer = Files.newBufferedWriter(home().resolve("prefs.properties"), StandardCharsets.UTF_8)) {
            prefs.store(writer, null);
        }
    }

    public static void main(String[] args) {
        launch(args);
    }
}
