/*
 * Stand-in for the Mojo host's API, which is not to be had: written from the calls that
 * AMX-IPComm makes, with only the members that it calls. Not the maker's code.
 */
package com.evvato.mojo.common.time;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Calls its listener once, the given delay after start(). */
public class Timer {
    static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(4, task -> {
        Thread thread = new Thread(task, "mojo-timer");
        thread.setDaemon(true);
        return thread;
    });

    private final TimerListener listener;
    private final long delay;
    private ScheduledFuture<?> pending;

    public Timer(TimerListener listener, long delay) {
        this.listener = listener;
        this.delay = delay;
    }

    public synchronized void start() {
        cancel();
        pending = SCHEDULER.schedule(() -> listener.handleTimerEvent(this), delay, TimeUnit.MILLISECONDS);
    }

    public synchronized void cancel() {
        if (pending != null) {
            pending.cancel(false);
        }
        pending = null;
    }
}
