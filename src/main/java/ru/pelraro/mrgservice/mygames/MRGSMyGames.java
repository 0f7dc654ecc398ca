/*
 * Implements MRGSAuthentication for MyGames logins and keeps one shared instance that owns the
 * current session. The session is held in authInfoOptional and mirrored to an AuthInfoStorage
 * built from encryptString. On creation, a stored session is refreshed in the background; if the
 * refresh fails, the session is cleared and a logout is reported. A login opens the web view
 * dialog, which yields an authorization code. LoginInterceptor swaps that code for tokens, saves
 * them and fetches the user through UserInterceptor, which then hands credentials to the caller on
 * the UI thread.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.os.Bundle;

import java.util.List;

import ru.pelraro.mrgservice.AuthInfoStorage;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSSocial;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.mygames.request.RqCheck;
import ru.pelraro.mrgservice.mygames.request.RqRefreshToken;
import ru.pelraro.mrgservice.mygames.request.RqToken;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

@SuppressWarnings("unused")
public class MRGSMyGames implements MRGSAuthentication {

    private static final String SDK_NAME = "MyGames";

    /**
     * Set only by createInstance, and each call replaces it; getInstance returns null until the
     * first call.
     */
    private static MRGSMyGames self;

    /**
     * Empty means logged out; setToken and resetToken change it together with the stored copy so
     * memory and storage agree.
     */
    private Optional<MRGSAuthInfo> authInfoOptional;

    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;
    private final String encryptString;

    /**
     * A logout found before any callback is registered sets pendingExternalLogout, and
     * setOnExternalLogoutCallback delivers it once later.
     */
    private Optional<ExternalLogoutCallback> externalLogoutCallback = Optional.empty();
    private boolean pendingExternalLogout;

    /**
     * The stored session is loaded at once, so isLoggedIn can report true while the refresh
     * started here is still running; a failed refresh later clears it.
     */
    private MRGSMyGames(String clientId, String clientSecret, String redirectUri, String encString) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
        this.encryptString = encString;
        this.authInfoOptional = loadToken();
        if (authInfoOptional.isPresent()) {
            tryUpdateToken(authInfoOptional.get());
        }
    }

    /**
     * Each call builds a new instance, reads storage again and starts another refresh of any
     * stored token.
     */
    public static MRGSMyGames createInstance(String clientId, String clientSecret, String redirectUri, String encString) {
        self = new MRGSMyGames(clientId, clientSecret, redirectUri, encString);
        return self;
    }

    /**
     * The code is the authorization code from the web view; the callback receives credentials
     * whose access token is filled in.
     */
    private void fetchToken(String code, final MRGSLoginCallback callback) {
        RqToken rqToken = new RqToken(code, clientId, clientSecret);
        rqToken.getToken(callback);
    }

    private void fetchUser(String token, final UserCallback callback) {
        RqCheck rqCheck = new RqCheck(token, clientId, clientSecret);
        rqCheck.getUser(callback);
    }

    /**
     * Only logs when uninitialized and still returns null, so callers must call createInstance
     * first.
     */
    public static MRGSMyGames getInstance() {
        if (self == null) {
            MRGSLog.error("MRGSMyGames not initialized!!!");
        }

        return self;
    }

    public static String getSdkName() {
        return SDK_NAME;
    }

    private Optional<MRGSAuthInfo> loadToken() {
        AuthInfoStorage storage = AuthInfoStorage.createMyGamesStorage(encryptString);
        return storage.load();

    }

    /**
     * Without a registered callback the logout is remembered instead of dropped, and
     * setOnExternalLogoutCallback replays it on registration.
     */
    private void notifyAboutLogout() {
        if (externalLogoutCallback.isPresent()) {
            externalLogoutCallback.get().onUserLogout(getNetwork());
        }else {
            pendingExternalLogout = true;
        }
    }

    private void resetToken() {
        this.authInfoOptional = Optional.empty();
        AuthInfoStorage storage = AuthInfoStorage.createMyGamesStorage(encryptString);
        storage.clear();
    }

    /**
     * Requires authInfoOptional to be present; in the login path setToken runs before the user
     * fetch, so the session is stored by the time this merges the user and auth bundles.
     */
    private void sendUserInfoToMRGS(MRGSUser user) {
        Bundle userInfo = user.toBundle("mygames");
        Bundle authInfo = authInfoOptional.get().toBundle();
        userInfo.putAll(authInfo);
        MRGSSocial.setUserInfo(userInfo);
    }

    private void setToken(MRGSAuthInfo authInfo) {
        this.authInfoOptional = Optional.of(authInfo);
        AuthInfoStorage storage = AuthInfoStorage.createMyGamesStorage(encryptString);
        storage.save(authInfo);
    }

    /**
     * The stored token secret serves as the refresh token. On success the new auth info replaces
     * the session; on error the session is wiped and a logout is reported or queued.
     */
    private void tryUpdateToken(MRGSAuthInfo authInfo) {
        RqRefreshToken rqRefreshToken = new RqRefreshToken(authInfo.tokenSecret(), clientId, clientSecret);
        rqRefreshToken.getToken(new MRGSLoginCallback() {
            @Override
            public void onError(MRGSError error) {
                resetToken();
                notifyAboutLogout();
            }

            @Override
            public void onSuccess(MRGSCredentials credentials) {
                setToken(credentials.getAuthInfo());
            }
        });
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        return authInfoOptional.orElse(null);
    }

    @Override
    public void getCurrentUser(final UserCallback userCallback) {
        // Fails with error 52 on the caller's thread when there is no access token; otherwise both
        // outcomes of the user request are posted to the UI thread.
        if (!isLoggedIn()) {
            userCallback.onError(new MRGSError(52, "User not logged in"));
            return;
        }
        MRGSAuthInfo authInfo = authInfoOptional.get();
        fetchUser(authInfo.accessToken(), new UserCallback() {
            @Override
            public void onError(final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userCallback.onError(error);
                    }
                });
            }

            @Override
            public void onSuccess(final MRGSUser user) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userCallback.onSuccess(user);
                    }
                });
            }
        });
    }

    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        return MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames;
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        getUserAvatar(user, callback, 0, 0);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height) {
        // Avatars are never fetched; every call fails with error 56, and width and height are
        // ignored.
        callback.onError(new MRGSError(56, "Avatar not supported for MyGames login"));
    }
    @Override
    public boolean isLoggedIn() {
        // A present session with an empty access token counts as logged out.
        return authInfoOptional.isPresent() && !MRGSStringUtils.isEmpty(authInfoOptional.get().accessToken());
    }

    @Override
    public void login(MRGSLoginCallback loginCallback) {
        // Without an activity the callback fails at once on the caller's thread, and no dialog is
        // shown.
        Activity currentActivity = MRGService.instance().getCurrentActivity();
        if (currentActivity == null) {
            loginCallback.onError(new MRGSError(56, "No activity attached"));
            return;
        }
        MyGamesLoginController.loginInWebView(currentActivity, clientId, redirectUri, new LoginInterceptor(loginCallback));
    }

    @Override
    public void loginWithScopes(List<String> scopes, MRGSLoginCallback loginCallback) {
        // Scopes are ignored; this is a plain login.
        login(loginCallback);
    }

    @Override
    public void logout() {
        this.authInfoOptional = Optional.empty();
        resetToken();
    }

    @Override
    public void setOnExternalLogoutCallback(ExternalLogoutCallback callback) {
        this.externalLogoutCallback = Optional.of(callback);
        if (pendingExternalLogout) {
            callback.onUserLogout(getNetwork());
            pendingExternalLogout = false;
        }
    }

    /**
     * Receives results twice per login: first from the web view with only the authorization code
     * in the token secret slot, then from the token request with a filled access token, because
     * fetchToken is handed this same interceptor.
     */
    private class LoginInterceptor implements MRGSLoginCallback {
        private final MRGSLoginCallback callback;

        LoginInterceptor(MRGSLoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onError(final MRGSError error) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }

        @Override
        public void onSuccess(MRGSCredentials credentials) {
            // Second pass: the access token is present, so the session is stored before the user
            // fetch and the user callback reuses the original caller's callback.
            if (!MRGSStringUtils.isEmpty(credentials.getAuthInfo().accessToken())) {
                MRGSSocial.onLogin("mygames");
                UserInterceptor userInterceptor = new UserInterceptor(this.callback, credentials.getAuthInfo());
                setToken(credentials.getAuthInfo());
                fetchUser(credentials.getAuthInfo().accessToken(), userInterceptor);
            }
            else if (!MRGSStringUtils.isEmpty(credentials.getAuthInfo().tokenSecret())) {
                // First pass: the code is exchanged for tokens, and the result re-enters onSuccess
                // through this interceptor.
                fetchToken(credentials.getAuthInfo().tokenSecret(), this);
            }
        }
    }

    /**
     * Finishes a login once the user is known; the auth info is captured at creation and not read
     * back from the session.
     */
    private class UserInterceptor implements UserCallback {
        private final MRGSLoginCallback callback;
        private final MRGSAuthInfo authInfo;

        UserInterceptor(MRGSLoginCallback callback, MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }

        @Override
        public void onError(final MRGSError error) {
            // The token saved before the user fetch goes, so a failed login leaves no session.
            resetToken();
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }

        @Override
        public void onSuccess(MRGSUser user) {
            // The credentials carry the captured auth info plus the user and its id, so the caller
            // gets both in one object.
            final MRGSCredentials credentials = new MRGSCredentials();
            credentials.setAuthInfo(this.authInfo);
            credentials.setUserId(user.userId());
            credentials.setUser(user);

            // The user info goes to MRGSSocial before the caller is notified on the UI thread.
            sendUserInfoToMRGS(user);
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(credentials);
                }
            });
        }
    }
}
