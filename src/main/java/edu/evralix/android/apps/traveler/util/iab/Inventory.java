package edu.evralix.android.apps.traveler.util.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * SKU details and owned purchases, as IabHelper.queryInventory found them.
 */
public class Inventory {
    private final Map<String, IabSku> skus = new HashMap<String, IabSku>();
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /** The SKU's details, or null when the service listed none for it. */
    public IabSku getSku(String sku) {
        return skus.get(sku);
    }

    void addSku(IabSku sku) {
        skus.put(sku.getSku(), sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
