/*
 * Record of an installed guest package: its package name, APK and library paths, dependSystem flag
 * and app id. It crosses Binder with fields written and read in the same order, the boolean as an
 * int.
 */
package com.seltatra.gaia.remote;

import android.os.Parcel;
import android.os.Parcelable;

public class GuestAppInfo implements Parcelable {
    public String packageName;
    public String apkPath;
    public String libPath;
    public boolean dependSystem;
    public int appId;

    public GuestAppInfo() {
    }

    protected GuestAppInfo(Parcel in) {
        packageName = in.readString();
        apkPath = in.readString();
        libPath = in.readString();
        // Any nonzero value reads as true.
        dependSystem = in.readInt() != 0;
        appId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(apkPath);
        dest.writeString(libPath);
        dest.writeInt(dependSystem ? 1 : 0);
        dest.writeInt(appId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GuestAppInfo> CREATOR = new Creator<GuestAppInfo>() {
        @Override
        public GuestAppInfo createFromParcel(Parcel in) {
            return new GuestAppInfo(in);
        }

        @Override
        public GuestAppInfo[] newArray(int size) {
            return new GuestAppInfo[size];
        }
    };
}
