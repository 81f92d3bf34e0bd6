/*
 * Opens MyAccountActivity through the app's own intent and checks its profile save and its
 * notification and pass lists. The first test seeds the fake backend with the person record that
 * sign-in sent, then edits the name, privacy and vanity url and saves. The change must then appear
 * in the backend's person and redirect records and in the local Person row. The second test fills
 * the local store with a trip, the user's membership, a seven-day pass purchase and a notification
 * about a friend's photo. It then waits for the screen to show the message, the trip's date range,
 * the pass name and the trip name.
 */
package edu.evralix.android.apps.traveler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.Notification;
import edu.evralix.android.apps.traveler.objects.Person;
import edu.evralix.android.apps.traveler.objects.PersonToPurchase;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.TripUtils;

/** J40: My account, as the trip list's menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountActivityTest {

    /**
     * Both tests share app and store; store is built from app when the test object is constructed,
     * before any sign-in.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentQueries store = ContentQueries.ContentStoreProvider.get(app);

    @Test
    public void profileSavesNamePrivacyAndVanityUrlToTheBackendAndLocally() {
        TestApp.signIn(app, "u-account");
        JsonObject person = new JsonObject(); // what sign-in sent to the backend
        person.addProperty("userGuid", "u-account");
        person.addProperty("googleAccountId", "g-u-account");
        person.addProperty("displayName", "Test Traveler");
        person.addProperty("emailAddress", "u-account@example.com");
        // The backend person starts private, and the screen must then open with its url field
        // disabled.
        person.addProperty("personIsPublic", false);
        TestApp.backend().store().putModel("person", person);

        Activity account = open();
        // Waiting for the email text to appear shows that the profile has loaded before the fields
        // are read.
        StartRoutingTest.awaitTexts(account, "u-account@example.com");
        EditText name = (EditText) account.findViewById(R.id.edit_display_name);
        assertEquals("Test Traveler", name.getText().toString());
        assertFalse(account.findViewById(R.id.edit_url).isEnabled());

        // The new name, public privacy and a vanity url are entered before the save button is
        // pressed.
        name.setText("Ada Lovelace");
        ((RadioButton) account.findViewById(R.id.radio_public)).setChecked(true);
        ((EditText) account.findViewById(R.id.edit_url)).setText("ada");
        account.findViewById(R.id.button_save).performClick();
        // The save ends asynchronously; its first toast marks the end and must be the save-profile
        // status text.
        TestApp.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.toast_status_save_profile), ShadowToast.getTextOfLatestToast());

        // The backend keeps the person under the user guid, and the vanity url as a separate
        // redirect record under the same key.
        JsonObject sent = TestApp.backend().store().get("person", "u-account");
        assertEquals("Ada Lovelace", sent.get("displayName").getAsString());
        assertTrue(sent.get("personIsPublic").getAsBoolean());
        JsonObject redirect = TestApp.backend().store().get("redirect", "u-account");
        assertEquals("ada", redirect.get("redirectName").getAsString());
        // The save must also reach the local Person row.
        Person local = store.getPerson("u-account", false);
        assertEquals("Ada Lovelace", local.getDisplayName());
        assertTrue(local.getPersonIsPublic());
    }

    @Test
    public void tabsListTheUsersNotificationsAndPassesWithTheirDates() {
        TestApp.signIn(app, "u-passes");
        long start = 1_767_225_600_000L; // 2026-01-01
        Trip trip = new Trip();
        trip.setTripGuid("trip-passes");
        trip.setTripName("Lake Tahoe");
        trip.setOwnerUserGuid("u-passes");
        trip.setStartDate(start);
        // The trip ends five days after it starts: 5 × 86,400,000 ms = 432,000,000 ms.
        trip.setEndDate(start + 5 * 86_400_000L);
        store.insertTrip(trip);
        TripToPerson member = new TripToPerson();
        member.setTripToPersonGuid("ttp-passes");
        member.setTripGuid("trip-passes");
        member.setUserGuid("u-passes");
        // The signed-in user owns the trip, and their membership carries a pass start date.
        member.setTypeId(AppConstants.ResourceType.OWNER.getValue());
        member.setPassStartDate(start);
        store.insertTripToPerson(member);
        PersonToPurchase pass = new PersonToPurchase();
        pass.setPersonToPurchaseGuid("ptp-passes");
        pass.setUserGuid("u-passes");
        // The purchase ties the pass sku to the trip through its item guid.
        pass.setItemGuid("trip-passes");
        pass.setSkuGuid("traveler-pass-7days");
        pass.setPurchaseToken("token-of-the-store-for-the-seven-day-pass-0001");
        pass.setStatusId(2);
        store.insertPersonToPurchase(pass);

        // A friend, the friend's photo and a notification about it; the notification names the
        // signed-in user, so it belongs in that user's list.
        Person friend = new Person();
        friend.setUserGuid("u-friend");
        friend.setDisplayName("Sam");
        store.insertPerson(friend);
        Media photo = new Media();
        photo.setMediaGuid("m-shared");
        photo.setMediaTypeId(AppConstants.ResourceType.PHOTO.getValue());
        photo.setOwnerUserGuid("u-friend");
        store.insertMedia(photo);
        Notification note = new Notification();
        note.setNotificationGuid("n-shared");
        note.setUserGuid("u-passes");
        note.setMediaGuid("m-shared");
        note.setTripGuid("trip-passes");
        note.setMessageBody("Sam shared a photo with you");
        note.setSentDate(start);
        store.insertNotification(note);

        Activity account = open();
        List<String> texts = StartRoutingTest.awaitTexts(account, "Sam shared a photo with you");
        assertTrue(texts.toString(), texts.contains("Sam shared a photo with you"));
        // texts is reassigned so the pass checks below use the list that already contains the
        // trip's date range, formatted by TripUtils.
        texts = StartRoutingTest.awaitTexts(account, TripUtils.formatDateRange(trip.getStartDate(), trip.getEndDate()));
        assertTrue(texts.toString(), texts.contains(TripUtils.formatDateRange(trip.getStartDate(), trip.getEndDate())));
        // The pass name is formatted with 7 days, and rows are matched by their endings, so other
        // text may come before the pass name or the trip name.
        String passName = app.getString(R.string.sku_traveler_pass_name, 7);
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.endsWith(passName)));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.endsWith("Lake Tahoe")));
    }

    /**
     * Builds the activity from the intent that TravelerIntents creates, as the app does, and runs
     * setup.
     */
    private Activity open() {
        return Robolectric.buildActivity(MyAccountActivity.class,
                TravelerIntents.createActivityIntent(app, MyAccountActivity.class)).setup().get();
    }
}
