/*
 * Carries a numeric error code and its text to callbacks, and can be passed between components as
 * a Parcelable.
 */
package ru.pelraro.mrgservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error code with its text, as the callbacks report it.
 */
public class MRGSError implements Parcelable {

    private final int errorCode;
    private final String errorText;

    public MRGSError(int errorCode, String errorText) {
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    @Override
    public String toString() {
        return "MRGSError " + errorCode + ": " + errorText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, the int and then the string, must match the read order in
        // createFromParcel.
        dest.writeInt(errorCode);
        dest.writeString(errorText);
    }

    public static final Creator<MRGSError> CREATOR = new Creator<MRGSError>() {
        @Override
        public MRGSError createFromParcel(Parcel source) {
            // Reads the fields in the order writeToParcel wrote them. A null text comes back as
            // null, because writeString and readString both handle null.
            return new MRGSError(source.readInt(), source.readString());
        }

        @Override
        public MRGSError[] newArray(int size) {
            return new MRGSError[size];
        }
    };
}
