/*
 * Runs against the full application started by AppTestBase and reads the serialized AppState from
 * state.dat to check timed saving, window restore, the clean-exit flag, and pausing the timer.
 * waitForSave polls until the file deserializes, so a file that is missing or still being written
 * counts as not yet saved.
 */
package com.evdero.sqlife.utils;

import com.evdero.sqlife.AppTestBase;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.base.Recoverable;

import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StateManagerTest extends AppTestBase {

    private static final Path STATE = SQLIFE.resolve("state.dat");

    private static Recoverable.AppState read() throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(STATE))) {
            return (Recoverable.AppState) in.readObject();
        }
    }

    /**
     * Waits until a whole state file has been written.
     */
    private static void waitForSave(int seconds) throws Exception {
        // The condition is true only when a full read succeeds. Any exception keeps polling until
        // the timeout, after which waitFor throws.
        WaitForAsyncUtils.waitFor(seconds, TimeUnit.SECONDS, () -> {
            try {
                read();
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void theWindowIsSavedRestoredAndMarkedCleanOnExit() throws Exception {
        // The timer ticks at start, and the debounce saves five seconds later.
        waitForSave(10);
        Recoverable.AppState saved = read();
        // A state saved while the application is running is not marked clean.
        assertFalse(saved.isClean());
        Window window = DesktopApp.mainWindow.getScene().getWindow();
        assertEquals(window.getWidth(), saved.getWidth());

        // Moving and resizing the window on the FX thread gives restoreState something to undo.
        interact(() -> {
            window.setX(saved.getX() + 40);
            window.setWidth(640);
        });
        interact(() -> DesktopApp.stateManager.restoreState());
        assertEquals(saved.getX(), window.getX());
        assertEquals(saved.getWidth(), window.getWidth());

        DesktopApp.stateManager.cleanExit();
        // The read comes right after cleanExit with no wait, so the clean flag must already be on
        // disk.
        assertTrue(read().isClean());
    }

    @Test
    void pauseStopsTheSavingAndResumeStartsItAgain() throws Exception {
        StateManager manager = DesktopApp.stateManager;
        manager.setPeriod(9000);
        waitForSave(10);
        // Deleting the file after a save, then waiting again, shows that saving repeats rather
        // than happening once.
        Files.delete(STATE);
        waitForSave(12);

        manager.pauseTimer();
        Files.delete(STATE);
        manager.setPeriod(9000);
        // After pauseTimer no file must appear during 8 seconds, even though setPeriod is called
        // again.
        Thread.sleep(8000);
        assertFalse(Files.exists(STATE));

        manager.resumeTimer();
        waitForSave(10);
    }
}
