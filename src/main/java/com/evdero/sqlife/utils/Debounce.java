package com.evdero.sqlife.utils;

import com.evdero.common.utils.ThreadPoolUtil;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.util.Duration;

/**
 * Runs an action once the delay has passed with no further call; each call restarts the wait.
 * The action runs on ThreadPoolUtil.SCHEDULER.
 */
public class Debounce {

    private final Duration delay;
    private final Runnable action;
    private ScheduledFuture<?> pending;

    public Debounce(Duration delay, Runnable action) {
        this.delay = delay;
        this.action = action;
    }

    public synchronized void call() {
        if (pending != null) {
            pending.cancel(false);
        }
        pending = ThreadPoolUtil.SCHEDULER.schedule(action, (long) delay.toMillis(), TimeUnit.MILLISECONDS);
    }
}
