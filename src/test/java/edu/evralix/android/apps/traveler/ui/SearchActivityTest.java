/*
 * Checks the search screen from end to end: a launcher start of HomeActivity builds the search
 * index, SearchActivity is started with an ACTION_SEARCH intent, and results are read from its
 * RecyclerView's SearchAdapter. The suggestions provider is queried straight through the
 * ContentResolver with the typed text as the first selection argument, which gives typed-word
 * suggestions or, for an empty string, recent queries. The helpers need a set order: indexAtStart
 * before a search, then search before results, clickFirst or emptyMessage. The activities started
 * by the start are drained, so a later getNextStartedActivity in a test sees only what the search
 * screen launched.
 */
package edu.evralix.android.apps.traveler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.objects.Search;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.adapters.SearchAdapter;

/** J35: the app's start indexes the user's trips, which the search screen finds by word, suggests and opens. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Suggestion query Uri of the recent-search provider, built on the standard
     * SUGGEST_URI_PATH_QUERY segment.
     */
    private static final Uri SUGGESTIONS = Uri.parse("content://edu.evralix.android.apps.traveler.SearchRecentProvider/"
            + SearchManager.SUGGEST_URI_PATH_QUERY);

    @Test
    public void aSearchForATripsWordFindsItSuggestsItAndOpensIt() throws Exception {
        Application app = PathFixture.signedInWithTrip();
        // The signed-in trip, titled Lake trip as the suggestion below shows, is indexed by this
        // launcher start.
        indexAtStart(app);

        SearchActivity screen = search("lake");
        List<Search> found = results(screen);
        assertEquals(1, found.size());
        assertEquals(PathFixture.TRIP, found.get(0).getGuid());
        // Clicking a trip hit opens the trip screen with the trip's guid under TestApp.EXTRA +
        // "TRIP_GUID".
        clickFirst(screen);
        Intent trip = shadowOf(app).getNextStartedActivity();
        assertEquals(TripActivity.class.getName(), trip.getComponent().getClassName());
        assertEquals(PathFixture.TRIP, trip.getStringExtra(TestApp.EXTRA + "TRIP_GUID"));

        // The search box: a typed word brings the trip as a suggestion, an empty box the recent queries.
        String suggested;
        // The typed prefix "la" goes in as the selection argument, and the first row's text is the
        // trip title.
        try (Cursor c = app.getContentResolver().query(SUGGESTIONS, null, null, new String[]{"la"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Lake trip", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            // The query column is what the search box submits when the suggestion is picked, so
            // the search below replays that choice.
            suggested = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY));
        }
        // An empty box lists recent queries, and "lake" is there because the search above recorded
        // it.
        try (Cursor c = app.getContentResolver().query(SUGGESTIONS, null, null, new String[]{""}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("lake", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
        }
        // A suggestion's query opens its item directly: the trip screen starts and the search
        // screen finishes without listing results.
        SearchActivity direct = search(suggested);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TripActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(direct.isFinishing());
    }

    /**
     * The trips the first start downloads and a path and a photo made afterwards are found and
     * suggested; a later search with no match clears the results.
     */
    @Test
    public void theFirstStartsTripsAndAPathAndPhotoMadeLaterAreFoundAndSuggested() throws Exception {
        Application app = PathFixture.signedInWithTrip();
        // Places a trip on the test server that only the first start's download brings in.
        StartRoutingTest.serverTrip(PathFixture.USER, "trip-downloaded", "Fjord cruise");
        Robolectric.buildActivity(HomeActivity.class, StartRoutingTest.launcherIntent()).setup();
        // The start routes to the trip list once it has fetched the server's trips.
        assertEquals(TripListActivity.class.getName(), StartRoutingTest.awaitStarted(app).getComponent().getClassName());
        // The path and the photo are made after the start's index, so finding them shows that
        // later items get indexed too.
        Track path = PathFixture.path("track-later", "Fjord walk", 500, 60.10, 6.50, 60.11, 6.51);
        PathFixture.media("media-later", AppConstants.ResourceType.PHOTO, path, 60.10, 6.50, PathFixture.USER, PathFixture.TTP, "Heron", null);

        SearchActivity screen = search("fjord");
        List<String> found = new ArrayList<>();
        for (Search hit : results(screen)) found.add(hit.getGuid());
        // Both the downloaded trip and the later path match "fjord", and the trip is listed first.
        assertEquals(Arrays.asList("trip-downloaded", "track-later"), found);
        try (Cursor c = app.getContentResolver().query(SUGGESTIONS, null, null, new String[]{"her"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Heron", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }

        // onNewIntent runs a new query on the same screen, which has to clear the earlier results.
        screen.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zebra"));
        // The busy dialog closing marks the new search as done.
        TestApp.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, results(screen).size());
        assertEquals(screen.getString(R.string.empty_search_result_list_message, "zebra"), emptyMessage(screen));
    }

    /**
     * Hits are filled from their rows: a trip without a cover of its own shows its first photo, and
     * a path deleted after the index was built is no longer found.
     */
    @Test
    public void aTripWithoutACoverShowsItsFirstPhotoAndADeletedPathIsNotFound() throws Exception {
        Application app = PathFixture.signedInWithTrip();
        Track path = PathFixture.path("track-search", "Harbour", 500, 43.70, 7.26, 43.71, 7.27);
        PathFixture.media("media-heron", AppConstants.ResourceType.PHOTO, path, 43.70, 7.26, PathFixture.USER, PathFixture.TTP, "Heron", null);
        indexAtStart(app);

        List<Search> trips = results(search("lake"));
        assertEquals(AppConstants.ResourceType.TRIP.getValue(), trips.get(0).getTypeId());
        // The trip has no cover of its own, so its hit carries the photo taken on it.
        assertEquals("media-heron", trips.get(0).tripToPerson.trip.media.getMediaGuid());

        // Deleted after indexAtStart built the index, so the index entry remains and only the row
        // read while filling hits can drop it.
        PathFixture.store().markTrackDeleted(path.getId());
        SearchActivity screen = search("harbour");
        assertEquals(0, results(screen).size());
        assertEquals(screen.getString(R.string.empty_search_result_list_message, "harbour"), emptyMessage(screen));
    }

    /** A typed "guid:" query without the suggestion's "|type" is searched for as words. */
    @Test
    public void aGuidQueryWithoutATypeIsSearchedForAsWords() throws Exception {
        PathFixture.signedInWithTrip();
        SearchActivity screen = search("guid:abc");
        // Not taken as a direct open: the screen stays and shows the empty message for the literal
        // query.
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.empty_search_result_list_message, "guid:abc"), emptyMessage(screen));
    }

    // ---- helpers ----

    /** The launcher's start, until its search index is built. */
    private static void indexAtStart(Application app) {
        Robolectric.buildActivity(HomeActivity.class, StartRoutingTest.launcherIntent()).setup();
        // The start sets this flag once the first index load has finished.
        TestApp.waitUntil(() -> SettingsPrefs.getBooleanSetting(app, R.string.initial_search_load_key, false));
        // The empty loop drains every activity the start launched, so a later
        // getNextStartedActivity returns only the search's intent.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens the start opened
        }
    }

    /** The search screen as the search box starts it, once its loader has delivered. */
    private static SearchActivity search(String query) {
        // An explicit class name lets Robolectric build the activity without the search box.
        Intent intent = new Intent(Intent.ACTION_SEARCH).setClassName("edu.evralix.android.apps.traveler",
                SearchActivity.class.getName()).putExtra(SearchManager.QUERY, query);
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // Runs posted main-thread work such as the loader's delivery, then waits for the busy
        // dialog to close.
        ShadowLooper.idleMainLooper();
        TestApp.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    private static List<Search> results(SearchActivity screen) {
        SearchAdapter adapter = (SearchAdapter) ((RecyclerView) screen.findViewById(R.id.search_result_list)).getAdapter();
        List<Search> found = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Header rows separate result groups and carry no Search, so they are skipped.
            if (!adapter.isHeader(i)) found.add(adapter.getSearch(i));
        }
        return found;
    }

    private static String emptyMessage(SearchActivity screen) {
        return ((TextView) screen.findViewById(R.id.empty_search_result_list_message)).getText().toString();
    }

    private static void clickFirst(SearchActivity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.search_result_list);
        // A RecyclerView creates child views only after measure and layout, and 480 × 800 gives it
        // room for the first rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        SearchAdapter adapter = (SearchAdapter) list.getAdapter();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children follow layout order, so the first non-header child is the first hit shown.
            if (!adapter.isHeader(list.getChildAdapterPosition(list.getChildAt(i)))) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // Reached only when no laid-out child is a hit.
        throw new AssertionError("no result shown");
    }
}
