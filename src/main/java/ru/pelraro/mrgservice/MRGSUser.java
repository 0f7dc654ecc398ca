/*
 * Holds a user's id and name parts for one network. setId and setName fill them, and toBundle
 * turns them into a Bundle for social reporting.
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;

import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;

/**
 * A user of one network: its id and names.
 */
public class MRGSUser {

    private final MRGSAuthenticationNetwork network;
    private String userId;
    private String firstName;
    private String nickName;
    private String lastName;
    private String middleName;
    /**
     * Every name field starts as null and stays null until setName sets it.
     */
    private String displayName;

    public MRGSUser(MRGSAuthenticationNetwork network) {
        this.network = network;
    }

    public void setId(String userId) {
        this.userId = userId;
    }

    public String userId() {
        return userId;
    }

    public String nickName() {
        return nickName;
    }

    /**
     * Replaces all five names at once. Pass null for any name that is not known.
     */
    public void setName(String firstName, String nickName, String lastName, String middleName, String displayName) {
        this.firstName = firstName;
        this.nickName = nickName;
        this.lastName = lastName;
        this.middleName = middleName;
        this.displayName = displayName;
    }

    /**
     * The user as social info, marked with the given social network name.
     */
    public Bundle toBundle(String social) {
        Bundle bundle = new Bundle();
        bundle.putString("social", social);
        // The network must not be null here because its enum name is read. The string fields may
        // be null.
        bundle.putString("network", network.name());
        bundle.putString("userId", userId);
        bundle.putString("firstName", firstName);
        bundle.putString("nickName", nickName);
        bundle.putString("lastName", lastName);
        bundle.putString("middleName", middleName);
        bundle.putString("displayName", displayName);
        return bundle;
    }
}
