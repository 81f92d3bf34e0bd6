/*
 * Runs text searches and resolves single search hits, attaching the records each hit points to by
 * its type. Track hits get their track, trip link and a media item; trip hits get their trip link
 * and a cover photo; any other type gets its media row. SearchListLoader does this for every
 * result of a query, and SearchLoader does it for one guid with a given type. Both cache their
 * last result and redeliver it on restart, reloading when content changed or nothing is cached.
 */
package edu.evralix.android.apps.traveler.content.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Search;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.util.AppConstants;

import java.util.List;

public class SearchLoaders {
    public static class SearchListLoader extends AsyncTaskLoader {
        private ContentQueries repository;
        private List<Search> results;
        private String userGuid;
        private String query;

        public SearchListLoader(Context context, ContentQueries repository, String userGuid, String query) {
            super(context);
            this.repository = repository;
            this.userGuid = userGuid;
            this.query = query;
        }

        @Override
        protected void onStartLoading() {
            if (results != null) {
                deliverResults(results);
            }

            if (takeContentChanged() || results == null) {
                forceLoad();
            }
        }

        @Override
        public void deliverResult(Object data) {
            deliverResults((List<Search>) data);
        }

        @Override
        public Object loadInBackground() {
            return loadResults();
        }

        public void deliverResults(List<Search> results) {
            this.results = results;
            super.deliverResult(results);
        }

        public List<Search> loadResults() {
            // A null query is concatenated as the text "null*" rather than failing.
            List<Search> results = repository.listSearches(query + "*");
            if (results != null && !results.isEmpty()) {
                for (int x = 0; x < results.size(); x++) {
                    // Type ids are compared against the TRACK and TRIP resource values, and every
                    // other type is handled as a media hit.
                    if (results.get(x).getTypeId() == AppConstants.ResourceType.TRACK.getValue()) {
                        // A TRACK hit whose path was deleted after indexing is dropped; the others
                        // have a track row, whose trip link and media guid are read right away.
                        results.get(x).track = repository.findTrackByGuid(results.get(x).getGuid(), false);
                        if (results.get(x).track == null) {
                            // Removing at x and then decrementing keeps the loop on the element
                            // that shifted into that slot. With three results and index 1 removed,
                            // x becomes 0, the loop step makes it 1, and the former third result
                            // is checked next.
                            results.remove(x--);
                            continue;
                        }
                        results.get(x).tripToPerson = repository.getTripToPersonByGuid(results.get(x).track.getTripToPersonGuid(), false);
                        // A track with its own media guid uses that item; otherwise the last row
                        // of the track's media list is taken, and an empty list leaves media
                        // unset.
                        if (!TextUtils.isEmpty(results.get(x).track.getTrackMediaGuid())) {
                            results.get(x).media = repository.getMedia(results.get(x).track.getTrackMediaGuid(), false);
                        } else {
                            List<MediaToTripPerson> media = repository.getMediaForTrack(userGuid, results.get(x).track.getTrackGuid());
                            if (media != null && !media.isEmpty()) {
                                results.get(x).media = media.get(media.size() - 1).media;
                            }
                        }
                    } else if (results.get(x).getTypeId() == AppConstants.ResourceType.TRIP.getValue()) {
                        results.get(x).tripToPerson = repository.getTripToPersonByUserAndTrip(userGuid, results.get(x).getGuid(), false);
                        // A missing trip link stays null here and no photo lookup runs for it.
                        if (results.get(x).tripToPerson != null && (results.get(x).tripToPerson.trip.media == null || TextUtils.isEmpty(results.get(x).tripToPerson.trip.media.getPath()))) {
                            List<MediaToTripPerson> data = repository.listMediaOfType(userGuid, AppConstants.ResourceType.PHOTO.getValue(), results.get(x).getGuid());
                            if (data != null && !data.isEmpty()) {
                                results.get(x).tripToPerson.trip.media = data.get(0).media;
                            }
                        }
                    } else {
                        results.get(x).mediaToTripPerson = repository.getMediaForUser(userGuid, results.get(x).getGuid());
                    }
                }
            }
            return results;
        }
    }

    public static class SearchLoader extends AsyncTaskLoader {
        private ContentQueries repository;
        private Search search;
        private String userGuid;
        private String guid;
        /**
         * Chooses which records loadSearch attaches; it is compared with the resource type values
         * instead of being read from the stored search row.
         */
        private long typeId;

        public SearchLoader(Context context, ContentQueries repository, String userGuid, String guid, long typeId) {
            super(context);
            this.repository = repository;
            this.userGuid = userGuid;
            this.guid = guid;
            this.typeId = typeId;
        }

        @Override
        protected void onStartLoading() {
            if (search != null) {
                deliverSearch(search);
            }

            if (takeContentChanged() || search == null) {
                forceLoad();
            }
        }

        @Override
        public void deliverResult(Object data) {
            deliverSearch((Search) data);
        }

        @Override
        public Object loadInBackground() {
            return loadSearch();
        }

        public void deliverSearch(Search search) {
            this.search = search;
            super.deliverResult(this.search);
        }

        public Search loadSearch() {
            Search search = repository.findSearch(guid);

            // An unknown guid yields an empty Search, not null, so it is cached and later starts
            // do not reload unless content changed.
            if (search == null) {
                return new Search();
            }

            if (typeId == AppConstants.ResourceType.TRACK.getValue()) {
                search.track = repository.findTrackByGuid(guid, false);
                if (search.track != null) {
                    search.tripToPerson = repository.getTripToPersonByGuid(search.track.getTripToPersonGuid(), false);
                    if (!TextUtils.isEmpty(search.track.getTrackMediaGuid())) {
                        search.media = repository.getMedia(search.track.getTrackMediaGuid(), false);
                    } else {
                        List<MediaToTripPerson> media = repository.getMediaForTrack(userGuid, search.track.getTrackGuid());
                        if (media != null && !media.isEmpty()) {
                            search.media = media.get(media.size() - 1).media;
                        }
                    }
                } else {
                    // When the track is gone, empty Track and TripToPerson objects are attached so
                    // callers still get non-null values.
                    search.track = new Track();
                    search.tripToPerson = new TripToPerson();
                }
            } else if (typeId == AppConstants.ResourceType.TRIP.getValue()) {
                if (search.tripToPerson == null) {
                    search.tripToPerson = new TripToPerson();
                }
                search.tripToPerson = repository.getTripToPersonByUserAndTrip(userGuid, guid, false);
                // Looks up a cover photo when the trip's media guid is empty; a null trip link
                // from the query skips this.
                if (search.tripToPerson != null && TextUtils.isEmpty(search.tripToPerson.trip.getMediaGuid())) {
                    List<MediaToTripPerson> data = repository.listMediaOfType(userGuid, AppConstants.ResourceType.PHOTO.getValue(), guid);
                    if (data != null && !data.isEmpty()) {
                        search.tripToPerson.trip.media = data.get(0).media;
                    }
                }
            } else {
                search.mediaToTripPerson = repository.getMediaForUser(userGuid, guid);
            }
            return search;
        }
    }
}
