/*
 * Shows one map marker for each path the loader returns for the signed-in user, or for an empty
 * user GUID when nobody has signed in. Two inputs arrive on their own: the GoogleMap from
 * getMapAsync and the path list from the loader. Each is stored in a field and then calls
 * showTracks, which draws only once both are present. The MapView gets every lifecycle callback
 * forwarded by hand, and its state is saved in a nested bundle that onCreateView reads back.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.TrackLoaders;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;

import java.util.List;

/**
 * Map tab of FitActivity: one marker per recorded path of the user, at the centre of the path's
 * bounds, titled with the path name and the trip name; the camera fits all of them.
 */
public class FitMapFragment extends BaseFragment implements OnMapReadyCallback {

    private MapView mapView;
    private GoogleMap map;
    private List<Track> tracks;

    private final LoaderManager.LoaderCallbacks<List<Track>> loaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<Track>>() {
        @Override
        public Loader<List<Track>> onCreateLoader(int id, Bundle args) {
            return new TrackLoaders.TrackListLoader(activity, contentStore,
                    login == null ? "" : login.getUserGuid());
        }

        @Override
        public void onLoadFinished(Loader<List<Track>> loader, List<Track> data) {
            tracks = data;
            showTracks();
        }

        @Override
        public void onLoaderReset(Loader<List<Track>> loader) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        container = (ViewGroup) inflater.inflate(R.layout.fragment_fit_map, parent, false);
        mapView = (MapView) container.findViewById(R.id.map);
        // Reads back the bundle that onSaveInstanceState stored under mapViewSaveState; it is null
        // on first creation.
        mapView.onCreate(savedInstanceState == null ? null : savedInstanceState.getBundle("mapViewSaveState"));
        MapsInitializer.initialize(activity.getApplicationContext());
        mapView.getMapAsync(this);
        return container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Started after onCreateView so the views exist even if a cached result is delivered at
        // once; after recreation initLoader reconnects to the same loader and delivers its last
        // list again.
        getLoaderManager().initLoader(1, null, loaderCallbacks);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setMapToolbarEnabled(false);
        showTracks();
    }

    /** Draws the loaded paths once both the map and the paths are there; paths without points are left out. */
    private void showTracks() {
        if (map == null || tracks == null) {
            return;
        }
        // Removes the markers of an earlier call, so a reload or a late onMapReady does not draw
        // them twice.
        map.clear();
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        int count = 0;
        for (Track track : tracks) {
            if (track.getNumPoints() <= 0) {
                continue;
            }
            // Each coordinate is the midpoint of min and max, scaled down by a million through the
            // division by 2E6. For example, a min latitude of 45000000 and a max of 45200000 give
            // 90200000 / 2E6 = 45.1.
            LatLng centre = new LatLng((track.getMinLatitude() + track.getMaxLatitude()) / 2E6,
                    (track.getMinLongitude() + track.getMaxLongitude()) / 2E6);
            map.addMarker(new MarkerOptions().position(centre).title(track.getTrackName()).snippet(track.getTripName()));
            bounds.include(centre);
            count++;
        }
        // With one marker the bounds hold a single point, so northeast is that point, shown at a
        // fixed zoom; with no markers the camera is left where it was.
        if (count == 1) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.build().northeast, 13f));
        } else if (count > 1) {
            int padding = activity.getResources().getDimensionPixelSize(R.dimen.keyline_1);
            // Before layout the view reports size 0, so the display size is used instead; giving
            // an explicit size lets newLatLngBounds run before the map is laid out.
            int width = mapView.getWidth() > 0 ? mapView.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
            int height = mapView.getHeight() > 0 ? mapView.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), width, height, padding));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mapView != null) {
            Bundle mapState = new Bundle();
            mapView.onSaveInstanceState(mapState);
            outState.putBundle("mapViewSaveState", mapState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        // With map null, any later showTracks returns early until a new view's onMapReady sets it
        // again; tracks is kept, so that call draws them again.
        mapView = null;
        map = null;
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Checked because this can be called while no view exists.
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }
}
