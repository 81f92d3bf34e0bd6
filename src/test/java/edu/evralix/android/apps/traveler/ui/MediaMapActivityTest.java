/*
 * Follows a photo from its edit screen into MediaMapActivity and checks that dragging its marker
 * moves the stored photo. A tap on the edit page's small map must start MediaMapActivity. That
 * intent is then built into the activity, and the test waits for the fragment to load the media
 * and for the camera to settle. A long press, a move and a lift are then dispatched on the marker.
 * Confirming the location-change dialog must store a longitude further east, keep the latitude
 * near 40.5 and leave the toolbar showing the photo's title.
 */
package edu.evralix.android.apps.traveler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.AppConstants.ScreenId;

@RunWith(RobolectricTestRunner.class)
public class MediaMapActivityTest {

    @Test
    public void tappingAPhotosMapOpensTheMediaMapWhereDraggingTheMarkerMovesThePhoto() throws Exception {
        PathFixture.signedInWithTrip();
        // The photo row gets no file path; the map only needs its stored metadata.
        PathFixture.media("a7b2c3d4-photo", ResourceType.PHOTO, "Pier", null);
        PhotoEditActivity photo = PhotoEditActivityTest.open(ScreenId.TripActivity, "a7b2c3d4-photo");
        // A non-empty title shows the edit page has loaded the photo before its small map is
        // tapped.
        TestApp.waitUntil(() -> ((TextView) photo.findViewById(R.id.media_title)).getText().length() > 0);
        // a tap on the page's small map, away from the marker in its middle
        View smallMap = ((ViewGroup) photo.findViewById(R.id.media_map)).getChildAt(0);
        long t0 = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a plain tap rather than a drag or long
        // press.
        smallMap.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 2, 2, 0));
        smallMap.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 50, MotionEvent.ACTION_UP, 2, 2, 0));
        // Idling the main looper lets the tap's click handling run and start the next screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent intent = shadowOf(photo).getNextStartedActivity();
        assertEquals(MediaMapActivity.class.getName(), intent.getComponent().getClassName());
        MediaMapActivity activity = Robolectric.buildActivity(MediaMapActivity.class, intent).setup().get();
        Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.root_container);
        // mediaTripPerson and map are private fragment fields read by reflection: mediaTripPerson
        // turning non-null shows the media has loaded. Renaming either field breaks this test.
        TestApp.waitUntil(() -> ReflectionHelpers.getField(fragment, "mediaTripPerson") != null);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the camera settles on the marker

        // a long press on the marker picks it up, a move and a lift drop it further east
        MapView mapView = activity.findViewById(R.id.map);
        GoogleMap map = ReflectionHelpers.getField(fragment, "map");
        // The projection turns the photo's stored position into screen pixels, and the press lands
        // 2 px above that point.
        Point marker = map.getProjection().toScreenLocation(new LatLng(40.5, -105.25));
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, marker.x, marker.y - 2, 0));
        // A second of looper time with the finger still down turns the press into a long press;
        // the move 40 px to the right then drags the marker east.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, marker.x + 40, marker.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, marker.x + 40, marker.y, 0));

        // The drop is not saved straight away: it raises a dialog holding the location-change
        // message, and only the positive button starts the write.
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.getCustomView().findViewById(R.id.location_change_message) != null);
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        ContentQueries store = PathFixture.store();
        // The write happens after the click returns, so the test polls until the longitude has
        // grown past its starting value.
        TestApp.waitUntil(() -> store.getMedia("a7b2c3d4-photo", false).getLongitude() > -105.25);
        Media moved = store.getMedia("a7b2c3d4-photo", false);
        // The move was purely horizontal, so the latitude must stay within 0.001 of where it
        // started.
        assertEquals(40.5, moved.getLatitude(), 1e-3);
        assertEquals("Pier", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
    }
}
