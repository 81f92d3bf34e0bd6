/*
 * Robolectric tests of one organization's places screens. Places are seeded under three
 * THINGS_TO_DO types, and the places list is opened as the Things to do tile opens it, with one
 * tab per type showing that type's places grouped by category. The tests open a place's page and
 * check how many pages it pages through and which nearby places it lists. They also open the map
 * for the selected tab's type and follow a marker's info window to the place page, and check that
 * tour screens without a chosen organization start the trip list and finish. placeList and page
 * search the support fragments and return null until the views exist, so the waits can poll them.
 */
package edu.evralix.android.apps.traveler.ui.tour;

import static edu.evralix.android.apps.traveler.TestApp.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.ui.TourEventListActivity;
import edu.evralix.android.apps.traveler.ui.TourOrganizationActivity;
import edu.evralix.android.apps.traveler.ui.TourOrganizationAdvancedActivity;
import edu.evralix.android.apps.traveler.ui.TourPlaceInfoActivity;
import edu.evralix.android.apps.traveler.ui.TourPlaceListActivity;
import edu.evralix.android.apps.traveler.ui.TourPlaceMapActivity;
import edu.evralix.android.apps.traveler.ui.TripListActivity;
import edu.evralix.android.apps.traveler.ui.fragment.TourPlaceListFragment;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.AppConstants.TourType2;

/** J32: places by type, on the map, and one place's page with the places near it. */
@RunWith(RobolectricTestRunner.class)
public class TourPlaceActivitiesTest {

    private static final String ORG = "o32";

    /** Rose Garden, Oak Park 180 m east of it (parks), a shop 1.1 km north and a play yard 2 km south. */
    private static void placesOfTheTown(Context app) throws Exception {
        TestApp.signIn(app, "user-j32");
        TourData.locate(52.0, 5.0);
        // Parks, Shops and Play, ordered 1 to 3, become the list's three tabs; Play is added after
        // the shop places, but its order keeps it last.
        TourData.type("ty32-parks", "Parks", 1, ORG, TourType2.THINGS_TO_DO.getValue());
        TourData.type("ty32-shops", "Shops", 2, ORG, TourType2.THINGS_TO_DO.getValue());
        TourData.place("p32-a", "Rose Garden", 52.0, 5.0, ORG, TourData.category("c32-g", "Gardens"), "ty32-parks");
        // 0.002626 degrees of longitude at 52 N is about 180 m, which makes Oak Park Rose Garden's
        // close neighbour.
        TourData.place("p32-b", "Oak Park", 52.0, 5.002626, ORG, TourData.category("c32-g", "Gardens"), "ty32-parks");
        // 0.01 degrees north is about 1.1 km.
        TourData.place("p32-c", "Corner Shop", 52.01, 5.0, ORG, TourData.category("c32-s", "Shops"), "ty32-shops");
        TourData.type("ty32-play", "Play", 3, ORG, TourType2.THINGS_TO_DO.getValue());
        // 0.02 degrees south is about 2.2 km; this place is in the same Gardens category but has
        // its own type, Play.
        TourData.place("p32-d", "Swing Yard", 51.98, 5.0, ORG, TourData.category("c32-g", "Gardens"), "ty32-play");
        // Choosing the organization is what the place screens need; without it they hand over to
        // the trip list, as the last test shows.
        TourData.chooseOrganization(app, ORG, "Garden Town");
    }

    @Test
    public void listsPlacesByTypeAndOpensOneWithItsNearbyPlaces() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        placesOfTheTown(app);
        TourPlaceListActivity list = openList(app);
        final TabLayout tabs = (TabLayout) list.findViewById(R.id.tabs);
        // Each type's fragment gets its view later, so the wait checks that the view exists before
        // counting. A count of 2 is a header plus one category row.
        TestApp.waitUntil(() -> tabs.getTabCount() == 3 && placeList(list, "ty32-parks") != null
                && placeList(list, "ty32-parks").getAdapter().getItemCount() == 2 && placeList(list, "ty32-play") != null
                && placeList(list, "ty32-play").getAdapter().getItemCount() == 2);
        // Parks, ordered 1, is the first tab.
        assertEquals("Parks", String.valueOf(tabs.getTabAt(0).getText()));

        // The parks tab: one "Gardens" section holding the two parks, by name.
        RecyclerView parks = (RecyclerView) TourData.item(placeList(list, "ty32-parks"), 1).findViewById(R.id.place_list);
        // The two parks are listed by name, which puts Rose Garden at index 1.
        assertEquals(2, parks.getAdapter().getItemCount());
        TourData.clickItem(parks, 1);
        Intent open = shadowOf(list).getNextStartedActivity();
        // The place guid reaches its page as an extra.
        assertEquals("p32-a", open.getStringExtra(EXTRA + "TOUR_PLACE_GUID"));

        // The place's page is the second of its category's places and shows Oak Park nearby.
        TourPlaceInfoActivity info = Robolectric.buildActivity(TourPlaceInfoActivity.class, open).setup().get();
        final ViewPager pager = (ViewPager) info.findViewById(R.id.pager);
        // Of the other places, Oak Park at about 180 m, Corner Shop at about 1.1 km and Swing Yard
        // at about 2.2 km, only Oak Park is listed as nearby.
        TestApp.waitUntil(() -> page(info, "Rose Garden") != null
                && ((RecyclerView) page(info, "Rose Garden").findViewById(R.id.nearby_list)).getAdapter().getItemCount() == 1);
        // The pager holds the two Gardens parks and opens at Rose Garden, index 1, as in the list.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // A garden of another type pages through that type's gardens only.
        TourData.clickItem((RecyclerView) TourData.item(placeList(list, "ty32-play"), 1).findViewById(R.id.place_list), 0);
        TourPlaceInfoActivity play = Robolectric.buildActivity(TourPlaceInfoActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        TestApp.waitUntil(() -> page(play, "Swing Yard") != null);
        // Swing Yard shares the Gardens category with the parks, yet only its own type's gardens
        // are paged, giving 1.
        assertEquals(1, ((ViewPager) play.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void mapShowsThePlacesOfATypeAndOpensOneFromItsInfoWindow() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        placesOfTheTown(app);
        // The places list's Map item opens it for the selected tab's type.
        TourPlaceListActivity list = openList(app);
        // The menu is read only after the tabs exist, so the Map item belongs to the selected
        // Parks tab.
        TestApp.waitUntil(() -> ((TabLayout) list.findViewById(R.id.tabs)).getTabCount() == 3);
        Menu menu = shadowOf(list).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_map).isVisible());
        // performIdentifierAction runs the item as a tap would, starting the map for the Parks
        // type.
        menu.performIdentifierAction(R.id.menu_map, 0);
        TourPlaceMapActivity activity = Robolectric.buildActivity(TourPlaceMapActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        final MapView mapView = (MapView) activity.findViewById(R.id.map);
        // A one-element array lets the callback store the map, since a lambda can capture only
        // effectively final locals.
        final GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        // The map's string form carries its marker count; "markers=2," means both parks and no
        // other places.
        TestApp.waitUntil(() -> map[0] != null && map[0].toString().contains("markers=2,"));

        // Rose Garden's screen point. Markers draw their image above their anchor point, so a tap
        // 5 pixels higher lands on the marker.
        Point rose = map[0].getProjection().toScreenLocation(new LatLng(52.0, 5.0));
        TourData.tap(mapView, rose.x, rose.y - 5);
        // The tap opens the info window inside the MapView.
        TestApp.waitUntil(() -> mapView.findViewById(R.id.bubble_title) != null);
        assertEquals("Rose Garden", ((TextView) mapView.findViewById(R.id.bubble_title)).getText().toString());
        ((View) mapView.findViewById(R.id.bubble_title).getParent().getParent()).performClick();

        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(TourPlaceInfoActivity.class.getName(), open.getComponent().getClassName());
        // The page is told that it was opened from the map fragment.
        assertEquals(AppConstants.ScreenId.TourPlaceMapFragment, open.getSerializableExtra(EXTRA + "SOURCE"));
        TourPlaceInfoActivity info = Robolectric.buildActivity(TourPlaceInfoActivity.class, open).setup().get();
        TestApp.waitUntil(() -> page(info, "Rose Garden") != null);
    }

    @Test
    public void withoutAChosenOrganizationTheTourScreensHandOverToTheTripList() {
        Context app = RuntimeEnvironment.getApplication();
        TestApp.signIn(app, "user-j32");
        // No organization is chosen here, and each of the four screens is checked in turn.
        for (Class<? extends Activity> screen : Arrays.asList(TourPlaceListActivity.class, TourEventListActivity.class,
                TourOrganizationActivity.class, TourOrganizationAdvancedActivity.class)) {
            // create() alone is enough: by its end, the screen has started the trip list.
            Activity activity = Robolectric.buildActivity(screen, new Intent(app, screen)).create().get();
            assertEquals(TripListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // The screen's name is the failure message, so a failure tells which screen did not
            // finish.
            assertTrue(screen.getSimpleName(), activity.isFinishing());
        }
    }

    /** The places list as the organization's Things to do tile opens it. */
    private static TourPlaceListActivity openList(Context app) {
        // Carries the Things to do type guid, as the tile's extra would.
        return Robolectric.buildActivity(TourPlaceListActivity.class,
                new Intent(app, TourPlaceListActivity.class).putExtra(EXTRA + "TOUR_TYPE_GUID", TourType2.THINGS_TO_DO.getValue())
                        .putExtra(EXTRA + "URL", "")).setup().get();
    }

    /** The list of the places tab of a type, once its view exists. */
    private static RecyclerView placeList(FragmentActivity activity, String type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The type guid in the fragment's arguments identifies its tab; a null view means it
            // is not laid out yet.
            if (f instanceof TourPlaceListFragment && f.getView() != null
                    && type.equals(f.getArguments().getString(EXTRA + "TOUR_TYPE_GUID"))) {
                // category_list holds headers and category rows, and each row has its own
                // place_list.
                return (RecyclerView) f.getView().findViewById(R.id.category_list);
            }
        }
        // Returns null instead of failing, so waits can poll until the tab appears.
        return null;
    }

    /** The page showing the named place, once its view exists. */
    private static View page(FragmentActivity activity, String placeName) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            View v = f.getView();
            TextView name = v == null ? null : (TextView) v.findViewById(R.id.place_name);
            // contentEquals compares directly against the CharSequence text; the whole fragment
            // view is returned, so callers can search inside the page.
            if (name != null && placeName.contentEquals(name.getText())) return v;
        }
        return null;
    }
}
