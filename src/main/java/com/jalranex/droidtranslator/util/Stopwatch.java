package com.jalranex.droidtranslator.util;

public class Stopwatch {
    private long startTime = 0;
    private long stopTime = 0;
    private boolean running = false;

    /**
     * Start measuring elapsed time interval
     */
    public void start() {
        // Restarting keeps the old stopTime until stop() is called again.
        this.startTime = System.currentTimeMillis();
        this.running = true;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Stop time measuring
     */
    public void stop() {
        this.stopTime = System.currentTimeMillis();
        this.running = false;
    }

    /**
     * Get elapsed time interval in milliseconds
     * @return elapsed time interval in milliseconds
     */
    public long elapsedMillis() {
        // While running, time is measured up to now. After stop, the frozen interval is returned
        // on every call. Before any start both times are 0.
        if (running) {
            return System.currentTimeMillis() - startTime;
        } else {
            return stopTime - startTime;
        }
    }
}
