// Stand-in for Google Play's in-app billing service (version 3), which is not on these machines.
// It answers UNPAID: it lists no purchase, gives details only of the SKUs it is configured with
// (setSkuDetails), and its purchase flow (PurchaseFlowStandInActivity) ends canceled, as if the
// user had backed out. Only a test's own call to setPurchase makes the next flow for that SKU end
// with a purchase. Nothing else (no key, setting, date or class) yields a purchase, and the app
// still checks every purchase with its backend (v2/purchase).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingServiceStandIn extends Service {

    /** The intent a client binds with (action and package of the Play billing service). */
    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    static final String EXTRA_SKU = "com.android.vending.billing.standin.SKU";
    static final String EXTRA_PAYLOAD = "com.android.vending.billing.standin.PAYLOAD";
    static final String EXTRA_PACKAGE = "com.android.vending.billing.standin.PACKAGE";

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    /** SKU -> details JSON, as configured. */
    private static final Map<String, String> skuDetails = new LinkedHashMap<String, String>();
    /** SKU -> {token, orderId}: the purchase the next flow for that SKU ends with (tests only). */
    private static final Map<String, String[]> testPurchases = new LinkedHashMap<String, String[]>();
    /** Purchase token -> {sku, purchase JSON}: bought through a flow and not yet consumed. */
    private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    /** Makes the service list this SKU's details ("inapp" item). */
    public static synchronized void setSkuDetails(String sku, String title, String description,
            String price, String currencyCode) {
        try {
            JSONObject json = new JSONObject();
            json.put("productId", sku);
            json.put("type", "inapp");
            json.put("title", title);
            json.put("description", description);
            json.put("price", price);
            json.put("price_currency_code", currencyCode);
            skuDetails.put(sku, json.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * For tests only: the next purchase flow for sku ends with a purchase carrying this token and
     * order id (orderId may be null, as for a promo code).
     */
    public static synchronized void setPurchase(String sku, String token, String orderId) {
        testPurchases.put(sku, new String[]{token, orderId});
    }

    /** Forgets the configured SKUs, pending test purchases and owned purchases. */
    public static synchronized void reset() {
        skuDetails.clear();
        testPurchases.clear();
        owned.clear();
    }

    /**
     * The result of the purchase flow for a buy intent: RESPONSE_CODE 1 (user canceled), unless a
     * test set a purchase for its SKU, then 0 with INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE.
     * Use resultCode(...) on the answer for the activity result code.
     */
    static synchronized Intent completeFlow(Intent buyIntent) {
        Intent result = new Intent();
        String sku = buyIntent.getStringExtra(EXTRA_SKU);
        String[] test = sku == null ? null : testPurchases.remove(sku);
        if (test == null) {
            result.putExtra("RESPONSE_CODE", USER_CANCELED);
            return result;
        }
        try {
            JSONObject json = new JSONObject();
            if (test[1] != null) {
                json.put("orderId", test[1]);
            }
            json.put("packageName", buyIntent.getStringExtra(EXTRA_PACKAGE));
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", buyIntent.getStringExtra(EXTRA_PAYLOAD));
            json.put("purchaseToken", test[0]);
            owned.put(test[0], new String[]{sku, json.toString()});
            result.putExtra("RESPONSE_CODE", OK);
            result.putExtra("INAPP_PURCHASE_DATA", json.toString());
            result.putExtra("INAPP_DATA_SIGNATURE", "");
        } catch (JSONException e) {
            result.putExtra("RESPONSE_CODE", 6);
        }
        return result;
    }

    /** Activity result code for a completeFlow answer. */
    static int resultCode(Intent flowResult) {
        return flowResult.getIntExtra("RESPONSE_CODE", USER_CANCELED) == OK
                ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return (apiVersion == 3 && "inapp".equals(type)) ? OK : BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle answer = new Bundle();
            List<String> wanted = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (isBillingSupported(apiVersion, packageName, type) != OK || wanted == null) {
                answer.putInt("RESPONSE_CODE", wanted == null ? DEVELOPER_ERROR : BILLING_UNAVAILABLE);
                return answer;
            }
            ArrayList<String> details = new ArrayList<String>();
            synchronized (BillingServiceStandIn.class) {
                for (String sku : wanted) {
                    if (skuDetails.containsKey(sku)) {
                        details.add(skuDetails.get(sku));
                    }
                }
            }
            answer.putInt("RESPONSE_CODE", OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle answer = new Bundle();
            int code;
            synchronized (BillingServiceStandIn.class) {
                if (isBillingSupported(apiVersion, packageName, type) != OK) {
                    code = BILLING_UNAVAILABLE;
                } else if (!skuDetails.containsKey(sku) && !testPurchases.containsKey(sku)) {
                    code = ITEM_UNAVAILABLE;
                } else if (isOwned(sku)) {
                    code = ITEM_ALREADY_OWNED;
                } else {
                    code = OK;
                }
            }
            answer.putInt("RESPONSE_CODE", code);
            if (code == OK) {
                Context context = BillingServiceStandIn.this;
                Intent flow = new Intent(context, PurchaseFlowStandInActivity.class)
                        .putExtra(EXTRA_SKU, sku)
                        .putExtra(EXTRA_PAYLOAD, developerPayload)
                        .putExtra(EXTRA_PACKAGE, packageName);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= 23) {
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                }
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, flow, flags));
            }
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            if (isBillingSupported(apiVersion, packageName, type) != OK) {
                answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
                return answer;
            }
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (BillingServiceStandIn.class) {
                for (String[] purchase : owned.values()) {
                    skus.add(purchase[0]);
                    data.add(purchase[1]);
                    signatures.add("");
                }
            }
            answer.putInt("RESPONSE_CODE", OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            if (apiVersion != 3) {
                return BILLING_UNAVAILABLE;
            }
            synchronized (BillingServiceStandIn.class) {
                return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
            }
        }
    };

    private static boolean isOwned(String sku) {
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(sku)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
