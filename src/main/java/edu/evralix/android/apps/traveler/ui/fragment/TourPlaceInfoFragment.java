/*
 * Shows the detail screen for one tour place taken from the fragment arguments: a collapsing
 * header with the place photo, contact and description text, a small map with a marker, and a grid
 * of places inside a box around it. onViewCreated sets the order. readArguments fills the place,
 * source and GUID fields. verifyPurchase sets the fixed headers and builds the nearby adapter.
 * checkServerPurchase binds the place and starts the map, and loadNearbyPlaces starts a loader
 * whose callbacks fill that adapter. The photo load derives a header colour with Palette and saves
 * the bitmap so the share menu can attach it, and tapping a nearby place starts
 * TourPlaceInfoActivity for that place.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.TourPlaceLoaders;
import edu.evralix.android.apps.traveler.objects.TourPlace;
import edu.evralix.android.apps.traveler.ui.TourPlaceInfoActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.TourPlaceholderUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.adapters.NearbyPlaceAdapter;
import edu.evralix.android.apps.traveler.util.geo.LocationUtils;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

import java.util.List;

public class TourPlaceInfoFragment extends BaseFragment {
    private static final String TAG8 = Logger.makeLogTag(TourPlaceInfoFragment.class);

    /**
     * Created in verifyPurchase, which runs before loadNearbyPlaces, so the loader callbacks
     * always find an adapter to fill or clear.
     */
    private NearbyPlaceAdapter nearbyAdapter;

    /**
     * Filled by readArguments. Its value is handed to the map-ready callback built in
     * checkServerPurchase.
     */
    private int tourPlacePosition;
    private String organizationGuid;
    /**
     * Sent on with nearby clicks, and used by the tour loader when the screen was opened from
     * TourMapActivity.
     */
    private String tourGuid;
    /**
     * Must be non-null before the nearby loader is created, because onCreateLoader reads its
     * coordinates and GUID without a check.
     */
    private TourPlace tourPlace;
    /**
     * Decides which loader onCreateLoader builds, and is forwarded unchanged to the next screen on
     * a nearby click.
     */
    private AppConstants.ScreenId source;

    /**
     * Set only inside extractPalette, after the photo bitmap is written to the gallery. While it
     * is null, the share item sends text only.
     */
    private Uri shareImageUri;
    /**
     * The organization palette preference cast to int, 0 when unset. It is the default value for
     * both Palette lookups in extractPalette.
     */
    private int paletteColor;
    /**
     * Null until checkServerPurchase finds the map view and again after onDestroyView. The
     * lifecycle methods test it before forwarding calls.
     */
    private MapView placeMap;

    /**
     * Stands in for the host between onDetach and the next onAttach, so checkServerPurchase can
     * call listener.onInfoLoaded without a null check.
     */
    private static TourPlaceInfoListener NO_OP_LISTENER =
            new TourPlaceInfoListener() {
                @Override
                public void onInfoLoaded() {
                    // Empty
                }
            };
    private TourPlaceInfoListener listener = NO_OP_LISTENER;

    private NearbyPlaceAdapter.OnItemClickListener nearbyClickListener
            = new NearbyPlaceAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // getPlace may return null for the tapped position; the click is then ignored.
            TourPlace tour = nearbyAdapter.getPlace(position);
            if (tour != null) {
                // Create a bounding box
                double latDelta = LocationUtils.metersToDegrees(false, tour.getLatitude(), 200);
                double lngDelta = LocationUtils.metersToDegrees(true, tour.getLatitude(), 200);
                double latitudeBottom = tour.getLatitude() - latDelta;
                double latitudeTop = tour.getLatitude() + latDelta;
                double longitudeBottom = tour.getLongitude() - lngDelta;
                double longitudeTop = tour.getLongitude() + lngDelta;

                // The position sent is the index in the nearby grid, not in a tour. The tour GUID
                // and source are passed through so the new screen picks the same kind of nearby
                // loader.
                Intent createIntent = TravelerIntents.createActivityIntent(context, TourPlaceInfoActivity.class);
                createIntent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_PLACE_GUID", tour.getPlaceGuid());
                createIntent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_PLACE_POSITION", position);
                createIntent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_GUID", tourGuid);
                createIntent.putExtra("edu.evralix.android.apps.traveler.extra.LATITUDE_BOTTOM", latitudeBottom);
                createIntent.putExtra("edu.evralix.android.apps.traveler.extra.LATITUDE_TOP", latitudeTop);
                createIntent.putExtra("edu.evralix.android.apps.traveler.extra.LONGITUDE_BOTTOM", longitudeBottom);
                createIntent.putExtra("edu.evralix.android.apps.traveler.extra.LONGITUDE_TOP", longitudeTop);
                createIntent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", source);
                context.startActivity(createIntent);
            }
        }
    };

    /**
     * Packs the arguments into a Bundle under extra keys. readArguments later reads back the
     * place, position, tour GUID and source through BaseActivity.intentFromBundle.
     */
    public static TourPlaceInfoFragment newInstance(TourPlace tourPlace,
                                                    AppConstants.ScreenId source,
                                                    int tourPositon, double latitudeBottom,
                                                    double latitudeTop, long longitudeBottom,
                                                    String tourGuid) {
        TourPlaceInfoFragment fragment = new TourPlaceInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable("edu.evralix.android.apps.traveler.extra.TOUR_PLACE", tourPlace);
        args.putInt("edu.evralix.android.apps.traveler.extra.TOUR_PLACE_POSITION", tourPositon);
        args.putDouble("edu.evralix.android.apps.traveler.extra.LATITUDE", latitudeBottom);
        args.putDouble("edu.evralix.android.apps.traveler.extra.LONGITUDE", latitudeTop);
        args.putLong("edu.evralix.android.apps.traveler.extra.DISTANCE", longitudeBottom);
        args.putString("edu.evralix.android.apps.traveler.extra.TOUR_GUID", tourGuid);
        args.putSerializable("edu.evralix.android.apps.traveler.extra.SOURCE", source);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked, and the share item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the parent. The inherited container field is the root that
        // every later findViewById and ViewUtils call searches.
        this.container = (ViewGroup) inflater.inflate(R.layout.fragment_tour_place_info, container, false);
        this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return this.container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters. Arguments must be read before anything uses tourPlace. The adapter
        // from verifyPurchase must exist before loadNearbyPlaces can deliver results.
        readArguments(getArguments());
        verifyPurchase();
        checkServerPurchase();
        loadNearbyPlaces();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement TourPlaceInfoListener; any other host fails at attach time with
        // a ClassCastException.
        if (!(context instanceof TourPlaceInfoListener)) {
            throw new ClassCastException(context.toString()
                    + " must implement " + TAG8);
        }
        this.listener = (TourPlaceInfoListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Resetting to the no-op listener means a late onInfoLoaded call does not reach a detached
        // activity.
        this.listener = NO_OP_LISTENER;
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView needs the host's lifecycle calls forwarded to it. Here the map is resumed only
        // while a view exists.
        if (placeMap != null) {
            placeMap.onResume();
        }
    }

    @Override
    public void onPause() {
        // The map is paused before the fragment's own pause, the reverse of the resume order.
        if (placeMap != null) {
            placeMap.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (placeMap != null) {
            // Destroying and nulling the map here means onResume on a later view never touches a
            // map from a view that is gone.
            placeMap.onDestroy();
            placeMap = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tour_place, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_share:
                // The subject is built from the place name. The message is built from the place
                // label, the stored title (empty if unset), the name and the description. This
                // needs tourPlace to be non-null.
                String title = PreferenceUtils.getStringPreference(context, "pref_title", "");
                String name = context.getString(R.string.content_share_traveler, tourPlace.getPlaceName());
                String msg = context.getString(R.string.content_value_share_tour_message,
                        context.getString(R.string.content_place),
                        title,
                        tourPlace.getPlaceName(),
                        tourPlace.getPlaceDesc());
                // Attaches the saved photo as an image share when one exists. Otherwise it sends
                // the same text as a plain-text share.
                if (shareImageUri != null) {
                    TravelerIntents.shareMedia(activity, name, msg, AppConstants.MimeType.IMAGE, shareImageUri);
                } else {
                    TravelerIntents.shareMedia(activity, name, msg, AppConstants.MimeType.TEXT, null);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void checkServerPurchase() {
        // With no place, nothing is bound and the map is not started, but the host is still told
        // the info is loaded.
        if (tourPlace != null) {
            final CollapsingToolbarLayout collapsingToolbar =
                    (CollapsingToolbarLayout) container.findViewById(R.id.collapsing_toolbar);
            collapsingToolbar.setTitle(tourPlace.getPlaceName());

            // Without media no photo is requested, and the header keeps its layout colours.
            if (tourPlace.media != null) {
                final View header = container.findViewById(R.id.header_container);
                final ImageView photo = (ImageView) container.findViewById(R.id.photo);
                // The placeholder depends on the place category's GUID, so the category must be
                // set whenever media is.
                Glide.with(this)
                        .load(tourPlace.media.getUrl())
                        .placeholder(TourPlaceholderUtils.getPlaceholderResource(tourPlace.category.getCategoryGuid()))
                        .crossFade()
                        .dontAnimate()
                        .centerCrop()
                        .into(new ImageViewTarget<GlideDrawable>(photo) {
                            @Override
                            protected void setResource(GlideDrawable drawable) {
                                // Shows the image first. It extracts a colour only when none is
                                // stored yet, and then applies whatever colour is stored. Because
                                // extraction runs first, the very first load already tints the
                                // header, the toolbar scrim and the status bar scrim.
                                showDrawable(drawable);
                                if (!hasPaletteBackground()) {
                                    extractPalette(drawable);
                                }
                                if (tourPlace.media.getPaletteBackground() != 0) {
                                    header.setBackgroundColor(tourPlace.media.getPaletteBackground());
                                    collapsingToolbar.setContentScrimColor(tourPlace.media.getPaletteBackground());
                                    collapsingToolbar.setStatusBarScrimColor(tourPlace.media.getPaletteBackground());
                                }
                            }

                            private boolean hasPaletteBackground() {
                                return tourPlace.media.getPaletteBackground() != 0;
                            }

                            private void showDrawable(GlideDrawable drawable) {
                                photo.setImageDrawable(drawable.getCurrent());
                            }

                            private void extractPalette(GlideDrawable drawable) {
                                // Only bitmap-backed drawables can be read for Palette. Anything
                                // else leaves the colour and the share image unset.
                                if (!(drawable.getCurrent() instanceof GlideBitmapDrawable)) {
                                    return;
                                }
                                Bitmap bitmap = ((GlideBitmapDrawable) drawable.getCurrent()).getBitmap();
                                if (bitmap != null) {
                                    // The bitmap is saved each time a colour is extracted, which
                                    // happens only while the media has no stored colour.
                                    shareImageUri = MediaUtils.saveBitmapToGallery(context, bitmap);
                                    Palette palette = Palette.from(bitmap).generate();
                                    // Takes the vibrant colour and falls back to the muted one. If
                                    // the vibrant lookup returns the default, that is treated as
                                    // no vibrant swatch. For example, with a default of 0 and no
                                    // vibrant swatch, the muted colour is tried. If that is also
                                    // missing, 0 is stored and the next load extracts again.
                                    int paletteColor = palette.getVibrantColor(TourPlaceInfoFragment.this.paletteColor);
                                    if (paletteColor == TourPlaceInfoFragment.this.paletteColor) {
                                        paletteColor = palette.getMutedColor(TourPlaceInfoFragment.this.paletteColor);
                                    }
                                    tourPlace.media.setPaletteBackground(paletteColor);
                                }
                            }
                        });
            }

            ViewUtils.setTextById(container, R.id.place_name, tourPlace.getPlaceName());
            // The address, phone and website rows are revealed only when their values are
            // non-empty.
            if (!TextUtils.isEmpty(tourPlace.getAddress())) {
                ViewUtils.showView(container, R.id.address_container);
                ViewUtils.setTextById(container, R.id.address, tourPlace.getAddress());
            }
            if (!TextUtils.isEmpty(tourPlace.getPhone())) {
                ViewUtils.showView(container, R.id.phone_container);
                ViewUtils.setTextById(container, R.id.phone, tourPlace.getPhone());
            }
            if (!TextUtils.isEmpty(tourPlace.getWebsite())) {
                ViewUtils.showView(container, R.id.website_container);
                ViewUtils.setTextById(container, R.id.website, tourPlace.getWebsite());
            }

            if (!TextUtils.isEmpty(tourPlace.getPlaceSummary())) {
                // The summary holds literal backslash-n pairs rather than newlines. For example,
                // "Open\nDaily" written with a real backslash becomes "Open<br />Daily" before
                // HTML rendering.
                ViewUtils.setHtmlTextById(container, R.id.place_summary, "", tourPlace.getPlaceSummary().replace("\\n", "<br />"));
            }

            if (!TextUtils.isEmpty(tourPlace.getPlaceDesc())) {
                ViewUtils.setTextById(
                        container,
                        R.id.place_desc_header,
                        context.getString(R.string.content_about));
                // The description uses real newline characters, which become HTML line breaks
                // here.
                ViewUtils.setHtmlTextById(container, R.id.place_desc, "", tourPlace.getPlaceDesc().replace("\n", "<br />"));
            }

            // onCreate must reach the MapView before getMapAsync. Null is passed, so no saved map
            // state is restored.
            placeMap = (MapView) container.findViewById(R.id.place_map);
            if (placeMap != null) {
                placeMap.onCreate(null);
                placeMap.getMapAsync(createMapReadyCallback(tourPlace, tourPlacePosition));
            }
        }
        // Called whether or not a place was bound.
        listener.onInfoLoaded();
    }

    private OnMapReadyCallback createMapReadyCallback(final TourPlace place,
                                                      final int position) {
        return new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Initializes the maps library before BitmapDescriptorFactory is used for the
                // marker icon. The camera then centres on the place at zoom 17.
                MapsInitializer.initialize(context);
                LatLng latLng = new LatLng(place.getLatitude(), place.getLongitude());
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17F));
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
                // The anchor is given as fractions of the icon's width and height, so that point
                // of the icon sits on the place's coordinates.
                googleMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .anchor(0.27083334F, 0.8958333F)
                        .visible(true)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_photo))
                        .title(place.getPlaceName()));
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        };
    }

    private void loadNearbyPlaces() {
        LoaderManager loaderManager = getLoaderManager();
        // Loader 28 belongs to this fragment's LoaderManager. initLoader reuses an existing loader
        // with that id instead of starting a new one.
        loaderManager.initLoader(28, null, loaderCallbacks);
    }

    private LoaderManager.LoaderCallbacks<List<TourPlace>> loaderCallbacks
            = new LoaderManager.LoaderCallbacks<List<TourPlace>>() {
        @Override
        public Loader<List<TourPlace>> onCreateLoader(int id, Bundle args) {
            //  Create a bounding box
            double latitudeDelta = LocationUtils.metersToDegrees(false, tourPlace.getLatitude(), 200);
            double longitudeDelta = LocationUtils.metersToDegrees(true, tourPlace.getLatitude(), 200);
            double latitudeBottom = tourPlace.getLatitude() - latitudeDelta;
            double latitudeTop = tourPlace.getLatitude() + latitudeDelta;
            double longitudeBottom = tourPlace.getLongitude() - longitudeDelta;
            double longitudeTop = tourPlace.getLongitude() + longitudeDelta;

            // Coming from TourMapActivity, nearby places are limited to the current tour. Any
            // other source searches the whole organization. Both loaders receive the current
            // place's GUID.
            if (source.equals(AppConstants.ScreenId.TourMapActivity)) {
                return new TourPlaceLoaders.TourPlaceTourLoader(
                        context,
                        login.getLoginGuid(),
                        tourGuid,
                        latitudeBottom,
                        latitudeTop,
                        longitudeBottom,
                        longitudeTop,
                        tourPlace.getPlaceGuid());
            } else {
                return new TourPlaceLoaders.TourPlaceListLoader(
                        context,
                        login.getLoginGuid(),
                        organizationGuid,
                        latitudeBottom,
                        latitudeTop,
                        longitudeBottom,
                        longitudeTop,
                        tourPlace.getPlaceGuid());
            }
        }

        @Override
        public void onLoadFinished(Loader<List<TourPlace>> loader, List<TourPlace> fonts) {
            // A null or empty result leaves the grid empty and shows the empty-list message
            // instead.
            if (fonts != null && !fonts.isEmpty()) {
                nearbyAdapter.setPlaces(fonts);
            } else {
                ViewUtils.setTextById(container, R.id.empty_nearby_list_message,
                        context.getString(R.string.empty_nearby_place_list_message));
            }
        }

        @Override
        public void onLoaderReset(Loader<List<TourPlace>> loader) {
            // Clears the adapter so it holds no data from a loader that has been reset.
            nearbyAdapter.clear();
        }
    };

    private void readArguments(Bundle args) {
        // These come from preferences rather than arguments. The organization GUID defaults to an
        // empty string and the palette colour to 0.
        organizationGuid = PreferenceUtils.getStringPreference(context, "pref_organization_guid", "");
        paletteColor = (int) PreferenceUtils.getLongPreference(context, "pref_organization_palette", 0L);

        // If the rebuilt intent carries no extras, the place, source and GUID fields stay null,
        // and code that uses them without checks will fail.
        Intent callingIntent = BaseActivity.intentFromBundle(args);
        Bundle extras = callingIntent.getExtras();
        if (extras != null) {
            tourPlacePosition = extras.getInt("edu.evralix.android.apps.traveler.extra.TOUR_PLACE_POSITION");
            tourGuid = extras.getString("edu.evralix.android.apps.traveler.extra.TOUR_GUID");
            tourPlace = extras.getParcelable("edu.evralix.android.apps.traveler.extra.TOUR_PLACE");
            source = (AppConstants.ScreenId) extras.getSerializable("edu.evralix.android.apps.traveler.extra.SOURCE");
        }
    }

    private void verifyPurchase() {
        // The cast requires the host to be TourPlaceInfoActivity; the toolbar is made transparent
        // over the header image.
        if (getActivity() != null) {
            ((TourPlaceInfoActivity)getActivity()).getToolbar().setBackgroundColor(ContextCompat.getColor(context , R.color.transparent));
        }
        ViewUtils.setTextById(container, R.id.map_header, context.getString(R.string.content_location));
        ViewUtils.setTextById(container, R.id.map_view_note, context.getString(R.string.content_place_map_hint));
        ViewUtils.setTextById(container, R.id.nearby_header, context.getString(R.string.content_nearby_places));
        nearbyAdapter = new NearbyPlaceAdapter();
        nearbyAdapter.setOnItemClickListener(nearbyClickListener);

        RecyclerView list = (RecyclerView) container.findViewById(R.id.nearby_list);
        // With nested scrolling off, the grid does not scroll on its own and moves with the
        // screen's scrolling container.
        list.setNestedScrollingEnabled(false);
        list.setHasFixedSize(true);
        // The column count comes from an integer resource, and the span lookup gives every item
        // exactly one column.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, context.getResources().getInteger(R.integer.nearby_media_per_row));
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        list.setLayoutManager(gridLayoutManager);
        list.setAdapter(nearbyAdapter);
    }

    /**
     * Implemented by the host activity and called once checkServerPurchase finishes.
     */
    public interface TourPlaceInfoListener {
        void onInfoLoaded();
    }
}
