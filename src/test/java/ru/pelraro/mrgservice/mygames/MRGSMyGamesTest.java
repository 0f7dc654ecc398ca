/*
 * Tests MRGSMyGames end to end under Robolectric. Each test builds an activity, points
 * MRGSRestClient at a SignInServer through the base URL property, and acts on the login page
 * through LoginPage. The tests check the credentials a login returns, the error code for each
 * failed path, restoring and refreshing a saved session, and what logout and a wrong encrypt
 * string leave behind. AuthInfoStorage is read directly to see what was saved.
 */
package ru.pelraro.mrgservice.mygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import ru.pelraro.mrgservice.AuthInfoStorage;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import signin.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class MRGSMyGamesTest {

    private static final String CLIENT_ID = "client";
    private static final String CLIENT_SECRET = "secret";
    private static final String REDIRECT_URI = "https://game.example/mygames";
    private static final String ENCRYPT_STRING = "key";

    private Activity activity;
    private SignInServer server;

    @Before
    public void setUp() throws Exception {
        // The activity must be given to MRGService before anything reads preferences, because
        // AuthInfoStorage gets its Context from there.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.instance().setCurrentActivity(activity);
        // The user id 42 and the name player given here are the values the login and current-user
        // tests expect back.
        server = new SignInServer(CLIENT_ID, CLIENT_SECRET, 42, "player");
        System.setProperty(MRGSRestClient.BASE_URL_PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the property makes later requests go to the hosts in their own URLs again.
        System.clearProperty(MRGSRestClient.BASE_URL_PROPERTY);
    }

    private static MRGSMyGames start(String encryptString) {
        return MRGSMyGames.createInstance(CLIENT_ID, CLIENT_SECRET, REDIRECT_URI, encryptString);
    }

    /**
     * Reads with ENCRYPT_STRING and returns null when nothing is saved or the entry cannot be
     * decrypted.
     */
    private static MRGSAuthInfo saved() {
        return AuthInfoStorage.createMyGamesStorage(ENCRYPT_STRING).load().orElse(null);
    }

    /** Opens the login dialog and has the page redirect back with the query made from its state. */
    private Object loginWithRedirect(MRGSMyGames myGames, Function<String, String> query) {
        Answer answer = new Answer();
        myGames.login(answer);
        // The state comes from the URL the dialog loaded, so the query function can keep it, drop
        // it or replace it.
        LoginPage.redirect(activity, REDIRECT_URI + query.apply(LoginPage.state(activity)));
        return answer.await();
    }

    private MRGSCredentials login(MRGSMyGames myGames) {
        // Casts the answer, so a failed login makes the test fail with a ClassCastException.
        return (MRGSCredentials) loginWithRedirect(myGames, state -> "?code=" + server.signIn() + "&state=" + state);
    }

    private static int errorCode(Object answer) {
        return ((MRGSError) answer).getErrorCode();
    }

    @Test
    public void loginEndsInCredentialsAndSavedSession() {
        MRGSMyGames myGames = start(ENCRYPT_STRING);

        MRGSCredentials credentials = login(myGames);

        assertEquals("42", credentials.getUserId());
        assertEquals("player", credentials.getUser().nickName());
        assertTrue(myGames.isLoggedIn());
        assertEquals(credentials.getAuthInfo().accessToken(), saved().accessToken());
    }

    @Test
    public void loginFailures() {
        MRGSMyGames myGames = start(ENCRYPT_STRING);

        // With no activity, login answers at once with 56, so value is read without await.
        MRGService.instance().setCurrentActivity(null);
        Answer noActivity = new Answer();
        myGames.login(noActivity);
        assertEquals(56, errorCode(noActivity.value));
        MRGService.instance().setCurrentActivity(activity);

        Answer backPress = new Answer();
        myGames.loginWithScopes(Collections.singletonList("profile"), backPress);
        // Keeps this dialog's state so it can be sent again below, after the dialog has been
        // closed.
        String staleState = LoginPage.state(activity);
        // Closing the dialog with back answers 51.
        LoginPage.dialog(activity).getDialog().onBackPressed();
        assertEquals(51, errorCode(backPress.await()));

        // These three redirects have no state, no code, or the closed dialog's state. The test
        // expects 55 for each, and the player stays logged out.
        assertEquals(55, errorCode(loginWithRedirect(myGames, state -> "?code=" + server.signIn())));
        assertEquals(55, errorCode(loginWithRedirect(myGames, state -> "?state=" + state)));
        assertEquals(55, errorCode(loginWithRedirect(myGames, state -> "?code=" + server.signIn() + "&state=" + staleState)));
        assertFalse(myGames.isLoggedIn());
    }

    @Test
    public void avatarIsAlwaysError56() {
        MRGSMyGames myGames = start(ENCRYPT_STRING);
        Answer answer = new Answer();
        // The avatar answer arrives before the call returns, since value is read without await.
        myGames.getUserAvatar(new MRGSUser(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames), answer, 64, 64);
        assertEquals(56, errorCode(answer.value));
    }

    @Test
    public void currentUser() {
        MRGSMyGames myGames = start(ENCRYPT_STRING);
        Answer loggedOut = new Answer();
        myGames.getCurrentUser(loggedOut);
        // Before login, the current-user request is refused at once with 52.
        assertEquals(52, errorCode(loggedOut.value));

        login(myGames);
        Answer loggedIn = new Answer();
        myGames.getCurrentUser(loggedIn);
        MRGSUser user = (MRGSUser) loggedIn.await();
        assertEquals("42", user.userId());
        assertEquals("player", user.nickName());
    }

    @Test
    public void startRestoresAndRefreshesSavedSession() {
        // Logs in on one instance so that a session is saved, then starts a second instance that
        // picks it up.
        String loginToken = login(start(ENCRYPT_STRING)).getAuthInfo().accessToken();

        final MRGSMyGames restarted = start(ENCRYPT_STRING);

        assertTrue(restarted.isLoggedIn());
        // Waits until a refresh has replaced the saved access token, then checks that the
        // restarted instance holds that same token.
        LoginPage.await(() -> !loginToken.equals(saved().accessToken()));
        assertEquals(saved().accessToken(), restarted.getAuthInfo().accessToken());
    }

    @Test
    public void refusedRefreshWipesSessionAndTellsLaterCallbackOnce() {
        // Saves a session whose token secret the server never issued and whose expiration is 0, so
        // the refresh at start is refused.
        AuthInfoStorage.createMyGamesStorage(ENCRYPT_STRING).save(new MRGSAuthInfo(
                MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames, "access", "not-issued", 0L));

        final MRGSMyGames myGames = start(ENCRYPT_STRING);
        LoginPage.await(() -> !myGames.isLoggedIn());
        final AtomicInteger logouts = new AtomicInteger();
        MRGSAuthentication.ExternalLogoutCallback callback = network -> logouts.incrementAndGet();
        // The callback is set only after the logout has already happened, yet the test expects it
        // to be called once. Setting it a second time must not call it again.
        myGames.setOnExternalLogoutCallback(callback);
        LoginPage.await(() -> logouts.get() > 0);
        myGames.setOnExternalLogoutCallback(callback);

        assertEquals(1, logouts.get());
        // The refused session is also removed from storage.
        assertNull(saved());
    }

    @Test
    public void sessionNotRestoredAfterLogoutOrWithAnotherKey() {
        MRGSMyGames myGames = start(ENCRYPT_STRING);
        login(myGames);
        // A different key cannot decrypt the saved entry, so this instance starts logged out.
        assertFalse(start("another key").isLoggedIn());

        AtomicInteger logouts = new AtomicInteger();
        myGames.setOnExternalLogoutCallback(network -> logouts.incrementAndGet());
        // A logout started by the game clears the session and its storage, and does not call the
        // external logout callback.
        myGames.logout();

        assertFalse(myGames.isLoggedIn());
        assertNull(myGames.getAuthInfo());
        assertFalse(start(ENCRYPT_STRING).isLoggedIn());
        assertEquals(0, logouts.get());
    }
}
