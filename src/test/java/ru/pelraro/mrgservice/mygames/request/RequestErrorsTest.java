package ru.pelraro.mrgservice.mygames.request;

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
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;

/**
 * The error rules of the token, refresh and user requests, against a server that gives one fixed
 * reply.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestErrorsTest {

    private HttpServer server;
    private volatile int status;
    private volatile String body;

    @Before
    public void setUp() throws Exception {
        MRGService.instance().setCurrentActivity(Robolectric.buildActivity(Activity.class).get());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty(MRGSRestClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty(MRGSRestClient.BASE_URL_PROPERTY);
    }

    private int tokenError(int status, String body) throws InterruptedException {
        this.status = status;
        this.body = body;
        final BlockingQueue<Object> answers = new ArrayBlockingQueue<>(1);
        new RqToken("code", "client", "secret").getToken(new MRGSLoginCallback() {
            @Override
            public void onError(MRGSError error) {
                answers.add(error);
            }

            @Override
            public void onSuccess(MRGSCredentials credentials) {
                answers.add(credentials);
            }
        });
        return ((MRGSError) answers.poll(10, TimeUnit.SECONDS)).getErrorCode();
    }

    @Test
    public void replyErrors() throws Exception {
        assertEquals(55, tokenError(200, "{\"error\":\"invalid_grant\"}"));
        assertEquals(503, tokenError(503, "{}"));
        assertEquals(54, tokenError(200, "{\"access_token\":\"token\",\"expires_in\":3600}"));
        assertEquals(-1, tokenError(200, ""));
    }

    @Test
    public void noConnectedNetworkGives57() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) MRGService.instance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        final BlockingQueue<MRGSError> errors = new ArrayBlockingQueue<>(1);
        new RqCheck("token", "client", "secret").getUser(new MRGSAuthentication.UserCallback() {
            @Override
            public void onError(MRGSError error) {
                errors.add(error);
            }

            @Override
            public void onSuccess(MRGSUser user) {
            }
        });
        assertEquals(57, errors.poll(10, TimeUnit.SECONDS).getErrorCode());
    }
}
