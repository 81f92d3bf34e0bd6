/*
 * Robolectric test of TourMapActivity. A tour's GeoJSON path (a line, a named point and a polygon)
 * and its places are drawn on the map, with one tab per place category. Filtering by a category
 * keeps the path, and tapping a place's marker opens an info window that starts
 * TourPlaceInfoActivity. Places, the tour and its path are added to the shared local backend, and
 * the tour is fetched through TourApi and passed in the intent. Drawing is checked twice: by
 * counts in the map's toString, and by shapes rendered onto a canvas and compared with the map's
 * projection.
 */
package edu.evralix.android.apps.traveler.ui.tour;

import static edu.evralix.android.apps.traveler.TestApp.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPath;

import java.util.List;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.api.TourApi;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.objects.Tour;
import edu.evralix.android.apps.traveler.ui.TourMapActivity;
import edu.evralix.android.apps.traveler.ui.TourPlaceInfoActivity;
import edu.evralix.android.apps.traveler.ui.fragment.TourMapPlaceListFragment;
import edu.evralix.android.apps.traveler.util.AppConstants;

/**
 * J31: a tour's path (line, point and area) and places on the map, by category, and a place opened
 * from its info window.
 */
@RunWith(RobolectricTestRunner.class)
public class TourMapActivityTest {

    /**
     * Shared by places, tour, path and chosen organization, so all of them belong to it.
     */
    private static final String ORG = "o31";

    @Test
    public void showsThePathAndPlacesFiltersByCategoryAndOpensAPlace() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Login login = TestApp.signIn(app, "user-j31");
        // A location near the places is needed because chooseOrganization adds the organization at
        // the last GPS location.
        TourData.locate(48.85, 2.35);
        // Two museums and one food place give two categories, so the map gets two category tabs.
        TourData.place("p31-a", "Louvre", 48.8606, 2.3376, ORG, TourData.category("c31-m", "Museums"), "");
        TourData.place("p31-b", "Orsay", 48.8600, 2.3266, ORG, TourData.category("c31-m", "Museums"), "");
        TourData.place("p31-c", "Bistro", 48.8530, 2.3499, ORG, TourData.category("c31-f", "Food"), "");
        JsonArray stops = new JsonArray();
        stops.add("p31-a");
        stops.add("p31-b");
        stops.add("p31-c");
        // The tour lists its three stops by guid and names its path, with a bounding box around
        // the places.
        TestApp.add("tours", TourData.row("tourGuid", "t31", "tourName", "Left Bank", "organizationGuid", ORG,
                "placeGuids", stops, "path", TourData.row("pathGuid", "path31", "minLatitude", 48.85,
                        "maxLatitude", 48.87, "minLongitude", 2.32, "maxLongitude", 2.35)));
        // GeoJSON coordinates are [longitude, latitude]: the line runs through the three places,
        // the "Sluice" point becomes a marker, and the polygon ring closes on its first corner,
        // giving 5 positions.
        TestApp.add("paths", TourData.row("pathGuid", "path31", "organizationGuid", ORG, "geojson", JsonParser.parseString(
                "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"LineString\","
                + "\"coordinates\":[[2.3376,48.8606],[2.3266,48.86],[2.3499,48.853]]}},"
                + "{\"type\":\"Feature\",\"properties\":{\"name\":\"Sluice\"},"
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[2.33,48.866]}},"
                + "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":"
                + "[[[2.34,48.862],[2.345,48.862],[2.345,48.866],[2.34,48.866],[2.34,48.862]]]}}]}")));
        TourData.chooseOrganization(app, ORG, "Paris Walks");

        // As the organization's home opens a tour (onTourSelected).
        Tour tour = null;
        // Picks tour t31 from the backend's tours; if it is missing, tour stays null and the next
        // step throws NullPointerException.
        for (Tour t : TourApi.getTours(login.getLoginGuid(), ORG)) if (t.getTourGuid().equals("t31")) tour = t;
        // The cast chooses the Parcelable overload of putExtra.
        Intent intent = new Intent(app, TourMapActivity.class)
                .putExtra(EXTRA + "TOUR", (Parcelable) tour)
                .putExtra(EXTRA + "TOUR_TITLE", tour.getTourName())
                .putExtra(EXTRA + "SOURCE", AppConstants.ScreenId.TourOrganizationActivity);
        TourMapActivity activity = Robolectric.buildActivity(TourMapActivity.class, intent).setup().get();
        final GoogleMap map = map(activity);
        final TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        // The markers count is 4, for 3 places plus the path's point; the line gives 1 polyline
        // and the area 1 polygon. The screen also has 3 tabs, two of which are the categories
        // checked next.
        TestApp.waitUntil(() -> map.toString().contains("markers=4, polylines=1, polygons=1") && tabs.getTabCount() == 3);
        assertEquals("Food", String.valueOf(tabs.getTabAt(1).getText()));
        assertEquals("Museums", String.valueOf(tabs.getTabAt(2).getText()));
        // item lays out the Food tab's list and returns its row 0, expected to be the only food
        // place.
        View food = TourData.item(placeList(activity, "c31-f"), 0);
        assertEquals("Bistro", ((TextView) food.findViewById(R.id.place_name)).getText().toString());

        // The path's point is a marker at its place (the places have icons), its area an outline of its corners.
        View mapView = ((SupportMapFragment) mapFragment(activity)).getView();
        // Draws the map view onto a bitmap canvas so the shadow canvas records the ovals and paths
        // drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888));
        mapView.draw(canvas);
        // The first oval drawn is the Sluice marker: its horizontal centre and its bottom must
        // match the point's projected screen location to within 1 px.
        RectF sluice = shadowOf(canvas).getDrawnOval(0).oval;
        Point point = map.getProjection().toScreenLocation(new LatLng(48.866, 2.33));
        assertEquals(point.x, sluice.centerX(), 1);
        assertEquals(point.y, sluice.bottom, 1);
        // The first path drawn is the polygon's outline; index 2 is the third GeoJSON position,
        // [2.345, 48.866], projected here as LatLng(48.866, 2.345).
        List<ShadowPath.Point> area = shadowOf(shadowOf(canvas).getDrawnPath(0)).getPoints();
        Point corner = map.getProjection().toScreenLocation(new LatLng(48.866, 2.345));
        assertEquals(5, area.size());
        assertEquals(corner.x, area.get(2).getX(), 1);
        assertEquals(corner.y, area.get(2).getY(), 1);

        // Filtering by a category keeps the tour path and shows that category's places only.
        shadowOf(activity).clickMenuItem(R.id.menu_filter);
        // Picks the first category in the filter dialog. Bistro's marker is tapped later, so Food
        // is kept, and markers=2 counts Bistro plus the Sluice point.
        TourData.clickItem(((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView(), 0);
        assertTrue(map.toString(), map.toString().contains("markers=2, polylines=1, polygons=1"));

        // Tapping the place's marker opens its info window, and the window opens the place.
        Point bistro = map.getProjection().toScreenLocation(new LatLng(48.8530, 2.3499));
        // Taps 5 px above Bistro's projected position, because markers are drawn above their
        // bottom-centre anchor as checked for Sluice.
        TourData.tap(mapView, bistro.x, bistro.y - 5);
        // The info window is added asynchronously, so this polls for its title view.
        TestApp.waitUntil(() -> mapView.findViewById(R.id.bubble_title) != null);
        // The title's parent is the window content; clicking that view's own parent is what opens
        // the place.
        View window = (View) mapView.findViewById(R.id.bubble_title).getParent();
        ((View) window.getParent()).performClick();

        Intent place = shadowOf(activity).getNextStartedActivity();
        assertEquals(TourPlaceInfoActivity.class.getName(), place.getComponent().getClassName());
        // The started intent carries Bistro's guid (p31-c) and the tour guid.
        assertEquals("p31-c", place.getStringExtra(EXTRA + "TOUR_PLACE_GUID"));
        assertEquals("t31", place.getStringExtra(EXTRA + "TOUR_GUID"));
    }

    /** The place list of a category's tab. */
    private static RecyclerView placeList(TourMapActivity activity, String category) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TourMapPlaceListFragment && f.getView() != null
                    && category.equals(f.getArguments().getString(EXTRA + "TOUR_CATEGORY_GUID"))) {
                return (RecyclerView) f.getView().findViewById(R.id.place_list);
            }
        }
        // Fails the test when no category tab has a view yet.
        throw new AssertionError("no tab for " + category);
    }

    private static Fragment mapFragment(TourMapActivity activity) {
        // The map fragment sits in the layout under R.id.map.
        return activity.getSupportFragmentManager().findFragmentById(R.id.map);
    }

    /** The map the activity draws on (the stand-in hands every caller the MapView's one map). */
    private static GoogleMap map(TourMapActivity activity) throws Exception {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapFragment(activity)).getMapAsync(m -> map[0] = m);
        TestApp.waitUntil(() -> map[0] != null);
        return map[0];
    }
}
