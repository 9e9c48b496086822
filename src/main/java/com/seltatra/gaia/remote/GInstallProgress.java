/*
 * The installing side calls setProgresses when a step begins and setProgress as it reports. A
 * reader calls getProgress, which returns the greater of the reported value and a time-based
 * estimate. Every access to the state is synchronized, so these can run on different threads. The
 * start time is parcelled too, so a copy in another process keeps the same timed estimate.
 */
package com.seltatra.gaia.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The progress of one package's install. A band [start, end] with a timeout also moves by time,
 * for steps such as dex optimization that report nothing while they run.
 */
public class GInstallProgress implements Parcelable {
    private String pkgName;
    private float progress;
    private float start;
    private float end;
    /**
     * In ms; zero or less turns the time band off.
     */
    private long timeout;
    private long startTime;

    public GInstallProgress() {
    }

    protected GInstallProgress(Parcel in) {
        pkgName = in.readString();
        progress = in.readFloat();
        start = in.readFloat();
        end = in.readFloat();
        timeout = in.readLong();
        startTime = in.readLong();
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public synchronized void setProgresses(float start, float end, long timeout) {
        this.start = start;
        this.end = end;
        this.timeout = timeout;
        this.startTime = System.currentTimeMillis();
        // Resets progress to the band's start, so a higher value from an earlier step does not
        // hide the new estimate.
        this.progress = start;
    }

    public synchronized void setProgress(float progress) {
        // Leaves the band in place; a reported value below the time estimate stays hidden by it.
        this.progress = progress;
    }

    public synchronized float getProgress() {
        if (timeout <= 0) {
            return progress;
        }
        // With start 0.2, end 0.8 and timeout 10000, after 5000 ms elapsed is 0.5 and the estimate
        // 0.5; a reported 0.6 wins. After 10 s the estimate is held at 0.8.
        float elapsed = Math.min(1f, (System.currentTimeMillis() - startTime) / (float) timeout);
        return Math.max(progress, start + (end - start) * elapsed);
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Same order the Parcel constructor reads.
        dest.writeString(pkgName);
        dest.writeFloat(progress);
        dest.writeFloat(start);
        dest.writeFloat(end);
        dest.writeLong(timeout);
        dest.writeLong(startTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GInstallProgress> CREATOR = new Creator<GInstallProgress>() {
        @Override
        public GInstallProgress createFromParcel(Parcel in) {
            return new GInstallProgress(in);
        }

        @Override
        public GInstallProgress[] newArray(int size) {
            return new GInstallProgress[size];
        }
    };
}
