/*
 * Shows one track's path and the trip's media as markers on a Google map hosted in a MapView.
 * After the view is created, the track guid is read from the arguments and the map is requested
 * asynchronously; onMapReady configures the map, then starts the track load and the media loader.
 * The track load runs PathLoadTask in the background, which hands a polyline and bounds back
 * through setTrackPath, and drawTrack then adds the line, start and end markers and zooms to the
 * track. Clicking a media marker loads its thumbnail with ThumbnailLoadTask before the info window
 * is shown, and clicking the info window forwards the media to the host activity's listener. After
 * a pause, the track is reloaded on the next resume.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.content.loaders.MediaLoaders;
import edu.evralix.android.apps.traveler.maps.GeoBoundsTracker;
import edu.evralix.android.apps.traveler.maps.MapDefaults;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TrackPoint;
import edu.evralix.android.apps.traveler.objects.TripStatistics;
import edu.evralix.android.apps.traveler.services.LocationProvider;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.FormatUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.Permissions;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.geo.LocationUtils;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PreviewMapPathFragment extends BaseFragment
		implements GoogleMap.OnInfoWindowClickListener,
				GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

	/**
	 * Used as a log tag and in the error message when the host activity lacks the listener
	 * interface.
	 */
	public static final String TAG = Logger.makeLogTag(PreviewMapPathFragment.class);

	private View rootView;
	private MapView mapView;
	private Marker selectedMarker;
	private View infoWindowView;
	private ImageView thumbnailView;
	/**
	 * Never null: it holds the host activity while attached and NO_OP_LISTENER otherwise, so click
	 * callbacks can call it without checks.
	 */
	private OnMediaClickListener mediaListener;
	/**
	 * Read from preferences in onCreateView with an empty default; the media loader uses it to
	 * select which trip's media to show.
	 */
	private String tripGuid;
	/**
	 * Taken from the arguments' intent extras; stays null when there are no extras, and is passed
	 * unchanged to the track and path queries.
	 */
	private String trackGuid;

	private GoogleMap map = null;
	private Track track;
	private MaterialDialog progressDialog = null;
	private GeoBoundsTracker boundsTracker;
	private PolylineOptions pathOptions;
	/**
	 * Set in onPause and cleared by setupMap and onDestroyView, so onResume reloads the track only
	 * when a pause happened while the map view was alive.
	 */
	private boolean mapNeedsReload = false;
	/**
	 * The drawn line and markers are kept so that drawTrack can remove them before redrawing,
	 * which keeps repeated loads from stacking copies on the map.
	 */
	private Polyline pathLine;
	private Marker startMarker;
	private Marker endMarker;

	public PreviewMapPathFragment() {
		// Starts with the no-op listener so that a click arriving before onAttach does nothing.
		this.mediaListener = NO_OP_LISTENER;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		map = null;
		boundsTracker = new GeoBoundsTracker(activity);
		if (getActivity() != null) {
			// Initializes the Maps SDK so that classes such as BitmapDescriptorFactory can be used
			// before a map is ready.
			MapsInitializer.initialize(getActivity().getApplicationContext());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_map, container, false);

		tripGuid = PreferenceUtils.getStringPreference(
				activity,
				"pref_trip_guid",
				"");

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mapView = (MapView) rootView.findViewById(R.id.map);
		// The arguments must be read before getMapAsync, because onMapReady uses trackGuid
		// straight away.
		readArguments(getArguments());

		if (mapView != null) {
			Bundle mapViewSaveState = null;
			if (savedInstanceState != null) {
				// Restores only the MapView's own nested state, which onSaveInstanceState stores
				// under this key.
				mapViewSaveState = savedInstanceState.getBundle("mapViewSaveState");
			}
			mapView.onCreate(mapViewSaveState);
			// The MapView is resumed here as well as in onResume; without these lifecycle
			// forwards, the map would not render.
			mapView.onResume();
			mapView.getMapAsync(this);
		}

		hideMapMessage();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (!(context instanceof OnMediaClickListener)) {
			// The host activity is required to implement OnMediaClickListener; any other host
			// fails fast at attach time.
			throw new ClassCastException(context.toString() + " must implement " + TAG);
		}

		mediaListener = (OnMediaClickListener) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Falls back to the no-op listener so that late clicks after detach do not reach a stale
		// activity.
		mediaListener = NO_OP_LISTENER;
	}

	@Override
	public void onResume() {
		super.onResume();
		activity = getActivity();

		mapView.onResume();

		if (mapNeedsReload) {
			// On the first resume mapNeedsReload is false and the load is left to onMapReady;
			// after a pause it rereads the track and recomputes the path.
			loadTrack();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		try {
			super.onSaveInstanceState(outState);
			if (mapView != null) {
				// The MapView writes into a separate bundle, which is then nested under its own
				// key so it can be handed back to mapView.onCreate.
				Bundle mapViewSaveState = new Bundle(outState);
				mapView.onSaveInstanceState(mapViewSaveState);
				outState.putBundle("mapViewSaveState", mapViewSaveState);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Marks the track for reloading once the fragment resumes.
		mapNeedsReload = true;
		mapView.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (mapView != null) {
			mapView.onDestroy();
		}
		// The MapView has been destroyed, so every map object is dropped; a new view gets a fresh
		// map through onMapReady.
		map = null;
		pathLine = null;
		startMarker = null;
		endMarker = null;
		mapNeedsReload = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (device.getIs10InchTablet()) {
			map = null;
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {

		switch (requestCode) {
			// This request code matches the one passed to requestFragmentPermission in
			// setupLocation; when the permission is granted, setupLocation runs again and enables
			// the location layer.
			case 140:
				if (ContextCompat.checkSelfPermission(activity,
						Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {

					setupLocation();
				} else {

					Toast.makeText(activity,
							R.string.toast_error_permission_location,
							Toast.LENGTH_LONG).show();
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Order matters: setupMap assigns the map field, and loadTrack returns early while that
		// field is null.
		setupMap(googleMap);
		loadTrack();
		loadMedia();
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// The snippet holds the media guid set in addMediaMarkers; markers without media find
		// nothing and do nothing.
		String trackPointGuid = marker.getSnippet();

		Media media = contentStore.getPreviewMedia(trackPointGuid);
		if (media != null) {
			// Display order 0 is always passed, because a single media item is opened.
			mediaListener.onMediaClicked(media.getMediaGuid(), media.getMediaTypeId(), 0);
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {

		// Only media markers carry a snippet; start and end markers skip thumbnail loading and get
		// the default click behavior.
		if (!TextUtils.isEmpty(marker.getSnippet())) {
			String trackPointGuid = marker.getSnippet();
			Media media = contentStore.getPreviewMedia(trackPointGuid);
			if (media != null && !TextUtils.isEmpty(media.getPath())) {
				ProgressBar progress = (ProgressBar) infoWindowView.findViewById(R.id.progress);
				// Resets the shared info window view to the placeholder image before the
				// background load, so a previous marker's image is not shown meanwhile.
				progress.setVisibility(View.GONE);
				thumbnailView = (ImageView) infoWindowView.findViewById(R.id.thumbnail);
				thumbnailView.setImageResource(R.drawable.media_placeholder_photo);
				thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);

				new ThumbnailLoadTask(this, media.getPath())
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		// Returning false keeps the default marker click behavior, so the map still centers the
		// marker and opens its info window.
		return false;
	}

	/**
	 * Sets the Geo Bounds Tracker with the new pathOptions
	 */
	public void setTrackPath(GeoBoundsTracker boundsTracker, PolylineOptions pathOptions) {
		// The previous tracker is cleared before it is replaced by the one filled in the
		// background task.
		this.boundsTracker.clear();
		this.boundsTracker = boundsTracker;
		this.pathOptions = pathOptions;

		// Called from PathLoadTask.onPostExecute, so the Handler is bound to the main looper, and
		// drawTrack runs there 500 ms later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				drawTrack();
			}
		}, 500);
	}

	/**
	 * Callback method for the async task after loading a thumbnail.
	 * Show the thumbnail or a placeholder image.
	 */
	public void showThumbnail(Bitmap bitmap) {
		if (bitmap != null) {
			thumbnailView.setImageBitmap(bitmap);
			thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			thumbnailView.setImageResource(R.drawable.media_placeholder_photo);
			thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		try {

			// The camera is moved after the image is set, so the bubble opens over a map
			// positioned for it.
			thumbnailView.setVisibility(View.VISIBLE);

			// Thumbnail is visible, now adjust the map camera position
			float popupH = getResources().getDimension(R.dimen.bubble_min_height);

			Projection proj = map.getProjection();
			Point newPoint = proj.toScreenLocation(selectedMarker.getPosition());
			// Moves the target point up by half the bubble height, so the camera centers above the
			// marker and the bubble has room: a marker at y=800 with a 200 px bubble centers the
			// camera at y=700.
			newPoint.y = (int) (newPoint.y - (popupH/2));
			LatLng newCameraLatLng = proj.fromScreenLocation(newPoint);

			selectedMarker.showInfoWindow();
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(newCameraLatLng);
			map.animateCamera(cameraUpdate);

		} catch (Exception ex) {
			// Missing projection state, such as a null selectedMarker or map, ends up here; only
			// the camera move and window refresh are skipped.
			Logger.error("***> error", ex.getMessage());
		}
	}

	/**
	 * Populates the markers on the map
	 */
	private void addMediaMarkers(List<Media> mediaList) {
		// Each media item becomes one marker; its snippet carries the media guid that the click
		// handlers and info window adapter look up.
		for (Media mediaItem : mediaList) {

			MarkerOptions mapMarker;
			LatLng markerPoint = new LatLng(mediaItem.getLatitude(), mediaItem.getLongitude());

			// Media types not listed below keep the empty marker icon.
			int drawableId = R.drawable.ic_marker_empty;
			if (mediaItem.getMediaTypeId() == AppConstants.ResourceType.AUDIO.getValue()) {
				drawableId = R.drawable.ic_marker_audio;
			} else if (mediaItem.getMediaTypeId() == AppConstants.ResourceType.MAP_MARKER.getValue()) {
				drawableId = R.drawable.ic_marker_marker;
			} else if (mediaItem.getMediaTypeId() == AppConstants.ResourceType.PHOTO.getValue()) {
				drawableId = R.drawable.ic_marker_photo;
			} else if (mediaItem.getMediaTypeId() == AppConstants.ResourceType.SKETCH.getValue()) {
				drawableId = R.drawable.ic_marker_sketch;
			} else if (mediaItem.getMediaTypeId() == AppConstants.ResourceType.TEXT_NOTE.getValue()) {
				drawableId = R.drawable.ic_marker_note;
			} else if (mediaItem.getMediaTypeId() == AppConstants.ResourceType.VIDEO.getValue()) {
				drawableId = R.drawable.ic_marker_video;
			}

			mapMarker = new MarkerOptions()
					.position(markerPoint)
					.anchor(.27083334f, .8958333f)
					.visible(true)
					.snippet(mediaItem.getMediaGuid())
					.icon(BitmapDescriptorFactory.fromResource(drawableId))
					.title(mediaItem.getMediaTitle());

			map.addMarker(mapMarker);
			}
	}

	/**
	 * The map and track are ready, so draw the track line and start/end markers
	 */
	private void drawTrack() {
		// Does nothing when the map was torn down during the delay, or when PathLoadTask failed
		// and left pathOptions null; the dialog is still dismissed below.
		if (map != null && pathOptions != null) {
			if (pathLine != null) {
				pathLine.remove();
			}
			if (startMarker != null) {
				startMarker.remove();
			}
			if (endMarker != null) {
				endMarker.remove();
			}
			pathLine = map.addPolyline(pathOptions);

			// add start and end markers
			List<LatLng> points = pathOptions.getPoints();
			// An empty path leaves only an empty polyline, with no start or end markers and no
			// zoom.
			if (points != null && points.size() > 0) {

				// add end marker
				MarkerOptions pathMarkerOptions = new MarkerOptions()
						.position(points.get(points.size() - 1))
						.anchor(.5208333f, .9375f)
						.draggable(false)
						.visible(true)
						.title(track.getTrackName())
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_end));
				// The last point gets the end icon and the first point the start icon; both are
				// titled with the track name loaded in loadTrack.
				endMarker = map.addMarker(pathMarkerOptions);

				// add start marker
				pathMarkerOptions = new MarkerOptions()
						.position(points.get(0))
						.anchor(.5208333f, .9375f)
						.draggable(false)
						.visible(true)
						.title(track.getTrackName())
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_start));
				startMarker = map.addMarker(pathMarkerOptions);

				// zoom to the selected track bounds
				zoomToTrack();
			}
		}

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * <p>Initializes the location tracker object and determines if location is currently enabled.</p>
	 */
	private void setupLocation() {

		boolean locationEnabled = false;
		// The provider is created only to query whether location is available and enabled, and it
		// is stopped right after.
		LocationProvider locationProvider = new LocationProvider(activity,
				Looper.myLooper(),
				false);

		if (!locationProvider.isAvailable() && getActivity() != null) {

			boolean hasSettingsActivity = LocationUtils
					.hasLocationSettingsActivity(getActivity());

			if (hasSettingsActivity) {

				// When a location settings screen exists, location is enabled through
				// LocationUtils; otherwise the user is told with a toast.
				LocationUtils.setLocationEnabled(activity, true);
			} else {

				// Tell the user to enable their GPS
				String gps_string = activity.getString(R.string.content_gps_location_access);
				Toast.makeText(
						activity,
						getString(R.string.content_no_gps, gps_string),
						Toast.LENGTH_LONG).show();
			}
		} else {

			locationEnabled = locationProvider.isEnabled();
		}

		locationProvider.stop();

		if (map != null) {
			// Applies the stored map layer and overrides the MAP_TYPE_NORMAL set in setupMap,
			// because loadTrack calls this method after setupMap.
			map.setMapType((int) PreferenceUtils.getLongPreference(
					activity,
					"pref_google_map_layer",
					GoogleMap.MAP_TYPE_NORMAL));

			if (SystemUtils.isSdkAtLeast23()) {

				int permissionCheckFine = ContextCompat.checkSelfPermission(activity,
						Manifest.permission.ACCESS_FINE_LOCATION);
				if (permissionCheckFine != PackageManager.PERMISSION_GRANTED) {

					// Without fine location the request is sent and the location layer stays
					// untouched; onRequestPermissionsResult calls this method again when it is
					// granted.
					Permissions.requestFragmentPermission(this,
							140,
							Manifest.permission.ACCESS_FINE_LOCATION);
				} else {

					map.setMyLocationEnabled(locationEnabled);
					zoomToTrack();
				}
			} else {

				// Below API 23, permissions are granted at install time, so no runtime check is
				// made.
				map.setMyLocationEnabled(locationEnabled);
			}
		}
	}

	/**
	 * Loads media points onto the map
	 */
	private void loadMedia() {
		// initLoader reuses an existing loader with this id, so repeated calls do not start a
		// second load.
		getLoaderManager().initLoader(
				24,
				null,
				mediaLoaderCallbacks);
	}

	private LoaderManager.LoaderCallbacks<List<Media>> mediaLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Media>>() {

		@Override
		public Loader<List<Media>> onCreateLoader(int id, Bundle args) {

			return new MediaLoaders.MediaListLoader(activity, contentStore, tripGuid);
		}

		@Override
		public void onLoadFinished(Loader<List<Media>> loader, List<Media> data) {
			// A null or empty result adds no markers.
			if (data != null && !data.isEmpty()) {
				addMediaMarkers(data);
			}
		}

		@Override
		public void onLoaderReset(Loader<List<Media>> loader) {
			// No-op
		}
	};

	/**
	 * Zooms the map to the currently selected track bounds
	 */
	private void zoomToTrack() {
		// newLatLngBounds with an explicit size needs a laid-out view, so the zoom is skipped
		// until the view has a positive width and height.
		if (map == null || track == null || mapView == null
				|| mapView.getWidth() <= 0 || mapView.getHeight() <= 0) {

			return;
		}

		TripStatistics newTrackStats;
		CameraUpdate cameraUpdate;

		newTrackStats = track.getTripStatistics();

		// Both spans are in the same integer units as the statistics bounds, which the limits
		// below compare against 180 and 360 times 1E6.
		int latMin = newTrackStats.getTop() - newTrackStats.getBottom();
		int latMax = newTrackStats.getRight() - newTrackStats.getLeft();

		// Zero or negative spans, such as a single-point track, skip the zoom and keep the current
		// camera.
		if (latMin > 0 && latMin < 180 * 1E6 &&
				latMax > 0 && latMax < 360 * 1E6
				) {

			LatLng southwest = new LatLng(newTrackStats.getBottomDegrees()
					, newTrackStats.getLeftDegrees());
			LatLng northeast = new LatLng(newTrackStats.getTopDegrees()
					, newTrackStats.getRightDegrees());
			LatLngBounds latlngBounds = LatLngBounds.builder()
					.include(southwest)
					.include(northeast).build();
			// Fits both corners inside the view with 32 px of extra padding on top of the padding
			// set in setupMap.
			cameraUpdate = CameraUpdateFactory.newLatLngBounds(latlngBounds
					, mapView.getWidth(), mapView.getHeight(), 32);

			map.animateCamera(cameraUpdate);
		}
	}

	/**
	 * <p>Takes the arguments bundle and maps the desired values to their references.</p>
	 *
	 * @param args
	 */
	private void readArguments(Bundle args) {
		// Arguments are rebuilt into an Intent so that the track guid can be read from its extras.
		Intent parentIntent = BaseActivity.intentFromBundle(args);
		Bundle extras = parentIntent.getExtras();
		if (extras != null) {
			trackGuid = extras.getString("edu.evralix.android.apps.traveler.extra.TRACK_GUID");
		}
	}

	@SuppressLint("InflateParams")
	private void setupMap(GoogleMap googleMap) {

		if (googleMap != null) {
			// A fresh map has nothing to reload, so the flag is cleared before the track is
			// loaded.
			mapNeedsReload = false;
			map = googleMap;

			map.getUiSettings().setMyLocationButtonEnabled(false);
			map.getUiSettings().setZoomControlsEnabled(false);
			map.getUiSettings().setMapToolbarEnabled(true);

			/* When zooming to fit the map onto the map view, we may need to
			 * set the padding to prevent the map contents from being underneath
			 * the toolbar or bottom sheet.
			 */
			if (device.getIsPhone() || device.getIs7InchTablet()) {
				// set large bottom padding on phones to prevent
				// the map from being hidden by the bottom sheet
				int actionBarSize = ViewUtils.getActionBarSize(activity);

				int mapPadding = (int) activity.getResources().getDimension(
						R.dimen.keyline_1);

				float bottomSheetPeek = activity.getResources().getDimension(
						R.dimen.info_bottom_sheet_peek);
				// getDimension returns pixels; dividing by density gives a whole number of dp,
				// which is passed to dpToPx for the bottom padding.
				int bottomPadding = ViewUtils.dpToPx(
						activity.getResources(),
						(int) (bottomSheetPeek / activity.getResources().getDisplayMetrics().density));

				map.setPadding(mapPadding, actionBarSize, mapPadding, bottomPadding);
			} else {
				// set large bottom padding on tablets
				int mapPadding = (int) activity.getResources().getDimension(
						R.dimen.keyline_1_half);

				int padding = ViewUtils.dpToPx(activity.getResources(), 176);
				map.setPadding(mapPadding, mapPadding, mapPadding, padding);
			}

			map.setIndoorEnabled(true);
			// The custom adapter fills infoWindowView for media markers and defers to the default
			// window for the others.
			map.setInfoWindowAdapter(new InfoWindowAdapterImpl());
			map.setOnMarkerClickListener(this);
			map.setOnInfoWindowClickListener(this);

			map.moveCamera(CameraUpdateFactory.newLatLngZoom(
					MapDefaults.defaultCenter(activity),
					map.getMinZoomLevel()));
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			// One view is inflated per map and reused for every info window, and onMarkerClick and
			// bindInfoWindow both change it.
			infoWindowView = activity.getLayoutInflater()
					.inflate(R.layout.container_map_info_window, null, false);
		}
	}

	/**
	 * Loads the track and starts computing its path in the background
	 */
	private void loadTrack() {
		if (map == null) {
			return;
		}

		// The track is read before setupLocation, because setupLocation may call zoomToTrack,
		// which needs it, and drawTrack later uses its name.
		track = contentStore.getPreviewTrack(trackGuid);
		setupLocation();

		// The path is built off the main thread and delivered back through setTrackPath.
		new PathLoadTask(this, contentStore, trackGuid)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void hideMapMessage() {
		rootView.findViewById(R.id.map_message).setVisibility(View.GONE);
	}

	public interface OnMediaClickListener {

		void onMediaClicked(String mediaGuid, long mediaTypeId, int displayOrder);
	}

	/**
	 * Shared stateless listener used before attach and after detach.
	 */
	private static PreviewMapPathFragment.OnMediaClickListener NO_OP_LISTENER =
			new PreviewMapPathFragment.OnMediaClickListener() {

				@Override
				public void onMediaClicked(
						String mediaGuid,
						long mediaType,
						int displayOrder) {

					// No-op
				}
			};

	private class InfoWindowAdapterImpl implements GoogleMap.InfoWindowAdapter {

		@Override
		public View getInfoWindow(Marker marker) {
			if (TextUtils.isEmpty(marker.getSnippet())) {
				// Returning null here, with getInfoContents also null, makes the map show its
				// default info window for start and end markers.
				return null;
			} else {
				// Records the marker so that showThumbnail can center the camera on it and refresh
				// its window after the image loads.
				selectedMarker = marker;
				bindInfoWindow(marker, infoWindowView);
			}

			return infoWindowView;
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}

		private void bindInfoWindow(final Marker marker, final View container) {
			try {
				if (!TextUtils.isEmpty(marker.getSnippet())) {
					String mediaGuid = marker.getSnippet();
					Media media = contentStore.getPreviewMedia(mediaGuid);
					if (media != null) {
						String formattedDate = DateTimeUtils.formatDate(
								media.getEnteredDate(),
								"MMM d, yyyy");
						ViewUtils.setTextById(container, R.id.bubble_title, media.getMediaTitle());
						ViewUtils.setHtmlTextById(container, R.id.bubble_date,
								FormatUtils.wrapWithColor(
										activity.getString(R.string.content_date_added_label),
										"#807f7b"),
								formattedDate);
						if (!TextUtils.isEmpty(media.getPlacename())) {
							ViewUtils.setHtmlTextById(container, R.id.bubble_placename,
									FormatUtils.wrapWithColor(
											activity.getString(R.string.content_location_label),
											"#807f7b"),
									media.getPlacename());
						} else {
							// An empty placename hides its row.
							ViewUtils.hideView(container, R.id.bubble_placename);
						}
					}
				} else {
					ViewUtils.hideView(container, R.id.bubble_title);
					ViewUtils.hideView(container, R.id.bubble_date);
					ViewUtils.hideView(container, R.id.bubble_placename);
				}
			} catch (Exception ex) {
				// Failures while binding leave the view as it was rather than breaking the map's
				// rendering of the window.
				ex.printStackTrace();
			}
		}
	}

	/**
	 * <p>Computes the path of the track on a background thread and hands the
	 *      result back to the fragment.</p>
	 */
	private static class PathLoadTask extends AsyncTask<Void, Void, Void> {

		private GeoBoundsTracker boundsTracker;
		private PolylineOptions pathOptions;
		/**
		 * The weak reference keeps the task from holding the fragment alive; results for a
		 * fragment that is gone are dropped.
		 */
		private WeakReference<PreviewMapPathFragment> fragmentRef;
		private ContentQueries repository;
		private String trackGuid;

		PathLoadTask(final PreviewMapPathFragment inFragment, final ContentQueries inRepository,
					 final String inTrackGuid) {

			this.fragmentRef = new WeakReference<>(inFragment);
			this.repository = inRepository;
			this.trackGuid = inTrackGuid;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (fragmentRef == null) {

					return null;
				}

				boundsTracker = new GeoBoundsTracker(
						fragmentRef.get().getContext());
				List<TrackPoint> trackPointsList = repository.listPreviewTrackPoints(trackGuid);

				List<LatLng> linePoints = new ArrayList<>();

				if (!trackPointsList.isEmpty()) {
					for (TrackPoint trackPoint : trackPointsList) {
						// Coordinates are stored as integers scaled by 1E6, so 47123456 becomes
						// 47.123456; zero stays 0.0.
						double lat = trackPoint.getLatitude() != 0L ? trackPoint.getLatitude() / 1E6 : 0D;
						double lng = trackPoint.getLongitude() != 0L ? trackPoint.getLongitude() / 1E6 : 0D;

						Location location = new Location("points");
						location.setLatitude(lat);
						location.setLongitude(lng);

						// Only points that pass isValidLocation reach both the bounds and the
						// line, so the two always describe the same points.
						if (LocationUtils.isValidLocation(location)) {

							boundsTracker.drawLocation(location);
							linePoints.add(new LatLng(
									location.getLatitude(),
									location.getLongitude()));
						}
					}
				}

				pathOptions = new PolylineOptions();
				pathOptions.addAll(linePoints);
				pathOptions.width(4).color(Color.RED);
			} catch (Exception ex) {
				// On failure pathOptions may stay null, which drawTrack treats as nothing to draw.
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void none) {
			applyPath(none);
		}

		/**
		 * @param none
		 */
		protected void applyPath(Void none) {

			if (fragmentRef != null && fragmentRef.get() != null) {
				// Runs on the main thread, so setTrackPath may post to a Handler and touch the
				// map.
				fragmentRef.get().setTrackPath(boundsTracker, pathOptions);
			}
		}
	}

	private static class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {

		private String imagePath;
		private WeakReference<PreviewMapPathFragment> fragmentRef;

		/**
		 * @param imagePath Path of image
		 */
		ThumbnailLoadTask(final PreviewMapPathFragment fragment, final String imagePath) {

			this.fragmentRef = new WeakReference<>(fragment);
			this.imagePath = imagePath;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {

			return loadBitmap(params);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			setBitmap(bitmap);
		}

		protected Bitmap loadBitmap(Void... params) {
			Bitmap bitmap = null;

			try {
				if (!TextUtils.isEmpty(imagePath)) {
					// Downloading runs on the background thread; an empty path or a failed
					// download yields null, which showThumbnail replaces with the placeholder.
					bitmap = MediaUtils.downloadBitmap(imagePath);
				}
			} catch (Exception ex) {

				ex.printStackTrace();
			}

			return bitmap;
		}

		protected void setBitmap(Bitmap bitmap) {

			if (fragmentRef != null && fragmentRef.get() != null) {
				// The thumbnail is applied only when the fragment is still reachable.
				fragmentRef.get().showThumbnail(bitmap);
			}
		}
	}
}
