package edu.evralix.android.apps.traveler.ui.base;

import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.PersonToPurchase;
import edu.evralix.android.apps.traveler.ui.MediaMapActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.PathUtils;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

/**
 * Base of the media edit and view fragments. Their hosts implement MediaListener; subclasses
 * set mediaListener in onAttach and reset it to emptyListener in onDetach.
 */
public class BaseMediaFragment extends BaseFragment {

    /** Implemented by the activities hosting a media fragment. */
    public interface MediaListener {
        /** Leave the media screen, back to the given screen (and its track). */
        void onMediaSelected(AppConstants.ScreenId screenId, long trackId);

        /** The media item was saved; show it. */
        void onMediaUpdated(String mediaGuid, long mediaTypeId, int position);
    }

    /** Listener for a detached fragment: does nothing. */
    protected static final MediaListener emptyListener = new MediaListener() {
        @Override
        public void onMediaSelected(AppConstants.ScreenId screenId, long trackId) {
        }

        @Override
        public void onMediaUpdated(String mediaGuid, long mediaTypeId, int position) {
        }
    };

    protected MediaListener mediaListener = emptyListener;

    protected String tripGuid;
    /** The sync user GUID (preference pref_sync_user_guid), set by setupPurchase. */
    protected String syncUserGuid;
    /** Whether the trip has been bought, set by setupPurchase. */
    protected boolean purchaseCompleted;
    /** The BSU flag (preference pref_is_bsu_user), set by setupPurchase. */
    protected boolean isBsuUser;
    protected Location currentLocation;
    /** Box around the media's location for the nearby-media query, in degrees. */
    protected double latitudeBottom;
    protected double latitudeTop;
    protected double longitudeBottom;
    protected double longitudeTop;

    /**
     * Reads the trip's purchase state: syncUserGuid, isBsuUser and purchaseCompleted. Without a
     * trip GUID (subclasses pass their still unset field) the trip is the current one,
     * pref_trip_guid.
     */
    protected void setupPurchase(String tripGuid) {
        this.tripGuid = TextUtils.isEmpty(tripGuid)
                ? PreferenceUtils.getStringPreference(activity, "pref_trip_guid", "") : tripGuid;
        tripGuid = this.tripGuid;
        syncUserGuid = PreferenceUtils.getStringPreference(activity, "pref_sync_user_guid", "");
        isBsuUser = PreferenceUtils.getBooleanPreference(activity, "pref_is_bsu_user", false);
        // Only a COMPLETED purchase counts: an unpaid attempt leaves its PENDING row here.
        PersonToPurchase purchase = login != null && tripGuid != null && !tripGuid.isEmpty()
                ? contentStore.getPurchaseByItem(login.getUserGuid(), tripGuid) : null;
        purchaseCompleted = purchase != null && purchase.getStatusId() == AppConstants.ResponseCode.COMPLETED.getValue();
    }

    /**
     * Default title for new media: the place name of the location (or the name of the path being
     * recorded), else the untitled hint. May look the place up over the network.
     */
    protected String getMediaTitle(Location location) {
        String name = PathUtils.getPathName(activity, -1L, location);
        return TextUtils.isEmpty(name) ? activity.getString(R.string.content_untitled_hint) : name;
    }

    /**
     * Shows the media's location on a small map, with the marker of its type. A tap on the map
     * opens the media map (MediaMapActivity), where the media's marker can be moved.
     *
     * @param position       the media's position in its list (unused by the map)
     * @param resourceTypeId the marker's resource type (AppConstants.ResourceType value)
     */
    protected OnMapReadyCallback createMapCallback(final Media media, final int position, final long resourceTypeId) {
        return new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                MapsInitializer.initialize(activity);
                LatLng latLng = new LatLng(media.getLatitude(), media.getLongitude());
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f));
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .anchor(.27083334f, .8958333f)
                        .icon(BitmapDescriptorFactory.fromResource(markerFor(resourceTypeId)))
                        .title(media.getMediaTitle()));
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        Intent intent = TravelerIntents.createActivityIntent(activity, MediaMapActivity.class);
                        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", media.getMediaGuid());
                        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID", media.getMediaTypeId());
                        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_TITLE", media.getMediaTitle());
                        activity.startActivity(intent);
                    }
                });
            }
        };
    }

    private static int markerFor(long resourceTypeId) {
        if (resourceTypeId == ResourceType.AUDIO.getValue()) {
            return R.drawable.ic_marker_audio;
        } else if (resourceTypeId == ResourceType.MAP_MARKER.getValue()) {
            return R.drawable.ic_marker_marker;
        } else if (resourceTypeId == ResourceType.PHOTO.getValue()) {
            return R.drawable.ic_marker_photo;
        } else if (resourceTypeId == ResourceType.SKETCH.getValue()) {
            return R.drawable.ic_marker_sketch;
        } else if (resourceTypeId == ResourceType.TEXT_NOTE.getValue()) {
            return R.drawable.ic_marker_note;
        } else if (resourceTypeId == ResourceType.VIDEO.getValue()) {
            return R.drawable.ic_marker_video;
        }
        return R.drawable.ic_marker_empty;
    }
}
