/*
 * Opens the external login portal in a WebView, with the current user and login identifiers, app
 * version and device type in the query, after clearing cookies, cache and history. Each page start
 * records whether that page is on the portal. A loading dialog covers the load until the page
 * finishes. The page reports back through LoginBridge: success or error each shows a toast and
 * closes the activity. The loginPageShown flag is the state the WebView client and the bridge
 * share, and every bridge method checks it first.
 */
package edu.evralix.android.apps.traveler.ui.external;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.parser.ApiClient;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.SystemUtils;

import okhttp3.HttpUrl;

/**
 * Shows a web login page and gets the outcome back through a JavaScript bridge named "Android".
 * The bridge acts only while the current page is on the login portal (https on LOGIN_HOST).
 */
public class ExternalLoginActivity extends BaseActivity {

    private static final String LOGIN_HOST = "auth-portal.example";

    private WebView webView;
    private MaterialDialog loadingDialog;
    /**
     * Stays true from a page start until that page finishes, so a second start that arrives before
     * the finish does not stack another dialog.
     */
    private boolean pageLoading = false;
    /**
     * Written by onPageStarted on the UI thread and read by bridge methods, which WebView calls on
     * a thread of its own, hence volatile.
     */
    private volatile boolean loginPageShown = false;

    @Override
    protected void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        setContentView(R.layout.activity_external_login);
        configureToolbar();
        // An exception here, such as NameNotFoundException from getPackageInfo, is dropped with no
        // message, and the web view then shows no page.
        try {
            loadLoginPage();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outBundle) {
        // Stores the WebView's back and forward history in the same bundle as the activity state.
        webView.saveState(outBundle);
        super.onSaveInstanceState(outBundle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedBundle) {
        super.onRestoreInstanceState(savedBundle);
        webView.restoreState(savedBundle);
    }

    private void configureToolbar() {
        final Toolbar toolbar = initToolbar();
        toolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.background_toolbar));
        toolbar.setNavigationIcon(R.drawable.ic_action_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                //Hide the toolbar title because the custom title is used
                toolbar.setTitle("");

                TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
                titleView.setText(activity.getString(R.string.app_name));
            }
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void loadLoginPage() throws PackageManager.NameNotFoundException {
        webView = (WebView) findViewById(R.id.webview);

        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(getPackageName(), 0);
        // pid is 1 on phones and 2 on every other device; for example, a 7-inch tablet sends 2.
        int deviceTypeId = (device.getIsPhone()) ? 1 : 2;
        // Values are added as already encoded, so they enter the query as given.
        HttpUrl httpUrl = ApiClient.newUrl(LOGIN_HOST)
                .addPathSegments("portal/default.aspx")
                .addEncodedQueryParameter("userguid", login.getUserGuid())
                .addEncodedQueryParameter("loginguid", login.getLoginGuid())
                .addEncodedQueryParameter("appguid", "YOUR_APP_GUID")
                .addEncodedQueryParameter("appversion", packageInfo.versionName)
                .addEncodedQueryParameter("pid", Integer.toString(deviceTypeId))
                .build();

        Logger.log("***> url", httpUrl.toString());
        // Cookies, cache and history are cleared before the load, so the portal sees no earlier
        // session.
        clearCookies();
        webView.clearCache(true);
        webView.clearHistory();
        webView.setWebViewClient(webViewClient);
        webView.loadUrl(httpUrl.toString());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // The page's script reaches these methods through a global object named Android, for
        // example Android.handleLogin.
        webView.addJavascriptInterface(new LoginBridge(this), "Android");
    }

    /**
     * Matches only the portal's scheme and exact host (https on LOGIN_HOST unless the server
     * setting points elsewhere), ignoring case. Other schemes, subdomains, a missing host and a
     * null url all give false.
     */
    private static boolean isLoginPortalUrl(String url) {
        if (url == null) {
            return false;
        }
        // Uri.parse does not validate its input, so malformed text yields a null scheme or host,
        // and the comparison below then fails.
        Uri uri = Uri.parse(url);
        HttpUrl portal = ApiClient.newUrl(LOGIN_HOST).build();
        return portal.scheme().equalsIgnoreCase(uri.getScheme()) && portal.host().equalsIgnoreCase(uri.getHost());
    }

    private void clearCookies() {
        if (SystemUtils.isSdkAtLeast22()) {
            Logger.log("***> clearCookies",
                    "Using clearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            // removeAllCookies with a null callback does not wait for the removal to finish; flush
            // then writes the cookie store to storage.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Logger.log("***> clearCookies",
                    "Using clearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            // On older releases a CookieSyncManager instance must exist before CookieManager is
            // used, and sync pushes the removal to storage.
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(activity);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Set on every page start, redirects included, so the flag always describes the page
            // now loading.
            loginPageShown = isLoginPortalUrl(url);
            if (!pageLoading) {
                // The dialog is not cancelable and stays until onPageFinished dismisses it.
                loadingDialog = DialogHelper.showConfirmDialog(ExternalLoginActivity.this, -1, R.string.dialog_loading, false);
                loadingDialog.show();
            }
            pageLoading = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            // The null check covers a finish that arrives with no dialog created.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link loads in this same WebView, whatever its host; a page off the portal then
            // turns loginPageShown off for the bridge.
            view.loadUrl(url);
            return true;
        }
    };

    // JavaScript interface exposed to the login page as "Android"
    public class LoginBridge {

        /**
         * The activity passed in at construction; only showToast uses it, while the other methods
         * use activity.
         */
        Context context;

        /**
         * Instantiate the interface and set the context
         */
        LoginBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            // Reads the flag set at the last page start. For example, after a link to another site
            // it is false and the call is dropped.
            if (!loginPageShown) {
                return;
            }
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void handleLogin(String userGuid,
                                String loginGuid,
                                String userName,
                                String userRole,
                                String userSchool,
                                String lastSyncDate,
                                String appGUID) {
            if (!loginPageShown) {
                return;
            }
            // The received values are only written to the log here; a toast then reports success
            // and the activity closes.
            Logger.log("***> external login", userGuid + "," + loginGuid + "," + userName + "," + userRole
                    + "," + userSchool + "," + lastSyncDate + "," + appGUID);
            Toast.makeText(activity, activity.getString(R.string.toast_status_bsu_login), Toast.LENGTH_LONG).show();
            activity.finish();
        }

        @JavascriptInterface
        public void handleError(String errorMsg) {
            if (!loginPageShown) {
                return;
            }
            // errorMsg is not shown to the user, who sees only the fixed error toast before the
            // activity closes.
            Toast.makeText(activity, activity.getString(R.string.toast_error_bsu_login), Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }
}
