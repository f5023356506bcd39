package com.evvato.mojo.driver.ipcomm.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Utility Timer class that acts as a keep alive.
 * Whenever run() is called, the listener is notified.
 *
 */
public class KeepAlive extends TimerTask
{
    private long interval;
    private Timer timer;
    private KeepAliveListener listener;

    /**
     * interval is both the first delay and the period, in milliseconds. It must be positive,
     * because Timer.schedule rejects a period of zero or less.
     */
    public KeepAlive(KeepAliveListener listener, long interval)
    {
        this.interval = interval;
        this.listener = listener;
    }

    public void start()
    {
        // Cancel any earlier Timer so that calling start again never leaves two schedules running.
        if(timer != null)
            timer.cancel();
        timer = null;
        timer = new Timer();
        // a TimerTask is scheduled once only: each start schedules a new task that calls run()
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                KeepAlive.this.run();
            }
        }, interval, interval);
        System.out.println("KeepAlive :: started");
    }

    @Override
    public boolean cancel()
    {
        System.out.println("KeepAlive :: cancel() called...");
        if(timer != null)
            timer.cancel();
        timer = null;
        return super.cancel();
    }

    @Override
    public void run()
    {
        System.out.println("KeepAlive :: run()");
        // With a null listener, each tick only prints.
        if(listener != null)
            listener.handleKeepAliveEvent();
    }
}
