/*
 * Call start first, then checkpoint after each step; summary reports only the latest checkpoint's
 * message and step time, plus the total since start.
 */
package com.seltatra.gaia;

/**
 * Times the steps of a task: each checkpoint keeps its message and the ms since the one before.
 */
public class PerformanceTracker {
    private final String tag;
    private long startTime;
    private long lastTime;
    private String message = "";
    private long stepTime;

    public PerformanceTracker(String tag) {
        this.tag = tag;
    }

    public void start() {
        startTime = System.currentTimeMillis();
        lastTime = startTime;
    }

    public PerformanceTracker checkpoint(String msg) {
        long now = System.currentTimeMillis();
        // Only the latest message is kept; earlier ones are replaced.
        message = msg;
        stepTime = now - lastTime;
        lastTime = now;
        return this;
    }

    public String summary() {
        // The message runs straight into the number, so checkpoint("parse ") after 12 ms gives
        // "tag: parse 12ms, total ...".
        return tag + ": " + message + stepTime + "ms, total " + (lastTime - startTime) + "ms";
    }
}
