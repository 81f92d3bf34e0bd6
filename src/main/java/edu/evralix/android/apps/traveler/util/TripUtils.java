/*
 * Helpers for trips: counting days beyond a purchased pass, formatting and shifting dates,
 * soft-deleting a trip with its dependent rows, and background tasks that push purchases, trips
 * and pass start dates to the server. Local records are changed through ContentQueries and given
 * an upload flag plus a fresh updated date so a later sync can send them. The tasks do their
 * database and network work in doInBackground, catch and print every exception there, and some
 * schedule an immediate sync afterwards. Tasks that need a Context hold it through a WeakReference
 * so a running task does not keep it from being garbage collected.
 */
package edu.evralix.android.apps.traveler.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import edu.evralix.android.apps.traveler.api.PurchaseService;
import edu.evralix.android.apps.traveler.api.TripPersonUploader;
import edu.evralix.android.apps.traveler.api.TripUploader;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.content.TravelerContentProvider;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Notification;
import edu.evralix.android.apps.traveler.objects.PersonToPurchase;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.objects.Waypoint;
import edu.evralix.android.apps.traveler.util.iab.IabSku;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import static edu.evralix.android.apps.traveler.util.DateTimeUtils.currentUtcMillis;

public class TripUtils {
    /**
     * Returns how many whole days the trip runs beyond the days the SKU covers. It returns 0 when
     * either argument is null, when either date is not positive, or when the trip fits within the
     * SKU. Example: a span of 10.6 days truncates to 10 through toDays, so a 7-day SKU leaves 3
     * extra days.
     */
    public static long getExtraDays(Trip trip, IabSku sku){
        if(trip != null && sku != null) {
            Logger.debug("***> sku", sku.getSku() + "|" + sku.getDays());
            if (trip.getStartDate() > 0 && trip.getEndDate() > 0) {
                long tripDuration = trip.getEndDate() - trip.getStartDate();

                long tripDays = TimeUnit.MILLISECONDS.toDays(tripDuration);

                if (tripDays > sku.getDays())
                    return tripDays - sku.getDays();
            }
        }
        return 0;
    }

    /**
     * Mark a trip and all sub records as deleted so that it will be remotely deleted by the next sync
     * @param c
     * @param tripGuid
     */
    public static void markTripDeleted(Context c, String tripGuid, String userGuid){
        ContentQueries cq = ContentQueries.ContentStoreProvider.get(c);
        // tripGuid must name a stored trip, because the loaded trip's GUID drives every query
        // below without a null check.
        final Trip trip = cq.getTripByGuid(tripGuid, true);

        //handle any media.
        List<Media> media = cq.getMediaForTrip(userGuid, trip.getTripGuid(), false);
        // Each dependent record gets the same treatment before the trip itself: the upload flag, a
        // fresh updated date and the deleted flag, so the next sync sends the deletion instead of
        // the rows vanishing only locally.
        if(!media.isEmpty()){
            for(Media m : media){
                m.setUploadToSQL(true);
                m.setUpdatedDate(currentUtcMillis());
                m.setDeleted(true);
                cq.updateMedia(m, true);
            }
        }

        //handle personoToMedia
        List<MediaToTripPerson> mtp = cq.getMediaToTripPersonsForTrip(userGuid, trip.getTripGuid(), false);
        if(!mtp.isEmpty()){
            for(MediaToTripPerson m : mtp){
                m.setUploadToSQL(true);
                m.setUpdatedDate(currentUtcMillis());
                m.setDeleted(true);
                cq.updateMediaToTripPerson(m, true);
            }
        }

        //handle tracks
        List<Track> tracks = cq.listTracksForTrip(trip.getTripGuid(), userGuid); //all tracks for user
        if(!tracks.isEmpty()){
            // For each track, three raw updates flag the track row, its trackpoints and the
            // waypoints attached to that track, all matched by track_guid, without loading the
            // points into memory.
            for(Track t : tracks){
                //evil sql but we don't need to pull them all into memory
                TravelerContentProvider.tryExecSql("update tracks set track_upload_to_sql = 1, track_updated_date =" + currentUtcMillis() + ", track_deleted = 1  where track_guid = '" + t.getTrackGuid() + "'");
                TravelerContentProvider.tryExecSql("update trackpoints set trackpoints_upload_to_sql= 1, trackpoints_updated_date=" + currentUtcMillis() + ", trackpoints_deleted = 1  where track_guid = '" + t.getTrackGuid() + "'");
                TravelerContentProvider.tryExecSql("update waypoints set waypoint_upload_to_sql = 1, waypoint_updated_date =" + currentUtcMillis() + ", waypoint_deleted = 1  where track_guid = '" + t.getTrackGuid() + "'");
            }
        }

        //handle waypoints
        List<Waypoint> waypoints = cq.getWaypointsForTrip(userGuid, trip.getTripGuid(), false);
        // Waypoints tied directly to the trip are flagged by their own GUID here, alongside the
        // ones already flagged through their track.
        if(!waypoints.isEmpty()){
            for(Waypoint w : waypoints){
                TravelerContentProvider.tryExecSql("update waypoints set waypoint_upload_to_sql = 1, waypoint_updated_date =" + currentUtcMillis() + ", waypoint_deleted = 1  where waypoint_guid = '" + w.getWaypointGuid() + "'");
            }
        }

        //handle trips to person
        List<TripToPerson> tripToPeople = cq.getTripToPersonsForTrip(userGuid, trip.getTripGuid(), false);
        if(!tripToPeople.isEmpty()){
            for(TripToPerson tp : tripToPeople){
                tp.setUploadToSQL(true);
                tp.setUpdatedDate(currentUtcMillis());
                tp.setDeleted(true);
                cq.updateTripToPerson(tp);
            }
        }

        //handle notifications
        List<Notification> notifications = cq.listTripNotifications(userGuid, trip.getTripGuid());
        if(!notifications.isEmpty()){
            for(Notification n : notifications){
                n.setUploadToSQL(true);
                n.setUpdatedDate(currentUtcMillis());
                n.setDeleted(true);
                cq.updateNotification(n, true);
            }
        }

        //handle trip
        trip.setUploadToSQL(true);
        // The trip row is flagged last, after all of its children have been marked.
        trip.setUpdatedDate(currentUtcMillis());
        trip.setDeleted(true);
        cq.updateTrip(trip, false);

        // Saved searches for the trip are deleted outright rather than flagged for sync.
        cq.deleteSearchesByGuid(trip.getTripGuid());

        // Resets the stored current selection: the track id becomes -1, both trip GUID preferences
        // become empty, and pref_view_trip is set to true.
        PreferenceUtils.setLongPreference(c, "pref_track_id", -1L);
        PreferenceUtils.setBooleanPreference(c, "pref_view_trip", true);
        PreferenceUtils.setStringPreference(c, "pref_trip_guid", "");
        PreferenceUtils.setStringPreference(c, "pref_trip_to_person_guid", "");
    }

    /**
     * Returns null when startDate is not positive. The end is formatted whenever endDate is 0 or
     * more. If both format to the same day text, or end stays empty because endDate is negative,
     * only the start is returned; otherwise the result is "start - end" in the MMM d, yyyy
     * pattern.
     */
    public static String formatDateRange(long startDate, long endDate){
        String start = null, end = "";

        if(startDate>0)
            start = DateTimeUtils.formatDate(startDate, "MMM d, yyyy");
        else
            return null;

        if(endDate>-1)
            end = DateTimeUtils.formatDate(endDate, "MMM d, yyyy");

        if(start.equals(end) || TextUtils.isEmpty(end))
            return start;
        else
            return start + " - " + end;
    }

    /**
     * Adds whole days at 86,400,000 ms each, so 2 extra days adds 172,800,000 ms. It returns 0,
     * not the start date, when extraDays or startDate is not positive.
     */
    public static long addDays(long startDate, long extraDays){

        if(extraDays > 0 && startDate > 0L)
                return startDate + (86400000L * extraDays);

        return 0L;
    }

    /**
     * Sends one purchase to the server on a background thread with a new OkHttpClient. The value
     * returned by putPurchase is discarded, and failures are only printed.
     */
    public static class PurchaseUploadTask extends AsyncTask<Void, Void, Void> {
        private String token;

        private PersonToPurchase purchase;

        public PurchaseUploadTask(PersonToPurchase purchase,  String authToken) {
            this.purchase = purchase;
            this.token = authToken;
        }
        @Override
        protected Void doInBackground(Void... params) {

            return this.uploadPurchase(params);
        }

        protected Void uploadPurchase(Void... params) {

            try {
                PurchaseService.putPurchase(new OkHttpClient(), token, purchase);
            }catch(Exception e){
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Records when a pass starts for one trip-to-person link and copies that start to other trips
     * tied to the same purchase. passStartUpdated is written in doInBackground and read in
     * onPostExecute, which AsyncTask runs afterwards on the main thread.
     */
    public static class PassStartTask extends AsyncTask<Void, Void, Void> {
        private long startTime;
        private WeakReference<Context> contextRef;
        private String tripToPersonGuid = "";
        private boolean passStartUpdated = false;
        public PassStartTask(Context context, String tripToPersonGuid, long startTime){
            contextRef = new WeakReference<>(context);
            this.tripToPersonGuid = tripToPersonGuid;
            this.startTime = startTime;
        }

        @Override
        protected Void doInBackground(Void... params) {

            return this.updatePassStart(params);
        }

        protected Void updatePassStart(Void... params) {

            try {
                if (contextRef == null)
                    return null;

                // Login supplies the user GUID for the purchase lookups. An empty tripToPersonGuid
                // skips all work.
                Login login = LoginProvider.getLogin(contextRef.get());

                if (!TextUtils.isEmpty(tripToPersonGuid)){
                    ContentQueries cq = ContentQueries.ContentStoreProvider.get(contextRef.get());
                    TripToPerson ttp = cq.getTripToPersonByGuid(tripToPersonGuid, false);

                    if (ttp != null) {
                        String tripGuid = ttp.getTripGuid();
                        // An existing start date is kept. Only a missing one (zero or negative) is
                        // set, backdated 300000 ms from startTime, while the updated date uses
                        // startTime itself.
                        if (ttp.getPassStartDate() <= 0L) {
                            ttp.setPassStartDate(startTime - 300000L); //back date the start time by 5 mins
                            ttp.setUploadToSQL(true);
                            ttp.setUpdatedDate(startTime);
                            cq.updateTripToPerson(ttp);
                            passStartUpdated = true;
                        }

                        //set any tokens tied to this trip.
                        List<PersonToPurchase> sibblingPurchase = null;
                        // Sibling purchases are looked up by purchase token when this user's
                        // purchase for the trip has a non-empty token of at most 40 characters;
                        // otherwise they are looked up by the trip GUID. AddPurchaseTask stores
                        // the earlier item GUID in the token field, which is what ties such
                        // purchases together.
                        PersonToPurchase ptp = cq.getPurchaseByItem(login.getUserGuid(), tripGuid);
                        if (ptp != null && !TextUtils.isEmpty(ptp.getPurchaseToken()) && ptp.getPurchaseToken().length() <= 40)
                            sibblingPurchase = cq.listPurchasesByTokenOrItem(ptp.getPurchaseToken());
                        else
                            sibblingPurchase = cq.listPurchasesByTokenOrItem(tripGuid);

                        if(sibblingPurchase != null && !sibblingPurchase.isEmpty()){
                            for(PersonToPurchase sp : sibblingPurchase){
                                TripToPerson sttp = cq.getTripToPersonByUserAndTrip(login.getUserGuid(),sp.getItemGuid(), false);

                                // Each sibling trip that still has no start receives this trip's
                                // start, whether it was just set or was already present. Sibling
                                // updates do not set passStartUpdated.
                                if(sttp != null && sttp.getPassStartDate() <= 0L){
                                    sttp.setPassStartDate(ttp.getPassStartDate());
                                    sttp.setUploadToSQL(true);
                                    sttp.setUpdatedDate(DateTimeUtils.currentUtcMillis());
                                    cq.updateTripToPerson(sttp);
                                }
                            }
                        }
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            //force a cloud refresh if needed.
            if (passStartUpdated && contextRef != null) {
                // A sync is scheduled only when this task set the start date on its own link.
                TravelerIntents.scheduleSyncData(contextRef.get(), AppConstants.Action.SYNC_NOW);
            }
        }
    }

    /**
     * Uploads one trip and, depending on the outcome, its trip-to-person link for userGuid. The
     * link is looked up before the trip upload.
     */
    public static class TripUploadTask extends AsyncTask<Void, Void, Void> {
        private Trip trip;
        private String userGuid, token;
        private WeakReference<Context>  contextRef;

        public TripUploadTask(Context context, Trip trip, String userGuid, String token){
            contextRef = new WeakReference<>(context);
            this.trip = trip;
            this.userGuid = userGuid;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... params) {

            return this.uploadTrip(params);
        }

        protected Void uploadTrip(Void... params) {

            try {
                // A null trip skips all work. Exceptions from either upload are caught and only
                // printed.
                if (trip != null && contextRef != null) {
                    boolean tripUploaded = false, tripToPersonUploaded = false;
                    OkHttpClient client = new OkHttpClient();

                    // pref_is_bsu_user is passed straight through to TripUploader.uploadTrip.
                    boolean isBsuUser = PreferenceUtils.getBooleanPreference(contextRef.get(), "pref_is_bsu_user", false);
                    ContentQueries cq = ContentQueries.ContentStoreProvider.get(contextRef.get());
                    TripToPerson ttp = cq.getTripToPersonByUserAndTrip(this.userGuid, trip.getTripGuid(), false);
                    tripUploaded = TripUploader.uploadTrip(client, token, trip, isBsuUser);

                    Logger.debug("***> uploadError - putTrip", tripUploaded + "");

                    //only attempt to upload trip to person if trip is uploaded previously
                    if (!tripUploaded && ttp != null) {
                        // This branch runs when uploadTrip returns false and a link exists. The
                        // trip is saved locally with its upload flag cleared, and the link is then
                        // posted on its own. When uploadTrip returns true, nothing further
                        // happens.
                        trip.setUploadToSQL(false);
                        trip.setUpdatedDate(currentUtcMillis());
                        cq.updateTrip(trip, true);

                        tripToPersonUploaded = TripPersonUploader.uploadTripToPerson(client, token, ttp, false);

                        Logger.debug("***> uploadError - postTp", tripToPersonUploaded + "");

                        // If the link upload also fails, the link's upload flag is cleared and its
                        // updated date refreshed as well.
                        if (!tripToPersonUploaded) {
                            ttp.setUploadToSQL(false);
                            ttp.setUpdatedDate(currentUtcMillis());
                            cq.updateTripToPerson(ttp);
                        }
                    }
                }

            }catch(Exception e){
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Creates a purchase record that attaches a previously bought pass to another trip. It stores
     * the record locally, sends it to the server, and copies the pass start onto the user's link
     * to that trip. The outcome is then handed to the callback on the main thread.
     */
    public static class AddPurchaseTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be non-null, because notifyResult calls it unconditionally.
         */
        PurchaseCallback callback;
        private String tripGuid, userGuid, authToken, sku;
        private PersonToPurchase previousPurchase;
        private WeakReference<Context>  contextRef;
        /**
         * Set from the server response or from a caught exception. Its value is what
         * doInBackground returns, so the callback receives true when the purchase failed.
         */
        private boolean failed = false;

        public interface PurchaseCallback {
            void onResult(final boolean result);
        }

        /**
         * @param context
         * @param previousPurchase
         * @param sku
         * @param tripGuid
         * @param userGuid
         */
        public AddPurchaseTask(PurchaseCallback callback, Context context, PersonToPurchase previousPurchase, String sku, String tripGuid, String userGuid, String authToken) {
            this.callback = callback;
            this.contextRef = new WeakReference<>(context);
            this.userGuid = userGuid;
            this.authToken = authToken;
            this.tripGuid = tripGuid;
            this.sku = sku;
            this.previousPurchase = previousPurchase;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            return this.addPurchase(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            notifyResult(result);
        }

        protected void notifyResult(final Boolean result){
            callback.onResult(result);
        }

        /**
         * previousPurchase and sku must be non-null. If either is null, the exception it causes is
         * caught inside the try and reported as failed.
         */
        protected Boolean addPurchase(Void... params) {

            try {
                if (contextRef == null)
                    return true;

                OkHttpClient client = new OkHttpClient();
                ContentQueries cq = ContentQueries.ContentStoreProvider.get(contextRef.get());
                Analytics.logEvent(FirebaseAnalytics.getInstance(contextRef.get()), "add_to_purchase", userGuid, sku, "Trip");
                PersonToPurchase personToPurchase = new PersonToPurchase();
                personToPurchase.setPassStartDate(previousPurchase.getPassStartDate());
                personToPurchase.setUserGuid(userGuid);
                personToPurchase.setStatusId(AppConstants.ResponseCode.COMPLETED.getValue());
                // Dots in the SKU become dashes, so a.b.c is stored as a-b-c.
                personToPurchase.setSkuGuid(sku.replace('.', '-'));
                personToPurchase.setUploadToSQL(true);
                personToPurchase.setEnteredDate(currentUtcMillis());
                personToPurchase.setItemGuid(tripGuid);  //link purchase to new trip
                // A random UUID gives the new record its own GUID, while the order id and pass
                // start come from the earlier purchase.
                personToPurchase.setPersonToPurchaseGuid(UUID.randomUUID().toString());

                personToPurchase.setPurchaseToken(previousPurchase.getItemGuid()); //used to link items together
                personToPurchase.setOrderId(previousPurchase.getOrderId());
                // The record is saved locally before the network call, so it exists with its
                // upload flag set even if putPurchase returns null.
                cq.insertPersonToPurchase(personToPurchase);// save new purchase

                PersonToPurchase ptp = PurchaseService.putPurchase(client, authToken, personToPurchase);

                // A null response marks failure, but the link update and the sync below still run.
                failed = ptp == null;

                // The user's link to the new trip receives the earlier pass start and is flagged
                // for upload.
                TripToPerson ttp = cq.getTripToPersonByUserAndTrip(userGuid, tripGuid, false);

                if (ttp != null) {
                    ttp.setPassStartDate(previousPurchase.getPassStartDate());
                    ttp.setUpdatedDate(DateTimeUtils.currentUtcMillis());
                    ttp.setUploadToSQL(true);

                    cq.updateTripToPerson(ttp);
                }

                // The immediate sync is scheduled whenever the steps above did not throw, whatever
                // the upload outcome.
                TravelerIntents.scheduleSyncData(contextRef.get(), AppConstants.Action.SYNC_NOW); //sync info for cloud

            }catch(Exception e){
                e.printStackTrace();
                failed = true;
            }

            return failed;
        }
    }
}
