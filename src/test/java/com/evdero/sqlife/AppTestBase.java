package com.evdero.sqlife;

import com.evdero.common.utils.ContextUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts DesktopApp in a real window for each test, as a fresh program with an empty ~/.sqlife
 * under target/.
 */
public abstract class AppTestBase extends FxRobot {

    protected static final Path SQLIFE = Path.of(System.getProperty("user.home"), ".sqlife");

    protected Application app;

    @BeforeEach
    void startApp() throws Exception {
        deleteTree(SQLIFE);
        ContextUtils.setClosing(false);
        FxToolkit.registerPrimaryStage();
        app = FxToolkit.setupApplication(DesktopApp.class);
    }

    @AfterEach
    void stopApp() throws Exception {
        FxToolkit.cleanupApplication(app);
    }

    protected static void deleteTree(Path root) throws IOException {
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
        }
    }

    protected <T extends Node> T node(String id) {
        return lookup("#" + id).query();
    }

    /**
     * Presses the button later on the FX thread, so a dialog that it opens can be answered. No
     * wait follows: FX events wait while a native file chooser shows.
     */
    protected void press(String buttonId) {
        Button button = node(buttonId);
        Platform.runLater(button::fire);
    }

    /**
     * The dialog that is showing, once it shows.
     */
    protected DialogPane dialog() throws Exception {
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> lookup(".dialog-pane").tryQuery().isPresent());
        return lookup(".dialog-pane").query();
    }

    /**
     * Answers the showing dialog; like press, it does not wait.
     */
    protected void answer(ButtonType type) throws Exception {
        Button button = (Button) dialog().lookupButton(type);
        Platform.runLater(button::fire);
    }

    /**
     * Types into the native window with that title, such as a GTK file chooser, and presses
     * Enter. Ctrl+L opens the chooser's location field first: a leading "/" would open it as
     * well, but keys typed while it opens can be lost on a busy machine.
     */
    protected static void typeNative(String title, String text) throws Exception {
        Thread.sleep(1500);
        xdotool("search", "--sync", "--onlyvisible", "--name", "^" + title + "$", "windowfocus", "--sync");
        xdotool("key", "ctrl+l");
        Thread.sleep(1000);
        xdotool("key", "ctrl+a");
        xdotool("type", "--delay", "30", text);
        Thread.sleep(500);
        xdotool("key", "Return");
    }

    private static void xdotool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "xdotool";
        System.arraycopy(args, 0, command, 1, args.length);
        new ProcessBuilder(command).inheritIO().start().waitFor();
    }
}
