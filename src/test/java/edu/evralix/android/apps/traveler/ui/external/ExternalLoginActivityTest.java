/*
 * Robolectric tests of the school login screen, which shows the local backend's portal in a
 * WebView with a JavaScript interface named Android. The first test checks the portal URL and its
 * query values, fetches the page and posts its sign-in form over OkHttp, and checks the answer
 * calls Android.handleLogin with the account it shows. It then reports a page start on the portal
 * and calls the bridge, expecting the success toast and the screen finishing. The second shows
 * bridge calls are ignored after a page start off the portal, and that the portal's error closes
 * the screen with an error toast.
 */
package edu.evralix.android.apps.traveler.ui.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** J41: the school login, as Settings > Account opens it. */
@RunWith(RobolectricTestRunner.class)
public class ExternalLoginActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One OkHttp client for the direct requests to the local backend.
     */
    private final OkHttpClient http = new OkHttpClient();

    @Test
    public void opensThePortalsSchoolLoginAndTakesItsHandleLoginCall() throws IOException {
        TestApp.signIn(app, "u-school");
        ExternalLoginActivity login = open();
        WebView web = (WebView) login.findViewById(R.id.webview);

        HttpUrl url = HttpUrl.parse(shadowOf(web).getLastLoadedUrl());
        // Dropping the query leaves the base portal URL to compare; the query values are checked
        // one by one below.
        assertEquals(TestApp.backend().baseUrl() + "portal/default.aspx", url.newBuilder().query(null).build().toString());
        assertEquals("u-school", url.queryParameter("userguid"));
        assertEquals("u-school-login", url.queryParameter("loginguid"));
        assertEquals("1", url.queryParameter("pid"));
        assertEquals("6.35", url.queryParameter("appversion"));
        // The page reaches the app only through this bridge object.
        assertTrue(shadowOf(web).getJavascriptInterface("Android") instanceof ExternalLoginActivity.LoginBridge);

        // The page the WebView shows, and what its sign-in form answers with: a handleLogin call
        String form;
        try (Response r = http.newCall(new Request.Builder().url(url).build()).execute()) {
            form = r.body().string();
        }
        assertTrue(form, form.contains("School sign-in"));
        String answer;
        try (Response r = http.newCall(new Request.Builder().url(url)
                .post(new FormBody.Builder().add("userName", "ada").add("password", "pw").add("school", "Main Campus")
                        .add("role", "Student").build()).build()).execute()) {
            answer = r.body().string();
        }
        // The form's answer shows the account in a code element; the regex captures its text.
        Matcher account = Pattern.compile("<code id=account>([^<]+)</code>").matcher(answer);
        assertTrue(answer, account.find());
        // The answer's handleLogin call must begin with that account, the login guid and the user
        // name sent.
        assertTrue(answer, answer.contains("Android.handleLogin('" + account.group(1) + "','u-school-login','ada'"));

        // Reporting a page start on the portal URL comes before the bridge call, because the
        // bridge acts only for portal pages.
        shadowOf(web).getWebViewClient().onPageStarted(web, url.toString(), null);
        bridge(web).handleLogin(account.group(1), "u-school-login", "ada", "Student", "Main Campus", "", "YOUR_APP_GUID");
        assertEquals(app.getString(R.string.toast_status_bsu_login), ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }

    @Test
    public void theBridgeIgnoresPagesOffThePortalAndClosesOnThePortalsError() {
        TestApp.signIn(app, "u-school-error");
        ExternalLoginActivity login = open();
        WebView web = (WebView) login.findViewById(R.id.webview);

        // Same path on another host: the bridge treats it as off the portal.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://elsewhere.example/portal/default.aspx", null);
        bridge(web).handleLogin("x", "y", "ada", "Student", "Main Campus", "", "YOUR_APP_GUID");
        bridge(web).handleError("no");
        // Neither call showed a toast or closed the screen.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        // Back on the loaded portal URL, the portal's error is handled.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        bridge(web).handleError("User name is required");
        assertEquals(app.getString(R.string.toast_error_bsu_login), ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }

    private ExternalLoginActivity open() {
        return Robolectric.buildActivity(ExternalLoginActivity.class,
                TravelerIntents.createActivityIntent(app, ExternalLoginActivity.class)).setup().get();
    }

    /**
     * Reads back the object registered as Android, so tests call it as the page's script would.
     */
    private static ExternalLoginActivity.LoginBridge bridge(WebView web) {
        return (ExternalLoginActivity.LoginBridge) shadowOf(web).getJavascriptInterface("Android");
    }
}
