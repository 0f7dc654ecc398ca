/*
 * An immutable set of tokens for one network. It can travel as a Bundle or a Parcel, and
 * AuthInfoStorage saves it as JSON.
 */
package ru.pelraro.mrgservice.authentication;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Tokens of one network. The expiration date is absolute, in unix seconds.
 */
public class MRGSAuthInfo implements Parcelable {

    private final MRGSAuthenticationNetwork network;
    private final String accessToken;
    private final String tokenSecret;
    private final long expirationDate;

    public MRGSAuthInfo(MRGSAuthenticationNetwork network, String accessToken, String tokenSecret, long expirationDate) {
        this.network = network;
        this.accessToken = accessToken;
        this.tokenSecret = tokenSecret;
        this.expirationDate = expirationDate;
    }

    public String accessToken() {
        return accessToken;
    }

    public String tokenSecret() {
        return tokenSecret;
    }

    public long expirationDate() {
        return expirationDate;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // The network is stored by its enum name, the same way as in the Parcel.
        bundle.putString("network", network.name());
        bundle.putString("accessToken", accessToken);
        bundle.putString("tokenSecret", tokenSecret);
        bundle.putLong("expirationDate", expirationDate);
        return bundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(network.name());
        dest.writeString(accessToken);
        dest.writeString(tokenSecret);
        // The field order here must match the read order in createFromParcel.
        dest.writeLong(expirationDate);
    }

    public static final Creator<MRGSAuthInfo> CREATOR = new Creator<MRGSAuthInfo>() {
        @Override
        public MRGSAuthInfo createFromParcel(Parcel source) {
            // Arguments are evaluated left to right, so the reads follow the write order: network
            // name, access token, secret, expiration. An unknown network name makes valueOf throw.
            return new MRGSAuthInfo(MRGSAuthenticationNetwork.valueOf(source.readString()),
                    source.readString(), source.readString(), source.readLong());
        }

        @Override
        public MRGSAuthInfo[] newArray(int size) {
            return new MRGSAuthInfo[size];
        }
    };
}
