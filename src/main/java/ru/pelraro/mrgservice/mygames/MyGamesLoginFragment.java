/*
 * Shows the MyGames login page in a full dialog web view and hands navigation decisions to
 * MyGamesLoginController. The controller is built in onAttach from the fragment arguments, before
 * onCreateView configures the web view and loads the controller's authorize URL. Redirect URLs are
 * caught by LoginWebClient; a back press reports a cancel and closes the dialog.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.authentication.R;

public class MyGamesLoginFragment extends DialogFragment {

    private MyGamesLoginController loginController;
    private WebView webView;

    private MyGamesLoginController createController(Bundle arguments) {
        return new MyGamesLoginController(this, arguments);
    }

    /**
     * Enables cookies, JavaScript and DOM storage for the login page; the third-party cookie and
     * safe-browsing calls are gated because those methods exist only from API 21 and API 26.
     */
    private void setupWebView() {
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        this.webView.setWebViewClient(new LoginWebClient());
        this.webView.setWebChromeClient(new LoginWebChromeClient());
        this.webView.setVerticalScrollBarEnabled(true);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setMinimumFontSize(1);
        this.webView.getSettings().setMinimumLogicalFontSize(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.webView.getSettings().setSafeBrowsingEnabled(false);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A new controller, and so a new state, is made on every attach, and onCreateView then
        // loads a URL carrying that state.
        this.loginController = createController(getArguments());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.LoginFragmentTheme) {
            @Override
            public void onBackPressed() {
                // The cancel result is sent before the dialog closes so the caller hears of a
                // back-press exit.
                loginController.dismiss();
                dismiss();
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container);
        this.webView = view.findViewById(R.id.webview);

        // The clients must be set before loadUrl so the first navigation is already routed to the
        // controller.
        setupWebView();

        this.webView.loadUrl(loginController.getUrl());

        return view;
    }

    private static class LoginWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Page console output goes to the verbose log only; the super call keeps default
            // handling.
            MRGSLog.vp("MRGSMyGames Console " + String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message()));
            return super.onConsoleMessage(consoleMessage);
        }
    }

    private class LoginWebClient extends WebViewClient {
        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A true result stops the web view from loading the redirect URL; all other URLs load
            // normally.
            return loginController.shouldOverrideUrlLoading(url);
        }
    }
}
