/*
 * Checks which error code the token, refresh and user-check requests report for a given HTTP
 * reply. The test runs a loopback HTTP server that answers every path with whatever the status and
 * body fields hold at that moment. setUp starts the server and points MRGSRestClient at it through
 * a system property, and tearDown undoes both. Each test sets the reply first, then sends a
 * request and reads the MRGSError returned by await().
 */
package ru.pelraro.mrgservice.mygames;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.mygames.request.RqCheck;
import ru.pelraro.mrgservice.mygames.request.RqRefreshToken;
import ru.pelraro.mrgservice.mygames.request.RqToken;

/**
 * The error rules of the token, refresh and user requests, against a server that gives one fixed
 * reply.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestErrorsTest {

    private HttpServer server;
    /**
     * These are volatile because the server's handler thread reads them while the test thread
     * writes them before each request.
     */
    private volatile int status;
    private volatile String body;

    @Before
    public void setUp() throws Exception {
        MRGService.instance().setCurrentActivity(Robolectric.buildActivity(Activity.class).get());
        // Port 0 lets the system pick a free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For an empty body the length is 0, which HttpServer treats as a chunked reply with
            // no data rather than as no body.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The real port is known only after binding, so the URL is built here from the bound
        // address.
        System.setProperty(MRGSRestClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty(MRGSRestClient.BASE_URL_PROPERTY);
    }

    /**
     * Sets the reply, sends one authorization-code token request and returns its error code. The
     * cast fails if the request succeeds.
     */
    private int tokenError(int status, String body) {
        this.status = status;
        this.body = body;
        Answer answer = new Answer();
        new RqToken("code", "client", "secret").getToken(answer);
        return ((MRGSError) answer.await()).getErrorCode();
    }

    @Test
    public void replyErrors() {
        assertEquals(55, tokenError(200, "{\"error\":\"invalid_grant\"}"));
        assertEquals(503, tokenError(503, "{}"));
        assertEquals(54, tokenError(200, "{\"access_token\":\"token\",\"expires_in\":3600}"));
        assertEquals(-1, tokenError(200, ""));
    }

    @Test
    public void replyThatIsNotAJsonObjectIsAnError() {
        status = 200;
        body = "<html></html>";
        Answer token = new Answer();
        new RqToken("code", "client", "secret").getToken(token);
        Answer refresh = new Answer();
        new RqRefreshToken("refresh", "client", "secret").getToken(refresh);
        Answer user = new Answer();
        new RqCheck("token", "client", "secret").getUser(user);
        assertEquals(54, ((MRGSError) token.await()).getErrorCode());
        assertEquals(54, ((MRGSError) refresh.await()).getErrorCode());
        assertEquals(55, ((MRGSError) user.await()).getErrorCode());
    }

    @Test
    public void noConnectedNetworkGives57() {
        ConnectivityManager connectivity = (ConnectivityManager) MRGService.instance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity check fail before any reply is fetched, so
        // the status and body fields are never used.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Answer answer = new Answer();
        new RqCheck("token", "client", "secret").getUser(answer);
        assertEquals(57, ((MRGSError) answer.await()).getErrorCode());
    }
}
