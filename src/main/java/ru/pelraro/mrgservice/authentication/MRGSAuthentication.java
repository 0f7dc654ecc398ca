/*
 * The contract a login provider offers the game. It covers logging in with or without scopes,
 * logging out, reading the current tokens and user, asking for an avatar, and registering a
 * callback for logouts the game did not start.
 */
package ru.pelraro.mrgservice.authentication;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSUser;

/**
 * A login provider as the game calls it.
 */
public interface MRGSAuthentication {

    MRGSAuthInfo getAuthInfo();

    void getCurrentUser(UserCallback userCallback);

    MRGSAuthenticationNetwork getNetwork();

    void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback);

    void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height);

    boolean isLoggedIn();

    void login(MRGSLoginCallback loginCallback);

    void loginWithScopes(List<String> scopes, MRGSLoginCallback loginCallback);

    void logout();

    void setOnExternalLogoutCallback(ExternalLogoutCallback callback);

    interface UserCallback {
        void onError(MRGSError error);

        void onSuccess(MRGSUser user);
    }

    interface ExternalLogoutCallback {
        void onUserLogout(MRGSAuthenticationNetwork network);
    }
}
