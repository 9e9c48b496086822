/*
 * Describes an APK to install and travels across Binder. writeToParcel and the Parcel constructor
 * must agree on order: three strings, the icon, then splitApk as an int.
 */
package com.seltatra.gaia.remote;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class ApkInfo implements Parcelable {
    public String name;
    public String packageName;
    public String apkPath;
    public Bitmap icon;
    public boolean splitApk;

    public ApkInfo(String name, String packageName, String apkPath) {
        this.name = name;
        this.packageName = packageName;
        this.apkPath = apkPath;
    }

    protected ApkInfo(Parcel in) {
        // Goes through the public constructor, reading name, packageName and apkPath in the order
        // they were written.
        this(in.readString(), in.readString(), in.readString());
        icon = in.readParcelable(Bitmap.class.getClassLoader());
        // Any nonzero value reads as true.
        splitApk = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(packageName);
        dest.writeString(apkPath);
        dest.writeParcelable(icon, flags);
        dest.writeInt(splitApk ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ApkInfo> CREATOR = new Creator<ApkInfo>() {
        @Override
        public ApkInfo createFromParcel(Parcel in) {
            return new ApkInfo(in);
        }

        @Override
        public ApkInfo[] newArray(int size) {
            return new ApkInfo[size];
        }
    };
}
