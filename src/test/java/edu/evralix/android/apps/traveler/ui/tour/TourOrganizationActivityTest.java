/*
 * Robolectric tests seed the test backend through TestApp and TourData with an organization's
 * types, tours, events, places and item links, put the device beside them, and open the
 * organization's home with the intent that choosing the organization returns. Each test polls with
 * TestApp.waitUntil until tabs, lists and grids are filled asynchronously, then checks tab titles,
 * item counts, the geofences stored for the organization's places, and the activity each click
 * starts. The helpers find a tab's list among the support fragments, read tab titles, reach the
 * content store and collect geofences-added broadcasts. That receiver must be registered before
 * the activity is built, so a broadcast sent during setup is not missed.
 */
package edu.evralix.android.apps.traveler.ui.tour;

import static edu.evralix.android.apps.traveler.TestApp.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.SimpleGeofence;
import edu.evralix.android.apps.traveler.ui.TourEventInfoActivity;
import edu.evralix.android.apps.traveler.ui.TourEventListActivity;
import edu.evralix.android.apps.traveler.ui.TourOrganizationActivity;
import edu.evralix.android.apps.traveler.ui.TourOrganizationAdvancedActivity;
import edu.evralix.android.apps.traveler.ui.fragment.TourCategoryListFragment;
import edu.evralix.android.apps.traveler.ui.fragment.TourEventListFragment;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.AppConstants.TourType2;

/** J30: an organization's home (by location, and advanced) with geofences on its places. */
@RunWith(RobolectricTestRunner.class)
public class TourOrganizationActivityTest {

    /**
     * Guid of the plain home; its places become "o30-pa" and "o30-pb" through the places helper.
     */
    private static final String ORG = "o30";
    /**
     * A second guid, so the advanced tests' places become "o30-adv-pa" and "o30-adv-pb" and their
     * rows stay apart from ORG's.
     */
    private static final String ADV = "o30-adv";

    /** Two places of the organization, watched by geofences once its home opens. */
    private static void places(String org) {
        // Both places share category c30, and their ids are the organization guid plus "-pa" or
        // "-pb", the keys later looked up in the geofence store.
        TourData.place(org + "-pa", "Old Mill", 45.01, 7.01, org, TourData.category("c30", "Sights"), "");
        TourData.place(org + "-pb", "Town Hall", 45.02, 7.02, org, TourData.category("c30", "Sights"), "");
    }

    @Test
    public void homeShowsFeaturesAndTabsAndWatchesItsPlaces() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Each test signs in its own user before seeding.
        TestApp.signIn(app, "user-j30");
        // The device sits beside both places, which the home then watches with geofences.
        TourData.locate(45.0, 7.0);
        places(ORG);
        // Three ORGANIZATION_TABS types ordered 1, 2 and 3 become the home's tabs in that order,
        // which the title check below relies on.
        TourData.type(TourType2.TOUR.getValue(), "Tours", 1, ORG, TourType2.ORGANIZATION_TABS.getValue());
        TourData.type(TourType2.PLACE.getValue(), "Places", 2, ORG, TourType2.ORGANIZATION_TABS.getValue());
        TourData.type(TourType2.EVENT.getValue(), "Events", 3, ORG, TourType2.ORGANIZATION_TABS.getValue());
        // One tour and one event of ORG: the tour fills the Tours tab's single category row, and
        // the event is the Events tab's single entry.
        TestApp.add("tours", TourData.row("tourGuid", "t30", "tourName", "Mill Walk", "organizationGuid", ORG));
        TestApp.add("events", TourData.row("eventGuid", "e30", "eventTitle", "Harvest Fair", "organizationGuid", ORG,
                "category", TourData.category("c30e", "Fairs")));
        // Links event e30 to ORG as a FEATURE item, which gives the feature list its one entry.
        TestApp.add("organizationItems", TourData.row("organizationToItemGuid", "oi30", "organizationGuid", ORG,
                "itemGuid", "e30", "itemTypeGuid", TourType2.FEATURE.getValue()));
        Intent home = TourData.chooseOrganization(app, ORG, "Mill Town");
        // Registered before the home is built, so the broadcast sent once the fences are accepted
        // is recorded.
        List<String> added = geofencesAddedBroadcasts(app);

        TourOrganizationActivity activity = Robolectric.buildActivity(TourOrganizationActivity.class, home).setup().get();
        final TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        final RecyclerView features = (RecyclerView) activity.findViewById(R.id.feature_list);
        // Tabs, the featured item and the geofence broadcast all arrive asynchronously, so the
        // test waits for all three together.
        TestApp.waitUntil(() -> tabs.getTabCount() == 3 && features.getAdapter().getItemCount() == 1 && !added.isEmpty());

        assertEquals(Arrays.asList("Tours", "Places", "Events"), titles(tabs));
        // Each tab's list holds a header at position 0 and one entry at position 1, hence counts
        // of 2.
        TestApp.waitUntil(() -> list(activity, TourEventListFragment.class, R.id.event_list).getAdapter().getItemCount() == 2
                && list(activity, TourCategoryListFragment.class, R.id.category_list).getAdapter().getItemCount() == 2);
        // Row 1 of the Tours tab is the category row, whose nested tour_list holds the one tour.
        View tours = TourData.item(list(activity, TourCategoryListFragment.class, R.id.category_list), 1);
        assertEquals(1, ((RecyclerView) tours.findViewById(R.id.tour_list)).getAdapter().getItemCount());
        View event = TourData.item(list(activity, TourEventListFragment.class, R.id.event_list), 1);
        assertEquals("Harvest Fair", ((TextView) event.findViewById(R.id.event_title)).getText().toString());
        // Fences are stored per place; Town Hall's carries the place's name, a radius of 100 and
        // the tour-place resource type.
        SimpleGeofence fence = store(app).findGeofenceByPlace(ORG + "-pb");
        assertEquals("Town Hall", fence.getName());
        assertEquals(100f, fence.getRadius(), 0f);
        assertEquals(ResourceType.TOUR_PLACE.getValue(), fence.getTypeId());
        assertNotNull(store(app).findGeofenceByPlace(ORG + "-pa"));

        // The featured event opens on its own page.
        TourData.clickItem(features, 0);
        // getNextStartedActivity hands back the started intent without launching it, so the test
        // builds the event page from that intent.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(TourEventInfoActivity.class.getName(), open.getComponent().getClassName());
        TourEventInfoActivity info = Robolectric.buildActivity(TourEventInfoActivity.class, open).setup().get();
        // The event page fills in asynchronously, so the test waits for the title view before
        // reading it.
        TestApp.waitUntil(() -> info.findViewById(R.id.event_title) != null);
        assertEquals("Harvest Fair", ((TextView) info.findViewById(R.id.event_title)).getText().toString());
    }

    @Test
    public void advancedHomeShowsCategoryTilesAndTourTabsAndWatchesItsPlaces() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestApp.signIn(app, "user-j30a");
        TourData.locate(45.0, 7.0);
        places(ADV);
        // Types whose parent is this guid become the advanced home's category tiles, here Events
        // and Things to do.
        String top = TourType2.TOP_LEVEL_CATEGORIES.getValue();
        // Events is added as a raw row so that it can carry media, whose url later travels in the
        // tile's intent.
        TestApp.add("types", TourData.row("typeGuid", TourType2.EVENTS.getValue(), "typeName", "Events", "orderBy", 1,
                "organizationGuid", ADV, "parentTypeGuid", top, "media", TourData.row("url", "http://example.test/events.jpg")));
        TourData.type(TourType2.THINGS_TO_DO.getValue(), "Things to do", 2, ADV, top);
        // The single ORGANIZATION_TABS type gives the advanced home one "Walks" tab, and the River
        // Walk tour joins it through itemTypeGuid.
        TourData.type("ty30-walks", "Walks", 1, ADV, TourType2.ORGANIZATION_TABS.getValue());
        TestApp.add("tours", TourData.row("tourGuid", "t30-walk", "tourName", "River Walk", "organizationGuid", ADV,
                "itemTypeGuid", "ty30-walks"));
        TestApp.add("organizations", TourData.row("organizationGuid", ADV, "organizationName", "River Town",
                "latitude", 45.0, "longitude", 7.0, "filterByLocation", false));
        Intent home = TourData.chooseOrganization(app, ADV, "River Town");
        // Choosing this organization yields an intent for the advanced home, not for the plain
        // one.
        assertEquals(TourOrganizationAdvancedActivity.class.getName(), home.getComponent().getClassName());
        List<String> added = geofencesAddedBroadcasts(app);

        TourOrganizationAdvancedActivity activity =
                Robolectric.buildActivity(TourOrganizationAdvancedActivity.class, home).setup().get();
        final GridView grid = (GridView) activity.findViewById(R.id.primary_tour_grid);
        final TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        // Two tiles, one tab and a geofence broadcast together show that tiles, tabs and fences
        // have all loaded.
        TestApp.waitUntil(() -> grid.getAdapter().getCount() == 2 && tabs.getTabCount() == 1 && !added.isEmpty());

        assertEquals(Arrays.asList("Walks"), titles(tabs));
        assertNotNull(store(app).findGeofenceByPlace(ADV + "-pa"));
        assertNotNull(store(app).findGeofenceByPlace(ADV + "-pb"));

        // Tile 0 is Events, the type with orderBy 1; getView builds the tile outside the grid's
        // layout, and a click on its category view starts the list.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.category).performClick();
        Intent events = shadowOf(activity).getNextStartedActivity();
        assertEquals(TourEventListActivity.class.getName(), events.getComponent().getClassName());
        // The tile's type guid and its media url ride on extras whose names begin with the
        // TestApp.EXTRA prefix.
        assertEquals(TourType2.EVENTS.getValue(), events.getStringExtra(EXTRA + "TOUR_TYPE_GUID"));
        assertEquals("http://example.test/events.jpg", events.getStringExtra(EXTRA + "URL"));
    }

    @Test
    public void advancedHomeWithoutTopLevelTypesShowsItsTabsAndHidesThePhotoOverlay() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestApp.signIn(app, "user-j30b");
        TourData.locate(45.0, 7.0);
        // A fresh guid that has only an ORGANIZATION_TABS type and no top-level types, so the grid
        // has nothing to show.
        String org = ADV + "-b";
        TourData.type("ty30b-walks", "Walks", 1, org, TourType2.ORGANIZATION_TABS.getValue());
        TestApp.add("organizations", TourData.row("organizationGuid", org, "organizationName", "Harbor Town",
                "latitude", 45.0, "longitude", 7.0, "filterByLocation", false));
        Intent home = TourData.chooseOrganization(app, org, "Harbor Town");

        TourOrganizationAdvancedActivity activity =
                Robolectric.buildActivity(TourOrganizationAdvancedActivity.class, home).setup().get();
        final TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        // The overlay is looked up again on each poll, and the wait ends only once it exists and
        // is GONE.
        TestApp.waitUntil(() -> tabs.getTabCount() == 1 && activity.findViewById(R.id.photo_overlay) != null
                && activity.findViewById(R.id.photo_overlay).getVisibility() == View.GONE);

        assertEquals(Arrays.asList("Walks"), titles(tabs));
        // With no top-level types, the grid adapter holds no tiles.
        assertEquals(0, ((GridView) activity.findViewById(R.id.primary_tour_grid)).getAdapter().getCount());
    }

    /** A tour and an event whose picture is an animated GIF show it on the home's lists. */
    @Test
    public void animatedTourAndEventPicturesAreShown() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestApp.signIn(app, "user-j30g");
        TourData.locate(45.0, 7.0);
        String org = ORG + "-g";
        File gif = new File(app.getFilesDir(), "two-frames.gif");
        Files.write(gif.toPath(), new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0,
                0x21, (byte) 0xF9, 4, 0, 10, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0,
                0x21, (byte) 0xF9, 4, 0, 10, 0, 1, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B});
        // Two tabs, Tours then Events, matching the tab count awaited below.
        TourData.type(TourType2.TOUR.getValue(), "Tours", 1, org, TourType2.ORGANIZATION_TABS.getValue());
        TourData.type(TourType2.EVENT.getValue(), "Events", 2, org, TourType2.ORGANIZATION_TABS.getValue());
        TestApp.add("tours", TourData.row("tourGuid", "t30g", "tourName", "Lantern Walk", "organizationGuid", org,
                "media", TourData.row("url", "file://" + gif.getPath())));
        TestApp.add("events", TourData.row("eventGuid", "e30g", "eventTitle", "Lantern Fair", "organizationGuid", org,
                "category", TourData.category("c30g", "Fairs"), "media", TourData.row("url", "file://" + gif.getPath())));
        TourOrganizationActivity activity = Robolectric.buildActivity(TourOrganizationActivity.class,
                TourData.chooseOrganization(app, org, "Lantern Town")).setup().get();
        TestApp.waitUntil(() -> ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount() == 2);
        // Each list holds a header and one entry, hence 2 apiece.
        TestApp.waitUntil(() -> list(activity, TourEventListFragment.class, R.id.event_list).getAdapter().getItemCount() == 2
                && list(activity, TourCategoryListFragment.class, R.id.category_list).getAdapter().getItemCount() == 2);

        // Row 1 of the Tours tab is the category row; item 0 of its nested tour list is Lantern
        // Walk.
        RecyclerView tours = (RecyclerView) TourData.item(list(activity, TourCategoryListFragment.class, R.id.category_list), 1)
                .findViewById(R.id.tour_list);
        ImageView tour = (ImageView) TourData.item(tours, 0).findViewById(R.id.image);
        ImageView event = (ImageView) TourData.item(list(activity, TourEventListFragment.class, R.id.event_list), 1)
                .findViewById(R.id.image);
        // Images load asynchronously; the wait ends once both ImageViews hold Glide's GifDrawable,
        // meaning the file was shown as an animated image.
        TestApp.waitUntil(() -> tour.getDrawable() instanceof GifDrawable && event.getDrawable() instanceof GifDrawable);
    }

    /** Tours of the categories Sights, Food, Sights, in that order, are each listed once. */
    @Test
    public void eachTourIsListedOnceWhenItsCategoryComesBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestApp.signIn(app, "user-j30c");
        TourData.locate(45.0, 7.0);
        String org = ORG + "-c";
        TourData.type(TourType2.TOUR.getValue(), "Tours", 1, org, TourType2.ORGANIZATION_TABS.getValue());
        // Categories come in the order Sights, Food, Sights, so the same category c30s reappears
        // after a different one.
        for (String[] t : new String[][]{{"t30c-1", "c30s", "Sights"}, {"t30c-2", "c30f", "Food"}, {"t30c-3", "c30s", "Sights"}}) {
            TestApp.add("tours", TourData.row("tourGuid", t[0], "tourName", t[0], "organizationGuid", org,
                    "category", TourData.category(t[1], t[2])));
        }
        TourOrganizationActivity activity = Robolectric.buildActivity(TourOrganizationActivity.class,
                TourData.chooseOrganization(app, org, "Gate Town")).setup().get();
        TestApp.waitUntil(() -> ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount() == 1);
        // Each category run adds a header and a row, so the three runs give 6 items: the second
        // Sights run becomes a section of its own instead of merging into the first.
        TestApp.waitUntil(() -> list(activity, TourCategoryListFragment.class, R.id.category_list).getAdapter().getItemCount() == 6);

        int listed = 0;
        // Rows 1, 3 and 5 are the category rows. Summing their nested tour lists counts every
        // listed tour, and 1 + 1 + 1 = 3 means no tour is doubled or lost.
        for (int row = 1; row < 6; row += 2) {
            listed += ((RecyclerView) TourData.item(list(activity, TourCategoryListFragment.class, R.id.category_list), row)
                    .findViewById(R.id.tour_list)).getAdapter().getItemCount();
        }
        assertEquals(3, listed);
    }

    /** The list of the home's tab shown by a fragment of the given class. */
    private static RecyclerView list(FragmentActivity activity, Class<? extends Fragment> tab, int id) {
        // Returns the list of the first attached fragment of the given class whose view exists,
        // passing over fragments that are not laid out yet.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f) && f.getView() != null) return (RecyclerView) f.getView().findViewById(id);
        }
        // Unlike a null return, this fails outright when no such fragment has a view.
        throw new AssertionError(tab.getSimpleName() + " not shown");
    }

    private static ContentQueries store(Context context) {
        // The app's content store, queried here for the geofence saved for each place.
        return ContentQueries.ContentStoreProvider.get(context);
    }

    /** Records the "geofences added" broadcasts the home sends once the stand-in accepted its fences. */
    private static List<String> geofencesAddedBroadcasts(Context context) {
        final List<String> seen = new ArrayList<>();
        // Action and category as used by the home's broadcast.
        IntentFilter filter = new IntentFilter("edu.evralix.android.apps.traveler.ACTION_GEOFENCES_ADDED");
        filter.addCategory("edu.evralix.android.apps.traveler.CATEGORY_LOCATION_SERVICES");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only the action is recorded; the tests need just the fact that at least one
                // broadcast arrived.
                seen.add(intent.getAction());
            }
        }, filter);
        // The list fills later as broadcasts are delivered, so callers poll it instead of reading
        // it once.
        return seen;
    }

    private static List<String> titles(TabLayout tabs) {
        List<String> titles = new ArrayList<>();
        // String.valueOf turns a tab without text into "null" instead of throwing.
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }
}
