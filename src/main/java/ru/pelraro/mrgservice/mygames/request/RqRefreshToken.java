/*
 * Exchanges a refresh token for a new access token on a background thread and reports
 * MRGSCredentials to an MRGSLoginCallback. getToken calls executeRequest, which POSTs through
 * createRequest with the refresh grant in the query and the client credentials in a Basic header,
 * then reduces every outcome to a pair of response body or MRGSError. On success, access_token and
 * expires_in from the response become an MRGSAuthInfo whose expiry is MRGS.timeUnix() plus
 * expires_in. The refresh token passed to the constructor is stored back unchanged, because the
 * response's refresh_token is not read.
 */
package ru.pelraro.mrgservice.mygames.request;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class RqRefreshToken {

    private static final String PATH = "https://o2-ac.my.games/token";

    /**
     * Sent in the query, then copied unchanged into the MRGSAuthInfo built on success.
     */
    private final String refreshToken;
    private final String clientId;
    private final String clientSecret;

    public RqRefreshToken(String refreshToken, String clientId, String clientSecret) {
        this.refreshToken = refreshToken;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /**
     * Each call gets its own client with 5000 ms timeouts and a freshly computed Basic header.
     */
    private MRGSRestClient createRequest() {
        MRGSRestClient rq = new MRGSRestClient(getPath());
        rq.setConnectionTimeout(5000);
        rq.setSocketTimeout(5000);
        rq.AddHeader("Authorization", getAuthParam());

        return rq;
    }

    /**
     * Offline devices fail with code 57 before any network work is done. Otherwise a 200 with a
     * non-empty body that has no "error" key yields the body, and every other path yields an
     * MRGSError.
     */
    private MRGSPair<String, MRGSError> executeRequest(MRGSRestClient.RequestMethod method) {
        if (MRGSDevice.instance().getReachability() <= 0) {
            return new MRGSPair<String, MRGSError>(null, new MRGSError(57, "No connection"));
        }
        try {
            MRGSRestClient rq = createRequest();
            rq.Execute(method);
            if (rq.getResponseCode() == 200) {
                String data = rq.getResponse();
                if (!MRGSStringUtils.isEmpty(data)) {
                    Optional<MRGSError> parsedError = tryParseAsError(data);
                    if (parsedError.isPresent()) {
                        return new MRGSPair<String, MRGSError>(null, parsedError.get());
                    } else {
                        return new MRGSPair<String, MRGSError>(data, null);
                    }
                } else {
                    return new MRGSPair<String, MRGSError>(null, new MRGSError(-1, "Data is empty"));
                }
            } else {
                // A timed-out request is reported with the same code 57 as a missing connection;
                // other statuses keep their HTTP code.
                if (rq.isTimeout()) {
                    return new MRGSPair<String, MRGSError>(null, new MRGSError(57, "No connection"));
                } else {
                    return new MRGSPair<String, MRGSError>(null, new MRGSError(rq.getResponseCode(), "HTTP Response error"));
                }
            }
        } catch (Throwable ex) {
            return new MRGSPair<String, MRGSError>(null, new MRGSError(-1, ex.getMessage()));
        }
    }

    /**
     * Example: "id:secret" is Base64-encoded without line breaks and prefixed with "Basic ".
     */
    private String getAuthParam() {
        final String base64AuthParam = Base64.encodeToString((clientId + ":" + clientSecret).getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
        return "Basic " + base64AuthParam;
    }

    /**
     * Example: refresh token "r1" yields the query grant_type=refresh_token&refresh_token=r1 after
     * PATH.
     */
    private String getPath() {
        return String.format(Locale.US, "%s?grant_type=refresh_token&refresh_token=%s", PATH, refreshToken);
    }

    /**
     * A JSON body with an "error" key becomes error 55 with that value as its message; unparseable
     * bodies are not treated as errors here.
     */
    private Optional<MRGSError> tryParseAsError(String data) {
        MRGSMap json = MRGSJson.mapWithString(data);
        if (json != null && json.containsKey("error")) {
            return Optional.of(new MRGSError(55, (String) json.get("error")));
        }
        return Optional.empty();
    }

    /**
     * Non-blocking: the callback fires from the Runnable given to invokeInBackground.
     */
    public void getToken(final MRGSLoginCallback callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                MRGSPair<String, MRGSError> result = executeRequest(MRGSRestClient.RequestMethod.POST);

                if (!MRGSStringUtils.isEmpty(result.first)) {
                    MRGSMap response = MRGSJson.mapWithString(result.first);
                    if (response == null) {
                        callback.onError(new MRGSError(54, "Can not obtain token"));
                        return;
                    }
                    String accessToken = (String) response.get("access_token", "");
                    // expires_in must be an Integer and defaults to 0 when absent.
                    Integer expiresIn = (Integer) response.get("expires_in", 0);
                    // Both a non-empty access token and a positive lifetime are required; a
                    // missing expires_in (0) fails with code 54.
                    if (!MRGSStringUtils.isEmpty(accessToken) && expiresIn > 0) {
                        // The expiry is made absolute, e.g. timeUnix() of 1000 plus expires_in of
                        // 3600 gives 4600.
                        MRGSAuthInfo authInfo = new MRGSAuthInfo(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames,
                                accessToken, refreshToken, MRGS.timeUnix() + expiresIn);
                        MRGSCredentials credentials = new MRGSCredentials();
                        credentials.setAuthInfo(authInfo);
                        callback.onSuccess(credentials);
                    } else {
                        callback.onError(new MRGSError(54, "Can not obtain token"));
                    }
                }

                // Not chained with else, yet executeRequest sets only one side of the pair, so
                // this runs only when no body came back.
                if (result.second != null) {
                    callback.onError(result.second);
                }
            }
        });
    }
}
