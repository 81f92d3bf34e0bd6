package edu.evralix.android.apps.traveler.util.iab;

import android.content.Context;

import edu.evralix.android.apps.traveler.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's trip-pass SKUs ("inapp" items): id, days of trip covered, and display name. The
 * backend stores a SKU as its guid, the id with '.' replaced by '-'; the lookups take either form.
 */
public final class Skus {
    private static final String[] IDS = {
            "traveler.pass.7days", "traveler.pass.14days", "traveler.pass.30days"};
    private static final int[] DAYS = {7, 14, 30};

    private Skus() {
    }

    /** The SKU ids, shortest pass first. */
    public static List<String> getSkuIds() {
        List<String> ids = new ArrayList<String>();
        for (String id : IDS) {
            ids.add(id);
        }
        return ids;
    }

    /** Days of trip the pass covers, or 0 for an unknown SKU. */
    public static int getSkuDays(String skuOrGuid) {
        int i = indexOf(skuOrGuid);
        return i < 0 ? 0 : DAYS[i];
    }

    /**
     * The pass name (R.string.sku_traveler_pass_name with its days); the SKU as given when the
     * SKU is unknown or there is no context.
     */
    public static String getSkuName(Context context, String skuOrGuid) {
        int i = indexOf(skuOrGuid);
        if (i < 0 || context == null) {
            return skuOrGuid;
        }
        return context.getString(R.string.sku_traveler_pass_name, DAYS[i]);
    }

    private static int indexOf(String skuOrGuid) {
        if (skuOrGuid == null) {
            return -1;
        }
        String id = skuOrGuid.replace('-', '.');
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i].equals(id)) {
                return i;
            }
        }
        return -1;
    }
}
