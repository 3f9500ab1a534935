package com.evdero.common.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Shared pools. Their threads are daemons, so they never keep the program running.
 */
public class ThreadPoolUtil {

    private static final ThreadFactory DAEMON = runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    };

    public static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(2, DAEMON);

    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(DAEMON);
}
