/*
 * Stand-in for the Mojo host's API, which is not to be had: written from the calls that
 * AMX-IPComm makes, with only the members that it calls. Not the maker's code.
 */
package com.evvato.mojo.common.time;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Calls its listener at each of its times (relative: each after the one before), and runs its
 * times again `repeat` more times, or for ever when it is -1.
 */
public class Timeline {
    private final TimelineListener listener;
    private final long[] times; // from the start of a cycle
    private final int repeat;
    private int cycle;
    private int index;
    private long cycleStart;
    private int generation;
    private ScheduledFuture<?> pending;

    public Timeline(TimelineListener listener, long[] times, boolean relative, int repeat) {
        this.listener = listener;
        this.times = times.clone();
        for (int i = 1; relative && i < times.length; i++) {
            this.times[i] += this.times[i - 1];
        }
        this.repeat = repeat;
    }

    public synchronized void start() {
        cycle = 0;
        set(0);
    }

    /** Moves the timeline to the given time of its cycle: set(0) starts the cycle over. */
    public synchronized void set(long time) {
        kill();
        cycleStart = System.currentTimeMillis() - time;
        index = 0;
        while (index < times.length && times[index] < time) {
            index++;
        }
        schedule();
    }

    public synchronized void kill() {
        generation++;
        if (pending != null) {
            pending.cancel(false);
        }
        pending = null;
    }

    private void schedule() {
        if (index == times.length) {
            if (repeat != -1 && cycle >= repeat) {
                return;
            }
            cycle++;
            cycleStart += times[times.length - 1];
            index = 0;
        }
        long delay = cycleStart + times[index] - System.currentTimeMillis();
        int current = generation;
        pending = Timer.SCHEDULER.schedule(() -> fire(current), Math.max(0, delay), TimeUnit.MILLISECONDS);
    }

    private void fire(int current) {
        synchronized (this) {
            if (current != generation) {
                return;
            }
            index++;
        }
        listener.handleTimelineEvent(this);
        synchronized (this) {
            if (current == generation) {
                schedule();
            }
        }
    }
}
