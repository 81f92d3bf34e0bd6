/*
 * Talks to Google Play's billing service over a bound AIDL interface and turns each answer Bundle
 * into an IabResult, a Purchase or an Inventory. The ServiceConnection made in startSetup
 * publishes the service, and the setupDone flag is the gate that every later call checks first.
 * Each call copies the volatile service into a local before using it, because a disconnect or
 * dispose can null the field at any time. The purchase flow keeps its request code, SKU and
 * listener in fields until handleActivityResult takes them. The async flag is taken on the
 * caller's thread and may be released on a worker thread, so it is guarded by synchronized
 * methods.
 */
package edu.evralix.android.apps.traveler.util.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import edu.evralix.android.apps.traveler.util.Logger;

/**
 * The app's client of Google Play's in-app billing service (API version 3, "inapp" items only).
 * startSetup binds the service; then queryInventory lists SKU details and owned purchases,
 * launchPurchaseFlow starts the purchase screen, whose result the host activity hands to
 * handleActivityResult, and consumeAsync consumes a purchase. One purchase flow or consume runs at
 * a time. Purchases are verified by the app's backend (v2/purchase), not here: the helper only
 * passes on what the service reports.
 */
public class IabHelper {
    private static final String TAG = Logger.makeLogTag(IabHelper.class);

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /** The helper's own errors. */
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Negative codes cannot clash with the service's own response codes, which are zero or
     * positive.
     */
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int IABHELPER_NOT_SET_UP = -1008;

    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String BILLING_PACKAGE = "com.android.vending";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /** Most SKUs the service takes in one getSkuDetails call. */
    private static final int SKU_DETAILS_BATCH = 20;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when a purchase flow or consume is started while another one runs. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context context;
    /**
     * Carries consume outcomes from the worker thread back to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only when isBillingSupported answers OK. It is read from worker threads, hence volatile.
     */
    private volatile IInAppBillingService service;
    private ServiceConnection connection;
    /**
     * True only while a supporting service is connected. onServiceDisconnected and dispose both
     * clear it.
     */
    private volatile boolean setupDone;
    private volatile boolean disposed;
    /**
     * Name of the running purchase flow or consume, or null when none is running. It is guarded by
     * flagStartAsync and flagEndAsync.
     */
    private String asyncOperation;

    /**
     * State of the pending purchase flow. A non-null purchaseListener means a flow is waiting for
     * handleActivityResult.
     */
    private int purchaseRequestCode;
    private String purchaseSku;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * @param base64PublicKey the app's licence key; unused, since purchases are verified by the
     *                        app's backend
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Binds through the application context so the connection is not tied to the caller. ctx
        // itself is used when it has no application context.
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
    }

    /**
     * Binds the billing service and checks that it supports API version 3 for "inapp" items. The
     * listener hears the outcome on the main thread; without a usable service it gets a failure.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A non-null connection makes setup single-use: a second call, or a call after dispose,
        // throws instead of binding twice.
        if (disposed || connection != null) {
            throw new IllegalStateException("IabHelper is disposed or already set up.");
        }
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, and the listener never hears
                // of it.
                if (disposed) {
                    return;
                }
                IInAppBillingService s = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                if (s == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device.");
                } else {
                    try {
                        int code = s.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                        // Any other code leaves service null, so later calls report
                        // IABHELPER_NOT_SET_UP.
                        if (code == BILLING_RESPONSE_RESULT_OK) {
                            service = s;
                            setupDone = true;
                            result = new IabResult(code, "Setup successful.");
                        } else {
                            result = new IabResult(code, "Billing v3 not supported.");
                        }
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException during setup.");
                    }
                }
                // ServiceConnection callbacks run on the main thread, so the listener hears the
                // outcome there.
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The connection is kept after a disconnect. If the system reconnects the service,
                // onServiceConnected runs again, re-checks support and calls the listener a second
                // time.
                service = null;
                setupDone = false;
            }
        };

        // Recent Android versions require an explicit package for bindService, so the bind intent
        // is pinned to Play's package.
        Intent intent = new Intent(BIND_ACTION).setPackage(BILLING_PACKAGE);
        boolean bound;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        // In this case the listener is told at once, on the calling thread, rather than from a
        // connection callback.
        if (!bound && listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Unbinds the service; the helper cannot be used afterwards. */
    public void dispose() {
        // Set first, so a connection callback or a queued consume outcome that runs later does
        // nothing.
        disposed = true;
        setupDone = false;
        service = null;
        // Once the listener is cleared, handleActivityResult returns false for any result after
        // dispose.
        purchaseListener = null;
        if (connection != null) {
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                Logger.debug(TAG, "unbind: " + e.getMessage());
            }
            connection = null;
        }
    }

    /**
     * Lists the owned "inapp" purchases and, when querySkuDetails, the details of those SKUs and
     * of moreItemSkus. Blocks: call it off the main thread. Subscriptions are not supported, so
     * moreSubsSkus must be null or empty.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
            List<String> moreSubsSkus) throws IabException {
        // Copied into a local so that a disconnect during the query cannot null the service
        // mid-call.
        IInAppBillingService s = service;
        if (!setupDone || s == null) {
            throw new IabException(IABHELPER_NOT_SET_UP, "Billing is not set up.");
        }
        if (moreSubsSkus != null && !moreSubsSkus.isEmpty()) {
            throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Subscriptions are not supported.");
        }
        Inventory inventory = new Inventory();
        try {
            // The SKU list starts as the owned SKUs; moreItemSkus are appended without repeats.
            // For example, owned [a] plus more [a, b] gives [a, b].
            List<String> skus = queryPurchases(s, inventory);
            if (querySkuDetails) {
                if (moreItemSkus != null) {
                    for (String sku : moreItemSkus) {
                        if (!skus.contains(sku)) {
                            skus.add(sku);
                        }
                    }
                }
                // Without querySkuDetails the inventory holds purchases only, and getSku returns
                // null for every SKU.
                querySkuDetails(s, inventory, skus);
            }
        } catch (RemoteException e) {
            throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "RemoteException while querying the inventory."), e);
        } catch (JSONException e) {
            throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE,
                    "Bad JSON while querying the inventory."), e);
        }
        return inventory;
    }

    /** Adds the owned purchases to the inventory; returns their SKUs. */
    private List<String> queryPurchases(IInAppBillingService s, Inventory inventory)
            throws RemoteException, JSONException, IabException {
        List<String> skus = new ArrayList<String>();
        // The first page is asked for with a null token. Each answer may carry a token for the
        // next page, and the loop stops when it is null or empty.
        String continuation = null;
        do {
            Bundle answer = s.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuation);
            int code = responseCode(answer);
            if (code != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(code, "Error listing purchases.");
            }
            List<String> data = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            // An empty list means no purchases. A missing list is a malformed answer.
            if (data == null) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "Purchase list missing.");
            }
            for (String json : data) {
                // A purchase JSON without productId, purchaseState or purchaseToken throws
                // JSONException, which fails the whole query.
                Purchase purchase = new Purchase(json);
                // The inventory is keyed by SKU, so a later purchase of the same SKU replaces an
                // earlier one.
                inventory.addPurchase(purchase);
                skus.add(purchase.getSku());
            }
            continuation = answer.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuation != null && !continuation.isEmpty());
        return skus;
    }

    private void querySkuDetails(IInAppBillingService s, Inventory inventory, List<String> skus)
            throws RemoteException, JSONException, IabException {
        // Sends at most SKU_DETAILS_BATCH SKUs per call. For 45 SKUs, from takes 0, 20 and 40,
        // giving slices 0–20, 20–40 and 40–45. An empty list makes no call.
        for (int from = 0; from < skus.size(); from += SKU_DETAILS_BATCH) {
            Bundle query = new Bundle();
            // subList is a view, and putStringArrayList needs an ArrayList, so the slice is
            // copied.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(
                    skus.subList(from, Math.min(skus.size(), from + SKU_DETAILS_BATCH))));
            Bundle answer = s.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
            int code = responseCode(answer);
            if (code != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(code, "Error fetching SKU details.");
            }
            List<String> details = answer.getStringArrayList("DETAILS_LIST");
            if (details == null) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "SKU details missing.");
            }
            for (String json : details) {
                inventory.addSku(new IabSku(json));
            }
        }
    }

    /**
     * Starts the purchase screen for an "inapp" SKU. Its result comes to the activity's
     * onActivityResult under requestCode, which must pass it to handleActivityResult; the listener
     * then hears the outcome. Without setup, or when the service refuses, the listener hears a
     * failure at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String developerPayload)
            throws IabAsyncInProgressException {
        IInAppBillingService s = service;
        if (!setupDone || s == null) {
            // The listener hears the failure synchronously, and the async flag is never taken.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up."), null);
            return;
        }
        // Throws before the service is asked if another flow or consume is running; the listener
        // is not called then.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle answer = s.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
            int code = responseCode(answer);
            // getParcelable returns null when BUY_INTENT is absent. That case is reported only
            // after the response code has been checked.
            PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
            if (code != BILLING_RESPONSE_RESULT_OK) {
                failure = new IabResult(code, "Unable to buy item.");
            } else if (buyIntent == null) {
                failure = new IabResult(IABHELPER_BAD_RESPONSE, "Buy intent missing.");
            } else {
                // Stored before the screen starts, so handleActivityResult can match the result.
                // The async flag stays held until that result arrives.
                purchaseRequestCode = requestCode;
                purchaseSku = sku;
                purchaseListener = listener;
                act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the buy intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while starting the purchase.");
        }
        // On failure the pending listener is dropped and the flag released before the listener
        // runs, so the listener can start another flow.
        purchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Takes the result of a purchase flow started by launchPurchaseFlow: returns false for any
     * other request, else reports to the flow's listener and returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for any other request code leaves the pending flow untouched.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        // The flow is closed before the outcome is worked out, so the listener may start a new
        // flow.
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // Cancellation is checked before data, since a cancelled screen may return no data.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            // getExtras may be null, which responseCode reports as IABHELPER_BAD_RESPONSE.
            int code = responseCode(data.getExtras());
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (code != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(code, "Problem purchasing item.");
            } else if (json == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data missing.");
            } else {
                try {
                    purchase = new Purchase(json);
                    // A purchase for a different SKU than the one the flow asked for is not handed
                    // on.
                    if (purchase.getSku().equals(purchaseSku)) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
                    } else {
                        purchase = null;
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchased item is not the one asked for.");
                    }
                } catch (JSONException e) {
                    purchase = null;
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data.");
                }
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Consumes an "inapp" purchase on a worker thread; the listener hears the outcome on the main
     * thread (not after dispose).
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        final IInAppBillingService s = service;
        if (!setupDone || s == null) {
            listener.onConsumeFinished(purchase, new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up."));
            return;
        }
        // The flag is taken on the caller's thread, so a second consume or purchase throws at
        // once. The worker releases the flag before posting the outcome, so the flag is already
        // free when the listener runs.
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    int code = s.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                    // Any non-zero code from the service becomes the result's code unchanged.
                    result = new IabResult(code, code == BILLING_RESPONSE_RESULT_OK
                            ? "Consumed " + purchase.getSku() + "." : "Error consuming " + purchase.getSku() + ".");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while consuming.");
                }
                flagEndAsync();
                final IabResult outcome = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // disposed is read on the main thread when the outcome is delivered, so no
                        // outcome reaches the listener after dispose.
                        if (!disposed) {
                            listener.onConsumeFinished(purchase, outcome);
                        }
                    }
                });
            }
        }, "iabConsume").start();
    }

    /**
     * synchronized because consume releases the flag from its worker thread while other calls take
     * it on the caller's thread.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + ": "
                    + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
    }

    private synchronized void flagEndAsync() {
        asyncOperation = null;
    }

    /** RESPONSE_CODE of a service answer; a missing code means OK, as the protocol has it. */
    private static int responseCode(Bundle answer) {
        // A null answer means the service gave nothing usable.
        if (answer == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        Object code = answer.get("RESPONSE_CODE");
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        // Accepts any Number, so an Integer or a Long 7 both give 7. Any other type counts as a
        // bad response.
        return (code instanceof Number) ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
    }
}
