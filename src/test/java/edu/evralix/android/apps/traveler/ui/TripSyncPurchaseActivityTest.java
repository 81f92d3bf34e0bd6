package edu.evralix.android.apps.traveler.ui;

import static edu.evralix.android.apps.traveler.TestApp.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.PurchaseFlowStandInActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.objects.PersonToPurchase;
import edu.evralix.android.apps.traveler.stub.server.Store;
import edu.evralix.android.apps.traveler.util.AppConstants.FileExtension;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.AppConstants.ResponseCode;
import edu.evralix.android.apps.traveler.util.AppConstants.ScreenId;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;

/**
 * The traveler pass (J44): the purchase screen, the billing service stand-in (unpaid unless the
 * test sets a purchase) and the local backend, and the share-with-travelers gate of a media page.
 */
@RunWith(RobolectricTestRunner.class)
public class TripSyncPurchaseActivityTest {

    /**
     * The 7-day SKU that buyPass selects; setPurchase must use this same key for the flow to come
     * back paid.
     */
    private static final String SKU = "traveler.pass.7days";
    /**
     * Guid of the photo in the share test; its file path is also built from it.
     */
    private static final String PHOTO = "f1b2c3d4-photo";

    private Context app;

    @Before
    public void signedInWithTripAndBilling() {
        app = PathFixture.signedInWithTrip();
        // the backend is shared by the tests of this JVM: start without this trip's rows
        Store server = TestApp.backend().store();
        server.delete("trip", PathFixture.TRIP);
        server.delete("tripperson", PathFixture.TTP);
        // Deletes every purchase row, not only this trip's, each by its personToIapGuid, so no row
        // left by another test can be read back as this test's upload.
        for (JsonObject row : server.all("purchase")) {
            server.delete("purchase", row.get("personToIapGuid").getAsString());
        }
        BillingServiceStandIn.reset();
        // The SKU dialog in buyPass asserts exactly three entries, which matches the three SKUs
        // registered here after the reset.
        BillingServiceStandIn.setSkuDetails(SKU, "7-day pass (The Traveler)", "One week", "2.99", "USD");
        BillingServiceStandIn.setSkuDetails("traveler.pass.14days", "14-day pass (The Traveler)", "Two weeks", "4.99", "USD");
        BillingServiceStandIn.setSkuDetails("traveler.pass.30days", "30-day pass (The Traveler)", "A month", "7.99", "USD");
        Intent bind = new Intent(BillingServiceStandIn.ACTION_BIND).setPackage(BillingServiceStandIn.PACKAGE);
        shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, BillingServiceStandIn.class),
                Robolectric.setupService(BillingServiceStandIn.class).onBind(bind));
    }

    /**
     * Returns null unless the newest dialog is a MaterialDialog that is still showing, so polling
     * loops never cast a plain dialog or read one that was already dismissed.
     */
    private static MaterialDialog latestDialog() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof MaterialDialog && dialog.isShowing() ? (MaterialDialog) dialog : null;
    }

    /**
     * True only when the showing dialog has a text content view whose text equals the resolved
     * string; dialogs built around a custom view, such as the SKU list, give false.
     */
    private static boolean showing(int stringId) {
        MaterialDialog dialog = latestDialog();
        return dialog != null && dialog.getContentView() != null
                && dialog.getContentView().getText().toString().equals(dialog.getContext().getString(stringId));
    }

    /**
     * Opens the purchase screen as a media page's gate does, picks the 7-day pass in the SKU
     * dialog, confirms the extra days of the longer trip, and hands the purchase screen's result
     * back under the request code the app gave.
     */
    private void buyPass() throws Exception {
        // Extras use the app's EXTRA prefix; SOURCE marks the media page as the caller, and
        // TRIP_DATE is 1000 ms.
        Intent intent = new Intent(app, TripSyncPurchaseActivity.class)
                .putExtra(EXTRA + "SOURCE", ScreenId.MediaActivity)
                .putExtra(EXTRA + "TRIP_GUID", PathFixture.TRIP)
                .putExtra(EXTRA + "TRIP_DATE", 1000L);
        TripSyncPurchaseActivity activity = Robolectric.buildActivity(TripSyncPurchaseActivity.class, intent).setup().get();
        // The screen loads its trip in the background; its private trip field is polled by
        // reflection so the purchase button is not clicked before it is set.
        TestApp.waitUntil(() -> ReflectionHelpers.getField(activity, "trip") != null);

        activity.findViewById(R.id.button_purchase).performClick();
        // Waits for laid-out rows, not only adapter items, because a row view is clicked below.
        TestApp.waitUntil(() -> latestDialog() != null && latestDialog().getCustomView() != null
                && ((ListView) latestDialog().getCustomView().findViewById(R.id.sku_list)).getChildCount() > 0);
        MaterialDialog skus = latestDialog();
        ListView list = skus.getCustomView().findViewById(R.id.sku_list);
        assertEquals(3, list.getAdapter().getCount());
        list.getChildAt(0).performClick();
        skus.getActionButton(DialogAction.POSITIVE).performClick();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick(); // the trip is longer than 7 days

        ShadowActivity shadow = shadowOf(activity);
        // The purchase flow is started through an intent sender; its request code is read from the
        // shadow's record.
        TestApp.waitUntil(() -> shadow.getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        Intent flowIntent = shadowOf((Application) app).getNextStartedActivity();
        while (!PurchaseFlowStandInActivity.class.getName().equals(flowIntent.getComponent().getClassName())) {
            flowIntent = shadowOf((Application) app).getNextStartedActivity();
        }
        Activity flow = Robolectric.buildActivity(PurchaseFlowStandInActivity.class, flowIntent).setup().get();
        // Delivers that result under the recorded request code, so the screen takes it as the
        // answer to its own purchase request.
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult",
                ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, shadowOf(flow).getResultCode()),
                ClassParameter.from(Intent.class, shadowOf(flow).getResultIntent()));
    }

    /** The trip's purchase row on the device. */
    private PersonToPurchase localPurchase() {
        return PathFixture.store().getPurchaseByItem(PathFixture.USER, PathFixture.TRIP);
    }

    /** The same purchase on the backend. */
    private JsonObject serverPurchase() {
        return TestApp.backend().store().get("purchase", localPurchase().getPersonToPurchaseGuid());
    }

    @Test
    public void anUnpaidFlowEndsWithoutAPassAndUploadsNothing() throws Exception {
        buyPass();
        TestApp.waitUntil(() -> showing(R.string.dialog_error_verifying_purchase));

        JsonObject sent = serverPurchase();
        // The backend row is marked FAILED and deleted, and its skuGuid is the SKU with dots
        // turned into hyphens, while the device row stays PENDING and the trip is never uploaded.
        assertEquals(ResponseCode.FAILED.getValue(), sent.get("statusId").getAsLong());
        assertTrue(sent.get("deleted").getAsBoolean());
        assertEquals("traveler-pass-7days", sent.get("skuGuid").getAsString());
        assertEquals(ResponseCode.PENDING.getValue(), localPurchase().getStatusId());
        assertNull(TestApp.backend().store().get("trip", PathFixture.TRIP));
    }

    @Test
    public void aPurchaseSetOnTheStandInStoresThePassAndUploadsTheTrip() throws Exception {
        // Sets the purchase token and order id that the flow returns for the 7-day SKU.
        BillingServiceStandIn.setPurchase(SKU, "play-token-1", "GPA.1234-5678");
        buyPass();
        // The trip-person row reaching the backend shows the upload ran; the dialog naming the
        // trip comes after it.
        TestApp.waitUntil(() -> TestApp.backend().store().get("tripperson", PathFixture.TTP) != null);
        TestApp.waitUntil(() -> latestDialog() != null && latestDialog().getContentView() != null
                && latestDialog().getContentView().getText().toString().contains("Lake trip"));

        JsonObject sent = serverPurchase();
        assertEquals(ResponseCode.COMPLETED.getValue(), sent.get("statusId").getAsLong());
        assertEquals("GPA.1234-5678", sent.get("orderId").getAsString());
        PersonToPurchase local = localPurchase();
        assertEquals(ResponseCode.COMPLETED.getValue(), local.getStatusId());
        assertEquals(sent.get("purchaseToken").getAsString(), local.getPurchaseToken());
        assertNotNull(TestApp.backend().store().get("trip", PathFixture.TRIP));
    }

    /** Without a sync user, a completed purchase of the trip lets the traveler share (ShareWithTravelersTest: none). */
    @Test
    public void shareWithTravelersTakesACompletedPurchaseAsAPass() throws Exception {
        PathFixture.media(PHOTO, ResourceType.PHOTO, "Pier", FileUtils.getFilePath(ResourceType.PHOTO, PHOTO, FileExtension.JPG));
        PreferenceUtils.setBooleanPreference(app, "pref_is_bsu_user", true); // the item shows for them
        // A completed purchase of this user for the trip is written straight to the device store,
        // skipping the purchase screen.
        PersonToPurchase pass = new PersonToPurchase();
        pass.setPersonToPurchaseGuid("pass-1");
        pass.setUserGuid(PathFixture.USER);
        pass.setItemGuid(PathFixture.TRIP);
        pass.setStatusId(ResponseCode.COMPLETED.getValue());
        PathFixture.store().insertPersonToPurchase(pass);

        // on to sharing (the trip has no other traveler yet)
        assertNull(shareFromPhotoPage());
        // No screen is started; the toast reports the trip has no travelers yet.
        assertEquals(app.getString(R.string.toast_error_no_travelers), ShadowToast.getTextOfLatestToast());
    }

    /** Taps share-with-travelers on the photo's page, opened as the trip screen opens it; the screen it starts. */
    private Intent shareFromPhotoPage() throws Exception {
        MediaActivity activity = MediaActivityTest.open(PHOTO);
        // Waits until the page has shown the photo's title, so the menu acts on a loaded page.
        TestApp.waitUntil(() -> activity.findViewById(R.id.media_title) != null
                && ((TextView) activity.findViewById(R.id.media_title)).getText().length() > 0);
        // Clears earlier starts so the returned intent can only come from the menu click.
        shadowOf((Application) app).clearNextStartedActivities();
        shadowOf(activity).clickMenuItem(R.id.menu_share_travelers);
        return shadowOf(activity).getNextStartedActivity();
    }
}
