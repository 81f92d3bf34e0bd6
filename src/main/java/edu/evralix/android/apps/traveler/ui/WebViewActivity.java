/*
 * Shows a web page whose address comes from the launch intent, or an empty-state message when
 * there is none. The page loads in a WebView with JavaScript, wide-viewport fitting and pinch
 * zoom, and links keep opening in that same view. A loading dialog is shown while pages load. For
 * help-guide addresses, the toolbar adds a menu (back to the trip list, or rate the app) and shows
 * the app name as its title. The navigation icon always opens the trip list.
 */
package edu.evralix.android.apps.traveler.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.parser.ApiClient;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;

@SuppressWarnings("ConstantConditions")
public class WebViewActivity extends BaseActivity {

    /** The help guides page; the server setting (ApiClient.newUrl) can point it at another host. */
    static final String HELP_URL = ApiClient.newUrl("www.helpcenter.example").addPathSegments("home/helpguides").build().toString();

    /**
     * Created by the first onPageStarted of a load and dismissed by onPageFinished or onDestroy;
     * null until a page starts loading.
     */
    private MaterialDialog progressDialog = null;
    /**
     * Null when the launch intent has no extras or no URL extra, which leads to the empty state
     * and no help menu.
     */
    private String url;
    /**
     * True from a page start until its finish. A second onPageStarted before onPageFinished (for
     * example on a redirect) therefore reuses the open dialog instead of stacking another: start A
     * shows the dialog, start B adds none, and finish dismisses it.
     */
    private boolean pageLoading = false;

    // Shows a loading dialog while a page loads and keeps link navigation inside the WebView
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!pageLoading) {
                progressDialog = DialogHelper.showConfirmDialog(WebViewActivity.this, -1, R.string.dialog_loading, false);
                progressDialog.show();
            }
            pageLoading = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            // The null check covers a finish callback that arrives when no dialog was ever
            // created.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the URL in this view means the WebView handles every
            // link itself, rather than the system passing it to another app.
            view.loadUrl(url);
            return true;
        }
    };

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        // floatingWindow is read later by setupToolbar to choose between the clear and up icons.
        floatingWindow = isFloatingWindow();
        if (floatingWindow) {
            setDialogSize(R.dimen.floating_window_width);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // Order matters: setupToolbar and verifyPurchase both read url, which
        // checkServerPurchase sets.
        checkServerPurchase();
        setupToolbar();
        verifyPurchase();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a still-showing loading dialog from outliving the destroyed
        // activity's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The toolbar is the action bar (initToolbar), whose menu is rebuilt from here, so the help
     * menu is inflated here rather than into the toolbar directly.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This is a substring match, so any address that contains the help URL, such as one with a
        // deeper path or a query, counts as a help page; a null or empty url never does.
        if (!TextUtils.isEmpty(url) && url.contains(HELP_URL)) {
            getMenuInflater().inflate(R.menu.help, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only this method assigns url; when there are no extras, url keeps its null default.
     */
    private void checkServerPurchase() {
        Intent launchIntent = getIntent();
        Bundle bundle = launchIntent.getExtras();
        if (bundle != null) {
            url = bundle.getString("edu.evralix.android.apps.traveler.extra.URL");
        }
    }

    private void setupToolbar() {
        final Toolbar toolbar = initToolbar();
        toolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.background_toolbar));
        // The help menu is added only for help-guide URLs (onCreateOptionsMenu).
        if (!TextUtils.isEmpty(url) && url.contains(HELP_URL)) {
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_exit_webview:
                            activity.startActivity(TravelerIntents.createActivityIntent(activity, TripListActivity.class));
                            return true;
                        case R.id.menu_rate_traveler:
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=edu.evralix.android.apps.traveler")));
                            return true;
                    }
                    // Unhandled item ids return false so the menu click falls through to default
                    // handling.
                    return false;
                }
            });
        }
        toolbar.setNavigationIcon(floatingWindow ? R.drawable.ic_action_clear : R.drawable.ic_action_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(TravelerIntents.createActivityIntent(activity, TripListActivity.class));
            }
        });
        // Posting defers this until the toolbar's queued work runs after creation, so the cleared
        // title is applied after the action-bar setup. The visible title is the custom
        // toolbar_title view instead.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                toolbar.setTitle("");
                TextView fontIcon = (TextView) toolbar.findViewById(R.id.toolbar_title);
                // An empty url also gives an empty title, because the empty string never contains
                // HELP_URL.
                fontIcon.setText(url != null && url.contains(HELP_URL) ? activity.getString(R.string.app_name) : "");
            }
        });
    }

    private void verifyPurchase() {
        WebView webView = (WebView) findViewById(R.id.webview);
        TextView empty = (TextView) findViewById(R.id.empty_webview_message);
        if (webView != null) {
            // With no address, the empty-state container replaces the hidden WebView.
            if (TextUtils.isEmpty(url)) {
                View emptyViewContainer = findViewById(R.id.empty_webview_container);
                if (emptyViewContainer != null) {
                    emptyViewContainer.setVisibility(View.VISIBLE);
                }
                webView.setVisibility(View.GONE);
                ViewUtils.setTextOrHide(empty, activity.getString(R.string.empty_webview));
            } else {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(webViewClient);
                webView.loadUrl(url);
                // Overview mode together with a wide viewport scales the page to the screen width;
                // built-in zoom enables pinch zooming while the on-screen zoom buttons stay
                // hidden.
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
            }
        } else {
            // Without a WebView in the layout, only the empty message is shown.
            ViewUtils.setTextOrHide(empty, activity.getString(R.string.empty_webview));
        }
    }
}
