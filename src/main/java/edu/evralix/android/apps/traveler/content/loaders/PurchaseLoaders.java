/*
 * Builds the list of a user's purchases for display. Each valid purchase is given its trip name,
 * SKU name, pass window and a cover photo, and is then followed by related purchases found by
 * token. All lookups go through the repository on the loader's worker thread, and the list is
 * cached and redelivered on restart like the other loaders.
 */
package edu.evralix.android.apps.traveler.content.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.PersonToPurchase;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.TripUtils;
import edu.evralix.android.apps.traveler.util.iab.Skus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PurchaseLoaders {
    public static class PurchaseListLoader extends AsyncTaskLoader {
        private ContentQueries repository;
        private List<PersonToPurchase> purchases;
        private String userGuid;
        /**
         * Weak, so the loader does not keep the context alive; once it is gone, loadPurchases
         * passes null to Skus.getSkuName.
         */
        private WeakReference<Context> contextRef;

        public PurchaseListLoader(Context context, ContentQueries repository, String userGuid) {
            super(context);
            this.contextRef = new WeakReference<>(context);
            this.repository = repository;
            this.userGuid = userGuid;
        }

        @Override
        protected void onStartLoading() {
            if (purchases != null) {
                deliverPurchases(purchases);
            }

            if (takeContentChanged() || purchases == null) {
                forceLoad();
            }
        }

        @Override
        public void deliverResult(Object data) {
            deliverPurchases((List<PersonToPurchase>) data);
        }

        @Override
        public Object loadInBackground() {
            return loadPurchases();
        }

        public void deliverPurchases(List<PersonToPurchase> purchases) {
            this.purchases = purchases;
            super.deliverResult(purchases);
        }

        public List<PersonToPurchase> loadPurchases() {
            // The field gets a fresh list here on the worker thread, and is assigned the same list
            // again when the result is delivered.
            purchases = new ArrayList<>();
            Context context = null;
            if (contextRef != null) {
                context = contextRef.get();
            }
            List<PersonToPurchase> validPurchases = repository.listValidPurchases(userGuid);
            if (validPurchases != null && !validPurchases.isEmpty()) {
                for (int x = 0; x < validPurchases.size(); x++) {
                    // Reads the joined trip of each row, so every valid purchase is expected to
                    // carry a non-null trip.
                    validPurchases.get(x).setItemName(validPurchases.get(x).trip.getTripName());
                    validPurchases.get(x).setSkuName(Skus.getSkuName(context, validPurchases.get(x).getSkuGuid()));

                    TripToPerson trip = repository.getTripToPersonByUserAndTrip(userGuid, validPurchases.get(x).getItemGuid(), false);
                    if (trip != null) {
                        // The pass end is TripUtils.addDays applied to the trip's pass start and
                        // the SKU's day count; without a matching trip row, both dates stay unset.
                        long passEndDate = TripUtils.addDays(trip.getPassStartDate(), Skus.getSkuDays(validPurchases.get(x).getSkuGuid()));
                        validPurchases.get(x).setPassStartDate(trip.getPassStartDate());
                        validPurchases.get(x).setPassEndDate(passEndDate);
                        // A trip without a media path gets the first PHOTO listed for it, assigned
                        // onto the purchase's own trip object.
                        if (trip.trip.media == null || TextUtils.isEmpty(trip.trip.media.getPath())) {
                            List<MediaToTripPerson> data = repository.listMediaOfType(userGuid, AppConstants.ResourceType.PHOTO.getValue(), trip.getTripGuid());
                            if (data != null && !data.isEmpty()) {
                                validPurchases.get(x).trip.media = data.get(0).media;
                            }
                        }
                    }
                    // Each valid purchase is added before its related purchases, so the result
                    // keeps each group together in that order.
                    purchases.add(validPurchases.get(x));

                    List<PersonToPurchase> purchaseList = repository.listPurchasesByToken(userGuid, validPurchases.get(x).getItemGuid());
                    if (purchaseList != null && !purchaseList.isEmpty()) {
                        for (int i = 0; i < purchaseList.size(); i++) {
                            // short tokens are looked up as trip guids
                            if (purchaseList.get(i).getPurchaseToken().length() <= 40) {
                                TripToPerson t = repository.getTripToPersonByUserAndTrip(userGuid, purchaseList.get(i).getPurchaseToken(), false);
                                if (t != null) {
                                    long passEndDate = TripUtils.addDays(t.getPassStartDate(), Skus.getSkuDays(purchaseList.get(i).getSkuGuid()));
                                    purchaseList.get(i).setPassStartDate(t.getPassStartDate());
                                    purchaseList.get(i).setPassEndDate(passEndDate);
                                    purchaseList.get(i).setItemName(t.trip.getTripName());
                                    purchaseList.get(i).setSkuName(Skus.getSkuName(context, purchaseList.get(i).getSkuGuid()));
                                }

                                // The cover photo lookup uses the purchase's item guid, not its
                                // token, so it can refer to a different trip from the one used for
                                // the dates.
                                TripToPerson trip2 = repository.getTripToPersonByUserAndTrip(userGuid, purchaseList.get(i).getItemGuid(), false);
                                if (trip2 != null && (trip2.trip.media == null || TextUtils.isEmpty(trip2.trip.media.getPath()))) {
                                    List<MediaToTripPerson> data = repository.listMediaOfType(userGuid, AppConstants.ResourceType.PHOTO.getValue(), trip2.getTripGuid());
                                    if (data != null && !data.isEmpty()) {
                                        purchaseList.get(i).trip.media = data.get(0).media;
                                    }
                                }

                                purchases.add(purchaseList.get(i));
                            }
                        }
                    }
                }
            }

            return purchases;
        }
    }
}
