package edu.evralix.android.apps.traveler.util;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends one analytics event with the item id, item name and content type parameters.
 */
public class Analytics {

    /**
     * Callers pass a user guid or an item guid as itemId, and a sku, a name or a query as
     * itemName. A null analytics instance sends nothing.
     */
    public static void logEvent(FirebaseAnalytics analytics, String event, String itemId,
                                String itemName, String contentType) {
        if (analytics == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        analytics.logEvent(event, params);
    }
}
