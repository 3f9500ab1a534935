package com.evdero.sqlife.utils;

import com.evdero.common.utils.ContextUtils;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.base.Recoverable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Paths;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;

import javafx.util.Duration;

import lombok.extern.slf4j.Slf4j;

/**
 * Periodically saves the main window state to ~/.sqlife/state.dat and restores it from there. On a
 * clean exit it rewrites the file with the clean flag set.
 */
@Slf4j
public class StateManager {
    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes.
     */
    public static final long DELAY = 5 * 60 * 1000L;

    private Timer timer;
    private TimerTask saveTask;
    private long period;
    private Recoverable.AppState appState;
    private volatile boolean isPaused = false; // Used to check if the timer is paused


    /**
     * Timer ticks only call this debounce and never save directly. Nothing is saved while
     * DesktopApp.stateManager is null.
     */
    public static final Debounce stateDebounce = new Debounce(Duration.seconds(5), () -> {
        if (DesktopApp.stateManager != null)
            DesktopApp.stateManager.saveState();
    });

    // Create a new save task
    private TimerTask createSaveTask() {
        return new TimerTask() {
            @Override
            public void run() {
                stateDebounce.call();
            }
        };
    }

    // Constructor
    public StateManager() {
        // A daemon timer does not keep the JVM alive, and the first tick fires at once.
        // state.save.period defaults to 30000 ms. It is read with Integer.parseInt, so a
        // non-numeric value makes the constructor throw, and Timer rejects a period of 0 or less.
        timer = new Timer(true);
        period = Integer.parseInt(DesktopApp.prefs.getProperty("state.save.period", Long.toString(30 * 1000L)));
        saveTask = createSaveTask();
        timer.scheduleAtFixedRate(saveTask, 0, period);
    }

    // Set the period and restart the timer
    public synchronized void setPeriod(long period) {
        this.period = period;
        // A cancelled Timer cannot be reused, so a new one is built. While paused, only the period
        // is stored, and resumeTimer uses it later.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        if (!isPaused) {
            timer = new Timer(true);
            saveTask = createSaveTask();
            timer.scheduleAtFixedRate(saveTask, 0, period);
        }
    }

    // Save the application state
    public void saveState() {
        if (DesktopApp.mainWindow==null)
            return;

        if (ContextUtils.isClosing())
            return;

        // Proceed with asynchronous execution if not closing
        CompletableFuture.runAsync(() -> {
            // Runs on the executor thread. Each periodic write marks the state unclean, and only
            // cleanExit writes it as clean, so a file left by a crash reads as unclean. The lock
            // is cleanExit's, and a save that starts once closing has begun writes nothing, so it
            // cannot overwrite the clean state.
            synchronized (this) {
                if (ContextUtils.isClosing())
                    return;
                appState = (Recoverable.AppState) DesktopApp.mainWindow.getState();
                appState.setClean(false);
                // The .sqlife directory must already exist. Otherwise the stream fails and the
                // error is only logged.
                File file = Paths.get(System.getProperty("user.home"), ".sqlife", "state.dat").toFile();

                try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                    out.writeObject(appState);
                    log.trace("State saved");
                } catch (Exception ex) {
                    log.error("Failed to save state", ex);
                }
            }
        }, ThreadPoolUtil.EXECUTOR);
    }



    // Restore the application state
    public void restoreState() {
        if (DesktopApp.mainWindow == null)
            return;

        File file = Paths.get(System.getProperty("user.home"), ".sqlife", "state.dat").toFile();
        if (!file.exists())
            return;

        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // Kept so that cleanExit can rewrite it. cleanExit writes nothing if neither a save
            // nor a restore has set appState.
            appState = (Recoverable.AppState) in.readObject();
            DesktopApp.mainWindow.setState(appState);
            log.info("State restored");
        } catch (Exception ex) {
            log.error("Failed to restore state", ex);
        }
    }

    // Clean exit, mark state as clean and stop the timer
    public synchronized void cleanExit() {
        // The timer is stopped before the clean flag is written. The final write runs on the
        // caller's thread, not the executor.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (appState == null)
            return;

        appState.setClean(true);
        File file = Paths.get(System.getProperty("user.home"), ".sqlife", "state.dat").toFile();

        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(appState);
        } catch (Exception ex) {
            log.error("Failed to save state", ex);
        }
    }

    // Pause the timer
    public synchronized void pauseTimer() {
        // Repeated calls do nothing. resumeTimer restarts with a first tick at delay 0.
        if (!isPaused) {
            isPaused = true;
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
            log.trace("StateManager timer paused");
        }
    }

    // Resume the timer
    public synchronized void resumeTimer() {
        if (isPaused) {
            isPaused = false;
            timer = new Timer(true);
            saveTask = createSaveTask();
            timer.scheduleAtFixedRate(saveTask, 0, period);
            log.debug("StateManager timer resumed");
        }
    }
}
