/*
 * Shows one preview photo with its title, capture date, description, path, place name and a map of
 * where it was taken. newInstance packs the media guid, position and source screen into the
 * arguments. onViewCreated reads them, calls setupPurchase with the trip guid, finds the views,
 * applies any saved guid, registers a content observer and starts a single-item loader. Each
 * loaded Media is stored in the media field and drawn by showMedia and bindMedia, which read that
 * field as well as their parameters. A change under the preview media URI restarts the same
 * loader, so the screen is drawn again from fresh data. The host must implement MediaListener.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.google.android.gms.maps.MapView;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.contract.PreviewMediaColumns;
import edu.evralix.android.apps.traveler.content.loaders.MediaLoaders;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseMediaFragment;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.ViewUtils;

public class PreviewPhotoFragment extends BaseMediaFragment {

    /**
     * Tag built from this class; in this fragment it only appears in the ClassCastException
     * message for a host without the listener.
     */
    private static final String logTag = Logger.makeLogTag(PreviewPhotoFragment.class);

    private ImageView photoView;
    private CollapsingToolbarLayout toolbarLayout;
    private FrameLayout titleContainer;

    private ContentObserver observer;

    private MaterialDialog progressDialog = null;

    /**
     * Set only from a non-null loader result; bindMedia reads it directly, so it must be set
     * before showMedia is called.
     */
    private Media media = null;
    /**
     * Guid of the item to load, taken from the arguments and then overridden by a saved guid when
     * one exists.
     */
    private String mediaGuid = "";
    /**
     * Position passed to the map callback along with the media item.
     */
    private int mediaPosition = 0;

    public PreviewPhotoFragment() {

    }

    /**
     * The three values are stored under the same keys that readArguments reads back.
     */
    public static PreviewPhotoFragment newInstance(int position, String mediaGuid, AppConstants.ScreenId source) {
        PreviewPhotoFragment fragment = new PreviewPhotoFragment();

        final Bundle args = new Bundle();
        args.putString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
        args.putSerializable("edu.evralix.android.apps.traveler.extra.SOURCE", source);
        args.putInt("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION", position);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        container = (ViewGroup) inflater.inflate(R.layout.fragment_photo_edit, parent, false);
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Arguments are read first because setupPurchase and the loader depend on tripGuid and
        // mediaGuid. restoreState comes after readArguments, so a guid from saved state wins over
        // the one in the arguments.
        super.onViewCreated(view, savedInstanceState);

        // Get the data from the Activity arguments
        readArguments(getArguments());

        // Set the trip guid
        setupPurchase(tripGuid);

        // Find and set up the views
        findViews();

        // Restore the state
        restoreState(savedInstanceState);

        // Register media observer
        registerObserver();

        // Load the media item
        startMediaLoader();
    }

    @Override
    public void onDestroy() {
        // Remove the dialog if it's showing
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // Unregisters only when registerObserver created an observer and a context is still
        // available.
        if (observer != null && getContext() != null)
            getContext().getContentResolver().unregisterContentObserver(observer);

        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the Activity has implemented the callback interface. If not,
        // it throws an exception
        if (!(context instanceof MediaListener)) {
            // The message names this fragment's log tag so the host missing MediaListener can be
            // found.
            throw new ClassCastException(context.toString() + " must implement " + logTag);
        }
        mediaListener = (MediaListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Falling back to the no-op listener drops the reference to the detached activity.
        mediaListener = emptyListener;
    }

    /**
     * Populate the view with relevant content data
     *
     * @param mediaTitle media title
     * @param mediaDesc  media description
     * @param trackName  track name
     * @param placename  location of media
     */
    private void bindMedia(String mediaTitle, String mediaDesc, String trackName, String placename) {
        // Load the media image
        Glide.with(this)
                .load(media.getPath().startsWith("http") ? media.getPath() : "file://" + media.getPath())
                .placeholder(R.drawable.media_placeholder_photo)
                .crossFade()
                .dontAnimate()
                .centerCrop()
                .signature(new StringSignature(Long.toString(media.getUpdatedDate())))
                .into(photoView);

        // Set the title and date
        ViewUtils.setTextById(container, R.id.media_title, mediaTitle);

        // The capture time comes from the media item and is formatted with month, day, year,
        // 12-hour time and time zone.
        String dateCaptured = DateTimeUtils.formatDate(
                DateTimeUtils.getMediaEpochMillis(media), "MMM d, yyyy h:mm a, z");
        ViewUtils.setTextById(container, R.id.media_date, dateCaptured);

        // Set the description
        if (!TextUtils.isEmpty(mediaDesc)) {
            // The header names the item as a photo when its type id matches PHOTO, and otherwise
            // uses the lowercased location string.
            ViewUtils.setTextById(container, R.id.media_desc_header, activity.getString(R.string.content_value_about_media,
                    (media.getMediaTypeId() == AppConstants.ResourceType.PHOTO.getValue()) ?
                            activity.getString(R.string.content_photo) :
                            activity.getString(R.string.content_location).toLowerCase()));
            // The Java literal matches the two characters backslash and n, so escaped line breaks
            // stored in the text become HTML line breaks, not real newline characters.
            ViewUtils.setHtmlTextById(container, R.id.media_desc, "", mediaDesc.replace("\\n", "<br />"));
        }

        // Set the path name
        if (!TextUtils.isEmpty(trackName)) {
            // The path row is made visible only when a track name exists.
            ViewUtils.showView(container, R.id.path_container);
            ViewUtils.setTextById(container, R.id.path, trackName);
        }

        // Set the place name
        if (!TextUtils.isEmpty(placename)) {
            // The place name row is made visible only when a place name exists.
            ViewUtils.showView(container, R.id.placename_container);
            ViewUtils.setTextById(container, R.id.placename, placename);
        }

        // Hide the audio note
        ViewUtils.hideView(container, R.id.audio_note_container);

        // Set the media item's location
        ViewUtils.setTextById(container, R.id.map_header, activity.getString(R.string.content_location));
        ViewUtils.hideView(container, R.id.map_view_note);
        final MapView mapView = (MapView) container.findViewById(R.id.media_map);
        if (mapView != null) {
            // A MapView must receive onCreate before getMapAsync; null means there is no saved map
            // state.
            mapView.onCreate(null);
            mapView.getMapAsync(createMapCallback(media, mediaPosition, AppConstants.ResourceType.PHOTO.getValue()));
        }
    }

    /**
     * Display the media item's content data
     */
    private void showMedia() {
        if (media != null) {
            // Set the background colors
            if (media.getPaletteText() != 0 &&
                    media.getPaletteBackground() != 0 &&
                    media.getPaletteBackground() != 0x77ffffff) {
                toolbarLayout.setContentScrimColor(media.getPaletteBackground());
                titleContainer.setBackgroundColor(media.getPaletteBackground());
            }

            // Show media data
            bindMedia(
                    media.getMediaTitle(),
                    media.getMediaDesc(),
                    media.getTrackName(),
                    media.getPlacename()
            );

        } else
            Toast.makeText(activity, R.string.toast_error_loading_media, Toast.LENGTH_LONG).show();
    }

    /**
     * Starts the Media Item loader to retrieve content information
     */
    private void startMediaLoader() {
        // initLoader with id 24 reuses an existing loader and redelivers its result, or creates
        // one; the observer restarts the same id.
        getLoaderManager().initLoader(24, null, loaderCallbacks);
    }

    /**
     * Read the Activity's passed-in Intent to get its information
     *
     * @param args Bundle of Activity's passed-in Intent
     */
    private void readArguments(Bundle args) {
        // The arguments bundle is turned into an Intent so the values are read through its extras.
        final Intent intent = BaseActivity.intentFromBundle(args);

        final Bundle extras = intent.getExtras();
        if (extras != null) {
            mediaGuid = extras.getString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID");
            mediaPosition = extras.getInt("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION");

            // The trip guid comes from the extras only when tripGuid is still empty.
            if (TextUtils.isEmpty(tripGuid))
                tripGuid = extras.getString("edu.evralix.android.apps.traveler.extra.TRIP_GUID");
        }
    }

    /**
     * Restore the state of the Activity
     *
     * @param savedInstanceState Bundle containing the Activity's previous state
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A saved guid replaces the one from the arguments.
            mediaGuid = savedInstanceState.getString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID");

        } else {
            // On a first creation the item is cleared, so nothing is shown until the loader
            // delivers.
            media = null;
        }
    }

    /**
     * Creates and registers a service observer for the preview media table
     */
    private void registerObserver() {
        // The null check prevents a second registration when the view is rebuilt.
        if (observer == null) {
            // The Handler binds to the thread running onViewCreated, so onChange runs there.
            observer = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);

                    try {
                        Logger.log("***> Observer", selfChange + "|" + uri.toString());

                        // Restarting builds a new single-item loader and redraws the screen when
                        // it delivers.
                        getLoaderManager().restartLoader(24, null, loaderCallbacks);

                    } catch (Exception e) {
                        // Failures are printed and dropped, so an exception here does not
                        // propagate out of the observer callback.
                        e.printStackTrace();
                    }
                }
            };

            if (getContext() != null)
                getContext().getContentResolver().registerContentObserver(
                        PreviewMediaColumns.contentUri, true, observer);
        }
    }

    /**
     * Loader callbacks
     */
    private LoaderManager.LoaderCallbacks<Media> loaderCallbacks = new LoaderManager.LoaderCallbacks<Media>() {

        @Override
        public Loader<Media> onCreateLoader(int id, Bundle args) {
            // The loader captures mediaGuid when it is created, so a guid changed later is used
            // only after a restart.
            return new MediaLoaders.SingleMediaLoader(activity, contentStore, mediaGuid);
        }

        @Override
        public void onLoadFinished(Loader<Media> loader, Media data) {
            // A null result leaves the current item and views unchanged.
            if (data != null) {
                media = data;

                // Show the media item details on the screen
                showMedia();
            }
        }

        @Override
        public void onLoaderReset(Loader<Media> loader) {
            // Do nothing
        }
    };

    /**
     * Find and set up the views to be used by this Fragment
     */
    private void findViews() {
        photoView = (ImageView) container.findViewById(R.id.photo);
        toolbarLayout = (CollapsingToolbarLayout) container.findViewById(R.id.collapsing_toolbar);
        titleContainer = (FrameLayout) container.findViewById(R.id.title_container);

        // The nearby section is always hidden in this preview.
        ViewUtils.hideView(container, R.id.nearby_container);
    }
}
