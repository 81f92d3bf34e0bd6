/*
 * Robolectric tests of the organization explore list and of the search by name. Four organizations
 * are seeded around a fixed device location, the screens are built, and each test waits until the
 * OrganizationAdapter lists the expected guids in order. They cover the radius dialog that widens
 * the list, a first visit's saved list being read back after the backend row is removed, repeated
 * searches sent as new intents, and the preferences written when an organization is chosen. A
 * SearchManager shadow reads the searchable declared in the manifest, so the explore list's search
 * box can start the search activity. guids and position read the adapter and skip entries without
 * an organization.
 */
package edu.evralix.android.apps.traveler.ui.tour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSearchManager;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.objects.TourOrganization;
import edu.evralix.android.apps.traveler.ui.SearchTourOrganizationActivity;
import edu.evralix.android.apps.traveler.ui.TourOrganizationActivity;
import edu.evralix.android.apps.traveler.ui.TourOrganizationListActivity;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.adapters.OrganizationAdapter;

/** J29: the explore list of organizations near the device, and the search by name. */
@RunWith(RobolectricTestRunner.class)
public class TourOrganizationListActivityTest {

    /** Device at 60 N 25 E: 45 km east lies within 50 km, 60 km north and 300 km north do not. */
    private static void organizationsAroundTheDevice() {
        // 0.0899 degrees north is about 10 km away, the nearest of the four; only this one carries
        // filterByLocation true.
        TestApp.add("organizations", TourData.row("organizationGuid", "o29-near", "organizationName", "Near Museum",
                "latitude", 60.0899, "longitude", 25.0, "filterByLocation", true));
        // 0.8094 degrees east at 60 N is about 45 km, because a degree of longitude there spans
        // half its length at the equator (cos 60 = 0.5).
        TestApp.add("organizations", TourData.row("organizationGuid", "o29-east", "organizationName", "East Trail",
                "latitude", 60.0, "longitude", 25.8094));
        // 0.5396 degrees north is about 60 km, beyond 50 km.
        TestApp.add("organizations", TourData.row("organizationGuid", "o29-north", "organizationName", "North Park",
                "latitude", 60.5396, "longitude", 25.0));
        // 2.698 degrees north is about 300 km.
        TestApp.add("organizations", TourData.row("organizationGuid", "o29-far", "organizationName", "Far Harbor",
                "latitude", 62.698, "longitude", 25.0));
        // The location is set after seeding, and the screens built afterwards read it.
        TourData.locate(60.0, 25.0);
    }

    /** The nearest first within 50 km; a wider radius lists the farther ones too. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // a phone, as the app's start runs
    public void listsOrganizationsNearbyNearestFirstAndOpensTheChosenOne() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestApp.signIn(app, "user-j29");
        organizationsAroundTheDevice();

        TourOrganizationListActivity activity = Robolectric.buildActivity(TourOrganizationListActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.organization_list);
        // The test first waits for any content, then checks the exact order: Near Museum at about
        // 10 km before East Trail at about 45 km, the only two within 50 km.
        TestApp.waitUntil(() -> !guids(list).isEmpty());
        assertEquals(Arrays.asList("o29-near", "o29-east"), guids(list));

        // The nearby button opens a MaterialDialog of radius choices; item 3 is wide enough to
        // reach Far Harbor at about 300 km.
        activity.findViewById(R.id.fab_nearby).performClick();
        MaterialDialog radius = (MaterialDialog) ShadowDialog.getLatestDialog();
        TourData.clickItem(radius.getRecyclerView(), 3);
        TestApp.waitUntil(() -> guids(list).size() == 4);
        // Nearest first across all four: about 10, 45, 60 and 300 km.
        assertEquals(Arrays.asList("o29-near", "o29-east", "o29-north", "o29-far"), guids(list));
        // Every section's header is on screen (the last one heads Far Harbor), with no empty message beside them.
        TestApp.waitUntil(() -> list.findViewHolderForAdapterPosition(position(list, "o29-far") - 1) != null);
        assertFalse(activity.findViewById(R.id.empty_organization_list_message).isShown());

        // position counts headers, so it gives the adapter index to click, not the organization's
        // rank.
        TourData.clickItem(list, position(list, "o29-near"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TourOrganizationActivity.class.getName(), next.getComponent().getClassName());
        // Choosing an organization stores its guid, name and latitude in preferences, and sets the
        // default section setting to 4, before its home starts.
        assertEquals("o29-near", PreferenceUtils.getStringPreference(app, "pref_organization_guid", ""));
        assertEquals("Near Museum", PreferenceUtils.getStringPreference(app, "pref_title", ""));
        // The latitude is stored as a float, so it is compared within 1e-4.
        assertEquals(60.0899f, PreferenceUtils.getFloatPreference(app, "pref_organization_latitude", 0), 1e-4f);
        assertEquals(4, SettingsPrefs.getIntSetting(app, R.string.default_section, 0));
    }

    @Test
    public void aSecondVisitWithinADayShowsTheSavedList() throws Exception {
        TestApp.signIn(RuntimeEnvironment.getApplication(), "user-j29c");
        // add returns the stored row, which is kept so that the same row can be removed later.
        JsonObject org = TestApp.add("organizations", TourData.row("organizationGuid", "o29-cape",
                "organizationName", "Cape Walks", "latitude", -33.91, "longitude", 18.42));
        TourData.locate(-33.9, 18.4);
        RecyclerView first = (RecyclerView) Robolectric.buildActivity(TourOrganizationListActivity.class).setup().get()
                .findViewById(R.id.organization_list);
        // This first visit shows Cape Walks, and the list it shows is saved.
        TestApp.waitUntil(() -> guids(first).equals(Arrays.asList("o29-cape")));

        // The backend no longer lists it, but the list saved by the first visit is read back.
        TourData.remove("organizations", org);
        // A new activity instance; by now only the saved list can still name o29-cape.
        RecyclerView second = (RecyclerView) Robolectric.buildActivity(TourOrganizationListActivity.class).setup().get()
                .findViewById(R.id.organization_list);
        TestApp.waitUntil(() -> guids(second).equals(Arrays.asList("o29-cape")));
    }

    @Test
    public void searchListsEachQuerysOwnMatchesAndOpensTheChosenOne() throws Exception {
        TestApp.signIn(RuntimeEnvironment.getApplication(), "user-j29s");
        organizationsAroundTheDevice();
        // The controller is kept so that later queries reach the same activity through newIntent.
        ActivityController<SearchTourOrganizationActivity> controller =
                Robolectric.buildActivity(SearchTourOrganizationActivity.class, search("harbor")).setup();
        final RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.search_result_list);
        // "harbor" matches only Far Harbor's name.
        TestApp.waitUntil(() -> guids(list).equals(Arrays.asList("o29-far")));
        // It shows its distance from the device, once the device's location has come.
        TestApp.waitUntil(() -> "186.8 mi".equals(((TextView) TourData.item(list, position(list, "o29-far"))
                .findViewById(R.id.organization_distance)).getText().toString()));

        // Later searches start with the known location, and results are kept in the cache.
        controller.newIntent(search("trail"));
        // "trail" replaces the results with East Trail alone, so each query shows only its own
        // matches.
        TestApp.waitUntil(() -> guids(list).equals(Arrays.asList("o29-east")));
        controller.newIntent(search("harbor"));
        // Repeating "harbor" must bring Far Harbor back, not the previous query's results.
        TestApp.waitUntil(() -> guids(list).equals(Arrays.asList("o29-far")));

        TourData.clickItem(list, position(list, "o29-far"));
        Activity activity = controller.get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TourOrganizationActivity.class.getName(), next.getComponent().getClassName());
        // Choosing from the search writes the same organization preference as choosing from the
        // explore list.
        assertEquals("o29-far", PreferenceUtils.getStringPreference(activity, "pref_organization_guid", ""));
    }

    /** The explore list's search box hands its query to the organization search, which lists the matches. */
    @Test
    @Config(shadows = ManifestSearchables.class)
    public void searchingFromTheExploreListListsTheMatches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestApp.signIn(app, "user-j29e");
        organizationsAroundTheDevice();
        // Built from TravelerIntents' activity intent, the way the app starts this screen.
        TourOrganizationListActivity explore = Robolectric.buildActivity(TourOrganizationListActivity.class,
                TravelerIntents.createActivityIntent(app, TourOrganizationListActivity.class)).setup().get();
        MenuItem item = shadowOf(explore).getOptionsMenu().findItem(R.id.menu_search);
        // The search view works only once its menu item is expanded; setQuery with true submits
        // the query.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("trail", true);

        // This start is recorded on the application's shadow, so it is read from there.
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchTourOrganizationActivity.class.getName(), search.getComponent().getClassName());
        final RecyclerView list = (RecyclerView) Robolectric.buildActivity(SearchTourOrganizationActivity.class, search)
                .setup().get().findViewById(R.id.search_result_list);
        TestApp.waitUntil(() -> guids(list).equals(Arrays.asList("o29-east")));
    }

    /** Android's search service: the searchable an activity names in the manifest (Robolectric's knows none). */
    @Implements(SearchManager.class)
    public static class ManifestSearchables extends ShadowSearchManager {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName activity) {
            // Reads the activity's default_searchable meta-data. A name starting with "." is
            // relative to the package, so ".Find" becomes the package name plus ".Find"; a missing
            // entry means the activity is its own search target.
            Application app = RuntimeEnvironment.getApplication();
            PackageManager pm = app.getPackageManager();
            try {
                Bundle meta = pm.getActivityInfo(activity, PackageManager.GET_META_DATA).metaData;
                String name = meta == null ? null : meta.getString("android.app.default_searchable");
                String target = name == null ? activity.getClassName() : name.startsWith(".") ? app.getPackageName() + name : name;
                // Among the package's ACTION_SEARCH activities, the one whose name equals the
                // target supplies the searchable XML.
                for (ResolveInfo r : pm.queryIntentActivities(new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()),
                        PackageManager.GET_META_DATA)) {
                    if (r.activityInfo.name.equals(target)) {
                        // getActivityMetaData is not public, so it is reached through reflection
                        // and called statically with the parsed android.app.searchable XML.
                        Method read = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class,
                                XmlPullParser.class, ComponentName.class);
                        read.setAccessible(true);
                        return (SearchableInfo) read.invoke(null, app, r.activityInfo.loadXmlMetaData(pm,
                                "android.app.searchable"), new ComponentName(app, target));
                    }
                }
            } catch (Exception e) {
                // Any lookup or reflection failure fails the test, instead of quietly giving no
                // searchable.
                throw new AssertionError(e);
            }
            // No search activity matched the target.
            return null;
        }
    }

    private static Intent search(String query) {
        // An explicit ACTION_SEARCH intent carrying the query in SearchManager.QUERY, the form the
        // search activity receives.
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
                .setClass(RuntimeEnvironment.getApplication(), SearchTourOrganizationActivity.class);
    }

    /** The listed organizations' guids in list order (headers left out). */
    private static List<String> guids(RecyclerView list) {
        // Entries without an organization, such as section headers, are left out.
        OrganizationAdapter adapter = (OrganizationAdapter) list.getAdapter();
        List<String> guids = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            TourOrganization org = adapter.getOrganization(i);
            if (org != null) guids.add(org.getOrganizationGuid());
        }
        return guids;
    }

    /**
     * Returns the adapter index with headers counted, so it serves for clicks and view-holder
     * lookups.
     */
    private static int position(RecyclerView list, String guid) {
        OrganizationAdapter adapter = (OrganizationAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            TourOrganization org = adapter.getOrganization(i);
            if (org != null && org.getOrganizationGuid().equals(guid)) return i;
        }
        throw new AssertionError(guid + " not listed");
    }
}
