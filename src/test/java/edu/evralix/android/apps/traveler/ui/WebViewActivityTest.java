/*
 * A Robolectric test of the help page: the trip list's help menu item starts WebViewActivity,
 * which loads the local backend's help guides URL. The test fetches that URL with OkHttp to check
 * the local server answers with the help page, then checks the toolbar's title and rate item, and
 * that the exit item returns to the trip list.
 */
package edu.evralix.android.apps.traveler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** J45: the help page, as the trip list's menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheHelpPageFromTheLocalServerWithItsHelpMenu() throws IOException {
        // The trip list is opened signed in.
        TestApp.signIn(app, "u-help");
        Activity trips = Robolectric.buildActivity(TripListActivity.class,
                TravelerIntents.createActivityIntent(app, TripListActivity.class)).setup().get();
        shadowOf(trips).clickMenuItem(R.id.menu_help);
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());

        Activity page = Robolectric.buildActivity(WebViewActivity.class, help).setup().get();
        // Runs work posted to the main looper, so the page's load has been made before the URL is
        // read.
        ShadowLooper.idleMainLooper();
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals(TestApp.backend().baseUrl() + "home/helpguides", url);
        // Try-with-resources closes the response after its body is read.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertTrue(r.body().string().contains("Help guides"));
        }

        Toolbar toolbar = (Toolbar) page.findViewById(R.id.toolbar_actionbar);
        assertEquals("Traveler", ((TextView) toolbar.findViewById(R.id.toolbar_title)).getText().toString());
        assertNotNull(toolbar.getMenu().findItem(R.id.menu_rate_traveler));
        // performIdentifierAction returns true only when the exit item is handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_exit_webview, 0));
        assertEquals(TripListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
