package edu.evralix.android.apps.traveler.util.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A SKU's details as the billing service lists them (its details JSON), with the pass days the
 * app gives that SKU (Skus.getSkuDays).
 */
public class IabSku {
    private final String sku;
    private final String title;
    private final String description;
    private final String price;
    private final String currencyCode;

    public IabSku(String detailsJson) throws JSONException {
        JSONObject json = new JSONObject(detailsJson);
        sku = json.getString("productId");
        title = json.optString("title");
        description = json.optString("description");
        price = json.optString("price");
        currencyCode = json.optString("price_currency_code");
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /** Days of trip the pass covers; 0 for a SKU the app does not know. */
    public int getDays() {
        return Skus.getSkuDays(sku);
    }

    @Override
    public String toString() {
        return "IabSku: " + sku + " " + price + " " + currencyCode;
    }
}
