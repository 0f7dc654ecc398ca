package ru.pelraro.mrgservice.authentication;

import ru.pelraro.mrgservice.MRGSUser;

/**
 * What a successful login hands to the game: the auth info, the user id and the user.
 */
public class MRGSCredentials {

    private MRGSAuthInfo authInfo;
    private String userId;
    private MRGSUser user;

    public MRGSAuthInfo getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(MRGSAuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public MRGSUser getUser() {
        return user;
    }

    public void setUser(MRGSUser user) {
        this.user = user;
    }
}
