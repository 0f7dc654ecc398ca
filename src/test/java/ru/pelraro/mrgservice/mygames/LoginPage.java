package ru.pelraro.mrgservice.mygames;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import ru.pelraro.mrgservice.authentication.R;

/**
 * Plays the player on the login dialog: under Robolectric its web view loads nothing, so the
 * redirect that the login page would make is handed to the dialog's WebViewClient.
 */
final class LoginPage {

    private LoginPage() {
    }

    static MyGamesLoginFragment dialog(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (MyGamesLoginFragment) activity.getFragmentManager().findFragmentByTag("MRGSMyGames");
    }

    /** The state of the login page URL that the open dialog loaded. */
    static String state(Activity activity) {
        WebView webView = dialog(activity).getDialog().findViewById(R.id.webview);
        return Uri.parse(shadowOf(webView).getLastLoadedUrl()).getQueryParameter("state");
    }

    static void redirect(Activity activity, String url) {
        WebView webView = dialog(activity).getDialog().findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** Runs the main looper until done, for at most ten seconds. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
