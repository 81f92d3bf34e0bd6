package edu.evralix.android.apps.traveler.ui.tour;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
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

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.Callable;

import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;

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

    /** Adds a row to one list of the backend's tours data (once: the data lives as long as the JVM). */
    static JsonObject add(String list, JsonObject row) {
        JsonObject data = TestApp.data();
        synchronized (data) {
            if (!data.has(list)) data.add(list, new JsonArray());
            if (!data.getAsJsonArray(list).contains(row)) data.getAsJsonArray(list).add(row);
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
        return add("tourPlaces", row("placeGuid", guid, "placeName", name, "latitude", lat, "longitude", lng,
                "organizationGuid", org, "itemTypeGuid", itemType, "category", category, "media", row("url", "")));
    }

    /** A tour type of the organization under a parent type (one of AppConstants.TourType2). */
    static JsonObject type(String guid, String name, int order, String org, String parent) {
        return add("types", row("typeGuid", guid, "typeName", name, "orderBy", order, "organizationGuid", org,
                "parentTypeGuid", parent, "media", row("url", "")));
    }

    /** What choosing an organization on the explore list leaves behind (TourOrganizationListActivity). */
    static void chooseOrganization(Context context, String org, String title) {
        PreferenceUtils.setStringPreference(context, "pref_title", title);
        PreferenceUtils.setStringPreference(context, "pref_organization_guid", org);
        PreferenceUtils.setLongPreference(context, "pref_organization_palette", 0);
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

    /** Runs the main looper until the condition holds (loaders post back from their threads). */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (Boolean.TRUE.equals(condition.call())) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            Thread.sleep(20);
        }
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
