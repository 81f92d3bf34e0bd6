/*
 * Shows a Google map with the user's path, media and place markers, location reminders, an
 * optional second path layer and place search. onViewCreated reads the path id and source screen
 * and starts the MapView; onMapReady runs setupMap, then showMapContent loads the path through the
 * host's DataManager, enables location and registers the geofence receiver and data listener,
 * which onPause drops and onResume restores. DataManager changes arrive through the
 * TravelerDataListener callbacks and redraw overlayRenderer on the UI thread. Slow work runs in
 * weak-reference AsyncTasks or plain threads that post results back. Marker snippets are
 * "_|"-separated, with the kind first and the lookup id second.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.content.ContentTable;
import edu.evralix.android.apps.traveler.content.DataManager;
import edu.evralix.android.apps.traveler.content.TravelerDataListener;
import edu.evralix.android.apps.traveler.content.TravelerLocation;
import edu.evralix.android.apps.traveler.content.loaders.TrackLoaders;
import edu.evralix.android.apps.traveler.maps.GeoBoundsTracker;
import edu.evralix.android.apps.traveler.maps.MapDefaults;
import edu.evralix.android.apps.traveler.objects.Item;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Place;
import edu.evralix.android.apps.traveler.objects.SimpleGeofence;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TripStatistics;
import edu.evralix.android.apps.traveler.receivers.GeofenceTransitionsBroadcastReceiver;
import edu.evralix.android.apps.traveler.services.LocationProvider;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.ui.dialog.MarkerEditDialog;
import edu.evralix.android.apps.traveler.ui.phone.PathActivity;
import edu.evralix.android.apps.traveler.ui.tablet.TripMultiPaneActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.FormatUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PathUtils;
import edu.evralix.android.apps.traveler.util.Permissions;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.adapters.ItemSpinnerAdapter;
import edu.evralix.android.apps.traveler.util.adapters.SingleChoiceAdapter;
import edu.evralix.android.apps.traveler.util.api.PlacesApi;
import edu.evralix.android.apps.traveler.util.geo.GeofenceManager;
import edu.evralix.android.apps.traveler.util.geo.GeofenceReceiver;
import edu.evralix.android.apps.traveler.util.geo.LocationUtils;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Listens for marker taps, info-window taps and map readiness, and implements TravelerDataListener
 * so the host's DataManager can push track, media, place, geofence and location changes once
 * registerDataListener has run.
 */
public class MapPathFragment extends BaseFragment implements GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback, TravelerDataListener {

	/**
	 * Log tag, also used in the ClassCastException message that onAttach throws.
	 */
	public static final String TAG3 = Logger.makeLogTag(MapPathFragment.class);

	/**
	 * Host activities must implement this, or onAttach throws. showMediaMarkerOptions calls it
	 * with the media guid, the media type id and the chosen row, which is 0.
	 */
	public interface PathLayerListener {
		void onPathLayerSelected(String guid, long id, int index);
	}
	
	/**
	 * Installed as pathLayerListener before attach and again in onDetach, so a marker option
	 * chosen while no host is attached calls nothing. Being static, one instance serves every
	 * fragment.
	 */
	private static PathLayerListener NO_OP_LISTENER = new PathLayerListener() {
		/**
		 * A no-op implementation of the {@link PathLayerListener} callback interface, used to voluntarily skip
		 * potential callback events.
		 */
		@Override
		public void onPathLayerSelected(String guid, long id, int index) { }
	};

	/**
	 * Receives the local geofence broadcasts. It is registered with geofenceFilter in
	 * showMapContent and unregistered in onPause.
	 */
	private GeofenceReceiver geofenceReceiver;
	private IntentFilter geofenceFilter;
	/**
	 * Cached by getGeofencePendingIntent. The same instance is used to add geofences and, in
	 * clearMap, to remove them by intent.
	 */
	private PendingIntent geofencePendingIntent;
	private GeofenceManager geofenceManager;
	private GeofencingClient geofencingClient;
	/**
	 * The list handed to buildGeofencingRequest; setGeofences replaces it with the one-element
	 * list built by ReminderDialog.
	 */
	private List<Geofence> geofences;
	/**
	 * True from setGeofences until broadcastGeofenceAdded, broadcastGeofenceError or a denied
	 * permission request clears it. While it is true setGeofences throws, so setGeofences starts
	 * one registration at a time.
	 */
	private boolean geofencesPending;
	/**
	 * infoWindowView is inflated once in setupMap and returned by the info window adapter for
	 * every marker, so its child views are rewritten on each display.
	 */
	private View rootView, infoWindowView;
	private MapView mapView;
	private TextView messageView;
	/**
	 * progressView and thumbnailView point into infoWindowView; onMarkerClick and
	 * populateInfoWindow look them up again before use.
	 */
	private ProgressBar progressView;
	private ImageView thumbnailView;
	/**
	 * The marker whose info window was built last. showThumbnail calls showInfoWindow on it again,
	 * because the map draws an info window as a still image and only re-rendering picks up the
	 * downloaded photo.
	 */
	private Marker selectedMarker;
	/**
	 * accuracyThreshold is compared with Location.getAccuracy, which is in metres, and is replaced
	 * through onAccuracyChanged. layerPosition, selectedMediaLayer, placeTypeIndex and
	 * selectedTrackIndex hold the row last picked in their dialogs, and the last three use -1 for
	 * no row.
	 */
	private int accuracyThreshold = 50, layerPosition, selectedMediaLayer = -1, placeTypeIndex = -1, selectedTrackIndex = -1;
	private EditText keywordEdit;
	/**
	 * keepLocationVisible makes the camera follow the current location and is dropped when a
	 * camera move leaves that location off screen. pathLoaded is set by zoomToTrack so
	 * moveCameraToTrack zooms to the track once. showPathAfterLoad lets the loader open the path
	 * dialog only after layer option 5 asked for it.
	 */
	private boolean keepLocationVisible, pathLoaded = false, showPathAfterLoad = false;
	/**
	 * The screen that opened this fragment, read from the intent extras. It decides which host
	 * activity type provides the DataManager.
	 */
	private AppConstants.ScreenId source;
	/**
	 * Id of the track to show. readArguments takes it from preferences and may replace it with the
	 * recording path id. A value of 0 or below means there is no path and the map follows the live
	 * location.
	 */
	private long pathId = -1;
	/**
	 * overlayRenderer draws the main track, markers, places and geofences. pathOverlayRenderer
	 * belongs to the second path layer, and showPath swaps it for the tracker built by
	 * PathLoadTask.
	 */
	private GeoBoundsTracker overlayRenderer, pathOverlayRenderer;
	/**
	 * The map supplies this through locationSource.activate and clears it on deactivate.
	 * moveCameraToLocation feeds currentLocation to it, so the map draws its my-location dot from
	 * this fragment's fixes.
	 */
	private LocationSource.OnLocationChangedListener locationListener;
	private Track currentTrack;
	/**
	 * lastLocation is the latest fix reported by DataManager. currentLocation is the one shown,
	 * saved in the instance state and used for place search; onIntentTrackChanged copies the
	 * former into the latter.
	 */
	private Location lastLocation, currentLocation;
	private DataManager dataManager;
	/**
	 * The polylines that overlayRenderer.drawPaths works with. They are cleared before a full
	 * redraw when pathId is 0.
	 */
	private ArrayList<Polyline> polylines = new ArrayList<>();
	/**
	 * pathOptions, pathPolyline and the start and end markers make up the second path layer.
	 * addPathLayer removes the old objects before adding new ones, so one such layer is on the
	 * map.
	 */
	private PolylineOptions pathOptions = new PolylineOptions();
	private Polyline pathPolyline;
	private Marker pathStartMarker, pathEndMarker;
	/**
	 * The same object as this; addGeofences passes it to the permission request.
	 */
	private MapPathFragment thisFragment;
	private GoogleMap map = null;
	private MaterialDialog progressDialog = null;
	private PathLayerListener pathLayerListener = NO_OP_LISTENER;
	/**
	 * removeFailed and saveFailed are written on worker threads and read by the toast runnables
	 * those threads post afterwards. overlayNeedsRebuild tells drawPaths in onIntentTrackChanged
	 * whether to rebuild from scratch. hasReminder records, when a marker options dialog opens,
	 * whether the item has an unexpired reminder. mapPaused makes onResume reload content after a
	 * pause.
	 */
	private boolean removeFailed = false, overlayNeedsRebuild = true, hasReminder = false, saveFailed = false, mapPaused = false;
	/**
	 * Tracks listed for the path layer dialog, filled either by the loader or by PathLoadTask
	 * through showPath.
	 */
	private List<Track> tracks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		thisFragment = this;
		map = null;

		// Two separate renderers, so the main overlay and the second path layer are cleared
		// independently.
		overlayRenderer = new GeoBoundsTracker(activity);
		pathOverlayRenderer = new GeoBoundsTracker(activity);
		geofencingClient = new GeofencingClient(activity);
		geofenceReceiver = new GeofenceReceiver();
		geofenceManager = new GeofenceManager(activity);
		// Two of these actions are the ones broadcastGeofenceAdded and broadcastGeofenceError
		// send. Those broadcasts also carry the category, and an intent matches a filter only if
		// the filter lists each of its categories, so the addCategory call is needed for delivery.
		geofenceFilter = new IntentFilter();
		geofenceFilter.addAction("edu.evralix.android.apps.traveler.ACTION_GEOFENCES_ADDED");
		geofenceFilter.addAction("edu.evralix.android.apps.traveler.ACTION_GEOFENCES_DELETED");
		geofenceFilter.addAction("edu.evralix.android.apps.traveler.ACTION_GEOFENCES_ERROR");
		geofenceFilter.addCategory("edu.evralix.android.apps.traveler.CATEGORY_LOCATION_SERVICES");

		// Initialising the maps library lets BitmapDescriptorFactory be used later in
		// addPathLayer. The step is skipped when the fragment is not attached.
		if (getActivity() != null)
			MapsInitializer.initialize(getActivity().getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_map, container, false);
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view,  Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mapView = (MapView) rootView.findViewById(R.id.map);
		
		// Runs before the map is requested, so pathId and source are set by the time onMapReady
		// reaches showMapContent.
		readArguments(getArguments());

		if (mapView != null) {
			// The map's own state lives in a nested bundle under "mapViewSaveState", the key that
			// onSaveInstanceState writes.
			Bundle mapViewSavedInstanceState = (savedInstanceState != null) ? savedInstanceState.getBundle("mapViewSaveState") : null;
			mapView.onCreate(mapViewSavedInstanceState);
			// Resuming the MapView here gets it rendering right away. getMapAsync then calls
			// onMapReady once the map object exists.
			mapView.onResume();
			mapView.getMapAsync(this);
		}

		messageView = (TextView) rootView.findViewById(R.id.map_message);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The saved location is applied only when following was on. updateCurrentLocation makes it
		// currentLocation, so the first moveCameraToLocation can use it.
		if (savedInstanceState != null) {
			keepLocationVisible = savedInstanceState.getBoolean(activity.getString(R.string.map_keep_current_location_visible_key), false);
			if (keepLocationVisible) {
				Location lastLocation = savedInstanceState.getParcelable(activity.getString(R.string.map_current_location_key));
				if (lastLocation != null)
					updateCurrentLocation(lastLocation);
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof PathLayerListener) {
			pathLayerListener = (PathLayerListener) context;
		} else {
			// Fails at attach time when the host does not implement PathLayerListener.
			throw new ClassCastException(context.toString() + " must implement " + TAG3);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		pathLayerListener = NO_OP_LISTENER;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshes the activity reference held by the base class.
		activity = getActivity();

		if (mapView != null) {
			mapView.onResume();
		}
		// onMapReady fires once per getMapAsync, so after a pause the content, receiver and
		// listener that onPause dropped are reloaded here. Before the first pause, onMapReady does
		// this work instead.
		if (mapPaused) {
			showMapContent();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Any failure while saving state is printed and swallowed, so it cannot crash the save.
		try {
			super.onSaveInstanceState(savedInstanceState);
			if (mapView != null) {
				// The MapView writes into its own bundle, which is then nested under
				// "mapViewSaveState" for onViewCreated to read.
				Bundle mapViewSaveState = new Bundle(savedInstanceState);
				mapView.onSaveInstanceState(mapViewSaveState);
				savedInstanceState.putBundle("mapViewSaveState", mapViewSaveState);
			}
			// The location is stored only when one is known; the follow flag is stored each time.
			if (currentLocation != null)
				savedInstanceState.putParcelable(activity.getString(R.string.map_current_location_key), currentLocation);
			savedInstanceState.putBoolean(activity.getString(R.string.map_keep_current_location_visible_key), keepLocationVisible);
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	@Override
	public void onPause() {
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
		// Marks the pause so onResume calls showMapContent. The data listener and geofence
		// receiver removed here are the ones showMapContent registers.
		mapPaused = true;
		pauseDataListener();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(geofenceReceiver);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// With map null, the drawing paths return early until a new map is ready. Clearing
		// mapPaused keeps onResume from reloading before that.
		map = null;
		mapPaused = false;
	}

	@Override
	public void onDestroy() {
		if (mapView != null) {
			// A NullPointerException from MapView.onDestroy is logged and ignored, so the rest of
			// teardown still runs.
			try {
				mapView.onDestroy();
			} catch (NullPointerException e) {
				Logger.debug(TAG3, "Error while attempting MapView.onDestroy(), ignoring exception: " + e);
			}
		}
		super.onDestroy();
		// Dismissing a progress dialog that is still showing keeps it from outliving the activity
		// window.
		if ((progressDialog != null) && progressDialog.isShowing())
			progressDialog.dismiss();
		geofenceManager.reset();
		if (device.getIs10InchTablet())
			map = null;
	}

	@Override
	public void onLowMemory() {
		if (mapView != null) {
			mapView.onLowMemory();
		}
		super.onLowMemory();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request code 140 comes from enableMyLocation and 147 from addGeofences. The permission
		// is checked again with checkSelfPermission rather than read from grantResults, and a
		// grant re-runs the step that asked.
		switch (requestCode) {
			case 140:
				if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					enableMyLocation();
				} else {
					Toast.makeText(activity, R.string.toast_error_permission_location, Toast.LENGTH_LONG).show();
				}
				break;
			case 147:
				if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					addGeofences();
				} else {
					// A denial clears the pending flag, so a later reminder can call setGeofences
					// again.
					geofencesPending = false;
					Toast.makeText(activity, R.string.toast_error_permission_location, Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Listeners and padding are set first, since showMapContent draws onto the configured map.
		setupMap(googleMap);
		showMapContent();
	}
	
	public void addPlaces(List<Place> places) {
		// Places are upserted by place id: inserted when not stored and updated otherwise.
		// refreshOverlays then redraws and closes the search progress dialog.
		if ((places != null) && !places.isEmpty()) {
			for (Place place : places) {
				if (place != null) {
					if (contentStore.getPlace(place.getPlaceId()) == null) {
						contentStore.insertPlace(place);
					} else {
						contentStore.updatePlace(place);
					}
				}
			}
			refreshOverlays();
		} else {
			// A null or empty search result shows a toast and closes the progress dialog that
			// PlacesSearchTask.onPreExecute opened.
			Toast.makeText(activity, R.string.toast_empty_places, Toast.LENGTH_LONG).show();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}
	
	public void showPath(List<Track> tracks, GeoBoundsTracker overlay, PolylineOptions options, int selectedIndex) {
		// The previous layer's overlay is cleared before the reference is replaced with the new
		// task's tracker.
		pathOverlayRenderer.clear();
		
		this.tracks = tracks;
		pathOverlayRenderer = overlay;
		pathOptions = options;
		selectedTrackIndex = selectedIndex;
		
		// The Handler binds to the calling thread's looper. showPath is called from onPostExecute
		// on the UI thread, so addPathLayer runs there after 500 ms.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				addPathLayer();
			}
		}, 500);
	}
	
	public void showThumbnail(Bitmap bitmap) {
		// A null bitmap, which PhotoLoadTask returns after an empty URL or a failed download,
		// falls back to the photo placeholder.
		if (bitmap != null) {
			thumbnailView.setImageBitmap(bitmap);
			thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			thumbnailView.setImageResource(R.drawable.media_placeholder_photo);
			thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		progressView.setVisibility(View.GONE);
		thumbnailView.setVisibility(View.VISIBLE);
		// Re-showing the window makes the map redraw it with the new image and the hidden progress
		// bar.
		selectedMarker.showInfoWindow();
	}

	public void showProgress(int message) {
		// Kept in the progressDialog field so that addPlaces, refreshOverlays or addPathLayer can
		// dismiss it later.
		progressDialog = DialogHelper.showConfirmDialog(activity, -1, message, true);
		progressDialog.show();
	}
	
	private void setGeofences(List<Geofence> geofences) {
		this.geofences = geofences;

		// Called from ReminderDialog's worker thread. The throw is caught there, and the geofence
		// row it just inserted is deleted.
		if(geofencesPending) {
			throw new UnsupportedOperationException();
		}

		// Set before adding, so a second reminder started in the meantime is refused. The success,
		// failure and permission-denied paths clear it.
		geofencesPending = true;
		addGeofences();
	}
	
	private void addPathLayer() {
		// Needs a ready map and options. Options are null when PathLoadTask found no matching
		// track, and that case ends in the generic error toast.
		if ((map != null) && (pathOptions != null)) {
			
			// Removing the old polyline and markers first keeps a single path layer on the map.
			if (pathPolyline != null)
				pathPolyline.remove();
			if (pathEndMarker != null)
				pathEndMarker.remove();
			if (pathStartMarker != null)
				pathStartMarker.remove();
			pathPolyline = map.addPolyline(pathOptions);
			
			List<LatLng> points = pathOptions.getPoints();
			
			// Markers are added only when the polyline has points and selectedTrackIndex falls
			// inside tracks. Otherwise the no-points toast shows, and the polyline just added
			// stays.
			if ((points != null) && points.size() > 0 && (selectedTrackIndex < tracks.size()) && (selectedTrackIndex > -1)) {
				Track track = tracks.get(selectedTrackIndex);
				
				String thumbPath = "";
				// The thumbnail path comes from the media whose guid the track stores, which
				// takeSnapshot sets. With no such media the field stays empty.
				if (!TextUtils.isEmpty(track.getTrackMediaGuid())) {
					Media media = contentStore.getMedia(track.getTrackMediaGuid(), false);
					if (media != null)
						thumbPath = media.getPath();
				}
				
				// The snippet layout read by extractMarkerId and the info-window code: the kind
				// "media", then the photo type value as second token, the thumbnail path, the
				// entered date, an empty field and the trip name, each followed by "_|".
				String snippet = "media" + "_|" + AppConstants.ResourceType.PHOTO.getValue() + "_|" 
				  					+ ((TextUtils.isEmpty(thumbPath) ? "" : thumbPath) + "_|" 
				  					+ track.getEnteredDate() + "_|" + "_|" 
				  					+ (TextUtils.isEmpty(track.getTripName()) ? "" : track.getTripName()) + "_|");
									
				// Anchor values are fractions of the icon's width and height, so the point lands
				// about 52% across and 94% down the image. The end marker sits on the last point
				// and the start marker on the first.
				MarkerOptions endOptions = new MarkerOptions()
						.position(points.get(points.size() - 1))
						.anchor(0.5208333f, 0.9375f)
						.draggable(false)
						.visible(true)
						.snippet(snippet)
						.title(track.getTrackName())
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_end));
								
				pathEndMarker = map.addMarker(endOptions);
				
				MarkerOptions startOptions = new MarkerOptions()
						.position(points.get(0))
						.anchor(0.5208333f, 0.9375f)
						.draggable(false)
						.visible(true)
						.snippet(snippet)
						.title(track.getTrackName())
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_start));
								
				pathStartMarker = map.addMarker(startOptions);
				
				Toast.makeText(activity, activity.getString(R.string.toast_status_add_path_layer, track.getTrackName()), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity, activity.getString(R.string.toast_error_adding_path_layer_no_points), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(activity, activity.getString(R.string.toast_error_adding_path_layer), Toast.LENGTH_LONG).show();
		}
		// The loading dialog opened by the path layer dialog is closed on every branch.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	private void addGeofences() {
		// Reuses the cached PendingIntent, so a later removal by intent matches it.
		geofencePendingIntent = getGeofencePendingIntent();
		// From API 23 location permission is granted at run time, so it is checked here. A missing
		// permission triggers request 147, and onRequestPermissionsResult calls back into this
		// method. Below API 23 it was granted at install, and the request goes straight out.
		if (SystemUtils.isSdkAtLeast23()) {
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				geofencingClient.addGeofences(buildGeofencingRequest(), geofencePendingIntent).addOnSuccessListener(new OnSuccessListener<Void>() {
							@Override
							public void onSuccess(Void aVoid) {
								// Both the success and the failure callback send a local broadcast
								// and clear geofencesPending.
								broadcastGeofenceAdded();
							}
				}).addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(Exception e) {
								broadcastGeofenceError();
							}
				});
			} else {
				Permissions.requestFragmentPermission(thisFragment, 147, 
														Manifest.permission.ACCESS_FINE_LOCATION);
			}
		} else {
			geofencingClient.addGeofences(buildGeofencingRequest(), geofencePendingIntent).addOnSuccessListener(new OnSuccessListener<Void>() {
						@Override
						public void onSuccess(Void aVoid) {
							broadcastGeofenceAdded();
						}
			}).addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							broadcastGeofenceError();
						}
			});
		}
	}
	
	/**
	 * Gets a PendingIntent to send with the request to add or remove Geofences.
	 */
	private PendingIntent getGeofencePendingIntent() {
		// Created once and cached, so each add and remove uses the same PendingIntent.
		if (geofencePendingIntent != null) {
			return geofencePendingIntent;
		}
		Intent intent = new Intent(activity, GeofenceTransitionsBroadcastReceiver.class);
		// Request code 0 with FLAG_UPDATE_CURRENT keeps one system PendingIntent for the receiver
		// and refreshes its extras if it already exists.
		return PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
	 */
	private GeofencingRequest buildGeofencingRequest() {
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		// With both initial triggers set, a geofence fires enter at once if the device is already
		// inside it and exit if it is outside.
		builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT);
		builder.addGeofences(geofences);
		return builder.build();
	}
	
	private void enableMyLocation() {
		boolean gpsEnabled = false;
		// A throwaway provider used only to test availability and the enabled state; it is stopped
		// below.
		LocationProvider locationProvider = new LocationProvider(activity, Looper.myLooper(), false);

		// When location is unavailable, it is turned on through the location settings helper if
		// that settings activity exists, and a toast shows otherwise. gpsEnabled stays false in
		// both cases.
		if (!locationProvider.isAvailable() && (getActivity() != null)) {
			if (LocationUtils.hasLocationSettingsActivity(getActivity())) {
				LocationUtils.setLocationEnabled(activity, true);
			} else {
				String content = activity.getString(R.string.content_gps_location_access);
				Toast.makeText(activity, getString(R.string.content_no_gps, content), Toast.LENGTH_LONG).show();
			}
		} else {
			gpsEnabled = locationProvider.isEnabled();
		}

		locationProvider.stop();

		if (map != null) {
			// Reapplies the stored map type. The default 1 equals GoogleMap.MAP_TYPE_NORMAL.
			int layerId = (int) PreferenceUtils.getLongPreference(activity, "pref_google_map_layer", 1);
			map.setMapType(layerId);
			if (SystemUtils.isSdkAtLeast23()) {
				if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					map.setMyLocationEnabled(gpsEnabled);
					// Without a path the camera goes to a fresh fix; with a path it zooms to the
					// track's bounds.
					if (pathId <= 0) {
						requestCurrentLocation();
					} else
						zoomToTrack();
				} else {
					// Request 140. When it is granted, onRequestPermissionsResult calls
					// enableMyLocation again.
					Permissions.requestFragmentPermission(this, 140, Manifest.permission.ACCESS_FINE_LOCATION);
				}
			} else {
				map.setMyLocationEnabled(gpsEnabled);
			}
			// On phones without a path the info bottom sheet is collapsed to the action-bar
			// height. The cast requires a PathActivity host on phones.
			if ((pathId <= 0) && device.getIsPhone()) {
				// Collapse info bottom sheet
				BottomSheetBehavior infoSheet = BottomSheetBehavior.from(((PathActivity) activity).getBottomSheet());
				infoSheet.setPeekHeight(ViewUtils.getActionBarSize(activity));
				infoSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
			}
		}
		// Runs even when map is null, so the banner still reflects gpsEnabled.
		updateGpsMessage(gpsEnabled);
	}
	
	private void broadcastGeofenceError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("edu.evralix.android.apps.traveler.ACTION_GEOFENCES_ERROR");
		broadcastIntent.addCategory("edu.evralix.android.apps.traveler.CATEGORY_LOCATION_SERVICES");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcastIntent);
		// Cleared after the broadcast, so the next setGeofences call is accepted.
		geofencesPending = false;
	}

	private void broadcastGeofenceAdded() {
		Intent intent = new Intent();
		intent.setAction("edu.evralix.android.apps.traveler.ACTION_GEOFENCES_ADDED");
		intent.addCategory("edu.evralix.android.apps.traveler.CATEGORY_LOCATION_SERVICES");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		geofencesPending = false;
	}
	
	private void showLocationChangeDialog(double latitude, double longitude, long type, String guid) {
		// OK writes the dropped marker's coordinates to the media row on a worker thread. Cancel
		// leaves the stored coordinates unchanged.
		MaterialDialog.SingleButtonCallback callback = new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				saveMediaLocation(latitude, longitude, guid);
			}
		};

		MaterialDialog dialog = DialogHelper.showDialog(activity, -1, -1, R.layout.dialog_location_change,
				R.string.dialog_ok, R.string.dialog_cancel, -1, false, callback, null, null, (Object[]) null);

		// Maps the resource type to its label for the message. A type that matches none of the
		// cases leaves the label empty.
		String mediaType = "";
		if (type == AppConstants.ResourceType.AUDIO.getValue()) {
			mediaType = activity.getString(R.string.content_audio);
		} else if (type == AppConstants.ResourceType.PHOTO.getValue()) {
			mediaType = activity.getString(R.string.content_photo);
		} else if (type == AppConstants.ResourceType.SKETCH.getValue()) {
			mediaType = activity.getString(R.string.content_sketch);
		} else if (type == AppConstants.ResourceType.TEXT_NOTE.getValue()) {
			mediaType = activity.getString(R.string.content_note);
		} else if (type == AppConstants.ResourceType.MAP_MARKER.getValue()) {
			mediaType = activity.getString(R.string.content_marker);
		} else if (type == AppConstants.ResourceType.VIDEO.getValue()) {
			mediaType = activity.getString(R.string.content_video);
		}

		if (dialog.getCustomView() != null) {
			ViewUtils.setTextById(dialog.getCustomView(), R.id.location_change_message,
					activity.getString(R.string.dialog_location_change_message, mediaType));
		}

		dialog.show();
	}
	
	private boolean isLocationVisible(Location location) {
		if (location == null || map == null)
			return false;
		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		// True only when the location lies inside the map's visible bounds. It is false when there
		// is no location or no map.
		return map.getProjection().getVisibleRegion().latLngBounds.contains(latLng);
	}
	
	/**
	 * Synchronized together with pauseDataListener and registerDataListener, the two methods that
	 * replace dataManager.
	 */
	private synchronized boolean isDataReady() {
		return (dataManager != null) && dataManager.isReady();
	}
	
	private boolean updateCurrentLocation(Location location) {
		// Returns true only on the first fix after having none. For example, null then A gives
		// true, A then B gives false, and B then null gives false, after which a new fix gives
		// true again.
		boolean firstFix = (currentLocation == null) && (location != null);
		currentLocation = location;
		return firstFix;
	}
	
	private void updateGpsMessage(boolean gpsEnabled) {
		// getString needs an attached fragment, so nothing is shown or hidden while the fragment
		// is detached.
		if ((getActivity() == null) || !isAdded())
			return;

		String message = null;
		boolean dataIsReady = isDataReady();
		// While data is not ready, message stays null and the banner is hidden, whatever the GPS
		// state.
		if (dataIsReady) {
			if (!gpsEnabled) {
				message = getString(R.string.content_gps_disabled,
						getString(LocationUtils.hasLocationSettingsActivity(getActivity()) ? 
								  R.string.content_gps_google_location_settings : R.string.content_gps_location_access));
			} else {
				boolean freshLocation = false;
				boolean accurateLocation = false;
				if (currentLocation != null) {
					freshLocation = !LocationUtils.isStale(currentLocation);
					// A fix counts as accurate only if it reports an accuracy strictly below the
					// threshold. With a threshold of 50, an accuracy of 50 shows the better-signal
					// message and 49 hides the banner.
					accurateLocation = currentLocation.hasAccuracy() && (currentLocation.getAccuracy() < accuracyThreshold);
				}

				// Having no fix at all counts as not fresh, so the wait-for-signal message shows.
				if (!freshLocation) {
					message = getString(R.string.content_gps_wait_for_signal);
				} else if (!accurateLocation) {
					message = getString(R.string.content_gps_wait_for_better_signal);
				}
			}
		}
		if (message == null) {
			messageView.setVisibility(View.GONE);
		} else {
			messageView.setText(message);
			messageView.setVisibility(View.VISIBLE);

			// The banner opens location settings only when GPS is off. With GPS on, any earlier
			// click listener is removed.
			if (gpsEnabled) {
				messageView.setOnClickListener(null);
			} else {
				messageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = null;
						if (LocationUtils.hasLocationSettingsActivity(getActivity())) {
							// The Google location settings screen is used when the device has it,
							// and the platform location source settings otherwise.
							intent = new Intent("com.google.android.gsf.GOOGLE_LOCATION_SETTINGS");
						} else {
							intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						}
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				});
			}
		}
	}
	
	@SuppressLint("InflateParams")
	private void setupMap(GoogleMap gm) {
		if (gm != null) {
			mapPaused = false;

			map = gm;
			// The built-in my-location button and zoom controls are turned off. 10-inch tablets
			// get buttons from the layout through setupMapButtons instead.
			map.getUiSettings().setMyLocationButtonEnabled(false);
			map.getUiSettings().setZoomControlsEnabled(false);
			map.getUiSettings().setMapToolbarEnabled(true);

			// Phones and 7-inch tablets pad the top by the action bar and the bottom by the info
			// sheet's peek height, so camera moves and bounds fit the area those do not cover.
			if (device.getIsPhone() || device.getIs7InchTablet()) {  // Smaller than 10" tablet
				int actionBarHeight = ViewUtils.getActionBarSize(activity);
				int keyline1 = (int) activity.getResources().getDimension(R.dimen.keyline_1);
				// The peek height dimension in pixels is converted to whole dp, truncating, and
				// then back to pixels through ViewUtils.dpToPx.
				int sheetPeekHeight = ViewUtils.dpToPx(activity.getResources(),
													   (int) (activity.getResources()
																		  .getDimension(R.dimen.info_bottom_sheet_peek) /
													   activity.getResources().getDisplayMetrics().density));
				map.setPadding(keyline1, actionBarHeight, keyline1, sheetPeekHeight);
			} else {
				int keyline1 = (int) activity.getResources().getDimension(R.dimen.keyline_1_half);
				// 10-inch tablets keep 176 dp free at the bottom.
				int sheetPeekHeight = ViewUtils.dpToPx(activity.getResources(), 176);
				map.setPadding(keyline1, keyline1, keyline1, sheetPeekHeight);
			}

			map.setIndoorEnabled(true);
			map.setInfoWindowAdapter(new MapPathFragment.MarkerInfoWindowAdapter());
			map.setOnMarkerClickListener(this);
			map.setOnInfoWindowClickListener(this);
			map.setOnMarkerDragListener(markerDragListener);
			map.setOnMapLongClickListener(longClickListener);
			// With a custom source, the my-location layer shows only what moveCameraToLocation
			// passes to locationListener.
			map.setLocationSource(locationSource);
			map.setOnCameraMoveStartedListener(cameraMoveListener);
			// The camera starts at the default center at zoom 17 until a location or a track moves
			// it.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(MapDefaults.defaultCenter(activity), 17));

			int layerId = (int) PreferenceUtils.getLongPreference(activity, "pref_google_map_layer", 1);
			map.setMapType(layerId);
			// Inflated without a parent, which is the lint warning suppressed on this method.
			// MarkerInfoWindowAdapter reuses this view.
			infoWindowView = activity.getLayoutInflater().inflate(R.layout.container_map_info_window, null, false);
			if (device.getIs10InchTablet())
				setupMapButtons();
		}
	}

	private void setupMapButtons() {
		ImageButton myLocationButton = (ImageButton) rootView.findViewById(R.id.map_my_location);
		myLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestCurrentLocation();
			}
		});

		ImageButton layersButton = (ImageButton) rootView.findViewById(R.id.map_layers);
		layersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The default of -1 when no type is stored becomes "no checked row" in
				// showMapLayerOptions.
				int checkedIndex = (int) PreferenceUtils.getLongPreference(activity, "pref_google_map_layer", -1);
				showMapLayerOptions(checkedIndex);
			}
		});
	}
	
	private void showMapContent() {
		// Content needs the map, and onMapReady calls this method again once it exists.
		if (map == null) {
			return;
		}
		// The source screen decides where the DataManager comes from and how pathId is settled. In
		// multi-pane, a recording path id above -1 replaces pathId. In the path activity,
		// listening starts at once only when pathId is -1 or below. For any other source, only
		// 10-inch tablets load, taking a TripMultiPaneActivity host and the recording id once data
		// is ready.
		switch (source) {
		case TripMultiPaneActivity:
			dataManager = ((TripMultiPaneActivity) activity).getDataManager();
			if (SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key) > -1) {
				pathId = SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key);
			}
			dataManager.loadPath(pathId);
			break;
		case PathActivity:
			dataManager = ((PathActivity) activity).getDataManager();
			dataManager.loadPath(pathId);
			if (pathId <= -1)
				registerDataListener();
			break;
		default:
			if (device.getIs10InchTablet()) {
				dataManager = ((TripMultiPaneActivity) activity).getDataManager();
				if (isDataReady())
					pathId = SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key);
				dataManager.loadPath(pathId);
			}
			break;
		}

		// Without a path, the map is wiped, the main overlay is reset through checkServerPurchase,
		// and the camera follows a new fix.
		if (pathId <= 0) {
			map.clear();
			checkServerPurchase();
			keepLocationVisible = true;
			requestCurrentLocation();
		}

		// May be null when no track has this id; the camera and overlay code check for that.
		currentTrack = contentStore.findTrackById(pathId);

		enableMyLocation();

		// Set up geofence receiver
		LocalBroadcastManager.getInstance(activity).registerReceiver(geofenceReceiver, geofenceFilter);
		// Overlay tracking is on only while the DataManager is not ready.
		overlayRenderer.setTrackingEnabled(!isDataReady());

		// When following with a known location and ready data, the camera animates there and
		// listening starts now. Otherwise the camera goes to the track and devices other than
		// phones listen at once. On phones, listening starts only through zoomToTrack, when it
		// falls back or when its zoom finishes.
		if (keepLocationVisible && (currentLocation != null) && isDataReady()) {
			moveCameraToLocation(true);
			registerDataListener();
		} else {
			moveCameraToTrack();
			if (!device.getIsPhone())
				registerDataListener();
		}
	}

	private void clearMap() {
		// The layer preference is reset to the normal map type before the confirmation, so it is
		// reset even when the dialog is not shown or is cancelled.
		PreferenceUtils.setLongPreference(activity, "pref_google_map_layer", GoogleMap.MAP_TYPE_NORMAL);
		// The confirmation appears only when data is not ready. Otherwise nothing happens besides
		// the preference reset.
		if (!isDataReady()) {
			MaterialDialog.SingleButtonCallback callback = new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					// Resets the second-layer track id, so onPathReloaded stops reloading that
					// layer.
					SettingsPrefs.setLongSetting(activity, R.string.map_path_overlay_key, -1);
					contentStore.deleteAllTracks();
					// Geofence rows for the current trip-person link are deleted, and
					// geofenceManager is asked to remove geofences by the same PendingIntent that
					// added them.
					contentStore.deleteGeofences(PreferenceUtils.getStringPreference(activity,
																					 "pref_trip_to_person_guid",
																					 ""));
					geofenceManager.removeByIntent(MapPathFragment.this.getGeofencePendingIntent());
					pathOverlayRenderer.clear();
					map.clear();
					refreshTrackData();
				}
			};
			DialogHelper.showDialog(activity, -1, R.string.dialog_confirm_clear_map, R.string.dialog_ok,
					R.string.dialog_cancel, false, callback, null, new Object[0]).show();
		}
	}
	
	private void showMediaMarkerOptions(final MediaToTripPerson person, final Marker marker) {
		// The stored link for the signed-in user decides whether a reminder exists.
		MediaToTripPerson existing = contentStore.getMediaForUser(login.getUserGuid(), person.media.getMediaGuid());
		hasReminder = false;
		if (existing != null) {
			SimpleGeofence geofence = contentStore.findSimpleGeofenceByGuid(existing.getSimpleGeofenceGuid());
			// A reminder is active while enteredDate plus expirationDuration is still in the
			// future. For example, a reminder entered at 1,000,000 ms with a 3,600,000 ms duration
			// counts until 4,600,000 ms.
			hasReminder = (geofence != null) && (geofence.getExpirationDuration() + geofence.getEnteredDate() > DateTimeUtils.currentUtcMillis());
		}
		MaterialDialog.ListCallback callback = new MaterialDialog.ListCallback() {
			@Override
			public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
				// Row 0 hands the media to the host through PathLayerListener. Row 1 removes the
				// reminder when hasReminder is set and opens ReminderDialog otherwise. hasReminder
				// is a field, so it holds the value computed when the newest options dialog
				// opened.
				switch (position) {
					case 0: pathLayerListener.onPathLayerSelected(person.media.getMediaGuid(), person.media.getMediaTypeId(), position); break;
					case 1: if (marker.isInfoWindowShown())
								marker.hideInfoWindow();
							if (hasReminder)
								removeGeofence(existing);
							else 
								new ReminderDialog().show(activity, person);
							break;
				}
			}
		};
		// The array is chosen by hasReminder, so row 1 reads as add or remove to match what it
		// will do.
		DialogHelper.showChoiceDialog(activity, -1,
				hasReminder ? R.array.marker_options_remove_reminder : R.array.marker_options_add_reminder, callback, null).show();
	}
	
	private void showMapLayersDialog() {
		String[] layers = activity.getResources().getStringArray(R.array.media_view_layers);

		if (getContext() == null) {
			return;
		}

		MaterialDialog.SingleButtonCallback viewMediaCallback = new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				// Row 0 turns "pref_view_trip" on. Any other row, or -1 when no row was ever
				// picked, turns it off. The data is then refreshed.
				PreferenceUtils.setBooleanPreference(activity, "pref_view_trip", (selectedMediaLayer == 0));
				refreshTrackData();
			}
		};
		MaterialDialog.ListCallbackSingleChoice callback = new MaterialDialog.ListCallbackSingleChoice() {
			@Override
			public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
				// alwaysCallSingleChoiceCallback reports every tap, so the field holds the last
				// row touched before OK.
				selectedMediaLayer = which;
				return true;
			}
		};
		MaterialDialog mediaLayerDialog = new MaterialDialog.Builder(getContext())
									.title(R.string.dialog_media_layer_options)
									.positiveText(R.string.dialog_ok)
								  	.negativeText(R.string.dialog_cancel)
								  	.typeface(typeface, typeface)
								  	.items(layers)
								  	.alwaysCallSingleChoiceCallback()
								  	.itemsCallbackSingleChoice(-1, callback)
								  	.onPositive(viewMediaCallback)
									.build();
		mediaLayerDialog.setCanceledOnTouchOutside(false);
		mediaLayerDialog.show();
	}
	
	private void showPathLayerDialog() {
		if (getContext() == null) {
			return;
		}
		if ((tracks != null) && !tracks.isEmpty()) {
			// Reset so that OK with no row picked just closes the loading dialog.
			selectedTrackIndex = -1;
			String[] pathNames = new String[tracks.size()];
			for (int i = 0; i < tracks.size(); i++) {
				// Each row reads "track name (trip name)" in the order of tracks, so the picked
				// index indexes tracks directly.
				pathNames[i] = tracks.get(i).getTrackName() + " (" + tracks.get(i).getTripName() + ")";
			}
			
			MaterialDialog.SingleButtonCallback addLayerCallback = new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					// This loading dialog stays up until addPathLayer closes it after the task
					// finishes.
					progressDialog = DialogHelper.showConfirmDialog(activity, -1, R.string.dialog_loading, false);
					progressDialog.show();
					
					if (selectedTrackIndex >= 0) {
						// Stores the chosen track id so onPathReloaded can rebuild the same layer.
						// The task gets pathId for listOtherTracks and the chosen id to look for.
						SettingsPrefs.setLongSetting(activity, R.string.map_path_overlay_key, tracks.get(selectedTrackIndex).getId());
						new PathLoadTask(MapPathFragment.this, contentStore, login.getUserGuid(),
								tracks.get(selectedTrackIndex).getId(), pathId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			};
			MaterialDialog.ListCallbackSingleChoice callback = new MaterialDialog.ListCallbackSingleChoice() {
				@Override
				public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
					selectedTrackIndex = which;
					return true;
				}
			};
			MaterialDialog pathDialog = new MaterialDialog.Builder(getContext())
									.title(R.string.dialog_add_path_layer)
									.positiveText(R.string.dialog_ok)
								  	.negativeText(R.string.dialog_cancel)
								  	.typeface(typeface, typeface)
								  	.items(pathNames)
								  	.alwaysCallSingleChoiceCallback()
								  	.itemsCallbackSingleChoice(-1, callback)
								  	.onPositive(addLayerCallback)
									.build();
			pathDialog.setCanceledOnTouchOutside(false);
			pathDialog.show();
		} else {
			Toast.makeText(activity, activity.getString(R.string.toast_error_no_paths), Toast.LENGTH_LONG).show();
		}
	}
	
	private void showPlaceMarkerOptions(final Place place, final Marker marker) {
		Place stored = contentStore.getPlace(place.getPlaceId());
		hasReminder = false;
		if (stored != null) {
			SimpleGeofence geofence = contentStore.findSimpleGeofenceByGuid(stored.getSimpleGeofenceGuid());
			// Uses the same active-reminder rule as the media options, here through the stored
			// place row.
			hasReminder = (geofence != null) && (geofence.getExpirationDuration() + geofence.getEnteredDate() > DateTimeUtils.currentUtcMillis());
		}
		MaterialDialog.ListCallback callback = new MaterialDialog.ListCallback() {
			@Override
			public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
				// Row 0 adds or removes a reminder, as in the media options. Row 1 opens the
				// dialer with the stored phone number, or shows a toast when there is none.
				// ACTION_DIAL only pre-fills the number, so no call permission is needed.
				switch (position) {
					case 0: if (marker.isInfoWindowShown())
								marker.hideInfoWindow();
							if (hasReminder)
								removeGeofence(stored);
							else 
								new ReminderDialog().show(activity, place);
							break;
					case 1: if (!TextUtils.isEmpty(place.getPhone())) {
								Uri number = Uri.parse("tel:" + place.getPhone());
								Intent dial = new Intent(Intent.ACTION_DIAL, number);
								activity.startActivity(dial);
							} else {
								Toast.makeText(activity, R.string.toast_error_no_phone, Toast.LENGTH_LONG).show();
							}
							break;
				}
			}
		};
		DialogHelper.showChoiceDialog(activity, -1,
				hasReminder ? R.array.place_options_remove_reminder : R.array.place_options_add_reminder, callback, null).show();
	}
	
	private void showPlaceSearchDialog() {
		final String[] placeTypes = activity.getResources().getStringArray(R.array.place_types);
		
		MaterialDialog.SingleButtonCallback searchCallback = new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				// A search runs only with a network connection and either a keyword or a category.
				if (SystemUtils.isNetworkConnected(activity)
						&& (!TextUtils.isEmpty(keywordEdit.getText().toString())
								|| (placeTypeIndex > -1))) {
					StringBuilder typesBuilder = new StringBuilder();
					
					// The category row maps to its sub-type array, joined with "|". For example,
					// row 4 with sub-types a, b and c gives "a|b|c". Row numbers must follow the
					// order of R.array.place_types, and any other row adds no types.
					if (placeTypeIndex > -1) {
						String[] subTypes = null;
						switch (placeTypeIndex) {
							// Entertainment
							case 0: subTypes = activity.getResources().getStringArray(R.array.place_types_entertainment);
									break;
							// Government
							case 1: subTypes = activity.getResources().getStringArray(R.array.place_types_government);
									break;
							// Health
							case 2: subTypes = activity.getResources().getStringArray(R.array.place_types_health);
									break;
							// Landmarks
							case 3: subTypes = activity.getResources().getStringArray(R.array.place_types_landmarks);
									break;
							// Restaurants
							case 4: subTypes = activity.getResources().getStringArray(R.array.place_types_restaurant);
									break;
							// Services
							case 5: subTypes = activity.getResources().getStringArray(R.array.place_types_service);
									break;
							// Shopping
							case 6: subTypes = activity.getResources().getStringArray(R.array.place_types_shopping);
									break;
							// Travel
							case 7: subTypes = activity.getResources().getStringArray(R.array.place_types_travel);
									break;
							default: break;
						}
						if (subTypes != null) {
							for (int i = 0; i < subTypes.length; i++) {
								if (i > 0)
									typesBuilder.append("|");
								typesBuilder.append(subTypes[i]);
							}
						}
					}
					
					// Reset so that the next search starts without a category.
					placeTypeIndex = -1;
					
					// Searches around currentLocation; PlacesSearchTask substitutes fixed
					// coordinates when it is null.
					new PlacesSearchTask(MapPathFragment.this, currentLocation, keywordEdit.getText().toString(),
											typesBuilder.toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					// A missing network is reported ahead of a missing keyword or category.
					Toast.makeText(activity, (!SystemUtils.isNetworkConnected(activity)
							? R.string.toast_error_finding_places : R.string.toast_error_place_search), Toast.LENGTH_LONG).show();
				}
			}
		};
		MaterialDialog dialog = DialogHelper.showDialog(activity, R.string.dialog_places_search, -1, R.layout.dialog_places_search,
				R.string.dialog_ok, R.string.dialog_cancel, -1, true, searchCallback, null, null, (Object[]) null);

		if (dialog.getCustomView() != null) {
			RecyclerView placeRecycler = (RecyclerView) dialog.getCustomView().findViewById(R.id.place_type_list);
			placeRecycler.setHasFixedSize(true);
			RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
			placeRecycler.setLayoutManager(layoutManager);
			RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
			placeRecycler.setItemAnimator(animator);
			final SingleChoiceAdapter adapter = new SingleChoiceAdapter(placeTypes, R.layout.simple_list_item_single_choice);
			adapter.setOnItemClickListener(new SingleChoiceAdapter.OnItemClickListener() {
				
				@Override
				public void onItemClick(View itemView, int position) {
					adapter.setSelectedPosition(position);
					// Every row is rebound, so only the new selection shows as checked.
					adapter.notifyItemRangeChanged(0, placeTypes.length);
					placeTypeIndex = position;
				}
			});
			placeRecycler.setAdapter(adapter);
		}

		if (dialog.getCustomView() != null) {
			ViewUtils.setTextById(dialog.getCustomView(), R.id.category_header, activity.getString(R.string.dialog_optional_category));
			keywordEdit = (EditText) dialog.getCustomView().findViewById(R.id.edit_keyword);
			// Posted so it runs after the dialog is laid out, hiding any soft keyboard opened for
			// the keyword field.
			keywordEdit.postDelayed(new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(keywordEdit.getWindowToken(), 0);
					}
				}
			}, 1);
		}

		dialog.show();
	}
	
	private void moveCameraToTrack() {
		if ((map == null) || (currentTrack == null)) {
			return;
		}

		// A track with fewer than two points has no bounds, so the camera shows the default center
		// at the minimum zoom.
		if (currentTrack.getNumPoints() < 2) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(MapDefaults.defaultCenter(activity), map.getMinZoomLevel()));
		} else {
			if (mapView == null) {
				return;
			} else {
				// pathLoaded stops repeated zooms; once set, it stays true for the fragment's
				// life.
				if (!pathLoaded) 
					zoomToTrack();
			}
		}
	}

	private void moveCameraToLocation(final boolean animate) {
		if (this.activity != null) {
			// The camera must be changed on the UI thread, so the work is posted there.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checked inside the runnable because the fragment may pause or lose its map
					// before the runnable runs.
					if (!isResumed() || (map == null) || (locationListener == null) || (currentLocation == null))
						return;

					// Updates the my-location dot whether or not the camera moves.
					locationListener.onLocationChanged(currentLocation);
					// The camera moves when asked to animate, or when following and the location
					// has left the screen. Zoom and tilt are raised to at least 17 and 45 and kept
					// if already higher, so zoom 15 becomes 17 and zoom 18 stays 18.
					if (animate || (keepLocationVisible && !isLocationVisible(currentLocation))) {
						CameraPosition position = new CameraPosition.Builder()
								.target(new LatLng(currentLocation.getLatitude(),currentLocation.getLongitude())) 
								.zoom(map.getCameraPosition().zoom > 17.0f ? map.getCameraPosition().zoom : 17.0f)
								.tilt(map.getCameraPosition().tilt > 45.0f ? map.getCameraPosition().tilt : 45.0f)
								.bearing(currentLocation.getBearing())
								.build();
					
						map.animateCamera(CameraUpdateFactory.newCameraPosition(position), new GoogleMap.CancelableCallback() {
							@Override
							public void onFinish() { }
							
							@Override
							public void onCancel() { }
						});
					}
				}
			});		
		}
	}
	
	private void zoomToTrack() {
		// Without a drawable track, this falls back to a fresh fix and starts listening for data.
		if ((map == null) || (currentTrack == null)
			|| (currentTrack.getNumPoints() < 2)
			|| (mapView == null)) {

			requestCurrentLocation();
			registerDataListener();
			return;
		}
		
		TripStatistics trackStats = currentTrack.getTripStatistics();
		// The bounds come as integers. A span of zero or less, or at least 180000000 in latitude
		// or 360000000 in longitude, is rejected, and the method returns without zooming or
		// registering.
		int latSpan = trackStats.getTop() - trackStats.getBottom();
		int lngSpan = trackStats.getRight() - trackStats.getLeft();
		if (latSpan <= 0  || latSpan >= 180000000 ||
				lngSpan <= 0 || lngSpan >= 360000000) {
			return;
		}
		LatLng southWest = new LatLng(trackStats.getBottomDegrees(), trackStats.getLeftDegrees());
		LatLng northEast = new LatLng(trackStats.getTopDegrees(), trackStats.getRightDegrees());
		LatLngBounds bounds = LatLngBounds.builder().include(southWest).include(northEast).build();
		// Marks the zoom as done, so moveCameraToTrack does not repeat it.
		pathLoaded = true;
		Toast.makeText(activity, "Loading path...", Toast.LENGTH_SHORT).show();
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		
		// The size-aware overload fits the bounds into the screen size with 32 px of padding,
		// which also works before the MapView has been laid out.
		CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, displayMetrics.widthPixels, displayMetrics.heightPixels, 32);
		map.animateCamera(update, new GoogleMap.CancelableCallback() {
			@Override
			public void onFinish() {
				// The data listener is registered only once the animation finishes; a cancelled
				// animation registers nothing.
				registerDataListener();
			}
			
			@Override
			public void onCancel() { }
		});
	}

	public void takeSnapshot() {
		GoogleMap.SnapshotReadyCallback snapshotCallback = new GoogleMap.SnapshotReadyCallback() {
			Bitmap snapshot;
			boolean failed = false;
			String mediaGuid = UUID.randomUUID().toString();
			
			@Override
			public void onSnapshotReady(Bitmap snapshotBitmap) {
				// A snapshot is stored only while a current track exists, as that track's preview
				// image.
				if (currentTrack != null) {
					snapshot = snapshotBitmap;
					try {
						String normalizedPath = FileUtils.getNormalizedPath(AppConstants.ResourceType.RESOURCE, mediaGuid, AppConstants.FileExtension.PNG);
						FileOutputStream photoOS = new FileOutputStream(normalizedPath);
						// PNG is lossless, so the quality value of 90 has no effect.
						snapshot.compress(Bitmap.CompressFormat.PNG, 90, photoOS);
						photoOS.close();

						final String mediaTripPersonGuid = PreferenceUtils.getStringPreference(activity, "pref_trip_to_person_guid", "");
						
						Media media = new Media();
						media.setDeleted(false);
						media.setEnteredDate(DateTimeUtils.currentUtcMillis());
						media.setDateTaken(DateTimeUtils.currentUtcMillis());
						media.setDateTakenTimeZone(DateTimeUtils.getDefaultZone().getID());
						// Coordinates are set only from a valid last fix; otherwise the media
						// keeps its defaults.
						if (LocationUtils.isValidLocation(lastLocation)) {
							media.setLatitude(lastLocation.getLatitude());
							media.setLongitude(lastLocation.getLongitude());
						}
						media.setMediaTitle(activity.getString(R.string.content_untitled_hint));
						media.setMediaGuid(mediaGuid);
						media.setMediaTypeId(AppConstants.ResourceType.PATH_PREVIEW.getValue());
						media.setOwnerUserGuid(login.getUserGuid());
						media.setPath(normalizedPath);
						media.setUploadToSQL(true);
						
						// The file size recorded is the length of a JPEG re-encoding of the saved
						// image, not of the PNG file on disk.
						byte[] thumbBytes = MediaUtils.bitmapToJpegBytes(MediaUtils.loadBitmap(activity, Uri.fromFile(new File(normalizedPath))));
						if (thumbBytes != null) {
							media.setFileSize(thumbBytes.length);
						}
						
						// The insert returns a content Uri whose last path segment is the new row
						// id.
						media.setId(Long.parseLong(contentStore.insertMedia(media).getLastPathSegment()));
						
						// Links the new media to the current trip-person with the owner type.
						MediaToTripPerson mediaLink = new MediaToTripPerson();
						mediaLink.setDeleted(false);
						mediaLink.setEnteredDate(DateTimeUtils.currentUtcMillis());
						mediaLink.setMediaGuid(mediaGuid);
						mediaLink.setMediaToTripPersonGuid(UUID.randomUUID().toString());
						mediaLink.setTripToPersonGuid(mediaTripPersonGuid);
						mediaLink.setTypeId(AppConstants.ResourceType.OWNER.getValue());
						mediaLink.setUploadToSQL(true);
						contentStore.insertMediaToTripPerson(mediaLink);
						TravelerIntents.scanMediaFile((Context) activity, normalizedPath);
						
					} catch (Exception e) {
						e.printStackTrace();
						failed = true;
					}
					// Only a fully successful save points the track at the preview. After a
					// failure, the rows and files written before the error remain.
					if (!failed) {
						currentTrack.setTrackMediaGuid(mediaGuid);
						contentStore.updateTrack(currentTrack, true);
					}
				}
			}
		};
		if (map != null) {
			map.snapshot(snapshotCallback);
		}
	}

	private void refreshOverlays() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// dataManager is null after onPause; in that case only the dialog is closed.
				if (dataManager == null) {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
					return;
				}
				dataManager.refreshTracks();
				if ((map != null) && (currentTrack != null)) {
					// pathId 0 rebuilds from an empty overlay and an empty polyline list. Other
					// ids redraw on top of the existing polylines and mark the overlay as built.
					if (pathId == 0) {
						overlayRenderer.clear();
						overlayNeedsRebuild = true;
						
						polylines.clear();
						overlayRenderer.drawPaths(map, polylines, currentTrack.getTripStatistics(), true);
					} else {
						overlayRenderer.drawPaths(map, polylines, currentTrack.getTripStatistics(), true);
						overlayNeedsRebuild = false;
					}
					if ((progressDialog != null) && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} else if (currentTrack == null) {
					// With no track only markers are drawn, and this branch also closes the
					// progress dialog.
					overlayRenderer.drawMarkers(map);
					overlayNeedsRebuild = false;

					if ((progressDialog != null) && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}
		});
	}

	/*
	 * Listen to long presses, showing a dialog to add a marker at the pressed location.
	 */
	private GoogleMap.OnMapLongClickListener longClickListener = new GoogleMap.OnMapLongClickListener() {

		@Override
		public void onMapLongClick(LatLng location) {
			MarkerEditDialog markerDialog = new MarkerEditDialog();
			// The marker editor receives pathId, so the new media belongs to the current path.
			markerDialog.showMarkerEditorAt(activity, R.string.dialog_add_marker, "", pathId, AppConstants.Action.NEW_MEDIA, location);
		}
	};
	
	/*
	 * Listen to marker drag events, offering to update the associated Media's coordinates.
	 */
	private GoogleMap.OnMarkerDragListener markerDragListener = new GoogleMap.OnMarkerDragListener() {
		@Override
		public void onMarkerDragEnd(Marker marker) {
			// The second snippet token is the media guid. A marker with no matching media link
			// gets an error toast instead of the dialog.
			String mediaGuid = extractMarkerId(marker.getSnippet());
			MediaToTripPerson mediaPerson = contentStore.getMediaForUser(login.getUserGuid(), mediaGuid);
			if (mediaPerson != null) {
				showLocationChangeDialog(marker.getPosition().latitude, marker.getPosition().longitude,
						mediaPerson.media.getMediaTypeId(), mediaPerson.media.getMediaGuid());
				// Recenters on the drop point, raising zoom and tilt to at least 17 and 45.
				CameraPosition position = new CameraPosition.Builder()
										.target(new LatLng(marker.getPosition().latitude,marker.getPosition().longitude)) 
										.zoom((map.getCameraPosition().zoom > 17.0f) ? map.getCameraPosition().zoom : 17.0f)
										.tilt((map.getCameraPosition().tilt > 45.0f) ? map.getCameraPosition().tilt : 45.0f)
										.build();
				map.animateCamera(CameraUpdateFactory.newCameraPosition(position));
			} else {
				Toast.makeText(activity, R.string.toast_error_updating_location, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onMarkerDrag(Marker marker) { }

		@Override
		public void onMarkerDragStart(Marker marker) {
			if (marker.isInfoWindowShown())
				marker.hideInfoWindow();
		}
	};
	
	/*
	 * Listen to starting map moves, collapsing the info panel on phone devices and cancelling
	 * the keepLocationVisible flag.
	 */
	private GoogleMap.OnCameraMoveStartedListener cameraMoveListener = new GoogleMap.OnCameraMoveStartedListener() {
		@Override
		public void onCameraMoveStarted(int pReason) {
			if (device.getIsPhone()) {
				// On phones the host is assumed to be a PathActivity for the bottom sheet cast.
				BottomSheetBehavior infoSheet = BottomSheetBehavior.from(((PathActivity) activity).getBottomSheet());
				if (infoSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
					infoSheet.setPeekHeight(ViewUtils.getActionBarSize(activity));
					infoSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
				}
			}
			// Here following stops only when the current location has left the visible area.
			if (isResumed() && keepLocationVisible && (currentLocation != null)) {
				if (!isLocationVisible(currentLocation)) {
					keepLocationVisible = false;
				}
			}
		}
	};
	
	private LocationSource locationSource = new LocationSource() {
		@Override
		public void activate(OnLocationChangedListener pListener) {
			// The map calls activate when its my-location layer turns on; the listener is kept for
			// moveCameraToLocation.
			locationListener = pListener;
		}

		@Override
		public void deactivate() {
			locationListener = null;
		}
	};

	private void saveMediaLocation(final double latitude, final double longitude, final String mediaGuid) {
		// Reset before the thread starts, so the toast reports this save's result.
		saveFailed = false;
		Runnable saveMediaTask = new Runnable() {
			@Override
			public void run() {
				try {
					Media media = contentStore.getMedia(mediaGuid, false);
					if (media != null) {
						media.setLatitude(latitude);
						media.setLongitude(longitude);
						media.setUpdatedDate(DateTimeUtils.currentUtcMillis());
						media.setUploadToSQL(true);
						contentStore.updateMedia(media, true);
					} else {
						saveFailed = true;
					}
				} catch (Exception e) {
					saveFailed = true;
					e.printStackTrace();
				} finally {
					// Posted from finally, so a toast appears after a success, a missing row or an
					// exception alike.
					activity.runOnUiThread(locationUpdateToast);
				}
			}

		};
		// Runs off the UI thread because it reads and writes the content store.
		new Thread(null, saveMediaTask, "saveMediaInfo").start();
	}
	
	private void removeGeofence(final Object target) {
		// Reset before the thread starts, so the toast reports this removal's result.
		removeFailed = false;
		Runnable removeMediaTask = new Runnable() {
			@Override
			public void run() {
				try {
					String simpleGeofenceGuid = null;
					// Clears the link on the media link row or the place row, then deletes the
					// geofence it referred to.
					if (target instanceof MediaToTripPerson) {
						MediaToTripPerson mTP = (MediaToTripPerson) target;
						simpleGeofenceGuid =  mTP.getSimpleGeofenceGuid();
						mTP.setSimpleGeofenceGuid("");
						contentStore.updateMediaToTripPerson(mTP, true);
					} else if (target instanceof Place) { 
						Place place = (Place) target;
						simpleGeofenceGuid =  place.getSimpleGeofenceGuid();
						place.setSimpleGeofenceGuid("");
						contentStore.updatePlace(place);
					} 
					SimpleGeofence geofence = contentStore.findSimpleGeofenceByGuid(simpleGeofenceGuid);
					// The geofence is marked deleted, passed to geofenceManager.removeByIds as its
					// row id in string form, and then deleted from storage. A missing row throws
					// here, which counts as a failure.
					geofence.setDeleted(true);
					List<String> deleteList = new ArrayList<>();
					deleteList.add(Long.toString(geofence.getId()));
					geofenceManager.removeByIds(deleteList);
					contentStore.deleteGeofence(geofence);
				} catch (Exception e) {
					removeFailed = true;
					e.printStackTrace();
				} finally {
					// Posted from finally, so the outcome toast appears in each case.
					activity.runOnUiThread(geofenceRemoveToast);
				}
			}

		};
		new Thread(null, removeMediaTask, "removeGeofence").start();
	}

	private final Runnable geofenceRemoveToast = new Runnable() {
		/**
		 * Puts up a toast indicating the success or failure of the removal transaction.
		 */
		@Override
		public void run() {
			Toast.makeText(activity, (removeFailed ? R.string.toast_error_removing_geofence :
									   R.string.toast_status_remove_geofence), Toast.LENGTH_LONG).show();
		}
	};

	private final Runnable locationUpdateToast = new Runnable() {
		/**
		 * Puts up a toast indicating the outcome of the location update.
		 */
		@Override
		public void run() {
			if (saveFailed) {
				Toast.makeText(activity, activity.getString(R.string.toast_error_updating_location),
						Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(activity, activity.getString(R.string.toast_status_update_location), Toast.LENGTH_LONG)
				.show();
		}
	};

	private String extractMarkerId(String markerSnippet)  {
		try {
			String marker = markerSnippet.trim();
			// Pattern.quote makes "_|" a literal separator; unquoted, "|" would act as regex
			// alternation. For example, "place_|abc_|x" gives "abc". A null snippet, or one
			// without a separator, throws and yields null.
			String[] tokens = marker.split(Pattern.quote("_|"));
			return tokens[1];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private void readArguments(Bundle state) {
		// The preference id comes first; a recording path id other than -1 replaces it.
		pathId = PreferenceUtils.getLongPreference(activity, "pref_track_id", -1);
		boolean trackIntent = (SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key) != -1);
		if (trackIntent) {
			pathId = SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key);
		}
		// Extras come from the intent rebuilt from the fragment arguments; without extras, source
		// is left as it was.
		Intent intent = BaseActivity.intentFromBundle(state);
		Bundle args = intent.getExtras();
		if (args != null) {
			source = (AppConstants.ScreenId) args.getSerializable("edu.evralix.android.apps.traveler.extra.SOURCE");
		}
	}

	public void requestCurrentLocation() {
		// A detached fragment skips the request, because the provider and getString need an
		// activity.
		if ((getActivity() == null) || !isAdded())
			return;

		// One-shot: the provider is stopped on the first fix, which turns following on, becomes
		// currentLocation and animates the camera.
		final LocationProvider locationProvider = new LocationProvider(getActivity(), Looper.myLooper(), true);
		if (!locationProvider.isAvailable()) {
			String content = getString(LocationUtils.hasLocationSettingsActivity(getActivity()) ?
					R.string.content_gps_google_location_settings : R.string.content_gps_location_access);
			Toast.makeText(getActivity(), getString(R.string.content_no_gps, content), Toast.LENGTH_LONG).show();
			locationProvider.stop();
		} else {
			locationProvider.start(new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					locationProvider.stop();
					keepLocationVisible = true;
					updateCurrentLocation(location);
					moveCameraToLocation(true);
				}
			});
		}
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (!TextUtils.isEmpty(marker.getSnippet())) {
			// Place markers reset the info window to a placeholder with a spinner and download the
			// photo in the background. PhotoLoadTask then calls showThumbnail, which re-shows the
			// window. The photo comes from the photo reference when present and from the place
			// icon URL otherwise.
			if (marker.getSnippet().startsWith("place")) {
				progressView = (ProgressBar) infoWindowView.findViewById(R.id.progress);
				thumbnailView = (ImageView) infoWindowView.findViewById(R.id.thumbnail);
				thumbnailView.setImageResource(R.drawable.media_placeholder_photo);
				thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				progressView.setVisibility(View.VISIBLE);
				
				String placeId = extractMarkerId(marker.getSnippet());
				Place place = contentStore.getPlace(placeId);
				if (place != null) {
					String photoReference = TextUtils.isEmpty(place.getPhotoReference()) ? place.getIcon() : 
									PlacesApi.buildPhotoUrl(place.getPhotoReference());
					new PhotoLoadTask(this, photoReference.trim()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} else {
				// Media markers and other markers with a snippet show their window at once.
				marker.showInfoWindow();
			}
		}
		// Returning false keeps the map's default handling, which centers on the marker and opens
		// its info window.
		return false;
	}
	
	@Override
	public void onInfoWindowClick(Marker marker) {
		// Dispatches on the snippet's first token; the second token looks up the media link or the
		// place.
		String markerId = extractMarkerId(marker.getSnippet());
		if (marker.getSnippet().startsWith("media")) {
			MediaToTripPerson person = contentStore.getMediaForUser(login.getUserGuid(), markerId);
			if (person != null) {
				showMediaMarkerOptions(person, marker);
			}
		} else if (marker.getSnippet().startsWith("place")) {
			final Place place = contentStore.getPlace(markerId);
			if (place != null) {
				showPlaceMarkerOptions(place, marker);
			}
		}
	}
	
	/**
	 * Draws whole custom info windows from the shared infoWindowView and records the marker for
	 * showThumbnail.
	 */
	private class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(Marker marker) {
        	// No snippet means no custom window; returning null lets the map fall back.
        	if (TextUtils.isEmpty(marker.getSnippet())) {
        		return null;
        	}
            selectedMarker = marker;
            populateInfoWindow(marker, infoWindowView);
            return infoWindowView;
        }
        
        @Override
        public View getInfoContents(Marker marker) {
        	// Returning null here as well leaves markers without a snippet with the map's default
        	// window.
        	return null;
        }
        
        private void populateInfoWindow(Marker infoWindowMarker, View view) {
    		try {
    			progressView = (ProgressBar) view.findViewById(R.id.progress);
    			thumbnailView = (ImageView) view.findViewById(R.id.thumbnail);
    			progressView.setVisibility(View.GONE);
    			
				if (!TextUtils.isEmpty(infoWindowMarker.getSnippet())) {
					
					String markerId = extractMarkerId(infoWindowMarker.getSnippet());
					
					if (infoWindowMarker.getSnippet().startsWith("media")) {

						MediaToTripPerson person = contentStore.getMediaForUser(login.getUserGuid(), markerId);
						if (person != null) {
							String link = DateTimeUtils.formatDate(person.media.getEnteredDate(), "MMM d, yyyy");
							
							// Picks a placeholder by media type. A type not listed yields 0, which
							// is used only when the media has no file path.
							int placeholderId = (person.media.getMediaTypeId() == AppConstants.ResourceType.AUDIO.getValue()) ?
									R.drawable.media_placeholder_audio : (person.media.getMediaTypeId() == AppConstants.ResourceType.PHOTO.getValue()) ?
									R.drawable.media_placeholder_photo : (person.media.getMediaTypeId() == AppConstants.ResourceType.SKETCH.getValue()) ?
									R.drawable.media_placeholder_sketch : (person.media.getMediaTypeId() == AppConstants.ResourceType.TEXT_NOTE.getValue()) ?
									R.drawable.media_placeholder_note : (person.media.getMediaTypeId() == AppConstants.ResourceType.MAP_MARKER.getValue()) ?
									R.drawable.media_placeholder_marker : (person.media.getMediaTypeId() == AppConstants.ResourceType.VIDEO.getValue()) ?
									R.drawable.media_placeholder_video : 0;
							// A stored file is decoded at 768 for the thumbnail; only media
							// without a path show the placeholder.
							if (!TextUtils.isEmpty(person.media.getPath())) {
								thumbnailView.setImageBitmap(MediaUtils.loadBitmap(activity, Uri.fromFile(new File(person.media.getPath())),
										768));
								thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							} else {
								thumbnailView.setImageResource(placeholderId);
								thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							}
							thumbnailView.setVisibility(View.VISIBLE);
							progressView.setVisibility(View.GONE);
							ViewUtils.setTextById(view, R.id.bubble_title, person.media.getMediaTitle());
							
							ViewUtils.setHtmlTextById(view, R.id.bubble_date, FormatUtils.wrapWithColor(
									activity.getString(R.string.content_date_added_label), "#807f7b"), link);
							
							if (!TextUtils.isEmpty(person.media.getPlacename())) {
								ViewUtils.setHtmlTextById(view, R.id.bubble_placename, FormatUtils.wrapWithColor(
										activity.getString(R.string.content_location_label), "#807f7b"), person.media.getPlacename());
							} else {
								ViewUtils.hideView(view, R.id.bubble_placename);
							}
						}
					} else if (infoWindowMarker.getSnippet().startsWith("place")) {

						Place place = contentStore.getPlace(markerId);
						if (place != null) {

							// Places show their name, hide the path line, and show the address and
							// phone unless they are empty or the literal text "null".
							ViewUtils.setTextById(view, R.id.bubble_title, place.getName());
							
							ViewUtils.hideView(view, R.id.bubble_path);
							
							if (!TextUtils.isEmpty(place.getAddress()) && !place.getAddress().equals("null")) {
								ViewUtils.setTextById(view, R.id.bubble_date, place.getAddress());
							} else {
								ViewUtils.hideView(view, R.id.bubble_date);
							}
							
							if (!TextUtils.isEmpty(place.getPhone()) && !place.getPhone().equals("null")) {
								ViewUtils.setTextById(view, R.id.bubble_placename, place.getPhone());
							} else {
								ViewUtils.hideView(view, R.id.bubble_placename);
							}
						}
					}
				}
				
    		} catch (Exception e) {
    			// Any failure stops the filling and leaves the window with whatever was already
    			// set.
    			e.printStackTrace();
    		}
        }
    }
	
	@Override
	public void onMediaAdded(MediaToTripPerson addedMedia) {
		// DataManager callbacks draw only while the fragment is resumed.
		if (isResumed() && (addedMedia != null))
			overlayRenderer.drawMedia(addedMedia);
	}

	@Override
	public void onMarkersChanged() {
		if (isResumed() && (getActivity() != null)) {
			// The check is repeated inside the runnable because the state can change before it
			// runs. With a track the paths are redrawn; otherwise only the markers are.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isResumed() || (map == null)) return;
					if (currentTrack != null) {
						overlayRenderer.drawPaths(map, polylines, currentTrack.getTripStatistics(), true);
					} else
						overlayRenderer.drawMarkers(map);
				}
			});
		}
	}

	@Override
	public void onPlaceAdded(Place place) {
		if (isResumed() && (place != null))
			overlayRenderer.drawPlace(place);
	}
	
	@Override
	public void onGeofencesChanged() {
		// The fragment's progress dialog is closed first, whether or not the fragment is resumed.
		if ((progressDialog != null) && progressDialog.isShowing())
			progressDialog.dismiss();
		if (isResumed() && (getActivity() != null)) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isResumed() || (map == null)) return;
					if (currentTrack != null) {
						overlayRenderer.drawPaths(map, polylines, currentTrack.getTripStatistics(), true);
					} else
						overlayRenderer.drawMarkers(map);
				}
			});
		}
	}

	@Override
	public void onGeofenceAdded(SimpleGeofence addedGeofence) {
		if (isResumed() && (addedGeofence != null))
			overlayRenderer.drawGeofence(addedGeofence);
	}

	/**
	 * Both value callbacks are ignored and report false.
	 */
	@Override
	public boolean onBooleanChanged(boolean bool) {
		return false;
	}

	@Override
	public boolean onIntChanged(int value) {
		return false;
	}

	/**
	 * Unsubscribes and nulls the reference, so isDataReady turns false and the refresh runnables
	 * return early.
	 */
	public synchronized void pauseDataListener() {
		if (dataManager != null)
			dataManager.unregisterListener(this);
		dataManager = null;
	}
	
	private synchronized void registerDataListener() {
		// The multi-pane source uses TripMultiPaneActivity's manager, and any other source casts
		// the host to PathActivity. It subscribes to the selected track, media, place, geofence,
		// sampled point and location tables.
		if (source == AppConstants.ScreenId.TripMultiPaneActivity) {
			dataManager = ((TripMultiPaneActivity) activity).getDataManager();
		} else {
			dataManager = ((PathActivity) activity).getDataManager();
		}
		dataManager.registerListener(this, EnumSet.of(ContentTable.SELECTED_TRACK, ContentTable.MEDIA_TABLE,
				ContentTable.PLACE_TABLE, ContentTable.SIMPLE_GEOFENCE_TABLE,
				ContentTable.SAMPLED_IN_TRACK_POINTS_TABLE, ContentTable.LOCATION));
	}
	
	/**
	 * Static with a weak reference, so a running task does not keep a destroyed fragment alive;
	 * results reach the fragment only if it still exists.
	 */
	private static class PathLoadTask extends AsyncTask<Void,Void,Void> {

		private WeakReference<MapPathFragment> fragmentRef;
		private ContentQueries contentStore;
		private String userGuid;
		private long trackId, pathId;
		private List<Track> tracks;
		private int selectedIndex = -1;
		private PolylineOptions options;
		private GeoBoundsTracker tracker;

		PathLoadTask(MapPathFragment fragment, ContentQueries cr, String guid, long trackId, long pathId) {
			fragmentRef = new WeakReference<>(fragment);
			contentStore = cr;
			userGuid = guid;
			this.trackId = trackId;
			this.pathId = pathId;
			tracks = new ArrayList<Track>();
		}

		@Override
		protected Void doInBackground(Void... params) {
			ContentQueries.LocationIterator locationIter = null;
			List<LatLng> points = null;
			Location location;
			File trackFile;
			String trackGuid = null;
			
			try {
				if (fragmentRef.get() != null) {
					tracker = new GeoBoundsTracker(fragmentRef.get().getContext());
					
					// Lists tracks through listOtherTracks and finds the chosen track's index and
					// guid. With no match it returns early and options stays null.
					tracks = contentStore.listOtherTracks(userGuid, pathId);
					for (int i = 0; i<tracks.size(); i++) {
						if (trackId == tracks.get(i).getId()) {
							selectedIndex = i;
							trackGuid = tracks.get(i).getTrackGuid();
						}
					}
					
					if (TextUtils.isEmpty(trackGuid))
						return null;
					
					trackFile = PathUtils.getGeoFile(trackGuid);
					
					// A stored geo file for the track is preferred; otherwise the points are read
					// from the track point table.
					if ( (trackFile != null) && trackFile.exists()) {
						locationIter = contentStore.openLocationIterator(trackFile);
					}
					if (locationIter == null) {
						locationIter = contentStore.iterateTrackPoints(trackId, 0 , false,
								ContentQueries.locationFactory);
					}
					points = new ArrayList<>();
					while (locationIter.hasNext()) {
						location = locationIter.next();
						// Invalid points are left out of the polyline and call
						// tracker.clearLocation instead of being drawn.
						if (!LocationUtils.isValidLocation(location)) {
							tracker.clearLocation();
							continue;
						}
						tracker.drawLocation(location);
						points.add(new LatLng(location.getLatitude(), location.getLongitude()));
					}
					locationIter.close();
					// The layer is drawn as a 4 px magenta line.
					options = new PolylineOptions();
					options.addAll(points)
							.width(4)
							.color(Color.MAGENTA);
				}
			} catch (Exception e) {
				// A failure leaves whatever fields had been set, and onPostExecute passes them on
				// anyway.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			MapPathFragment fragment = fragmentRef.get();
			// Runs on the UI thread; showPath then schedules addPathLayer.
			if (fragment != null)
				fragment.showPath(tracks, tracker, options, selectedIndex);
		}
	}
	
	private static class PlacesSearchTask extends AsyncTask<Void,Void,List<Place>> {

		private WeakReference<MapPathFragment> fragmentRef;
		private String keyword;
		private String types;
		private Location location;

		PlacesSearchTask(MapPathFragment fragment, Location location, String keyword, String types) {
			fragmentRef = new WeakReference<>(fragment);
			this.location = location;
			this.keyword = keyword;
			this.types = types;
		}

		@Override
		protected List<Place> doInBackground(Void... params) {
			double latitude, longitude;
			// Without a known location, the search uses fixed fallback coordinates.
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			} else {
				latitude = 40.20379;
				longitude = -85.40804;
			}
			PlacesApi placesApi = new PlacesApi();
			List<Place> places = new ArrayList<>();
			Location placeLocation = new TravelerLocation("");
			placeLocation.setLatitude(latitude);
			placeLocation.setLongitude(longitude);
			// Invalid coordinates skip the network call and return an empty list, which addPlaces
			// reports with a toast.
			places = LocationUtils.isValidLocation(placeLocation)  ?
						placesApi.searchPlaces(latitude, longitude, keyword, types) : places;
			return places;
		}

		@Override
		protected void onPreExecute() {
			// Shows the progress dialog that addPlaces closes.
			if (fragmentRef != null)
				fragmentRef.get().showProgress(R.string.dialog_finding_places);
		}

		@Override
		protected void onPostExecute(List<Place> places) {
			super.onPostExecute(places);
			MapPathFragment fragment = fragmentRef.get();
			if (fragment != null)
				fragment.addPlaces(places);
		}
	}
	
	private static class PhotoLoadTask extends AsyncTask<Void,Void,Bitmap> {

		private WeakReference<MapPathFragment> fragmentRef;
		private String url;

		PhotoLoadTask(MapPathFragment fragment, String url) {
			fragmentRef = new WeakReference<>(fragment);
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			try {
				// An empty URL or a failed download returns null, which showThumbnail turns into
				// the placeholder.
				if (!TextUtils.isEmpty(url)) {
					bitmap = MediaUtils.downloadBitmap(url);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			showBitmap(bitmap);
		}
		
		protected void showBitmap(Bitmap bitmap) {
			MapPathFragment fragment = fragmentRef.get();
			if (fragment != null)
				fragment.showThumbnail(bitmap);
		}
	}

	@Override
	public void onIntentTrackChanged() {
		// Checked before and again inside the runnable, since the fragment can pause in between.
		if (!isResumed())
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isResumed()) return;
				if ((map != null) && (currentTrack != null)) {
					// drawPaths returns true when it rebuilt the overlay, and that clears the
					// rebuild flag.
					boolean resetOverlay = overlayRenderer.drawPaths(map, polylines, currentTrack.getTripStatistics(),
							overlayNeedsRebuild);
					if (resetOverlay)
						overlayNeedsRebuild = false;
					if ((lastLocation != null) && isDataReady()) {
						// The first fix turns following on and animates the camera. Later fixes
						// move the camera only if following is on and the location has left the
						// screen. The GPS banner is then refreshed as enabled.
						boolean firstLocation = updateCurrentLocation(lastLocation);
						if (firstLocation)
							keepLocationVisible = true;

						moveCameraToLocation(firstLocation);
						updateGpsMessage(true);
					}
				}
			}
		});
	}
	
	@Override
	public boolean onAccuracyChanged(int minRequired) {
		// Sets the new accuracy limit that updateGpsMessage uses.
		accuracyThreshold = minRequired;
		return false;
	}
	
	@Override
	public void onTracksChanged() {
		if (isResumed())
			overlayRenderer.refreshAll();
	}

	@Override
	public void onPlacesCleared() {
		if (isResumed())
			overlayRenderer.clearPlaces();
	}

	@Override
	public void onGeofencesCleared() {
		if (isResumed())
			overlayRenderer.clearGeofences();
	}

	@Override
	public void checkServerPurchase() {
		// Forgets the last fix and, while resumed, empties the main overlay and asks for a full
		// rebuild on the next drawPaths.
		lastLocation = null;
		if (isResumed()) {
			overlayRenderer.clear();
			overlayNeedsRebuild = true;
		}
	}

	@Override
	public void setCurrentTrack(Track track) {
		// Only stored here; the next redraw uses it.
		currentTrack = track;
	}

	@Override
	public void onLocationUpdated(Location location) {
		// Stored even while paused, so onIntentTrackChanged can use it later; it is drawn only
		// while resumed.
		lastLocation = location;
		if (isResumed())
			overlayRenderer.drawLocation(location);
	}

	@Override
	public void onLastLocationSet(Location location) {
		// Stored without drawing.
		lastLocation = location;
	}

	@Override
	public void onLocationLost(Location location) {
		if (isResumed())
			overlayRenderer.clearLocation();
	}

	@Override
	public void onPathReloaded() {
		if (isResumed() && (getActivity() != null)) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isResumed() && (map != null)) {
						if (currentTrack != null) {
							overlayRenderer.drawPaths(map, polylines, currentTrack.getTripStatistics(), true);
						} else
							overlayRenderer.drawMarkers(map);
					}

					// A stored second-layer track id above -1 reloads that path layer after each
					// path reload.
					if (SettingsPrefs.getLongSetting(activity, R.string.map_path_overlay_key) > -1) {
						new PathLoadTask(MapPathFragment.this, contentStore, login.getUserGuid(),
								SettingsPrefs.getLongSetting(activity, R.string.map_path_overlay_key), pathId
								).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			});
		}
	}

	public void refreshTrackData() {
		// Follows the same redraw rules as refreshOverlays, but refreshes all data and leaves
		// dialogs alone.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (dataManager == null) return;
				dataManager.refreshAll();
				if ((map != null) && (currentTrack != null)) {
					if (pathId == 0) {
						overlayRenderer.clear();
						
						overlayNeedsRebuild = true;

						polylines.clear();
						overlayRenderer.drawPaths(map, polylines, currentTrack.getTripStatistics(), true);
					} else {
						overlayRenderer.drawPaths(map, polylines, currentTrack.getTripStatistics(), true);
						overlayNeedsRebuild = false;
					}
				} else if (currentTrack == null) {
					overlayRenderer.drawMarkers(map);
					overlayNeedsRebuild = false;
				}
			}
		});
	}

	public void showMapLayerOptions(int checkedLayerId) {
		int checkedIndex;
		
		// Converts a stored GoogleMap map type back to its list position. Terrain is index 3 and
		// hybrid index 2, mirroring setMapLayer. Any other value (-1: none stored) leaves nothing
		// checked.
		switch(checkedLayerId) {
		  case GoogleMap.MAP_TYPE_NORMAL:
			  checkedIndex = 0;
			  break;
		  case GoogleMap.MAP_TYPE_SATELLITE:
			  checkedIndex = 1;
			  break;
		  case GoogleMap.MAP_TYPE_TERRAIN:
			  checkedIndex = 3;
			  break;
		  case GoogleMap.MAP_TYPE_HYBRID:
			  checkedIndex = 2;
			  break;
		  default:
			  checkedIndex = -1;
			  break;
		}
		
		// Show the map settings dialog
		String[] layers = activity.getResources().getStringArray(R.array.map_layers);
		// Returns without a dialog when the fragment is detached.
		final Context context = getContext();
		if (context == null)
			return;

		MaterialDialog.SingleButtonCallback showLayersCallback = new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				Logger.debug("***> showLayersDialog","here");
				// OK stores the position and applies it. With no tap, layerPosition holds the
				// previous pick, which starts at 0.
				PreferenceUtils.setLongPreference(activity, "pref_layer_position", layerPosition);
				setMapLayer(layerPosition);
			}
		};
		// The neutral button clears the map through clearMap.
		MaterialDialog.SingleButtonCallback clearMapCallback = new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				clearMap();
			}
		};

		MaterialDialog.ListCallbackSingleChoice listCallback = new MaterialDialog.ListCallbackSingleChoice() {
			@Override
			public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
				layerPosition = which;
				return true;
			}
		};
		MaterialDialog layerDialog = new MaterialDialog.Builder(context)
				.title(R.string.dialog_map_layers)
				.typeface(typeface, typeface)
				.items(layers)
				.alwaysCallSingleChoiceCallback()
				.itemsCallbackSingleChoice(checkedIndex, listCallback)
				.onPositive(showLayersCallback)
				.onNeutral(clearMapCallback)
				.positiveText(R.string.dialog_ok)
				.negativeText(R.string.dialog_cancel)
				.neutralText(R.string.dialog_clear_map)
				.build();

		layerDialog.setCanceledOnTouchOutside(false);
		layerDialog.show();
	}
	
	private void setMapLayer(int position) {
		int layerId = (int) PreferenceUtils.getLongPreference(activity, "pref_google_map_layer", GoogleMap.MAP_TYPE_NORMAL);
		
		// Positions 0–3 must match the order of R.array.map_layers and stay the inverse of the
		// switch in showMapLayerOptions (2 is hybrid, 3 is terrain). Positions 4–6 open other
		// dialogs. For those, the stored map type stays and is applied to the map again below.
		switch(position) {
		  case 0:
			  layerId = GoogleMap.MAP_TYPE_NORMAL;
			  PreferenceUtils.setLongPreference(activity, "pref_google_map_layer", layerId);
			  break;
		  case 1:
			  layerId = GoogleMap.MAP_TYPE_SATELLITE;
			  PreferenceUtils.setLongPreference(activity, "pref_google_map_layer", layerId);
			  break;
		  case 2:
			  layerId = GoogleMap.MAP_TYPE_HYBRID;
			  PreferenceUtils.setLongPreference(activity, "pref_google_map_layer", layerId);
			  break;
		  case 3:
			  layerId = GoogleMap.MAP_TYPE_TERRAIN;
			  PreferenceUtils.setLongPreference(activity, "pref_google_map_layer", layerId);
			  break;
		  case 4:
			  showMapLayersDialog();
			  break;
		  case 5:
			  // Position 5 shows a progress dialog and starts the track loader. The loader
			  // callback opens the path dialog because showPathAfterLoad is set.
			  progressDialog = DialogHelper.showConfirmDialog(activity, -1, R.string.dialog_retrieving_path_list, false);
			  progressDialog.show();
			  showPathAfterLoad = true;
			  Logger.debug("***> layerListener","here");
			  // initLoader reuses an existing loader with this id and delivers its last result
			  // again, so a second request can open the dialog without reloading.
			  getLoaderManager().initLoader(mListId, null, mPathLoaderCallbacks);
			  break;
		  case 6: showPlaceSearchDialog();
				  break;
		}
		// Applied in each case; for positions 4 to 6 this reapplies the stored type.
		if (map != null) {
			map.setMapType(layerId);
		}
	}
	
	/**
	 * Loader id for the track list.
	 */
	private static final int mListId = 1;
	private LoaderManager.LoaderCallbacks<List<Track>> mPathLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Track>>() {
		
		@Override
		public void onLoadFinished(Loader<List<Track>> loader,
				List<Track> loadedTracks) {
			
			// A non-empty result replaces tracks. The dialog opens only when requested, and the
			// flag is cleared so later deliveries do not reopen it. An empty or null result shows
			// a toast. The progress dialog closes in every case.
			if ((loadedTracks != null) && !loadedTracks.isEmpty()) {
				tracks = loadedTracks;
				Logger.debug("***> mPathLoaderCallback","here");
				if (showPathAfterLoad) {
					showPathLayerDialog();
					showPathAfterLoad = false;
				}
			} else {
				Toast.makeText(activity, R.string.toast_error_no_paths, Toast.LENGTH_LONG).show();
			}
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		
		@Override
		public Loader<List<Track>> onCreateLoader(int id, Bundle args) {
			// Loads the user's tracks with pathId, the same id PathLoadTask passes to
			// listOtherTracks.
			return new TrackLoaders.TrackSearchLoader(activity, contentStore, login.getUserGuid(), pathId);
		}
		
		@Override
		public void onLoaderReset(Loader<List<Track>> loader) {  }
	};
	
	/**
	 * Inner class that uses the fragment's content store, typeface and setGeofences. Its own
	 * activity, geofences and progressDialog fields shadow the fragment's fields of the same
	 * names.
	 */
	private class ReminderDialog {

		private Activity activity;
		private Spinner radiusSpinner, durationSpinner;
		private List<Geofence> geofences;
		private long radius, duration;
		private MaterialDialog dialog, progressDialog = null;
		private Object target;
		/**
		 * Set by the worker thread and read afterwards by showResult.
		 */
		private boolean failed = false;

		/**
		 * Posted from addGeofence's finally, so the result toast appears and the dialog closes in
		 * every outcome.
		 */
		private final Runnable showResult = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, (failed ? R.string.toast_error_adding_geofence :
					  	R.string.toast_status_add_geofence), Toast.LENGTH_LONG).show();
				if ((progressDialog != null) && progressDialog.isShowing())
					progressDialog.dismiss();
			}
		};

		public void show(Activity activity, Object target) {
			this.activity = activity;
			this.target = target;
			MaterialDialog.SingleButtonCallback addCallback = new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					addGeofence();
				}
			};

			dialog = new MaterialDialog.Builder(this.activity)
									.title(R.string.dialog_location_reminder)
									.typeface(typeface, typeface)
									.customView(R.layout.dialog_location_reminder, true)
									.positiveText(R.string.dialog_ok)
									.onPositive(addCallback)
									.build();
			dialog.setCanceledOnTouchOutside(false);

			// Options and values are parallel arrays, and each option is paired with the value at
			// its index. A value array shorter than its option array throws.
			String[] radiusValues = this.activity.getResources().getStringArray(R.array.location_reminder_radius_values);
			String[] radiusOptions = this.activity.getResources().getStringArray(R.array.location_reminder_radius_options);
			String[] durationValues = this.activity.getResources().getStringArray(R.array.location_reminder_duration_values);
			String[] durationOptions = this.activity.getResources().getStringArray(R.array.location_reminder_duration_options);

			if (dialog.getCustomView() != null) {
				radiusSpinner = (Spinner) dialog.getCustomView().findViewById(R.id.edit_radius);
				durationSpinner = (Spinner) dialog.getCustomView().findViewById(R.id.edit_duration);
		
				ViewUtils.setTextById(dialog.getCustomView(), R.id.distance_header, this.activity.getString(R.string.dialog_distance));
				ViewUtils.setTextById(dialog.getCustomView(), R.id.duration_header, this.activity.getString(R.string.dialog_duration));
			}
			
			List<Item> radiusItems = new ArrayList<>();
			int i = 0;
			for (String option : radiusOptions) {
				Item item = new Item();
				item.setOption(option);
				item.setValue(radiusValues[i]);
				radiusItems.add(item);
				i++;
			}

			List<Item> durationItems = new ArrayList<>();
			i = 0;
			for (String option : durationOptions) {
				Item item = new Item();
				item.setOption(option);
				item.setValue(durationValues[i]);
				durationItems.add(item);
				i++;
			}
			ItemSpinnerAdapter adapter = new ItemSpinnerAdapter(this.activity, radiusItems);
			radiusSpinner.setAdapter(adapter);
			radiusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					Item item = (Item) radiusSpinner.getItemAtPosition(position);
					// Parses the item's value string as a long, and a non-numeric value throws
					// NumberFormatException. radius is passed to the geofence as is, and duration
					// becomes its expiration.
					radius = Long.valueOf(item.getValue());
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) { /* Intentional no-op */ }
			});

			adapter = new ItemSpinnerAdapter(this.activity, durationItems);
			durationSpinner.setAdapter(adapter);
			durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					Item item = (Item) durationSpinner.getItemAtPosition(position);
					duration = Long.valueOf(item.getValue());
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) { /* Intentional no-op */ }
			});
			dialog.show();
		}

		private void addGeofence() {
			progressDialog = DialogHelper.showConfirmDialog(activity, -1, R.string.dialog_adding_geofence, false);
			progressDialog.show();
			// A fresh list, so only this reminder is registered.
			geofences = new ArrayList<>();
			
			Runnable addGeofenceTask = new Runnable() {
				@Override
				public void run() {
					try {
						SimpleGeofence geofence = new SimpleGeofence();
						
						String title;
						// The new guid is written both to the media link or place row and to the
						// geofence, which is how the marker options find the reminder later.
						String guid = UUID.randomUUID().toString();
						Double latitude = 0.0, longitude = 0.0;

						// For media, the guid goes to the freshly read link row, and the title,
						// with "<" and ">" stripped, and the coordinates come from the passed
						// media. Places give their name, coordinates and reference. Any other
						// target leaves a null title and 0.0 coordinates.
						if (target instanceof MediaToTripPerson) {
							MediaToTripPerson mTP = (MediaToTripPerson) target;
							MediaToTripPerson mediaToUpdate = contentStore.getMediaToTripPerson(mTP.getMediaToTripPersonGuid(), true);
							if (mediaToUpdate != null) {
								mediaToUpdate.setSimpleGeofenceGuid(guid);
								contentStore.updateMediaToTripPerson(mediaToUpdate , true);
							}
							title = mTP.media.getMediaTitle().replace("<", "").replace(">", "");
							latitude = mTP.media.getLatitude();
							longitude = mTP.media.getLongitude();
							geofence.setTypeId(AppConstants.ResourceType.MEDIA.getValue());
						} else if (target instanceof Place) { 
							Place place = (Place) target;
							Place placeToUpdate = contentStore.getPlace(place.getPlaceId());
							if (placeToUpdate != null) {
								placeToUpdate.setSimpleGeofenceGuid(guid);
								contentStore.updatePlace(placeToUpdate);
							}
							title = place.getName();
							latitude = place.getLatitude();
							longitude = place.getLongitude();
							geofence.setPlaceReference(place.getReference());
							geofence.setTypeId(AppConstants.ResourceType.PLACE.getValue());
						} else {
							title = null;
						}
						geofence.setSimpleGeofenceGuid(guid);
						geofence.setLatitude(latitude);
						geofence.setLongitude(longitude);
						geofence.setTripToPersonGuid(PreferenceUtils.getStringPreference(activity,
																						 "pref_trip_to_person_guid",
																						 ""));
						// Fires on entering and on leaving. Expiration is the chosen duration and
						// enteredDate is now, matching the active-reminder test in the marker
						// options.
						geofence.setTransitionType(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
						geofence.setExpirationDuration(duration);
						geofence.setName(title);
						geofence.setRadius(radius);
						geofence.setEnteredDate(DateTimeUtils.currentUtcMillis());
						
						// The row id from the insert Uri is stored on the object before toGeofence
						// builds the registration from it.
						geofence.setId(Long.parseLong(contentStore.insertGeofence(geofence).getLastPathSegment()));

						geofences.add(geofence.toGeofence());
					
						// If an earlier registration is still pending, setGeofences throws. It is
						// caught here, the inserted SimpleGeofence is deleted, failed is set, and
						// the error toast is shown.
						try {
							setGeofences(geofences);
						} catch (UnsupportedOperationException e) {
							failed = true;
							contentStore.deleteGeofence(geofence);
							e.printStackTrace();
						}
					} catch (Exception e) {
						failed = true;
						e.printStackTrace();
					}
					finally {
						activity.runOnUiThread(showResult);
					}
				}
			};
			new Thread(null, addGeofenceTask, "addGeofence").start();
		}
	}
}
