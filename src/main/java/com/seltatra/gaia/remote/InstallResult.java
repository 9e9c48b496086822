/*
 * Outcome of one install, passed across Binder. makeFailure sets only the error, leaving success
 * and update false and packageName null.
 */
package com.seltatra.gaia.remote;

import android.os.Parcel;
import android.os.Parcelable;

public class InstallResult implements Parcelable {
    public String packageName;
    public boolean success;
    public boolean update;
    public String error;

    public InstallResult() {
    }

    /**
     * Fields are read in the order writeToParcel writes them, booleans as ints.
     */
    protected InstallResult(Parcel in) {
        packageName = in.readString();
        success = in.readInt() != 0;
        update = in.readInt() != 0;
        error = in.readString();
    }

    public static InstallResult makeFailure(String error) {
        InstallResult result = new InstallResult();
        result.error = error;
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(success ? 1 : 0);
        dest.writeInt(update ? 1 : 0);
        dest.writeString(error);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InstallResult> CREATOR = new Creator<InstallResult>() {
        @Override
        public InstallResult createFromParcel(Parcel in) {
            return new InstallResult(in);
        }

        @Override
        public InstallResult[] newArray(int size) {
            return new InstallResult[size];
        }
    };
}
