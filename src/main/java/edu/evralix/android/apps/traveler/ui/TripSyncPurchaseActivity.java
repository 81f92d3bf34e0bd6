/*
 * Runs the screen where a user buys cloud sync for one trip: a four-page intro pager, a SKU
 * picker, and an in-app billing purchase backed by a server-side purchase record. On creation the
 * trip loads through one loader; the purchase button loads SKUs through a second loader and opens
 * a picker. A purchase then passes through three background threads in a fixed order: create a
 * pending record, record the billing outcome, then verify the payload with the server. Each thread
 * hands back to the UI thread through a Runnable field that chooses the next step. After
 * verification the purchase is consumed, the trip is uploaded and a success dialog ends the flow,
 * with the purchase record, payload, billing result and failure flags shared as fields between
 * threads and callbacks.
 */
package edu.evralix.android.apps.traveler.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.rd.PageIndicatorView;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.api.PurchaseService;
import edu.evralix.android.apps.traveler.content.loaders.TripLoaders;
import edu.evralix.android.apps.traveler.objects.PersonToPurchase;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.fragment.TripSyncPurchaseFragment;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.ui.tablet.TripMultiPaneActivity;
import edu.evralix.android.apps.traveler.util.Analytics;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.TripNotifications;
import edu.evralix.android.apps.traveler.util.TripUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.adapters.SkuAdapter;
import edu.evralix.android.apps.traveler.util.iab.IabHelper;
import edu.evralix.android.apps.traveler.util.iab.IabResult;
import edu.evralix.android.apps.traveler.util.iab.IabSku;
import edu.evralix.android.apps.traveler.util.iab.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import okhttp3.OkHttpClient;

/**
 * Provides presentation and implementation of synchronization purchasing.
 */

@SuppressWarnings("unused")
public class TripSyncPurchaseActivity extends BaseActivity {

    private static final String TAG = Logger.makeLogTag(TripSyncPurchaseActivity.class);
    /**
     * Read from the intent extras; it selects the trip to load, becomes the purchase record's item
     * GUID and forms the second half of the payload.
     */
    private String tripGuid;
    /**
     * Only passed on to each intro fragment; it is 0 when the extra is absent.
     */
    private long tripDate;
    private AppConstants.ScreenId source;
    private ViewPager viewPager;
    private Button purchaseButton, nextButton;
    /**
     * Current intro page, 0 to 3. It is kept in step with the pager by onPageSelected and saved
     * across recreation.
     */
    private int introType = 0;
    /**
     * selectedSku and skuId are set only when a row is tapped in the SKU dialog; skuId stays null
     * until then.
     */
    private IabSku selectedSku;
    private List<IabSku> skus;
    private String skuId;
    private MaterialDialog progressDialog = null;
    /**
     * Written by the startPurchase and finishPurchase background threads and read by the UI-thread
     * runnables they post. True means the server call in that step returned no record or threw.
     */
    private boolean purchaseFailed = false;
    /**
     * Billing result stored by purchaseFinishedListener; it stays null until a purchase flow
     * returns a successful result.
     */
    private Purchase purchaseResult;
    private MaterialDialog syncDialog;
    /**
     * Mirrors whether syncDialog is up, so the dialog can be shown again after the activity is
     * recreated; missingDatesDialogShown does the same for its dialog.
     */
    private boolean syncDialogShown = false;
    private MaterialDialog missingDatesDialog;
    private boolean missingDatesDialogShown = false;
    /**
     * Written by the verifyPayload thread and read by verifyPayloadRunnable once that thread posts
     * it.
     */
    private boolean payloadVerified = false;
    private Trip trip;
    private OkHttpClient httpClient;
    /**
     * Local purchase record, created in startPurchase and then updated by finishPurchase and
     * verifyPayload.
     */
    private PersonToPurchase purchase;
    /**
     * Developer payload sent with the billing flow, built as token|itemGuid. For example, a server
     * token ab12 and trip GUID t9 give ab12|t9.
     */
    private String payload;
    /**
     * Posted by finishPurchase's thread. It goes on to server verification only when the server
     * accepted the status update; otherwise it shows the completion error and closes the progress
     * dialog.
     */
    private final Runnable finishPurchaseRunnable = new Runnable() {
        public void run() {
            if (!purchaseFailed) {
                verifyPayload();
            } else {
                showErrorMessage(R.string.dialog_error_completing_purchase);

                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };
    /**
     * Posted by startPurchase's thread. It launches the billing flow only when the server returned
     * a pending record and a billing helper exists; otherwise it records the attempt as FAILED
     * through finishPurchase.
     */
    private final Runnable startPurchaseRunnable = new Runnable() {
        public void run() {
            if (!purchaseFailed && iabHelper != null) {
                payload = purchase.getPurchaseToken() + "|" + purchase.getItemGuid();

                Logger.debug("***> startPurchaseRunnable", "payload: " + payload);

                try {
                    // The outcome arrives in purchaseFinishedListener, which receives the payload
                    // built above.
                    iabHelper.launchPurchaseFlow(activity, skuId, 130,
                            purchaseFinishedListener, payload);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    // Here only the progress dialog is closed; no status is sent for the pending
                    // server record.
                    Logger.debug("***> startPurchase", "Error launching purchase flow. Another async operation in progress.");
                    if ((progressDialog != null) && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                }
            } else {
                finishPurchase(AppConstants.ResponseCode.FAILED.getValue());
            }
        }
    };
    /**
     * Posted by verifyPayload's thread. An unverified payload closes the progress dialog and shows
     * the verification error. A verified one hides the purchase button and moves on to
     * consumption.
     */
    private final Runnable verifyPayloadRunnable = new Runnable() {
        public void run() {
            Logger.info(TAG, "verifyPayloadRunnable: " + payloadVerified);

            if (!payloadVerified) {
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                showErrorMessage(R.string.dialog_error_verifying_purchase);
            } else {
                purchaseButton.setVisibility(View.GONE);

                Logger.debug(TAG, "Purchase successful.");

                // Consumption starts only when the billed SKU equals the one picked in the dialog.
                // The upload and the success dialog then run in consumeFinishedListener.
                if (purchaseResult.getSku().equals(skuId)) {
                    try {
                        // An exception here is only printed, so the flow stops with the progress
                        // dialog dismissed below and no further message.
                        iabHelper.consumeAsync(purchaseResult, consumeFinishedListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showErrorMessage(R.string.dialog_error_verifying_purchase);
                }

                // This runs as soon as consumeAsync has been started, not when consumption
                // finishes.
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };
    /**
     * Advances one page per tap: 0 to 1, 1 to 2, 2 to 3. At page 3 introType is left as is, though
     * that page's button uses tripViewClickListener instead. setCurrentItem fires onPageSelected,
     * which also relabels the button.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (introType) {
                case 0: {
                    introType = 1;
                    break;
                }
                case 1: {
                    introType = 2;
                    break;
                }
                case 2: {
                    introType = 3;
                    break;
                }
            }

            viewPager.setCurrentItem(introType, true);
        }
    };
    /**
     * Leaves the intro without buying. It opens the multi-pane trip screen on a 10-inch tablet and
     * the phone trip screen otherwise, then finishes this activity so back does not return here.
     */
    private View.OnClickListener tripViewClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (device.getIs10InchTablet()) {
                activity.startActivity(TravelerIntents.createActivityIntent(activity, TripMultiPaneActivity.class));
            } else {
                activity.startActivity(TravelerIntents.createActivityIntent(activity, TripActivity.class));
            }

            activity.finish();
        }
    };
    /**
     * Last step of a verified purchase: after a successful consume it uploads the trip, records a
     * purchase notification and shows the success dialog.
     */
    private IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            // Returns with no UI change when the billing helper has been cleared.
            if (iabHelper == null) {
                return;
            }

            if (result.isSuccess() && purchase != null) {
                Logger.debug(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

                // The upload runs only when a network is connected. The notification task and the
                // success dialog run either way.
                if (SystemUtils.isNetworkConnected(activity)) {
                    Logger.debug(
                            "***> mConsumeFinishedListener",
                            (trip == null) + "|"
                                    + login.getUserGuid() + "|"
                                    + login.getLoginGuid());

                    // Sync trip to cloud.
                    new TripUtils.TripUploadTask(activity, trip,
                            login.getUserGuid(),
                            login.getLoginGuid()).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }

                // Create Purchase Notification.
                new TripNotifications.InsertNotificationTask(activity, login.getUserGuid(),
                        AppConstants.ResourceType.IAP_CLOUD_SYNC)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                showSyncSuccessDialog();
            } else {
                // Reached when consumption fails or returns no purchase, after the server has
                // already reported the purchase as completed.
                showErrorMessage(R.string.dialog_error_verifying_purchase);
            }
        }
    };
    /**
     * Purchase button click listener; loads the purchase options.
     */
    private View.OnClickListener purchaseClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // initLoader reuses the loader with this ID on later taps. If that loader already has
            // data, onLoadFinished is delivered again and the SKU dialog reopens without a new
            // load.
            getSupportLoaderManager().initLoader(13, null, skuLoaderCallbacks);
        }
    };
    /**
     * Purchase finished listener.
     */
    private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Each path ends in finishPurchase, so the server record always gets a COMPLETED or
            // FAILED status after the billing flow returns.
            if (iabHelper == null) {
                finishPurchase(AppConstants.ResponseCode.FAILED.getValue());

                return;
            }

            // A failed result leaves purchaseResult unchanged and records FAILED.
            if (result.isFailure()) {
                finishPurchase(AppConstants.ResponseCode.FAILED.getValue());

                return;
            }

            // Stored before finishPurchase so the background threads can read its order ID, state,
            // payload and SKU.
            purchaseResult = purchase;

            if (purchase != null) {
                finishPurchase(AppConstants.ResponseCode.COMPLETED.getValue());

                Analytics.logEvent(analytics,
                        "ecommerce_purchase",
                        login.getUserGuid(),
                        skuId, "Trip");
            } else {
                Analytics.logEvent(analytics,
                        "purchase_failed",
                        login.getUserGuid(),
                        skuId, "Trip");

                finishPurchase(AppConstants.ResponseCode.FAILED.getValue());
            }
        }
    };
    /**
     * Builds the SKU list for the picker. The loader returns a map in which the SKU list sits
     * under the IabSku class name.
     */
    private LoaderManager.LoaderCallbacks<HashMap<String, Object>> skuLoaderCallbacks = new LoaderManager.LoaderCallbacks<HashMap<String, Object>>() {
        @Override
        public Loader<HashMap<String, Object>> onCreateLoader(int i, Bundle bundle) {
            return new TripLoaders.TripExtrasLoader(activity, contentStore,
                    iabHelper, trip, login.getUserGuid());
        }

        @Override
        public void onLoadFinished(Loader<HashMap<String, Object>> loader, HashMap<String, Object> bundle) {
            if ((bundle != null)
                    && bundle.containsKey(IabSku.class.getName())) {
                // When the map lacks that entry, skus keeps the list from an earlier load, and the
                // dialog opens if that list is non-empty.
                skus = (ArrayList) bundle.get(IabSku.class.getName());
            }

            if ((skus != null) && !skus.isEmpty()) {
                showSkuDialog();
            } else {
                // An empty or absent list gives only a toast, and no dialog opens.
                Toast.makeText(activity, R.string.toast_error_loading_purchase_options,
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onLoaderReset(Loader<HashMap<String, Object>> loader) {

        }
    };
    /**
     * Loads the trip named by tripGuid. Until it is delivered, trip stays null for the SKU dialog,
     * the upload and the success dialog.
     */
    private LoaderManager.LoaderCallbacks<Trip> tripLoaderCallbacks = new LoaderManager.LoaderCallbacks<Trip>() {
        @Override
        public Loader<Trip> onCreateLoader(int i, Bundle bundle) {
            return new TripLoaders.TripLoader(activity, contentStore, tripGuid, false);
        }

        @Override
        public void onLoadFinished(Loader<Trip> loader, Trip item) {
            if (item != null) {
                trip = item;

                // A start or end date of zero or less counts as missing, so the user is offered
                // the trip editor before buying.
                if ((trip.getStartDate() <= 0) || (trip.getEndDate() <= 0)) {
                    showMissingDatesDialog();
                }
            } else {
                // With no trip, it shows the error toast and opens the trip list.
                Toast.makeText(activity, R.string.toast_error_loading_purchase_options,
                        Toast.LENGTH_LONG).show();

                startActivity(TravelerIntents.createActivityIntent(activity, TripListActivity.class));
            }
        }

        @Override
        public void onLoaderReset(Loader<Trip> loader) {

        }
    };

    /**
     * Called when the activity is first created.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // floatingWindow and the dialog size are settled before super.onCreate runs.
        floatingWindow = isFloatingWindow();

        if (floatingWindow) {
            setDialogSize(R.dimen.floating_window_width);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trip_sync_purchase);

        // One client, reused by both putPurchase calls in this class.
        httpClient = new OkHttpClient();

        readExtras();
        // restoreState runs before setupViewPager so the restored introType picks the first page
        // shown.
        restoreState(savedInstanceState);

        setupViewPager();
        setupButtons();
        setupToolbar();

        // Both loaders start here; the purchase button only works after the SKU loader it triggers
        // has delivered.
        loadTrip();
        setupPurchase(tripGuid);
    }

    /**
     * Saves the intro page and the dialog states.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // These keys must match those read in restoreState; the DIALOG_RESULT key holds the sync
        // dialog flag and DIALOG_SELECT_TRIP the missing-dates flag.
        outState.putInt("edu.evralix.android.apps.traveler.extra.INTRO_TYPE", introType);
        outState.putBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_RESULT", syncDialogShown);
        outState.putBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_SELECT_TRIP", missingDatesDialogShown);
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Open dialogs are dismissed so they are not left attached to the destroyed activity's
        // window.
        if ((syncDialog != null) && syncDialog.isShowing()) {
            syncDialog.dismiss();
        }

        if ((missingDatesDialog != null) && missingDatesDialog.isShowing()) {
            missingDatesDialog.dismiss();
        }
    }

    /**
     * Records the billing outcome on the local purchase record and sends it to the server on a new
     * thread, then posts finishPurchaseRunnable. Callers pass a ResponseCode value, COMPLETED or
     * FAILED.
     */
    private void finishPurchase(final long statusId) {
        Runnable finishPurchase = new Runnable() {
            @Override
            public void run() {
                try {
                    if (purchase != null) {
                        // Store order id.
                        if (purchaseResult != null) {
                            // A billing result with an empty order ID is stored with the literal
                            // PROMO.CODE instead.
                            String orderId =
                                    TextUtils.isEmpty(purchaseResult.getOrderId())
                                            ? "PROMO.CODE" : purchaseResult.getOrderId();

                            purchase.setOrderId(orderId);
                        }

                        // Store purchase status.
                        if (statusId == AppConstants.ResponseCode.FAILED.getValue()) {
                            // A FAILED status marks the record deleted; any other status clears
                            // the deleted flag.
                            purchase.setDeleted(true);
                        } else {
                            purchase.setDeleted(false);
                        }

                        purchase.setStatusId(statusId);
                        purchase.setUploadToSQL(true);
                        purchase.setUpdatedDate(DateTimeUtils.currentUtcMillis());

                        PersonToPurchase serverPurchase =
                                PurchaseService.putPurchase(
                                        httpClient, login.getLoginGuid(), purchase);

                        // purchaseFailed reflects only whether the server returned a record for
                        // this update. A stored FAILED status still leads finishPurchaseRunnable
                        // into verifyPayload, where the purchase-state check ends in the
                        // verification error.
                        purchaseFailed = (serverPurchase == null);
                    } else {
                        // Without a record from startPurchase there is nothing to update, so the
                        // step counts as failed.
                        purchaseFailed = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    purchaseFailed = true;
                } finally {
                    // The finally block ensures the UI thread is handed control whether the update
                    // succeeded, failed or threw.
                    activity.runOnUiThread(finishPurchaseRunnable);
                }
            }
        };

        Thread finishThread = new Thread(null, finishPurchase, "finishPurchase");
        finishThread.start();
    }

    /**
     * Reads app extras.
     */
    private void readExtras() {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // With no extras, source and tripGuid stay null and tripDate stays 0.
            source = (AppConstants.ScreenId) extras.getSerializable("edu.evralix.android.apps.traveler.extra.SOURCE");
            tripGuid = extras.getString("edu.evralix.android.apps.traveler.extra.TRIP_GUID");
            tripDate = extras.getLong("edu.evralix.android.apps.traveler.extra.TRIP_DATE");
        }
    }

    /**
     * Loads the trip.
     */
    private void loadTrip() {
        // The trip loader uses a different ID from the SKU loader so the two keep separate
        // results.
        getSupportLoaderManager().initLoader(8, null, tripLoaderCallbacks);
    }

    /**
     * Save instance state support.
     *
     * @param savedInstanceState
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // With no saved state, introType stays 0 and neither dialog is reshown.
            introType = savedInstanceState.getInt("edu.evralix.android.apps.traveler.extra.INTRO_TYPE");

            syncDialogShown = savedInstanceState.getBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_RESULT");

            if (syncDialogShown) {
                // Dialogs that were open when state was saved are shown again from their saved
                // flags.
                showSyncSuccessDialog();
            }

            missingDatesDialogShown = savedInstanceState.getBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_SELECT_TRIP");

            if (missingDatesDialogShown) {
                showMissingDatesDialog();
            }
        }
    }

    /**
     * Sets up the next button click listener.
     *
     * @param position intro type
     */
    private void updateNextButton(int position) {
        // Page 3 is the last page: the button becomes a decline that leaves for the trip screen.
        // Other pages restore the Next label and listener.
        if (position == 3) {
            nextButton.setText(activity.getString(R.string.dialog_no_thanks));
            nextButton.setOnClickListener(tripViewClickListener);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText(R.string.dialog_next);
            nextButton.setOnClickListener(nextClickListener);
        }
    }

    /**
     * Sets up the action bar.
     */
    @SuppressWarnings("ConstantConditions")
    private void setupToolbar() {
        final Toolbar toolbar = initToolbar();

        if (SystemUtils.isSdkAtLeast21()) {
            toolbar.setElevation(0f);
        }

        toolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));

        // The close icon is used in a floating window or when arriving from the trip editor;
        // otherwise the up icon is used.
        int navIcon = floatingWindow
                || (source == AppConstants.ScreenId.TripEditActivity) ? R.drawable.ic_action_clear : R.drawable.ic_action_up;

        toolbar.setNavigationIcon(navIcon);
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Either icon leads to the trip list and finishes this activity.
                        startActivity(TravelerIntents.createActivityIntent(activity, TripListActivity.class));
                        finish();
                    }
                }
        );

        // Posted so the title is cleared after the current setup work on the toolbar has run.
        toolbar.post(
                new Runnable() {
                    @Override
                    public void run() {
                        toolbar.setTitle("");
                    }
                }
        );
    }

    /**
     * Set up the button click actions.
     */
    private void setupButtons() {
        // Each button is wired only if the layout contains it.
        purchaseButton = (Button) findViewById(R.id.button_purchase);

        if (purchaseButton != null) {
            purchaseButton.setText(R.string.dialog_purchase);
            purchaseButton.setOnClickListener(purchaseClickListener);
        }

        nextButton = (Button) findViewById(R.id.button_next);

        if (nextButton != null) {
            nextButton.setText(R.string.dialog_next);
            nextButton.setOnClickListener(nextClickListener);
        }
    }

    /**
     * Sets up the view pager.
     */
    private void setupViewPager() {
        FragmentManager supportManager = getSupportFragmentManager();

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        if (viewPager != null) {
            final PageIndicatorView indicator =
                    (PageIndicatorView) findViewById(R.id.pager_indicator);

            indicator.setViewPager(viewPager);

            IntroPagerAdapter pagerAdapter = new IntroPagerAdapter(supportManager);

            viewPager.setAdapter(pagerAdapter);
            // This starts the pager on the restored page; for a fresh start that is page 0.
            viewPager.setCurrentItem(introType, true);

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int i) {
                    // Swipes and setCurrentItem both land here, keeping introType, the indicator
                    // and the Next button in step.
                    introType = i;

                    indicator.setSelection(i);

                    updateNextButton(i);
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }

                @Override
                public void onPageScrolled(int i, float v, int i2) {

                }
            });
        }
    }

    /**
     * Shows the checkout confirmation dialog.
     *
     * @param dialog Checkout dialog
     * @param days Number of extra trip days
     */
    private void showCheckoutConfirm(
            final MaterialDialog dialog, String days) {

        // Confirm dismisses the SKU dialog passed in and starts the purchase. The other button has
        // no callback, so the SKU dialog stays open for another pick.
        MaterialDialog.SingleButtonCallback okClick =
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog confirmDialog, DialogAction which) {
                        dialog.dismiss();

                        // startPurchase logs begin_checkout.
                        startPurchase();
                    }
                };

        // The extra day count from getExtraDays is inserted into the confirmation message.
        String daysFormat = activity.getString(R.string.dialog_traveler_pass_message, days);

        DialogHelper.showTextDialog(this, R.string.dialog_traveler_pass_title,
                daysFormat, R.string.dialog_confirm, R.string.dialog_change,
                false, okClick, null).show();
    }

    /**
     * Show the SKU dialog.
     */
    private void showSkuDialog() {
        // Builds a single-choice SKU picker; tapping a row records selectedSku and skuId for
        // startPurchase.
        final SkuAdapter skuAdapter = new SkuAdapter(activity, skus);

        MaterialDialog.SingleButtonCallback okClick =
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // A positive day count from the trip and selected SKU asks for
                        // confirmation first; zero or less starts the purchase at once.
                        long days = TripUtils.getExtraDays(trip, selectedSku);

                        if (days > 0) {
                            showCheckoutConfirm(dialog, Long.toString(days));
                        } else {
                            dialog.dismiss();
                            startPurchase();
                        }
                    }
                };

        MaterialDialog.SingleButtonCallback cancelClick =
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                };

        // With autoDismiss off, the buttons do not close the dialog themselves, so each callback
        // dismisses it when needed.
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(R.string.content_trip_sync_traveler_pass)
                .typeface(typeface, typeface)
                .positiveText(R.string.dialog_purchase)
                .negativeText(R.string.dialog_cancel)
                .onPositive(okClick)
                .onNegative(cancelClick)
                .customView(R.layout.dialog_iap_sku_subscription, false)
                .autoDismiss(false)
                .build();

        View dialogLayout = dialog.getCustomView();

        if (dialogLayout != null) {
            ViewUtils.setTextById(dialogLayout, R.id.sku_message,
                    activity.getString(R.string.content_trip_sync_traveler_pass_short_summary));

            ListView skuList = (ListView) dialogLayout.findViewById(R.id.sku_list);

            skuList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            skuList.setAdapter(skuAdapter);

            // Clicks are handled through the adapter, which also tracks the highlighted row via
            // setSelectedPosition.
            skuAdapter.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView,
                                                View view, int position, long l) {

                            skuAdapter.setSelectedPosition(position);
                            skuAdapter.notifyDataSetChanged();

                            selectedSku = (IabSku) skuAdapter.getItem(position);

                            if (selectedSku != null) {
                                Logger.debug("***> click",
                                        position + "|" + selectedSku.getTitle() + "|" + selectedSku.getPrice());

                                // skuId is taken only from a non-null item; tapping a row that
                                // yields null leaves the previous skuId in place.
                                skuId = selectedSku.getSku();
                            }
                        }
                    });
        }

        dialog.show();
    }

    /**
     * Shows the sync success dialog.
     */
    private void showSyncSuccessDialog() {
        // OK schedules an immediate data sync, clears the flag, opens the trip list and finishes
        // this activity.
        MaterialDialog.SingleButtonCallback okClick =
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        TravelerIntents.scheduleSyncData(activity,
                                AppConstants.Action.SYNC_NOW);

                        syncDialogShown = false;

                        activity.startActivity(TravelerIntents.createActivityIntent(
                                activity, TripListActivity.class));

                        activity.finish();
                    }
                };

        // The message includes the trip's name, so trip must already be loaded when this runs.
        syncDialog =
                DialogHelper.showTextDialog(activity, -1,
                        activity.getString(R.string.dialog_success_sync_purchase, trip
                                .getTripName()), R.string.dialog_close, -1, false,
                        okClick, null);

        syncDialog.show();

        // The flag is set after showing so saved state reshows the dialog after recreation.
        syncDialogShown = true;
    }

    /**
     * Shows the "missing trip dates" dialog.
     */
    private void showMissingDatesDialog() {
        MaterialDialog.SingleButtonCallback positive =
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Edit opens the trip editor for this trip; Cancel opens the trip list.
                        // Both clear the flag so a later save does not reshow the dialog.
                        missingDatesDialogShown = false;

                        startActivity(TravelerIntents
                                .createActivityIntent(activity, TripEditActivity.class)
                                .putExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID", tripGuid));
                    }
                };

        MaterialDialog.SingleButtonCallback negative =
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        missingDatesDialogShown = false;

                        startActivity(TravelerIntents
                                .createActivityIntent(activity, TripListActivity.class));
                    }
                };

        missingDatesDialog = DialogHelper.showDialog(activity,
                R.string.dialog_traveler_pass_title, R.string.dialog_missing_dates,
                R.string.dialog_edit_trip, R.string.dialog_cancel, false, positive, negative);

        missingDatesDialogShown = true;

        missingDatesDialog.show();
    }

    /**
     * Records a pending purchase and then launches the purchase flow.
     */
    private void startPurchase() {
        // Shows a progress dialog, then on a new thread creates a PENDING purchase record locally
        // and on the server. Afterwards it posts startPurchaseRunnable, which launches the billing
        // flow with the server's token.
        Analytics.logEvent(analytics,
                "begin_checkout",
                login.getUserGuid(),
                skuId,
                "Trip");

        progressDialog =
                DialogHelper.showConfirmDialog(this, -1,
                        R.string.dialog_initiating_purchase, false);

        progressDialog.show();

        Runnable startTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Each attempt gets a fresh record with a random GUID.
                    purchase = new PersonToPurchase();
                    purchase.setEnteredDate(DateTimeUtils.currentUtcMillis());
                    purchase.setPersonToPurchaseGuid(UUID.randomUUID().toString());
                    purchase.setItemGuid(tripGuid);
                    // Dots become hyphens, so a SKU a.b.c is stored as a-b-c. If no SKU was
                    // picked, skuId is null, the call throws, and the attempt ends as FAILED
                    // through the catch below.
                    purchase.setSkuGuid(skuId.replace('.', '-'));
                    purchase.setUserGuid(login.getUserGuid());
                    purchase.setStatusId(AppConstants.ResponseCode.PENDING.getValue());

                    // The local insert happens before the server call, so a record exists locally
                    // even when the server call fails.
                    contentStore.insertPersonToPurchase(purchase);

                    PersonToPurchase serverPurchase =
                            PurchaseService.putPurchase(
                                    httpClient, login.getLoginGuid(), purchase);

                    if (serverPurchase != null) {
                        // The server's token becomes the first half of the payload built in
                        // startPurchaseRunnable.
                        purchase.setPurchaseToken(serverPurchase.getPurchaseToken());

                        purchaseFailed = false;
                    } else {
                        purchaseFailed = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    purchaseFailed = true;
                } finally {
                    activity.runOnUiThread(startPurchaseRunnable);
                }
            }
        };

        Thread startThread = new Thread(null, startTask, "startPurchase");
        startThread.start();
    }

    /**
     * Verifies the payload.
     */
    private void verifyPayload() {
        // On a new thread, it confirms with the server that a purchased billing result is recorded
        // as COMPLETED, then posts verifyPayloadRunnable with the outcome.
        Runnable finishRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Reset on each run, so any path that does not reach the success branch
                    // reports unverified.
                    payloadVerified = false;

                    Logger.debug("***> verifyPayload", "check purchase state");

                    if ((purchaseResult != null)
                            && (purchaseResult.getPurchaseState() == AppConstants.PurchaseState.PURCHASED.getValue())) {
                        String verifyPayload;

                        // The payload returned by billing is preferred; the locally built payload
                        // is used when billing returns none.
                        if (TextUtils.isEmpty(purchaseResult.getDeveloperPayload())) {
                            verifyPayload = payload;
                        } else {
                            verifyPayload = purchaseResult.getDeveloperPayload();
                        }

                        Logger.debug(TAG, "verifyPayload: payload: " + verifyPayload);

                        PersonToPurchase serverPurchase =
                                PurchaseService.getPurchaseByPayload(login.getLoginGuid(),
                                        verifyPayload);

                        // Only a server record found by this payload with COMPLETED status counts
                        // as verified.
                        if ((serverPurchase != null)
                                && (serverPurchase.getStatusId() == AppConstants.ResponseCode.COMPLETED.getValue())) {

                            // The local record is updated with the order ID and status set in
                            // finishPurchase.
                            contentStore.updatePersonToPurchase(purchase);
                            payloadVerified = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    payloadVerified = false;
                } finally {
                    activity.runOnUiThread(verifyPayloadRunnable);
                }
            }
        };

        Thread finishThread = new Thread(null, finishRunnable, "verifyPayload");
        finishThread.start();
    }

    /**
     * Intro view pager adapter.
     */
    private class IntroPagerAdapter extends FragmentPagerAdapter {
        /**
         * Intro view pager adapter.
         */
        IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            // Positions 0 to 3 map to fragments of the same index; any other position falls back
            // to page 0.
            switch (position) {
                case 0:
                    fragment = TripSyncPurchaseFragment.newInstance(0, tripDate, source);

                    break;

                case 1:
                    fragment = TripSyncPurchaseFragment.newInstance(1, tripDate, source);

                    break;

                case 2:
                    fragment = TripSyncPurchaseFragment.newInstance(2, tripDate, source);

                    break;

                case 3:
                    fragment = TripSyncPurchaseFragment.newInstance(3, tripDate, source);

                    break;

                default:
                    fragment = TripSyncPurchaseFragment.newInstance(0, tripDate, source);

                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Four pages, matching the 0 to 3 range of introType.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages have no titles; the page indicator shows position instead.
            return "";
        }
    }
}
