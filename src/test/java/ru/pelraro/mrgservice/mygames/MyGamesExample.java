package ru.pelraro.mrgservice.mygames;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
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

        SignInServer server = new SignInServer("example-client", "example-secret", 1001, "ExamplePlayer");
        System.setProperty(MRGSRestClient.BASE_URL_PROPERTY, server.baseUrl());

        MRGSMyGames myGames = MRGSMyGames.createInstance("example-client", "example-secret", REDIRECT_URI, "example-key");
        final AtomicReference<Object> result = new AtomicReference<>();
        myGames.login(new MRGSLoginCallback() {
            @Override
            public void onError(MRGSError error) {
                result.set(error);
            }

            @Override
            public void onSuccess(MRGSCredentials credentials) {
                result.set(credentials);
            }
        });
        // The player signs in on the login page, which redirects back with the code and the state.
        LoginPage.redirect(activity, REDIRECT_URI + "?code=" + server.signIn() + "&state=" + LoginPage.state(activity));
        LoginPage.await(() -> result.get() != null);
        if (result.get() instanceof MRGSError) {
            System.out.println("login failed: " + result.get());
        } else {
            MRGSCredentials credentials = (MRGSCredentials) result.get();
            System.out.println("login: user id " + credentials.getUserId() + ", name " + credentials.getUser().nickName()
                    + ", access token present: " + !credentials.getAuthInfo().accessToken().isEmpty());
        }

        result.set(null);
        myGames.getCurrentUser(new MRGSAuthentication.UserCallback() {
            @Override
            public void onError(MRGSError error) {
                result.set(error);
            }

            @Override
            public void onSuccess(MRGSUser user) {
                result.set(user);
            }
        });
        LoginPage.await(() -> result.get() != null);
        MRGSUser user = null;
        if (result.get() instanceof MRGSError) {
            System.out.println("current user failed: " + result.get());
        } else {
            user = (MRGSUser) result.get();
            System.out.println("current user: id " + user.userId() + ", name " + user.nickName());
        }

        myGames.getUserAvatar(user, new MRGSAvatarCallback() {
            @Override
            public void onError(MRGSError error) {
                System.out.println("avatar: " + error);
            }
        });

        myGames.logout();
        System.out.println("after logout, logged in: " + myGames.isLoggedIn());
        server.stop();
    }
}
