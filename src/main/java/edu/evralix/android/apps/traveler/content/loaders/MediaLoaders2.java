/*
 * Loads trip media for screens through five loader classes that share one cache-and-reload cycle.
 * onStartLoading delivers the last cached value at once and starts a background load when content
 * changed or nothing is cached. loadInBackground runs the class's loadMedia, and deliverResult
 * routes the result through the class's deliver method, which stores it before passing it to the
 * framework. The two list loaders pick a repository query by an integer mode fixed in the
 * constructor. The three single-item loaders differ only in which repository lookup resolves a
 * media guid within a trip.
 */
package edu.evralix.android.apps.traveler.content.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.util.AppConstants;

import java.util.Collections;
import java.util.List;

public class MediaLoaders2 {
    public static class MediaListLoader extends AsyncTaskLoader {
        /**
         * Set only by the constructors: 1 loads counts across all of the user's media, 2 loads
         * counts for one trip.
         */
        private int mode;
        private ContentQueries repository;
        private List<MediaToTripPerson> mediaList;
        private String userGuid;
        private String tripGuid;

        public MediaListLoader(Context context, ContentQueries repository, String userGuid, String tripGuid) {
            super(context);
            this.repository = repository;
            this.tripGuid = tripGuid;
            this.userGuid = userGuid;

            mode = 2;
        }

        public MediaListLoader(Context context, ContentQueries repository, String userGuid) {
            super(context);
            this.repository = repository;
            this.userGuid = userGuid;

            mode = 1;
        }

        @Override
        protected void onStartLoading() {
            // A null load result leaves the cache null, so a query that returns null triggers a
            // fresh load on every start.
            if (mediaList != null) {
                deliverMedia(mediaList);
            }

            if (takeContentChanged() || mediaList == null) {
                forceLoad();
            }
        }

        /**
         * The cast is unchecked; the framework passes what loadInBackground returned, which is a
         * list from loadMedia or null.
         */
        @Override
        public void deliverResult(Object data) {
            deliverMedia((List<MediaToTripPerson>) data);
        }

        @Override
        public Object loadInBackground() {
            return loadMedia();
        }

        /**
         * Called both by the framework's delivery path and directly from onStartLoading to
         * redeliver the cached list.
         */
        public void deliverMedia(List<MediaToTripPerson> mediaList) {
            this.mediaList = mediaList;
            super.deliverResult(mediaList);
        }

        /**
         * This runs on the loader's background thread. The result is only returned; the field is
         * set when it is delivered.
         */
        public List<MediaToTripPerson> loadMedia() {
            List<MediaToTripPerson> mediaList = null;
            // A mode other than 1 or 2 matches no case and returns null.
            switch(mode) {
                case(1):
                    mediaList = repository.getMediaTripPersonCountsForUser(userGuid);
                    break;
                case(2):
                    mediaList = repository.getMediaTripPersonCounts(userGuid, tripGuid);
                    break;
            }
            return mediaList;
        }
    }

    public static class MediaQueryLoader extends AsyncTaskLoader {
        /**
         * Fixed by which constructor runs (1, 2, 3 or 5), and loadMedia switches on it. Fields a
         * mode does not use keep their defaults; for example, the coordinates stay 0.0 outside
         * mode 5.
         */
        private int queryMode;
        private ContentQueries repository;
        private List<MediaToTripPerson> mediaList;
        private String userGuid;
        private String tripGuid;
        private boolean sortByDate;
        private String filter;
        private double latitude;
        private double longitude;
        private double radius;
        private double range;

        /**
         * Takes tripGuid before userGuid, unlike the other constructors, and is the only one that
         * sets sortByDate.
         */
        public MediaQueryLoader(Context context, ContentQueries repository, String tripGuid, String userGuid, boolean sortByDate) {
            super(context);
            this.repository = repository;
            this.tripGuid = tripGuid;
            this.userGuid = userGuid;
            this.sortByDate = sortByDate;

            queryMode = 1;
        }

        public MediaQueryLoader(Context context, ContentQueries repository, String userGuid, String tripGuid) {
            super(context);
            this.repository = repository;
            this.tripGuid = tripGuid;
            this.userGuid = userGuid;

            queryMode = 2;
        }

        public MediaQueryLoader(Context context, ContentQueries repository, String userGuid, String tripGuid, String filter) {
            super(context);
            this.repository = repository;
            this.tripGuid = tripGuid;
            this.userGuid = userGuid;
            this.filter = filter;

            queryMode = 3;
        }

        /**
         * Radius, range and filter are passed unchanged to getMediaInBounds; this loader does no
         * geometry itself.
         */
        public MediaQueryLoader(Context context, ContentQueries repository, String userGuid, String tripGuid, double latitude, double longitude,
                              double radius, double range, String filter) {
            super(context);
            this.repository = repository;
            this.userGuid = userGuid;
            this.tripGuid = tripGuid;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.range = range;
            this.filter = filter;

            queryMode = 5;
        }

        @Override
        protected void onStartLoading() {
            if (mediaList != null) {
                deliverMedia(mediaList);
            }

            // As in the list loader, a null query result is never cached, so each start reloads
            // it.
            if (takeContentChanged() || mediaList == null) {
                forceLoad();
            }
        }

        @Override
        public void deliverResult(Object data) {
            deliverMedia((List<MediaToTripPerson>) data);
        }

        @Override
        public Object loadInBackground() {
            return loadMedia();
        }

        public void deliverMedia(List<MediaToTripPerson> mediaList) {
            this.mediaList = mediaList;
            super.deliverResult(mediaList);
        }

        public List<MediaToTripPerson> loadMedia() {
            List<MediaToTripPerson> mediaList = null;
            switch(queryMode) {
                case(1):
                    mediaList = repository.listTripMedia(userGuid, tripGuid, sortByDate);
                    break;
                case(2):
                    mediaList = repository.getPhotosAndSketches(userGuid, tripGuid);
                    // Sorting is done in place on the list the repository returned, on the worker
                    // thread; null or empty results skip it.
                    if (mediaList != null && !mediaList.isEmpty()) {
                        Collections.sort(mediaList, MediaToTripPerson.Comparators.DATE_TAKEN);
                    }
                    break;
                case(3):
                    mediaList = repository.getMediaToTripPersonsExcludingUser(userGuid, tripGuid, filter);
                    break;
                case(4):
                    mediaList = repository.getMediaTripPersonCountsForUser(userGuid);
                    break;
                case(5):
                    mediaList = repository.getMediaInBounds(userGuid, tripGuid, latitude, longitude, radius, range, filter);
                    break;
            }
            return mediaList;
        }
    }

    /**
     * Loads one trip photo by guid. When fallbackToPhoto is set and nothing is found, it uses the
     * first PHOTO row from listMediaOfType instead.
     */
    public static class SingleMediaLoader extends AsyncTaskLoader {
        private ContentQueries repository;
        /**
         * Also the starting value in loadMedia, so an empty mediaGuid returns whatever was
         * delivered last.
         */
        private MediaToTripPerson media;
        private String mediaGuid;
        private String tripGuid;
        private boolean fallbackToPhoto;

        public SingleMediaLoader(Context context, ContentQueries repository, String tripGuid, String mediaGuid, boolean fallbackToPhoto) {
            super(context);
            this.repository = repository;
            this.tripGuid = tripGuid;
            this.mediaGuid = mediaGuid;
            this.fallbackToPhoto = fallbackToPhoto;
        }

        @Override
        protected void onStartLoading() {
            if (media != null) {
                deliverMedia(media);
            }

            if (takeContentChanged() || media == null) {
                forceLoad();
            }
        }

        @Override
        public void deliverResult(Object data) {
            deliverMedia((MediaToTripPerson) data);
        }

        @Override
        public Object loadInBackground() {
            return loadMedia();
        }

        public void deliverMedia(MediaToTripPerson media) {
            this.media = media;
            super.deliverResult(this.media);
        }

        public MediaToTripPerson loadMedia() {
            // With an empty or null mediaGuid no lookup runs, so a first load returns null unless
            // the fallback finds a photo, and a later load returns the item already delivered.
            MediaToTripPerson media = this.media;
            if (!TextUtils.isEmpty(mediaGuid)) {
                media = repository.getTripPhotoForTrip(tripGuid, mediaGuid);
            }
            // Example: with fallbackToPhoto true and getTripPhotoForTrip returning null for guid
            // "abc", listMediaOfType gets the trip guid, the PHOTO type value and "abc", and its
            // first row becomes the result; an empty list leaves null.
            if (fallbackToPhoto && media == null) {
                List<MediaToTripPerson> data = repository.listMediaOfType(tripGuid, AppConstants.ResourceType.PHOTO.getValue(), mediaGuid);
                if (data != null && !data.isEmpty()) {
                    media = data.get(0);
                }
            }
            return media;
        }
    }

    /**
     * Same cycle as SingleMediaLoader, but the lookup goes through getPathPhotoForTrip and there
     * is no fallback.
     */
    public static class MediaByGuidLoader extends AsyncTaskLoader {
        private ContentQueries repository;
        private MediaToTripPerson media;
        private String mediaGuid;
        private String tripGuid;

        public MediaByGuidLoader(Context context, ContentQueries repository, String tripGuid, String mediaGuid) {
            super(context);
            this.repository = repository;
            this.tripGuid = tripGuid;
            this.mediaGuid = mediaGuid;
        }

        @Override
        protected void onStartLoading() {
            if (media != null) {
                deliverMedia(media);
            }

            if (takeContentChanged() || media == null) {
                forceLoad();
            }
        }

        @Override
        public void deliverResult(Object data) {
            deliverMedia((MediaToTripPerson) data);
        }

        @Override
        public Object loadInBackground() {
            return loadMedia();
        }

        public void deliverMedia(MediaToTripPerson media) {
            this.media = media;
            super.deliverResult(this.media);
        }

        public MediaToTripPerson loadMedia() {
            // An empty mediaGuid skips the query and returns the cached item, which is null on the
            // first load.
            MediaToTripPerson media = this.media;
            if (!TextUtils.isEmpty(mediaGuid)) {
                media = repository.getPathPhotoForTrip(tripGuid, mediaGuid);
            }
            return media;
        }
    }

    /**
     * Works like MediaByGuidLoader except that the guid is resolved with getMediaForUser, which
     * here receives the trip guid as its first argument.
     */
    public static class MediaByIdLoader extends AsyncTaskLoader {
        private ContentQueries repository;
        private MediaToTripPerson media;
        private String mediaGuid;
        private String tripGuid;

        public MediaByIdLoader(Context context, ContentQueries repository, String tripGuid, String mediaGuid) {
            super(context);
            this.repository = repository;
            this.tripGuid = tripGuid;
            this.mediaGuid = mediaGuid;
        }

        @Override
        protected void onStartLoading() {
            if (media != null) {
                deliverMedia(media);
            }

            if (takeContentChanged() || media == null) {
                forceLoad();
            }
        }

        @Override
        public void deliverResult(Object data) {
            deliverMedia((MediaToTripPerson) data);
        }

        @Override
        public Object loadInBackground() {
            return loadMedia();
        }

        public void deliverMedia(MediaToTripPerson media) {
            this.media = media;
            super.deliverResult(this.media);
        }

        public MediaToTripPerson loadMedia() {
            MediaToTripPerson media = this.media;
            if (!TextUtils.isEmpty(mediaGuid)) {
                media = repository.getMediaForUser(tripGuid, mediaGuid);
            }
            return media;
        }
    }
}
