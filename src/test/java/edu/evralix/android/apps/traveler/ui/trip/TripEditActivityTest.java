/*
 * Covers TripEditActivity for new and existing trips: saving, refusing a nameless trip, and taking
 * a header photo from the camera. Each test signs in, builds the activity from an intent (with a
 * TRIP_GUID extra when editing), and waits until its asynchronous load has finished. It then fills
 * the form, picks dates through pickDate and clicks save. Results are read back through
 * ContentQueries, the shared preferences the activity writes, and the next activity Robolectric
 * recorded. The camera test answers the capture intent by writing a JPEG where the intent asked
 * and delivering RESULT_OK.
 */
package edu.evralix.android.apps.traveler.ui.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.ui.MediaFixture;
import edu.evralix.android.apps.traveler.ui.TripEditActivity;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.Permissions;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TripEditActivityTest {

    /**
     * A new trip gets a guid that only the activity knows. The test reads it back from
     * pref_trip_guid, which the save writes.
     */
    @Test
    public void newTripIsSavedWithItsOwnerAndTheTripScreenOpens() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        TestApp.signIn(app, "user-j5");
        Intent intent = TravelerIntents.createActivityIntent(app, TripEditActivity.class);
        TripEditActivity activity = Robolectric.buildActivity(TripEditActivity.class, intent).setup().get();
        // No trip is found for a new one: the form is ready and the camera button hidden.
        TestApp.waitUntil(() -> activity.findViewById(R.id.fab_camera).getVisibility() == View.GONE);

        ((EditText) activity.findViewById(R.id.edit_trip_name)).setText("Alps");
        ((EditText) activity.findViewById(R.id.edit_trip_description)).setText("Two weeks");
        // Dates go through the real date picker, so the form sees them as a user would enter them.
        // The month argument is passed to DatePickerDialog.updateDate, which counts months from 0.
        pickDate(activity, R.id.start_date, 2024, 6, 1);
        pickDate(activity, R.id.end_date, 2024, 6, 14);
        activity.findViewById(R.id.button_save).performClick();
        // Runs the work the save click queued on the main looper, so the stored rows, preferences
        // and next activity exist before they are read.
        ShadowLooper.idleMainLooper();

        String tripGuid = PreferenceUtils.getStringPreference(app, "pref_trip_guid", "");
        ContentQueries store = ContentQueries.ContentStoreProvider.get(app);
        Trip trip = store.getTripByGuid(tripGuid, false);
        assertNotNull(trip);
        assertEquals("Alps", trip.getTripName());
        assertEquals("Two weeks", trip.getTripDesc());
        // The save also stores the signed-in user's membership and writes its guid to
        // pref_trip_to_person_guid; the two must agree.
        TripToPerson owner = store.getTripToPersonByUserAndTrip("user-j5", tripGuid, false);
        assertEquals(owner.getTripToPersonGuid(), PreferenceUtils.getStringPreference(app, "pref_trip_to_person_guid", ""));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aNewTripOnTheFirstUsedDeviceGetsItsDeviceSync() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        TestApp.signIn(app, "user-j5d");
        TripEditActivity activity = Robolectric.buildActivity(TripEditActivity.class,
                TravelerIntents.createActivityIntent(app, TripEditActivity.class)).setup().get();
        // Also waits for the personDevice field: clicking save before it has loaded could leave
        // the trip without the device sync this test checks.
        TestApp.waitUntil(() -> activity.findViewById(R.id.fab_camera).getVisibility() == View.GONE
                && ReflectionHelpers.getField(activity, "personDevice") != null);
        ((EditText) activity.findViewById(R.id.edit_trip_name)).setText("Alps");
        pickDate(activity, R.id.start_date, 2024, 6, 1);
        pickDate(activity, R.id.end_date, 2024, 6, 14);
        activity.findViewById(R.id.button_save).performClick();
        ShadowLooper.idleMainLooper();

        String tripGuid = PreferenceUtils.getStringPreference(app, "pref_trip_guid", "");
        // A sync row for the new trip and this user must exist after the save.
        assertNotNull(ContentQueries.ContentStoreProvider.get(app).getLocalSyncForUser(tripGuid, "user-j5d"));
    }

    @Test
    public void aNewTripWithoutANameIsRefused() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        TestApp.signIn(app, "user-j5n");
        TripEditActivity activity = Robolectric.buildActivity(TripEditActivity.class,
                TravelerIntents.createActivityIntent(app, TripEditActivity.class)).setup().get();
        // No name is typed; only the dates are set, so the name check alone causes the refusal.
        TestApp.waitUntil(() -> activity.findViewById(R.id.fab_camera).getVisibility() == View.GONE);
        pickDate(activity, R.id.start_date, 2024, 6, 1);
        pickDate(activity, R.id.end_date, 2024, 6, 14);
        activity.findViewById(R.id.button_save).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(app.getString(R.string.toast_error_trip_required), ShadowToast.getTextOfLatestToast());
        // A refused save starts no activity, so the user stays on the form.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The trip menu's "Edit trip" on an existing trip: a camera photo becomes its header. */
    @Test
    public void editedTripKeepsItsGuidAndTakesAHeaderPhotoFromTheCamera() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        TripData.ownTrip(app, "user-j5e", "trip-j5e", "ttp-j5e", "Old name");
        // Sets the membership guid in preferences as the trip screen would before opening the
        // editor.
        PreferenceUtils.setStringPreference(app, "pref_trip_to_person_guid", "ttp-j5e");
        PathFixture.appFolders();
        // Camera permission is granted before the activity starts, so tapping the camera opens the
        // capture directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permissions.getCameraPermissions().toArray(new String[0]));
        MediaFixture.camera(MediaStore.ACTION_IMAGE_CAPTURE);
        // The TRIP_GUID extra makes this an edit, so the existing trip loads instead of a blank
        // form.
        TripEditActivity activity = Robolectric.buildActivity(TripEditActivity.class,
                TravelerIntents.createActivityIntent(app, TripEditActivity.class)
                        .putExtra(TestApp.EXTRA + "TRIP_GUID", "trip-j5e")).setup().get();
        // The trip, the owner's membership and the (missing) header photo have loaded.
        TestApp.waitUntil(() -> ReflectionHelpers.getField(activity, "tripToPerson") != null
                && !TextUtils.isEmpty(ReflectionHelpers.<String>getField(activity, "mediaGuid")));
        // The loaded name in the field confirms the trip was read before anything is changed.
        assertEquals("Old name", ((EditText) activity.findViewById(R.id.edit_trip_name)).getText().toString());

        activity.findViewById(R.id.fab_camera).performClick();
        // The camera button opens a dialog asking for the photo source; its camera entry starts
        // the capture.
        MaterialDialog source = (MaterialDialog) ShadowDialog.getLatestDialog();
        source.getCustomView().findViewById(R.id.photo_camera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera writes its photo where the app asked, then reports success.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is written in the RESOURCE folder under the last segment of EXTRA_OUTPUT, the
        // name the activity asked for, so the activity finds the photo where it expects it.
        try (OutputStream out = new FileOutputStream(
                new File(FileUtils.getDirectory(AppConstants.ResourceType.RESOURCE), output.getLastPathSegment()))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivers RESULT_OK for the capture intent, just as the camera app would on success.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        ContentQueries store = ContentQueries.ContentStoreProvider.get(app);
        // Saving the header photo happens asynchronously after the result, so the test waits until
        // the store returns it.
        TestApp.waitUntil(() -> store.getTripPhotoForTrip("user-j5e", "trip-j5e") != null);
        MediaToTripPerson header = store.getTripPhotoForTrip("user-j5e", "trip-j5e");
        assertEquals("ttp-j5e", header.getTripToPersonGuid());
        assertEquals(AppConstants.ResourceType.TRIP_PHOTO.getValue(), header.media.getMediaTypeId());
        // A non-empty file at the stored path shows the photo bytes reached the media row's file.
        assertTrue(new File(header.media.getPath()).length() > 0);

        ((EditText) activity.findViewById(R.id.edit_trip_name)).setText("New name");
        activity.findViewById(R.id.button_save).performClick();
        ShadowLooper.idleMainLooper();
        // Renaming keeps the same trip guid, so the edit updates the existing row rather than
        // adding a new trip.
        assertEquals("New name", store.getTripByGuid("trip-j5e", false).getTripName());
        assertEquals("trip-j5e", PreferenceUtils.getStringPreference(app, "pref_trip_guid", ""));
        assertEquals(TripActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Picks a date through the dialog that a click on viewId opens, then confirms it with the
     * positive button.
     */
    private static void pickDate(TripEditActivity activity, int viewId, int year, int month, int day) {
        activity.findViewById(viewId).performClick();
        // The picker is shown as a fragment, so pending transactions must run before ShadowDialog
        // can find its dialog.
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        // The date takes effect only through the positive button; updateDate alone just moves the
        // picker. The idle after it runs the picker's callback.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
