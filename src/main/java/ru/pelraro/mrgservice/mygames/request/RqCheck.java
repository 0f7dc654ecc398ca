/*
 * Asks the check endpoint on a background thread who owns an access token, and reports the answer
 * to a UserCallback as an MRGSUser. getUser runs executeRequest, which builds the client through
 * createRequest and folds every outcome into a pair holding either the response body or an
 * MRGSError. getPath supplies the token as a query parameter, and getAuthParam supplies the client
 * credentials as a Basic header. A 200 body whose JSON has an "error" key is turned into an error
 * by tryParseAsError before getUser reads user_id and username from it.
 */
package ru.pelraro.mrgservice.mygames.request;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class RqCheck {

    /**
     * Base endpoint; getPath appends the query string to it.
     */
    private static final String PATH = "https://o2-ac.my.games/check";

    /**
     * Inserted as is into the query by getPath.
     */
    private final String token;
    /**
     * clientId and clientSecret are only used to form the Basic Authorization header.
     */
    private final String clientId;
    private final String clientSecret;

    public RqCheck(String token, String clientId, String clientSecret) {
        this.token = token;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /**
     * A fresh client is built for each call, with 5000 ms connection and socket timeouts, and the
     * header is recomputed each time.
     */
    private MRGSRestClient createRequest() {
        MRGSRestClient rq = new MRGSRestClient(getPath());
        rq.setConnectionTimeout(5000);
        rq.setSocketTimeout(5000);
        rq.AddHeader("Authorization", getAuthParam());

        return rq;
    }

    /**
     * Exactly one side of the returned pair is set: the raw body on success, or an MRGSError.
     * Reachability of 0 or below fails fast with code 57, before any client is built. Any
     * Throwable inside the try becomes error -1 carrying the exception message.
     */
    private MRGSPair<String, MRGSError> executeRequest(MRGSRestClient.RequestMethod method) {
        if (MRGSDevice.instance().getReachability() <= 0) {
            return new MRGSPair<String, MRGSError>(null, new MRGSError(57, "No connection"));
        }
        try {
            MRGSRestClient rq = createRequest();
            rq.Execute(method);
            // Only status 200 counts as success. A timeout reuses code 57, the same code as an
            // offline device, and every other status is reported with the status code itself as
            // the error code.
            if (rq.getResponseCode() == 200) {
                String data = rq.getResponse();
                if (!MRGSStringUtils.isEmpty(data)) {
                    // A 200 body can still describe an error, so only bodies without an "error"
                    // key reach the caller as data.
                    Optional<MRGSError> parsedError = tryParseAsError(data);
                    if (parsedError.isPresent()) {
                        return new MRGSPair<String, MRGSError>(null, parsedError.get());
                    } else {
                        return new MRGSPair<String, MRGSError>(data, null);
                    }
                } else {
                    // A null or empty body on 200 is treated as a failure rather than as data.
                    return new MRGSPair<String, MRGSError>(null, new MRGSError(-1, "Data is empty"));
                }
            } else {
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
     * Example: clientId "a" and clientSecret "b" encode "a:b" to "YTpi", giving "Basic YTpi".
     * NO_WRAP keeps the value on one line, which a header value needs.
     */
    private String getAuthParam() {
        final String base64AuthParam = Base64.encodeToString((clientId + ":" + clientSecret).getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
        return "Basic " + base64AuthParam;
    }

    private String getPath() {
        return String.format(Locale.US, "%s?access_token=%s", PATH, token);
    }

    /**
     * Yields an MRGSError with code 55 and the "error" value as its message. When mapWithString
     * gives null or the key is absent, the result is empty and the body passes through as data.
     */
    private Optional<MRGSError> tryParseAsError(String data) {
        MRGSMap json = MRGSJson.mapWithString(data);
        if (json != null && json.containsKey("error")) {
            return Optional.of(new MRGSError(55, (String) json.get("error")));
        }
        return Optional.empty();
    }

    /**
     * Returns at once; the request, parsing and the callback all run inside the Runnable handed to
     * invokeInBackground.
     */
    public void getUser(final MRGSAuthentication.UserCallback callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                MRGSPair<String, MRGSError> result = executeRequest(MRGSRestClient.RequestMethod.POST);

                // The body is parsed a second time here, having already been parsed by
                // tryParseAsError.
                if (!MRGSStringUtils.isEmpty(result.first)) {
                    MRGSMap response = MRGSJson.mapWithString(result.first);
                    if (response == null) {
                        callback.onError(new MRGSError(55, "can not get user info from request"));
                        return;
                    }
                    // user_id is read as an Integer, defaulting to 0 when absent, and turned into
                    // its decimal string, e.g. 12345 becomes "12345".
                    String userId = String.valueOf((Integer) response.get("user_id", 0));
                    String userName = (String) response.get("username", "");
                    if (!MRGSStringUtils.isEmpty(userId)) {
                        MRGSUser user = new MRGSUser(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames);
                        user.setId(userId);
                        // username goes into the second name slot; the other four slots are passed
                        // as empty strings.
                        user.setName("", userName, "", "", "");
                        callback.onSuccess(user);
                    } else {
                        callback.onError(new MRGSError(55, "can not get user info from request"));
                    }
                } else if (result.second != null) {
                    callback.onError(result.second);
                }
            }
        });
    }
}
