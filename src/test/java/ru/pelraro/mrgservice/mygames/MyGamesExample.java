/*
 * Runs the game-side flow once and prints each result. It gives an activity to MRGService, routes
 * requests to a SignInServer, logs in through the dialog, asks for the current user and an avatar,
 * then logs out. Each step's answer is printed, whether it is an MRGSError or a value.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import signin.SignInServer;

/**
 * The game's part: starts the module, logs the player in through the dialog and prints what came
 * back. Run with: mvn -q test -Dtest=MyGamesExample
 */
@RunWith(RobolectricTestRunner.class)
public class MyGamesExample {

    private static final String REDIRECT_URI = "https://game.example/mygames";

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.instance().setCurrentActivity(activity);

        // The id and name given here are what the printed login and current user should show.
        SignInServer server = new SignInServer("example-client", "example-secret", 1001, "ExamplePlayer");
        // This must be set before the first request, because MRGSRestClient reads the property on
        // each Execute.
        System.setProperty(MRGSRestClient.BASE_URL_PROPERTY, server.baseUrl());

        MRGSMyGames myGames = MRGSMyGames.createInstance("example-client", "example-secret", REDIRECT_URI, "example-key");
        Answer login = new Answer();
        myGames.login(login);
        // The player signs in on the login page, which redirects back with the code and the state.
        LoginPage.redirect(activity, REDIRECT_URI + "?code=" + server.signIn() + "&state=" + LoginPage.state(activity));
        // await returns the answer and also leaves it in value, which the branches then read.
        if (login.await() instanceof MRGSError) {
            System.out.println("login failed: " + login.value);
        } else {
            MRGSCredentials credentials = (MRGSCredentials) login.value;
            System.out.println("login: user id " + credentials.getUserId() + ", name " + credentials.getUser().nickName()
                    + ", access token present: " + !credentials.getAuthInfo().accessToken().isEmpty());
        }

        Answer currentUser = new Answer();
        myGames.getCurrentUser(currentUser);
        // Stays null when the current-user request fails, and is then passed to the avatar call
        // unchanged.
        MRGSUser user = null;
        if (currentUser.await() instanceof MRGSError) {
            System.out.println("current user failed: " + currentUser.value);
        } else {
            user = (MRGSUser) currentUser.value;
            System.out.println("current user: id " + user.userId() + ", name " + user.nickName());
        }

        Answer avatar = new Answer();
        myGames.getUserAvatar(user, avatar);
        // value is read at once. The tests expect the avatar answer, error 56, to arrive before
        // the call returns.
        System.out.println("avatar: " + avatar.value);

        myGames.logout();
        System.out.println("after logout, logged in: " + myGames.isLoggedIn());
        server.stop();
    }
}
