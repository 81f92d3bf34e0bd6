/*
 * Shows one tour event in full. newInstance packs the event and its list position into the
 * arguments, and onViewCreated reads them back, then fills the collapsing toolbar, header photo,
 * detail rows and map. Glide loads the header photo asynchronously. When it arrives, its bitmap is
 * saved to the gallery for sharing, and a palette color is stored on the event's media and applied
 * to the header and toolbar scrims. The share action uses the image URI set by that callback, or
 * text only until then. The MapView exists only for a valid event location, and onResume, onPause
 * and onDestroyView forward their lifecycle calls to it.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.TourEvent;
import edu.evralix.android.apps.traveler.ui.TourEventInfoActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.geo.LocationUtils;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

/**
 * Shows information about a single tour event.
 */
public class TourEventInfoFragment extends BaseFragment {
    /**
     * Names this class in the ClassCastException thrown by onAttach.
     */
    private static final String logTag = Logger.makeLogTag(TourEventInfoFragment.class);

    private static Callbacks EMPTY_CALLBACKS = new Callbacks() {
    };

    /**
     * Null until readArguments finds the event in the arguments; checkServerPurchase does nothing
     * while it is null, and the image callback writes a palette color into its media.
     */
    private TourEvent tourEvent;
    /**
     * Read from the arguments, defaulting to 0 when the key is absent, and handed to
     * createMapCallback.
     */
    private int eventPosition;
    private Callbacks callbacks = EMPTY_CALLBACKS;
    /**
     * Fallback color passed to Palette, from a long preference that is 0 when unset; applyPalette
     * also compares results against it to detect a missing swatch.
     */
    private int paletteOrganization;
    /**
     * Stays null until the Glide callback saves a bitmap, and decides between image and text
     * sharing.
     */
    private Uri shareImageUri;
    /**
     * Non-null only from map setup for a valid location until onDestroyView, so every lifecycle
     * forward checks it first.
     */
    private MapView mapView;

    public interface Callbacks {
    }

    /**
     * Stores all values under extra keys; readArguments reads back the event and position through
     * BaseActivity.intentFromBundle.
     */
    public static TourEventInfoFragment newInstance(TourEvent event, AppConstants.ScreenId source, int position, double userLat, double userLon, long distance) {
        TourEventInfoFragment frag = new TourEventInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable("edu.evralix.android.apps.traveler.extra.TOUR_EVENT", event);
        args.putInt("edu.evralix.android.apps.traveler.extra.TOUR_EVENT_POSITION", position);
        args.putDouble("edu.evralix.android.apps.traveler.extra.LATITUDE", userLat);
        args.putDouble("edu.evralix.android.apps.traveler.extra.LONGITUDE", userLon);
        args.putLong("edu.evralix.android.apps.traveler.extra.DISTANCE", distance);
        args.putSerializable("edu.evralix.android.apps.traveler.extra.SOURCE", source);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the share item does not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned
        // view; the container field it fills is the root every later findViewById searches.
        this.container = (ViewGroup) inflater.inflate(R.layout.fragment_tour_event_info, container, false);
        this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this.container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: checkServerPurchase reads tourEvent and paletteOrganization, so the
        // arguments must be read first. setupViews fills the map header and note before
        // checkServerPurchase may hide them.
        readArguments(getArguments());
        setupViews();
        checkServerPurchase();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement Callbacks; otherwise attaching fails at once, naming the host
        // and this class's log tag.
        if (context instanceof Callbacks) {
            callbacks = (Callbacks) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + logTag);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference keeps the detached activity from being held.
        callbacks = EMPTY_CALLBACKS;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        // The MapView does not follow the fragment lifecycle by itself, so pause is forwarded
        // before the fragment's own onPause.
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mapView != null) {
            // Destroyed and nulled so onResume and onPause skip it, and a recreated view sets up a
            // fresh map.
            mapView.onDestroy();
            mapView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tour_event, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The subject and message come from string resources filled with the event title and
        // description; the app name comes from the pref_title preference, which is empty when
        // unset.
        if (id == R.id.menu_share) {
            String appName = PreferenceUtils.getStringPreference(activity, "pref_title", "");
            String subject = activity.getString(R.string.content_share_traveler, tourEvent.getEventTitle());
            String extra = activity.getString(R.string.content_event);
            String message = activity.getString(R.string.content_value_share_tour_message, extra, appName, tourEvent.getEventTitle(), tourEvent.getEventDesc());

            // An image is attached only after the Glide callback has saved a bitmap; before that,
            // or when the drawable held no bitmap, the event is shared as text.
            if (shareImageUri != null) {
                TravelerIntents.shareMedia(activity, subject, message, AppConstants.MimeType.IMAGE, shareImageUri);
            } else {
                TravelerIntents.shareMedia(activity, subject, message, AppConstants.MimeType.TEXT,null);
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fills every view from tourEvent, and does nothing at all when it is null. Optional rows are
     * shown and filled only when their value is non-empty; otherwise they are left as inflated.
     */
    private void checkServerPurchase() {
        if (tourEvent != null) {
            final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) container.findViewById(R.id.collapsing_toolbar);
            collapsingToolbar.setTitle(tourEvent.getEventTitle());

            if (tourEvent.media != null) {
                final View headerContainer = container.findViewById(R.id.header_container);
                final ImageView photo = (ImageView) container.findViewById(R.id.photo);

                // The placeholder shows until the load finishes; the result reaches the anonymous
                // target's setResource instead of being set straight on the view.
                Glide.with(this).load(tourEvent.media.getUrl())
                        .placeholder(R.drawable.ic_placeholder_event)
                        .crossFade()
                        .dontAnimate()
                        .centerCrop()
                        .into(new ImageViewTarget<GlideDrawable>(photo) {
                    @Override
                    protected void setResource(GlideDrawable resource) {
                        showDrawable(resource);

                        // The palette work, including the gallery save, runs only while the media
                        // has no stored color (0); once applyPalette stores one, later deliveries
                        // skip it.
                        if (!hasPaletteBackground()) {
                            applyPalette(resource);
                        }

                        // Checked after applyPalette, so a color stored during this same call is
                        // applied at once; a stored 0 leaves the header and scrims unchanged.
                        if (tourEvent.media.getPaletteBackground() != 0) {
                            headerContainer.setBackgroundColor(tourEvent.media.getPaletteBackground());
                            collapsingToolbar.setContentScrimColor(tourEvent.media.getPaletteBackground());
                            collapsingToolbar.setStatusBarScrimColor(tourEvent.media.getPaletteBackground());
                        }
                    }

                    private boolean hasPaletteBackground() {
                        return (tourEvent.media.getPaletteBackground() != 0);
                    }

                    private void showDrawable(GlideDrawable resource) {
                        photo.setImageDrawable(resource.getCurrent());
                    }

                    private void applyPalette(GlideDrawable resource) {
                        // Only a bitmap drawable yields a bitmap; any other type leaves it null.
                        android.graphics.drawable.Drawable current = resource.getCurrent();
                        Bitmap photoBitmap = (current instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable)
                                ? ((com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable) current).getBitmap() : null;

                        if (photoBitmap != null) {
                            // The returned URI is what onOptionsItemSelected attaches when
                            // sharing.
                            shareImageUri = MediaUtils.saveBitmapToGallery(activity, photoBitmap);

                            android.support.v7.graphics.Palette palette = android.support.v7.graphics.Palette.from(photoBitmap).generate();
                            // getVibrantColor returns the fallback when there is no vibrant
                            // swatch, so equality triggers the muted attempt. For example, with a
                            // fallback F and no vibrant swatch, swatchColor becomes the muted
                            // color, or stays F if that swatch is missing too. A real vibrant
                            // color equal to F also falls through.
                            int swatchColor = palette.getVibrantColor(paletteOrganization);
                            if (swatchColor == paletteOrganization) {
                                swatchColor = palette.getMutedColor(paletteOrganization);
                            }

                            // Storing the color makes hasPaletteBackground true, so the save and
                            // palette steps do not repeat for this media.
                            tourEvent.media.setPaletteBackground(swatchColor);
                        }
                    }
                });
            }

            ViewUtils.setTextById(container, R.id.event_title, tourEvent.getEventTitle());
            ViewUtils.setTextById(container, R.id.event_category, tourEvent.category.getCategoryName());

            // A negative start date hides the date row. Otherwise the row shows the date range in
            // "MMM d, yyyy" form, and " @ " plus the 12-hour time is appended only when the raw
            // time is non-empty and formats to non-empty text.
            if (tourEvent.getStartDate() > -1) {
                String dateTime = DateTimeUtils.formatDateRange(tourEvent.getStartDate(), tourEvent.getEndDate(), "MMM d, yyyy");
                boolean hasTime = !TextUtils.isEmpty(tourEvent.getDateTime());
                boolean hasFormattedTime = hasTime && !TextUtils.isEmpty(DateTimeUtils.formatTime12h(tourEvent.getDateTime()));
                if (hasTime && hasFormattedTime) {
                    dateTime = dateTime + " @ " + DateTimeUtils.formatTime12h(tourEvent.getDateTime());
                }
                ViewUtils.setTextById(container, R.id.event_date, dateTime);
            } else {
                ViewUtils.hideView(container, R.id.event_date);
            }

            if (!TextUtils.isEmpty(tourEvent.getVenue())) {
                ViewUtils.showView(container, R.id.address_container);
                ViewUtils.setTextById(container, R.id.address, tourEvent.getVenue());
            }

            if (!TextUtils.isEmpty(tourEvent.getWebsite())) {
                ViewUtils.showView(container, R.id.website_container);
                ViewUtils.setTextById(container, R.id.website, tourEvent.getWebsite());
            }

            if (!TextUtils.isEmpty(tourEvent.getCost())) {
                ViewUtils.showView(container, R.id.cost_container);
                ViewUtils.setTextById(container, R.id.cost, tourEvent.getCost());
            }

            if (!TextUtils.isEmpty(tourEvent.getAgeRestriction())) {
                ViewUtils.showView(container, R.id.age_container);
                ViewUtils.setTextById(container, R.id.age, tourEvent.getAgeRestriction());
            }

            if (!TextUtils.isEmpty(tourEvent.getEventDesc())) {
                ViewUtils.setTextById(container, R.id.event_desc_header, activity.getString(R.string.content_about));
                // Replaces the two-character sequence backslash-n, not a real newline, with an
                // HTML break so the HTML setter shows line breaks.
                String formattedDesc = tourEvent.getEventDesc().replace("\\n", "<br />");
                ViewUtils.setHtmlTextById(container, R.id.event_desc, "", formattedDesc);
            }

            // The contact block appears if any one of email, name or phone is non-empty; all three
            // are then set, empty ones included.
            if (!TextUtils.isEmpty(tourEvent.getContactEmail()) || !TextUtils.isEmpty(tourEvent.getContactName()) || !TextUtils.isEmpty(tourEvent.getContactPhone())) {
                ViewUtils.showView(container, R.id.contact_container);

                ViewUtils.setTextById(container, R.id.contact_email, tourEvent.getContactEmail());
                ViewUtils.setTextById(container, R.id.contact_name, tourEvent.getContactName());
                ViewUtils.setTextById(container, R.id.contact_phone, tourEvent.getContactPhone());
            }

            // The provider string only labels the Location; the object exists to run
            // LocationUtils.isValidLocation on the event's coordinates.
            Location eventLocation = new Location("event");
            eventLocation.setLatitude(tourEvent.getLatitude());
            eventLocation.setLongitude(tourEvent.getLongitude());

            if (LocationUtils.isValidLocation(eventLocation)) {
                mapView = (MapView) container.findViewById(R.id.place_map);
                // MapView needs onCreate before getMapAsync; a null bundle means no saved map
                // state is restored.
                mapView.onCreate(null);
                mapView.getMapAsync(createMapCallback(tourEvent, eventPosition));
            } else {
                // An invalid location hides the map and also the header and note that setupViews
                // filled earlier.
                ViewUtils.hideView(container, R.id.map_container);
                ViewUtils.hideView(container, R.id.map_header);
                ViewUtils.hideView(container, R.id.map_view_note);
            }
        }
    }

    /**
     * Captures the event and position as finals so the callback can build the map when it runs
     * later.
     */
    private OnMapReadyCallback createMapCallback(final TourEvent tourEvent, final int eventPosition) {
        return new OnMapReadyCallback() {
            private static final float DEFAULT_MAP_ZOOM = 17f;

            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Initializes the Maps API before BitmapDescriptorFactory is used for the marker
                // icon.
                MapsInitializer.initialize(activity);

                // Add a marker for this item and set the camera
                LatLng latLng = new LatLng(tourEvent.getLatitude(), tourEvent.getLongitude());
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_MAP_ZOOM));
                // Turns off the map toolbar, the my-location button and the indoor level picker,
                // leaving a plain map centered on the event.
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);

                // Anchor values are fractions of the icon's width and height, where (0,0) is its
                // top-left corner and (1,1) its bottom-right; the point they select is placed on
                // latLng.
                float xAnchor = 0.27083334f;
                float yAnchor = 0.8958333f;
                googleMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .anchor(xAnchor, yAnchor)
                        .visible(true)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_photo))
                        .title(tourEvent.getEventTitle()));
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        };
    }

    /**
     * Reads the palette fallback first, then the extras of the Intent rebuilt from the arguments.
     * With no extras, tourEvent stays null and eventPosition stays 0.
     */
    private void readArguments(Bundle args) {
        // The long preference is narrowed to int, keeping its low 32 bits, which hold a full ARGB
        // color.
        paletteOrganization = (int) PreferenceUtils.getLongPreference(activity, "pref_organization_palette", 0L);

        Intent intent = BaseActivity.intentFromBundle(args);
        Bundle extras = intent.getExtras();

        if (extras != null) {
            eventPosition = extras.getInt("edu.evralix.android.apps.traveler.extra.TOUR_EVENT_POSITION");
            tourEvent = extras.getParcelable("edu.evralix.android.apps.traveler.extra.TOUR_EVENT");
        }
    }

    /**
     * Casts the host to TourEventInfoActivity, so hosting this fragment elsewhere throws. A
     * transparent toolbar lets the collapsing header photo show through.
     */
    private void setupViews() {
        if (getActivity() != null) {
            ((TourEventInfoActivity) getActivity()).getToolbar()
                    .setBackgroundColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.transparent));
        }

        // Fills the map header and note unconditionally; checkServerPurchase hides them again when
        // the location is invalid.
        ViewUtils.setTextById(container, R.id.map_header, activity.getString(R.string.content_location));
        ViewUtils.setTextById(container, R.id.map_view_note, activity.getString(R.string.content_place_map_hint));
    }
}
