/*
 * Drives the MyGames authorization-code login inside MyGamesLoginFragment and reports the outcome
 * back to the caller's MRGSLoginCallback. A static helper packs the callback into a ResultReceiver
 * inside the fragment arguments; the fragment then builds a controller from those arguments. The
 * controller produces the authorize URL with a random state, watches each navigation, and at the
 * redirect URL checks state and code. It then sends either auth info or an error through the
 * receiver, whose main-looper Handler runs the callback on the main thread.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.facebook.data.Utility;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

@SuppressWarnings({"unused"})
class MyGamesLoginController {

    private static final String BASE_URL = "https://account.my.games/oauth2";
    private static final String LOGIN_RESULT_RECEIVER_KEY = "LOGIN_RESULT_RECEIVER_KEY";
    private static final String CLIENT_ID_KEY = "CLIENT_ID_KEY";
    private static final String REDIRECT_URL = "REDIRECT_URL";
    private static final String LOGIN_ERROR_KEY = "LOGIN_ERROR_KEY";
    private static final String LOGIN_RESPONSE_KEY = "LOGIN_RESPONSE";

    // The one result code the receiver acts on; any other code sent to it is ignored.
    private static final int LOGIN_RESULT = 1233123;

    // Held weakly so the controller does not keep a dismissed fragment alive.
    private final WeakReference<MyGamesLoginFragment> loginFragmentWeakRef;
    private final ResultReceiver resultReceiver;
    private String clientId;

    private String redirectUrl;

    // Generated per controller; the same value goes into the URL and is checked against the
    // redirect, so the URL must come from the controller that parses the result.
    private String state;
    {
        state = String.valueOf(MRGS.random(0, Integer.MAX_VALUE));
    }

    MyGamesLoginController(MyGamesLoginFragment fragment, Bundle arguments) {
        this.loginFragmentWeakRef = new WeakReference<>(fragment);
        this.resultReceiver = arguments.getParcelable(LOGIN_RESULT_RECEIVER_KEY);
        this.clientId = arguments.getString(CLIENT_ID_KEY);
        this.redirectUrl = arguments.getString(REDIRECT_URL);
    }

    private void close() {
        MyGamesLoginFragment fragment = loginFragmentWeakRef.get();
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    // The callback travels inside a parcelable ResultReceiver in the fragment arguments rather
    // than being held by the fragment.
    private static MyGamesLoginFragment createLoginFragment(String clientId, String redirectUrl, final MRGSLoginCallback callback) {
        MyGamesLoginFragment fragment = new MyGamesLoginFragment();
        LoginResultReceiver resultReceiver = new LoginResultReceiver(callback);
        Bundle arguments = new Bundle();
        arguments.putParcelable(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
        arguments.putString(CLIENT_ID_KEY, clientId);
        arguments.putString(REDIRECT_URL, redirectUrl);
        fragment.setArguments(arguments);
        return fragment;
    }

    private String createUrlPath() {
        // The query is built from the base URL plus client_id, response_type=code, the URL-encoded
        // redirect URL and the state; with client id abc and state 42, it reads
        // client_id=abc&response_type=code&redirect_uri=<encoded redirect>&state=42.
        return String.format(Locale.US, "%s?client_id=%s&response_type=code&redirect_uri=%s&state=%s", BASE_URL, clientId, Utility.encodeUrl(redirectUrl), state);
    }

    public static void loginInWebView(Activity activity, String clientId, String redirectUrl, MRGSLoginCallback callback) {
        final MyGamesLoginFragment fragment = createLoginFragment(clientId, redirectUrl, callback);
        fragment.show(activity.getFragmentManager(), "MRGSMyGames");
    }

    // Both overloads always send LOGIN_RESULT; a null argument sends an empty bundle, which the
    // receiver reports as a user cancel.
    private void sendLoginResultToReceiver(MRGSError loginError) {
        Bundle resultData = new Bundle();
        if (loginError != null) {
            resultData.putParcelable(LOGIN_ERROR_KEY, loginError);
        }
        resultReceiver.send(LOGIN_RESULT, resultData);
    }

    private void sendLoginResultToReceiver(MRGSAuthInfo authInfo) {
        Bundle resultData = new Bundle();
        if (authInfo != null) {
            resultData.putParcelable(LOGIN_RESPONSE_KEY, authInfo);
        }
        resultReceiver.send(LOGIN_RESULT, resultData);
    }

    // Checks run in order: missing state, then missing code, then state mismatch. For a redirect
    // with code=X&state=7 while this.state is 42, the third check throws; with state=42, the code
    // X is returned.
    private MRGSAuthInfo tryParseResult(String webUrl) throws ParseException {
        Bundle parseBundle = Utility.parseResponseUri(webUrl);
        final String state = parseBundle.getString("state");
        final String code = parseBundle.getString("code");

        if (MRGSStringUtils.isEmpty(state)) {
            throw new ParseException("Can not find state in response", 0);
        }
        else if (MRGSStringUtils.isEmpty(code)) {
            throw new ParseException("Can not find code in response", 0);
        }
        else if (!state.equals(this.state)) {
            throw new ParseException(String.format(Locale.US, "State %s does not match original %s", state, this.state), 0);
        }

        // Стандартный AuthInfo не предусматривает данного варианта авторизации,
        // поэтому в нём передаётся код авторизации от my.games, который затем обменивается на токен
        return new MRGSAuthInfo(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames, "", code, 0L);
    }

    // Only reports the cancel; closing the dialog is left to the caller.
    void dismiss() {
        sendLoginResultToReceiver(new MRGSError(51, "User canceled login"));
    }

    String getUrl() {
        return createUrlPath();
    }

    // Any URL that begins with the redirect URL ends the flow: exactly one result is sent, the
    // dialog closes, and true keeps the web view from loading it. close dismisses the fragment
    // directly, so the controller's dismiss and a second cancel result are not triggered.
    boolean shouldOverrideUrlLoading(String url) {
        if (url.startsWith(redirectUrl)) {
            try {
                MRGSAuthInfo authInfo = tryParseResult(url);
                sendLoginResultToReceiver(authInfo);
            } catch (ParseException e) {
                sendLoginResultToReceiver(new MRGSError(55, e.getMessage()));
            }

            close();
            return true;
        }

        return false;
    }

    private static class LoginResultReceiver extends ResultReceiver {
        private final MRGSLoginCallback callback;

        LoginResultReceiver(MRGSLoginCallback callback) {
            // The main-looper Handler makes onReceiveResult, and thus the login callback, run on
            // the main thread.
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == LOGIN_RESULT) {
                // Auth info takes precedence; an error is read only when it is absent, and an
                // empty bundle falls back to the cancel error.
                MRGSAuthInfo authInfo = resultData.getParcelable(LOGIN_RESPONSE_KEY);
                MRGSCredentials credentials = new MRGSCredentials();
                credentials.setAuthInfo(authInfo);
                if (authInfo != null) {
                    callback.onSuccess(credentials);
                } else {
                    MRGSError loginError = resultData.getParcelable(LOGIN_ERROR_KEY);
                    if (loginError != null) {
                        callback.onError(loginError);
                    }
                    else {
                        callback.onError(new MRGSError(51, "User canceled login"));
                    }
                }
            }
        }
    }
}
