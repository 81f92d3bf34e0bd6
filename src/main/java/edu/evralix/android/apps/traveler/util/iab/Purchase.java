package edu.evralix.android.apps.traveler.util.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it (its purchase data JSON).
 */
public class Purchase {
    private final String sku;
    private final String orderId;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;
    private final String json;

    public Purchase(String purchaseJson) throws JSONException {
        JSONObject o = new JSONObject(purchaseJson);
        json = purchaseJson;
        sku = o.getString("productId");
        orderId = o.optString("orderId");
        purchaseState = o.getInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        token = o.getString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    /** The order id; "" when the service gave none (a promo code). */
    public String getOrderId() {
        return orderId;
    }

    /** 0 purchased, 1 canceled, 2 refunded (AppConstants.PurchaseState). */
    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase: " + json;
    }
}
