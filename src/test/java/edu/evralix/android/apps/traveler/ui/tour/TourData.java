package edu.evralix.android.apps.traveler.ui.tour;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.ui.TourOrganizationListActivity;
import edu.evralix.android.apps.traveler.util.adapters.OrganizationAdapter;

/** Tours data for the shared local backend, and the device state the tour screens start from. */
final class TourData {

    private TourData() {
    }

    /** A JSON row from key, value pairs (strings, numbers, booleans or JSON elements). */
    static JsonObject row(Object... keyValues) {
        JsonObject row = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            JsonElement e = v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(String.valueOf(v));
            row.add((String) keyValues[i], e);
        }
        return row;
    }

    /** Takes a row out of the backend's tours data. */
    static void remove(String list, JsonObject row) {
        JsonObject data = TestApp.data();
        synchronized (data) {
            data.getAsJsonArray(list).remove(row);
        }
    }

    static JsonObject category(String guid, String name) {
        return row("categoryGuid", guid, "categoryName", name);
    }

    /** A tour place of the organization, of the item type (may be ""), with an empty picture. */
    static JsonObject place(String guid, String name, double lat, double lng, String org, JsonObject category,
                            String itemType) {
        return TestApp.add("tourPlaces", row("placeGuid", guid, "placeName", name, "latitude", lat, "longitude", lng,
                "organizationGuid", org, "itemTypeGuid", itemType, "category", category, "media", row("url", "")));
    }

    /** A tour type of the organization under a parent type (one of AppConstants.TourType2). */
    static JsonObject type(String guid, String name, int order, String org, String parent) {
        return TestApp.add("types", row("typeGuid", guid, "typeName", name, "orderBy", order, "organizationGuid", org,
                "parentTypeGuid", parent, "media", row("url", "")));
    }

    /**
     * Chooses the organization on the explore list (TourOrganizationListActivity) as a traveler
     * does, adding it at the device's last GPS location (see locate) unless the data holds it; the
     * screen the list starts.
     */
    static Intent chooseOrganization(Context context, String org, String title) throws Exception {
        boolean known = false;
        for (JsonElement o : TestApp.data().has("organizations") ? TestApp.data().getAsJsonArray("organizations") : new JsonArray()) {
            known |= org.equals(o.getAsJsonObject().get("organizationGuid").getAsString());
        }
        if (!known) {
            Location here = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            TestApp.add("organizations", row("organizationGuid", org, "organizationName", title,
                    "latitude", here.getLatitude(), "longitude", here.getLongitude(), "filterByLocation", true));
        }
        TourOrganizationListActivity explore = Robolectric.buildActivity(TourOrganizationListActivity.class).setup().get();
        RecyclerView list = (RecyclerView) explore.findViewById(R.id.organization_list);
        OrganizationAdapter adapter = (OrganizationAdapter) list.getAdapter();
        int[] position = {-1};
        TestApp.waitUntil(() -> {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (adapter.getOrganization(i) != null && org.equals(adapter.getOrganization(i).getOrganizationGuid())) position[0] = i;
            }
            return position[0] >= 0;
        });
        clickItem(list, position[0]);
        return shadowOf(explore).getNextStartedActivity();
    }

    /** Grants location and makes (lat, lng) the device's last known GPS location. */
    static void locate(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager manager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The item view at an adapter position, laid out. */
    static View item(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks the item view at an adapter position. */
    static void clickItem(RecyclerView list, int position) {
        item(list, position).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A finger tap at (x, y) in the view, confirmed as a single tap. */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
