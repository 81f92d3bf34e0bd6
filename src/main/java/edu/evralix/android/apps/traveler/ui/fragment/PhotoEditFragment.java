/*
 * Shows one photo with its details and lets the user edit, rotate, delete or share it with other
 * travelers. onViewCreated reads the arguments and saved state, then starts loaders in a chain:
 * the media loader starts the person-link loader, and that one starts the trip-media and nearby
 * loaders before showing the details. The fields media, mediaToTripPerson, tracks and
 * tripMediaList are shared by the loaders, dialogs and menu handlers, and most actions do nothing
 * useful until the first two are filled. Delete, rotate and share do their work off the UI thread
 * and post the outcome back through onDeleteDone, onRotateDone or handleShareResult.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.fastaccess.datetimepicker.DatePickerFragmentDialog;
import com.fastaccess.datetimepicker.DateTimeBuilder;
import com.google.android.gms.maps.MapView;
import com.thetravelerapp.library.timezonepicker.TimeZonePickerDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.content.contract.MediaColumns;
import edu.evralix.android.apps.traveler.content.contract.MediaToTripPersonColumns;
import edu.evralix.android.apps.traveler.content.loaders.MediaLoaders;
import edu.evralix.android.apps.traveler.content.loaders.MediaLoaders2;
import edu.evralix.android.apps.traveler.content.loaders.TrackLoaders;
import edu.evralix.android.apps.traveler.content.loaders.TripLoaders;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Notification;
import edu.evralix.android.apps.traveler.objects.PaletteBitmap;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.ui.MediaActivity;
import edu.evralix.android.apps.traveler.ui.TripSyncPurchaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseMediaFragment;
import edu.evralix.android.apps.traveler.ui.dialog.AudioNoteDialog;
import edu.evralix.android.apps.traveler.util.AppConstants.Action;
import edu.evralix.android.apps.traveler.util.AppConstants.MimeType;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.AppConstants.ScreenId;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.FormatUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PathUtils;
import edu.evralix.android.apps.traveler.util.Permissions;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.adapters.NearbyMediaAdapter;
import edu.evralix.android.apps.traveler.util.adapters.TrackSpinnerAdapter;
import edu.evralix.android.apps.traveler.util.geo.LocationUtils;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;
import edu.evralix.android.apps.traveler.util.imaging.PaletteBitmapTranscoder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Implementation of Fragment to edit Photo info
 */
public class PhotoEditFragment extends BaseMediaFragment {

    /**
     * LOG_TAG serves as the log tag, as the fragment tag for the date picker dialog, and in the
     * ClassCastException message thrown by onAttach.
     */
    private static final String LOG_TAG = Logger.makeLogTag(PhotoEditFragment.class);

    /**
     * Holds the progress dialog opened by deleteMediaInfo or rotateMedia; onDeleteDone,
     * onRotateDone and onDestroy each dismiss it only if it is still showing.
     */
    private com.afollestad.materialdialogs.MaterialDialog activeDialog = null;

    private com.afollestad.materialdialogs.MaterialDialog deleteDialog;
    /**
     * Assigned in showDeleteDialog only when the delete dialog has a custom view; the delete
     * thread reads its checked state to decide whether the photo and thumbnail files are removed
     * as well as the records.
     */
    private CheckBox confirmDeleteCheckBox;
    private com.afollestad.materialdialogs.MaterialDialog editDialog;
    /**
     * Bound by setupTrackSpinner each time the edit dialog is built, so it always refers to the
     * spinner of the most recent edit dialog.
     */
    private Spinner pathSpinner;
    private com.afollestad.materialdialogs.MaterialDialog shareDialog;

    private EditText titleEdit;
    private EditText descriptionEdit;
    private EditText placenameEdit;
    /**
     * Null until the edit dialog is first built; updateDateTaken returns early while it is null,
     * so a date arriving before the dialog exists is ignored entirely.
     */
    private EditText dateTakenEdit;
    private EditText timezoneEdit;

    private NearbyMediaAdapter nearbyAdapter;

    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView photoView;
    private FrameLayout titleContainer;
    private View photoOverlay;

	/**
	 * Filled by personLoaderCallbacks. While it is null, onPrepareOptionsMenu hides the owner-only
	 * items because typeId stays 0, and onOptionsItemSelected refuses every action with an error
	 * toast.
	 */
	private MediaToTripPerson mediaToTripPerson;

	/**
	 * Stays null until mediaLoaderCallbacks delivers a non-null Media; a null result from a later
	 * reload keeps the previous object.
	 */
	private Media media = null;
    /**
     * Replaced only by non-empty results of loader 9, so an empty reload keeps the previous list
     * and the mediaGuids array built from it.
     */
    private List<MediaToTripPerson> tripMediaList = null;
	private List<Track> tracks = null;
    /**
     * Written by the spinner listener and setupTrackSpinner; saveMediaEdits copies its guid and
     * name into the media, or clears both when it is null or has an empty guid.
     */
    private Track selectedTrack = null;
    private Trip trip;
	/**
	 * Query key for the media, person and trip-media loaders, so readArguments and restoreState
	 * must set it before startLoaders creates them.
	 */
	private String mediaGuid = "";
	private String mediaPath = null;
	/**
	 * Starts at -1; readArguments replaces any value that is not positive with the recording path
	 * setting. trackLoaderCallbacks uses it to find trackGuidValue, and onDeleteDone passes it to
	 * the listener.
	 */
	private long trackId = -1L;
	private String trackGuidValue = null;
    private String savedTitle;
    private String savedDescription;
    private String savedPlacename;
	/**
	 * -1 means no spinner position has been chosen yet; the value is saved in the instance state
	 * and reused when the edit dialog is rebuilt after a restart.
	 */
	private int trackPosition = -1;
    /**
     * Non-empty media guids from tripMediaList, rebuilt by collectMediaGuids after every non-empty
     * trip-media load; showShareDialog preselects the persons whose guid appears here.
     */
    private String[] mediaGuids;
    /**
     * Indexes into tripMediaList of the travelers checked in the share dialog; unused slots may
     * hold null, and the OK handler skips those.
     */
    private Integer[] selectedIndices;

	private ScreenId source;

	/**
	 * Stays 0 when the arguments carry no position, because Bundle.getInt returns 0 for a missing
	 * key.
	 */
	private int mediaPosition = 0;

	private ContentObserver contentObserver;

	/**
	 * Reset to false at the start of each delete, set on the delete thread when an exception
	 * occurs, and read by onDeleteDone on the UI thread to choose the toast.
	 */
	private boolean deleteFailed = false;

	/**
	 * Saved in the instance state; when true after a restart, showRestoredEditDialog reopens the
	 * edit dialog once the data it needs has loaded.
	 */
	private boolean editDialogShowing = false;

	/**
	 * Handler to run when delete is complete
	 */
	private final Runnable onDeleteDone = new Runnable() {
		// Posted from the finally block of the delete thread, so it runs on the UI thread after
		// both success and failure; only a successful delete tells the listener, passing the
		// source screen and trackId.
		public void run() {
			if (deleteFailed) {
                Toast.makeText(activity, activity.getString(R.string.toast_error_deleting_photo), Toast.LENGTH_LONG).show();
			}
			else {
                Toast.makeText(activity, activity.getString(R.string.toast_status_delete_photo), Toast.LENGTH_LONG).show();

                mediaListener.onMediaSelected(source, trackId);
			}

			// Dismissed in both branches, because the progress dialog was opened before the delete
			// thread started no matter how it ends.
			if (activeDialog != null && activeDialog.isShowing()) {
				activeDialog.dismiss();
			}
		}
	};

    /**
     * Handler to run when rotate is complete
     */
    private final Runnable onRotateDone = new Runnable() {
        public void run() {
            // Hides the overlay that rotateMedia showed over the photo while the file was being
            // rewritten; it runs even when the rotation threw.
            photoOverlay.setVisibility(View.GONE);

        	if (activeDialog != null && activeDialog.isShowing()) {
        		activeDialog.dismiss();
        	}
    	}
    };

    /**
	 * Handler action for showDialog Date Picker Button
	 */
	private View.OnClickListener dateClickListener = new View.OnClickListener() {
		@SuppressLint("WrongConstant")
		public void onClick(final View v) {
            // getFragmentManager returns null while the fragment is not attached, and in that case
            // the click does nothing.
            if (getFragmentManager() != null) {
                final org.joda.time.DateTime mediaDateTime = DateTimeUtils.getMediaDateTime(media, true);
                // The picker opens with time selection on and 24-hour mode off, preselected to the
                // media's date, hour and minute; media must already be loaded when this runs.
                final DatePickerFragmentDialog datePickerDialog = DatePickerFragmentDialog.newInstance(
                        DateTimeBuilder.get().witTime(true).with24Hours(false).withSelectedDate(mediaDateTime.getMillis()).withCurrentHour(mediaDateTime.getHourOfDay())
                                .withCurrentMinute(mediaDateTime.getMinuteOfHour()));
                datePickerDialog.show(getFragmentManager(), LOG_TAG);
            }
        }
	};

    /**
     * Hides the soft keyboard when the date taken field is touched
     */
    private View.OnTouchListener dateTouchListener = new View.OnTouchListener() {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
                // Returns false so the touch is not consumed; the click listener still fires and
                // opens the date picker after the keyboard is hidden.
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null){
                    imm.hideSoftInputFromWindow(dateTakenEdit.getWindowToken(), 0);
                }
            return false;
        }
    };

    /**
	 * Handler action for TimeZone Picker Button
	 */
	private View.OnClickListener timezoneClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// The picker receives the media's epoch millis and time-zone id through its arguments
			// Bundle, and reports the chosen zone to timezonePickedListener.
			if(activity != null && activity.getFragmentManager() != null){
				final Bundle bundle = new Bundle();
				bundle.putLong("bundle_event_start_time", DateTimeUtils.getMediaEpochMillis(media));
				bundle.putString("bundle_event_time_zone", DateTimeUtils.getMediaTimeZoneId(media));

				final TimeZonePickerDialog timezonePickerDialog = new TimeZonePickerDialog();
				timezonePickerDialog.setArguments(bundle);
				timezonePickerDialog.setOnTimeZoneSetListener(timezonePickedListener);
				timezonePickerDialog.show(activity.getFragmentManager(), "this");
			}
		}
	 };


    /**
     * Hides the soft keyboard when the time zone field is touched
     */
    private View.OnTouchListener timezoneTouchListener = new View.OnTouchListener() {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
                // Like the date field, returns false so the click listener still opens the time
                // zone picker after the keyboard is hidden.
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null){
                    imm.hideSoftInputFromWindow(timezoneEdit.getWindowToken(), 0);
                }
            return false;
        }
    };

    /**
     * Keeps a picked zone only in the in-memory media until saveMediaEdits persists it; that
     * method reads the zone back through getMediaTimeZoneId, so the pick takes effect only when
     * the user saves.
     */
    private TimeZonePickerDialog.OnTimeZoneSetListener timezonePickedListener = new TimeZonePickerDialog.OnTimeZoneSetListener() {
		@Override
		public void onTimeZoneSet(com.thetravelerapp.library.timezonepicker.TimeZoneInfo tz) {
			media.setDateTakenTimeZone(tz.timeZoneId);
			timezoneEdit.setText(tz.displayName);

			// Redisplays the same instant in the new zone with the pattern "MMM d, yyyy h:mm a,
			// z", so the clock time shown changes while the stored millis stay the same.
			ViewUtils.setTextOrHide((TextView)dateTakenEdit,
                    DateTimeUtils.formatDateInZone(DateTimeUtils.getMediaEpochMillis(media), tz.timeZoneId, "MMM d, yyyy h:mm a, z"));
		}
	};

    /**
     * Handler for clicking an item in RecyclerView
     */
    private NearbyMediaAdapter.OnItemClickListener nearbyItemListener = new NearbyMediaAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            // The intent carries this photo's guid together with the tapped item's adapter
            // position, not mediaPosition, plus the bounding box that personLoaderCallbacks
            // computed for the nearby search.
            Intent intent = TravelerIntents.createActivityIntent(activity, MediaActivity.class);
            intent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", Action.LOAD_MEDIA);
            intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
            intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION", position);
            intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID", media.getMediaTypeId());
            intent.putExtra("edu.evralix.android.apps.traveler.extra.LATITUDE_BOTTOM", latitudeBottom);
            intent.putExtra("edu.evralix.android.apps.traveler.extra.LATITUDE_TOP", latitudeTop);
            intent.putExtra("edu.evralix.android.apps.traveler.extra.LONGITUDE_BOTTOM", longitudeBottom);
            intent.putExtra("edu.evralix.android.apps.traveler.extra.LONGITUDE_TOP", longitudeTop);
            intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", ScreenId.MediaActivity);

            activity.startActivity(intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the options menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true);
    }

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false and then given MATCH_PARENT in both directions; the
        // same view is kept in container for the later findViewById lookups.
        this.container = (ViewGroup)inflater.inflate(R.layout.fragment_photo_edit, container, false);
		this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		return this.container;
	}

	@Override
	public void onViewCreated(final View v, final Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		// Order matters: the arguments and then the saved state set mediaGuid before startLoaders
		// creates the loaders that query by it, and initViews binds the views that the loader
		// callbacks later fill.
		readArguments(getArguments());
        setupPurchase(tripGuid);

        initViews();
		restoreState(savedInstanceState);
		registerObserver();
		startLoaders();
	}

    @Override
    public void onDestroy() {
	    // Every dialog this fragment may have opened is dismissed if still showing before the
	    // fragment goes away.
	    if (activeDialog != null && activeDialog.isShowing()) {
		    activeDialog.dismiss();
	    }

	    if (deleteDialog != null && deleteDialog.isShowing()) {
	        deleteDialog.dismiss();
        }

	    if (editDialog != null && editDialog.isShowing()) {
	        editDialog.dismiss();
        }

	    if (shareDialog != null && shareDialog.isShowing()) {
	        shareDialog.dismiss();
        }

        // Undoes registerObserver so that content changes no longer restart loaders of a destroyed
        // fragment; it is skipped when there is no context.
        if(contentObserver != null && getContext() != null){
            getContext().getContentResolver().unregisterContentObserver(contentObserver);
        }

	    super.onDestroy();
    }

	@Override
	public void onAttach(final Context activity) {
		super.onAttach(activity);

		// The host must implement MediaListener; any other host fails fast here with a
		// ClassCastException.
		if (!(activity instanceof MediaListener)) {
			throw new ClassCastException(activity.toString() + " must implement " + LOG_TAG);
		}

		this.mediaListener = (MediaListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// After detach, listener calls such as the one in onDeleteDone go to emptyListener instead
		// of to the detached host.
		this.mediaListener = this.emptyListener;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
        // The edit field texts are saved only once the edit dialog has been built, since before
        // that the EditText fields are null.
        outState.putString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
        outState.putInt("edu.evralix.android.apps.traveler.extra.TRACK_POSITION", trackPosition);
        if (titleEdit != null) {
            outState.putString("edu.evralix.android.apps.traveler.extra.EDIT_TITLE", titleEdit.getText().toString());
        }
        if (descriptionEdit != null) {
            outState.putString("edu.evralix.android.apps.traveler.extra.EDIT_DESC", descriptionEdit.getText().toString());
        }
        if (placenameEdit != null) {
            outState.putString("edu.evralix.android.apps.traveler.extra.EDIT_PLACENAME", placenameEdit.getText().toString());
        }
        outState.putBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_EDIT", editDialogShowing);

		super.onSaveInstanceState(outState);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 180 must match the request code used in checkAudioPermissions; results for any other
            // request code are ignored.
            case 180: {
                if (Permissions.allGranted(grantResults)) {
                    showAudioNoteDialog();
                } else {
                    Toast.makeText(activity, R.string.toast_error_permission_microphone, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Every item in R.menu.media is inflated here; onPrepareOptionsMenu then decides which of
		// them are shown.
		menuInflater.inflate(R.menu.media, menu);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final String contentPhoto = activity.getString(R.string.content_photo);
        Intent intent;

		// Both the media and its person link must be loaded, because every action below reads
		// them; until then any item falls through to the superclass after the toast.
		if (media == null || mediaToTripPerson == null) {
            Toast.makeText(activity, R.string.toast_error_opening_media, Toast.LENGTH_LONG).show();
			return super.onOptionsItemSelected(item);
		}

		switch (item.getItemId()) {
			case R.id.menu_delete_media:
                showDeleteDialog();
				return true;

			case R.id.menu_edit:
                showEditDialog();
				return true;

			case R.id.menu_rotate:
                rotateMedia();
				return true;

			case R.id.menu_share:
                // The file URI comes from mediaPath, which is set only in showMediaDetails once
                // both the media and its link have loaded.
                String subject = activity.getString(R.string.content_share_traveler, media.getMediaTitle());
                String message = activity.getString(R.string.content_value_share_media_message, contentPhoto,
                        mediaToTripPerson.tripToPerson.trip.getTripName(), media.getMediaDesc());

                TravelerIntents.shareMedia(activity, subject, message, MimeType.IMAGE, FileUtils.getUriForPath(activity, mediaPath));
				return true;

			case R.id.menu_share_travelers:
                //  Without a sync user and a completed purchase, offer the TripSync purchase first
                if (TextUtils.isEmpty(syncUserGuid) && !purchaseCompleted) {
                    if (SystemUtils.isNetworkConnected(activity)) {
                        // The trip start date comes from the trip set by tripLoaderCallbacks, so
                        // trip must have loaded by the time this branch runs.
                        intent = TravelerIntents.createActivityIntent(activity, TripSyncPurchaseActivity.class);
                        intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", ScreenId.MediaActivity);
                        intent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID", tripGuid);
                        intent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_DATE", trip.getStartDate());

                        activity.startActivity(intent);
                    } else {
                        Toast.makeText(activity, R.string.toast_error_not_online_purchase, Toast.LENGTH_LONG).show();
                    }
                } else {
                    showShareDialog();
                }

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

    /**
     * Shows owner-only menu options only when the media belongs to the user
     * @param menu Options Menu
     */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
        // typeId stays 0 until the link loads, so the owner-only items stay hidden;
        // showMediaDetails calls invalidateOptionsMenu so this method runs again with the real
        // type.
        long typeId = 0L;
        MenuItem item;

        if (mediaToTripPerson != null) {
            typeId = mediaToTripPerson.getTypeId();
        }

        //  Hide certain menu options if viewing a media shared with you
        for (int i=0; i < menu.size(); i++) {
            item = menu.getItem(i);
            switch (item.getItemId()) {
                case R.id.menu_delete_media:
                case R.id.menu_edit:
                case R.id.menu_rotate:
                    menu.getItem(i).setVisible(typeId == ResourceType.OWNER.getValue());
                    menu.getItem(i).setEnabled(typeId == ResourceType.OWNER.getValue());
                    break;

                case R.id.menu_share_travelers:
                    // Sharing with travelers also requires isBsuUser, in addition to ownership of
                    // the media.
                    menu.getItem(i).setVisible(isBsuUser && typeId == ResourceType.OWNER.getValue());
                    menu.getItem(i).setEnabled(isBsuUser && typeId == ResourceType.OWNER.getValue());
                    break;

                //  Fullscreen is always hidden here
                case R.id.menu_fullscreen:
                    menu.getItem(i).setVisible(false);
                    menu.getItem(i).setEnabled(false);
                    break;
            }
        }
	}

    /**
     * Stores any value on the in-memory media but reformats the text only for a positive value;
     * zero or a negative value leaves the old text showing. Nothing is persisted until
     * saveMediaEdits runs.
     */
    public void updateDateTaken(long dateTaken) {
        if (dateTakenEdit == null) {
            return;
        }

        if (media != null) {
            media.setDateTaken(dateTaken);

            if (dateTaken > 0) {
                final String timeZone = DateTimeUtils.getMediaTimeZoneId(media);
                ViewUtils.setTextOrHide((TextView) dateTakenEdit, DateTimeUtils.formatDateInZone(dateTaken, timeZone, "MMM d, yyyy h:mm a, z"));
            }
        }
    }

    /**
     * Handler for share results
     * @param result Result of share operation
     */
    public void handleShareResult(int result) {
        // Loader 9 is restarted for every result, so the trip-media list and the mediaGuids
        // preselection reflect the shares just written; a result of 1 also schedules an immediate
        // sync.
        getLoaderManager().restartLoader(9, null, tripMediaLoaderCallbacks);

        switch (result) {
            case 0:
                Toast.makeText(activity, activity.getString(R.string.toast_error_share_travelers), Toast.LENGTH_LONG).show();
                break;

            case 1:
                TravelerIntents.scheduleSyncData(activity, Action.SYNC_NOW);
                Toast.makeText(activity, activity.getString(R.string.toast_status_share_travelers), Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Static task class to share media; holds the fragment only weakly
     */
    private static class ShareMediaTask extends AsyncTask<Void, Void, Integer> {
        private WeakReference<PhotoEditFragment> activityRef;
        private MediaToTripPerson mediaToTripPerson;
        private List<MediaToTripPerson> persons;
        private String tripGuid;
        private String mediaGuid;

        ShareMediaTask(PhotoEditFragment activity, MediaToTripPerson mediaToTripPerson,
                       List<MediaToTripPerson> persons, String tripGuid, String mediaGuid) {
            this.activityRef = new WeakReference<>(activity);
            this.mediaToTripPerson = mediaToTripPerson;
            this.persons = persons;
            this.tripGuid = tripGuid;
            this.mediaGuid = mediaGuid;
        }

        @Override
        protected Integer doInBackground(final Void... voids) {
            int result;

            try {
                if (activityRef == null) {
                    result = 0;
                }
                else {
                    // The content store is taken from the fragment's context, so the fragment must
                    // still be reachable when the task starts.
                    ContentQueries contentStore = ContentQueries.ContentStoreProvider.get(activityRef.get().getContext());

                    // The owner's link gets the trip guid and its own tripToPerson guid before it
                    // is passed to deleteTravelerMediaLinks; the selected travelers' links are
                    // inserted only after that call.
                    this.mediaToTripPerson.tripToPerson.setTripGuid(tripGuid);
                    this.mediaToTripPerson.tripToPerson.setTripToPersonGuid(this.mediaToTripPerson.getTripToPersonGuid());

                    contentStore.deleteTravelerMediaLinks(this.mediaToTripPerson);

                    Notification notification;
                    for (MediaToTripPerson mediaToPerson : persons) {
                        contentStore.insertMediaToTripPerson(mediaToPerson);

                        // A notification is created only when none exists for this media and
                        // recipient, so sharing again with the same traveler adds a link but no
                        // second notification.
                        notification = contentStore.getNotificationByMedia(mediaGuid, mediaToPerson.tripToPerson.getUserGuid());

                        if (notification == null) {
                            notification = new Notification();
                            notification.setTripGuid(tripGuid);
                            notification.setEnteredDate(DateTimeUtils.currentUtcMillis());
                            notification.setMediaGuid(mediaGuid);
                            notification.setMediaTypeId(ResourceType.PHOTO.getValue());
                            notification.setNotificationGuid(UUID.randomUUID().toString());
                            notification.setNotificationTypeId(ResourceType.SHARED_MEDIA.getValue());
                            // The notification carries the sharer's tripToPerson guid from the
                            // owner link and the recipient's user guid, typed as a shared photo.
                            notification.setTripToPersonGuid(this.mediaToTripPerson.getTripToPersonGuid());
                            notification.setUserGuid(mediaToPerson.tripToPerson.getUserGuid());
                            notification.setUploadToSQL(true);

                            contentStore.insertNotification(notification);
                        }
                    }

                    result = 1;
                }

            } catch (final Exception ex) {
                // Any exception during the deletes or inserts turns the whole result into 0, which
                // handleShareResult reports as an error.
                ex.printStackTrace();
                result = 0;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            onShareFinished(result);
        }

        /**
         * onPostExecute runs on the UI thread; the result is dropped if the fragment has already
         * been collected.
         */
        protected void onShareFinished(Integer result) {
            if (activityRef != null) {
                PhotoEditFragment fragment = activityRef.get();
                if (fragment != null) {
                    fragment.handleShareResult(result);
                }
            }
        }
    }

    /**
     * Checks recording permissions before showing the Audio Note dialog
     */
    private void checkAudioPermissions() {
        // Reached only on SDK 23 and above; without the recording permissions it asks for them
        // with request code 180, and onRequestPermissionsResult then shows the dialog if all are
        // granted.
        List<String> permissionList = Permissions.getRecordingPermissions();
        if (Permissions.hasPermissions(activity, permissionList)) {
            showAudioNoteDialog();
        }
        else {
            Permissions.requestFragmentPermissions(this, 180, permissionList.toArray(new String[permissionList.size()]));
        }
    }

    /**
     * Deletes the media records and, if confirmed, the photo/thumbnail files from the SD card.
     */
	private void deleteMediaInfo() {
        //  Show dialog - deleting media could take a while...
        deleteFailed = false;
        // The progress dialog is shown before the delete thread starts and is dismissed by
        // onDeleteDone.
        activeDialog = DialogHelper.showConfirmDialog(activity, -1, R.string.dialog_deleting, false);
        activeDialog.show();

        // The observer is unregistered first so that the rows removed by the delete do not restart
        // the media and person loaders; it is not registered again within this method.
        try {
            if(getContext() != null) {
                getContext().getContentResolver().unregisterContentObserver(contentObserver);
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }

        //    Delete Media in separate thread; media shared with the user is only marked deleted
        final Runnable deleteRunnable = new Runnable() {
            public void run() {
                try {
                    // A link of TRAVELER type is only marked deleted, while any other type has its
                    // media deleted through deleteMedia.
                    if (mediaToTripPerson.getTypeId() == ResourceType.TRAVELER.getValue()) {
                        contentStore.markMediaToTripPersonDeleted(mediaToTripPerson);
                    } else {
                        contentStore.deleteMedia(mediaToTripPerson);
                    }

                    // The files are removed only when the confirmation box was checked; the
                    // records are removed in either case.
                    if (confirmDeleteCheckBox.isChecked()) {
                        MediaUtils.deleteFile(mediaPath);
                        MediaUtils.deleteFile(media.getThumbnailPath());
                    }
                } catch (final Exception ex) {
                    deleteFailed = true;
                    ex.printStackTrace();
                } finally {
                    // The finally block guarantees that onDeleteDone is posted once, whether the
                    // delete succeeded or threw.
                    activity.runOnUiThread(onDeleteDone);
                }
            }
        };

        new Thread(null, deleteRunnable, "deleteMediaInfo").start();
    }

	/**
	 * saveMediaEdits calls this with showPhoto false so that only the text fields are refreshed,
	 * without reloading the image or replacing its click listener.
	 */
	private void showMedia(boolean showPhoto, String title, String desc, String path, String placename, long date, String timeZone) {
        if (showPhoto) {
            // If palette values already exist, load the image directly; otherwise extract the palette and set Toolbar color
            if (media.getPaletteBackground() != 0 && media.getPaletteBackground() != 0x77ffffff) {
                Glide.with(this).load(media.getPath().startsWith("http") ? media.getPath() : "file://" + media.getPath())
                        .placeholder(R.drawable.media_placeholder_photo)
                        .crossFade()
                        .dontAnimate()
                        .centerCrop()
                        .signature(new com.bumptech.glide.signature.StringSignature(Long.toString(media.getUpdatedDate())))
                        .into(photoView);
            } else {
                Glide.with(this).load(media.getPath().startsWith("http") ? media.getPath() : "file://" + media.getPath())
                        .asBitmap()
                        .transcode(new PaletteBitmapTranscoder(activity), PaletteBitmap.class)
                        .signature(new com.bumptech.glide.signature.StringSignature(Long.toString(media.getUpdatedDate())))
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(new ImageViewTarget<PaletteBitmap>(photoView) {
                            @Override
                            protected void setResource(PaletteBitmap resource) {
                                view.setImageBitmap(resource.bitmap);

                                android.support.v7.graphics.Palette palette = resource.palette;
                                // The vibrant swatch is tried first and the muted swatch second;
                                // if neither exists, the palette fields on media keep their old
                                // values.
                                android.support.v7.graphics.Palette.Swatch paletteBackground = palette.getVibrantSwatch();
                                if (paletteBackground != null) {
                                    media.setPaletteBackground(paletteBackground.getRgb());
                                    media.setPaletteText(paletteBackground.getTitleTextColor());
                                } else {
                                    android.support.v7.graphics.Palette.Swatch darkVibrantSwatch = palette.getMutedSwatch();
                                    if (darkVibrantSwatch != null) {
                                        media.setPaletteBackground(darkVibrantSwatch.getRgb());
                                        media.setPaletteText(darkVibrantSwatch.getTitleTextColor());
                                    }
                                }

                                //  If palette exists, use palette background as Toolbar color
                                if (media.getPaletteBackground() != 0 && media.getPaletteBackground() != 0x77ffffff) {
                                    collapsingToolbar.setContentScrimColor(media.getPaletteBackground());
                                    titleContainer.setBackgroundColor(media.getPaletteBackground());
                                }
                            }
                        });
            }

            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    // A remote path is opened by its URL, and a local path through
                    // FileUtils.getUriForFile with read permission granted to the viewer; the MIME
                    // type is always JPEG.
                    intent.setDataAndType(media.getPath().startsWith("http") ? Uri.parse(media.getPath())
                            : FileUtils.getUriForFile(activity, new File(media.getPath())), MimeType.IMAGE_JPG.getValue());
                    intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                }
            });
        }

		ViewUtils.setTextById(container, R.id.media_title, title);

		// Without a stored time zone the date is shown with no zone suffix.
		final String dateTime = TextUtils.isEmpty(timeZone)
                ? DateTimeUtils.formatDate(date, "MMM d, yyyy h:mm a")
                : DateTimeUtils.formatDateInZone(date, timeZone, "MMM d, yyyy h:mm a, z");

		ViewUtils.setTextById(container, R.id.media_date, dateTime);

		if (!TextUtils.isEmpty(desc)) {
			ViewUtils.setTextById(container, R.id.media_desc_header,
					activity.getString(R.string.content_value_about_media,
							media.getMediaTypeId() == ResourceType.PHOTO.getValue()
									? activity.getString(R.string.content_photo)
									: activity.getString(R.string.content_location).toLowerCase()));
			// Stored descriptions may contain a literal backslash followed by n; each one is
			// turned into an HTML line break before the text is rendered as HTML.
			ViewUtils.setHtmlTextById(container, R.id.media_desc, "", desc.replace("\\n", "<br />"));
		}

		// The path and place name rows are shown only when they have text; this method never hides
		// them again.
		if (!TextUtils.isEmpty(path)) {
			ViewUtils.showView(container, R.id.path_container);
			ViewUtils.setTextById(container, R.id.path, path);
		}

		if (!TextUtils.isEmpty(placename)) {
			ViewUtils.showView(container, R.id.placename_container);
			ViewUtils.setTextById(container, R.id.placename, placename);
		}

		// The shared-by row appears only for media shared with the user, that is, for links of
		// TRAVELER type.
		if (this.mediaToTripPerson != null && this.mediaToTripPerson.getTypeId() == ResourceType.TRAVELER.getValue()) {
			final String sharedBy = FormatUtils.formatPersonName(this.mediaToTripPerson.tripToPerson.person, false, true);
			ViewUtils.showView(container, R.id.shared_by_container);
			ViewUtils.setTextById(container, R.id.shared_by, sharedBy);
		}

		//  Add button click event and show button for Audio Note.
		container.findViewById(R.id.audio_note).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Runtime permission checks are needed only on SDK 23 and above; older versions
                // open the dialog directly.
                if (SystemUtils.isSdkAtLeast23()) {
                    checkAudioPermissions();
                } else {
                    showAudioNoteDialog();
                }
			}
		});
		ViewUtils.showView(container, R.id.audio_note_container);

		// The button offers to listen when the media already has a related media guid, and to add
		// a note otherwise.
		final String audioNote = TextUtils.isEmpty(media.getRelatedMediaGuid())
				? activity.getString(R.string.content_add_audio_note)
				: activity.getString(R.string.content_listen_audio_note);
		ViewUtils.setTextById(container, R.id.audio_note, audioNote);

		ViewUtils.setTextById(container, R.id.map_header, activity.getString(R.string.content_location));
		ViewUtils.setTextById(container, R.id.map_view_note, activity.getString(R.string.content_media_map_hint));

		final MapView mediaMap = (MapView) container.findViewById(R.id.media_map);
		if (mediaMap != null) {
			// The MapView is created with no saved state, and the map callback is built for this
			// media at its list position.
			mediaMap.onCreate(null);
            mediaMap.getMapAsync(createMapCallback(media, mediaPosition, ResourceType.PHOTO.getValue()));
		}

		// Coordinates are shown only when LocationUtils accepts them as valid; otherwise the field
		// keeps its layout text.
		if (LocationUtils.isValidCoordinate(media.getLatitude(), media.getLongitude())) {
			ViewUtils.setTextById(container, R.id.media_coordinates, activity.getString(R.string.content_value_coordinates, media.getLatitude(), media.getLongitude()));
		}
	}

    private void showAudioNoteDialog() {
        AudioNoteDialog audioNoteDialog = new AudioNoteDialog();
        // The dialog receives both this media's guid and its related media guid, along with the
        // title and this screen as the caller.
        audioNoteDialog.show(activity, R.string.dialog_audio_note, mediaGuid, media.getRelatedMediaGuid(),
                media.getMediaTitle(), ScreenId.PhotoEditFragment);
    }

    private void showMediaDetails() {
        // personLoaderCallbacks calls this even when no link was found, so a missing media or link
        // ends here with the nearby section hidden.
        if (mediaToTripPerson == null || media == null) {
            Toast.makeText(activity, R.string.toast_error_loading_media, Toast.LENGTH_LONG).show();
            ViewUtils.hideView(container, R.id.nearby_list);
            ViewUtils.hideView(container, R.id.nearby_header);
            ViewUtils.hideView(container, R.id.nearby_note);

            return;
        }

        // The menu is invalidated so onPrepareOptionsMenu runs again now that the link's type is
        // known.
        activity.invalidateOptionsMenu();

        //  If palette exists, use palette background as Toolbar color
        if (media.getPaletteText() != 0 && media.getPaletteBackground() != 0 && media.getPaletteBackground() != 0x77ffffff) {
            collapsingToolbar.setContentScrimColor(media.getPaletteBackground());
            titleContainer.setBackgroundColor(media.getPaletteBackground());
        }

        // mediaPath and mediaGuid are refreshed from the loaded media; the share action and the
        // audio note dialog read them afterwards.
        mediaPath = media.getPath();
        mediaGuid = media.getMediaGuid();

        // The path row shows the name of the track attached to the person link, not
        // media.getTrackName.
        showMedia(true, media.getMediaTitle(), media.getMediaDesc(), mediaToTripPerson.track.getTrackName(),
                media.getPlacename(), DateTimeUtils.getMediaEpochMillis(media), media.getDateTakenTimeZone());

        //  Show nearby media list
        ViewUtils.showView(container, R.id.nearby_list);
        ViewUtils.showView(container, R.id.nearby_header);
        ViewUtils.showView(container, R.id.nearby_note);
    }

    private void saveMediaEdits() {
        final long date = DateTimeUtils.getMediaEpochMillis(media);

        // The host MediaActivity's date taken wins when it is positive; otherwise the media's
        // current epoch millis are kept. For example, if the host reports 0, the stored date is
        // left unchanged.
        final long favoriteDate = getActivity() != null && getActivity() instanceof MediaActivity && ((MediaActivity) this.getActivity()).getDateTaken() > 0
            ? ((MediaActivity) this.getActivity()).getDateTaken()
            : date;

        media.setOwnerUserGuid(login.getUserGuid());
        media.setUpdatedDate(DateTimeUtils.currentUtcMillis());
        media.setUploadToSQL(true);
        // An empty title is replaced by the field's hint text, so an untitled save stores the hint
        // string.
        media.setMediaTitle(TextUtils.isEmpty(titleEdit.getText().toString()) ? titleEdit.getHint().toString() : titleEdit.getText().toString());
        media.setMediaDesc(descriptionEdit.getText().toString());
        media.setPlacename(placenameEdit.getText().toString());
        media.setDateTaken(favoriteDate);
        // Rewritten from getMediaTimeZoneId, which picks up a zone chosen in the time zone picker
        // since that picker already set it on media.
        media.setDateTakenTimeZone(DateTimeUtils.getMediaTimeZoneId(media));

        if (selectedTrack != null && !TextUtils.isEmpty(selectedTrack.getTrackGuid())) {
            media.setTrackGuid(selectedTrack.getTrackGuid());
            media.setTrackName(selectedTrack.getTrackName());
        } else {
            media.setTrackGuid("");
            media.setTrackName("");
        }

        contentStore.updateMedia(media, false);

        //  Update UpdatedDate in MediaToTripPerson to trigger upload to SqlServer
        MediaToTripPerson personLink = contentStore.getMediaToTripPerson(mediaToTripPerson.getMediaToTripPersonGuid(), false);
        if (personLink != null) {
            personLink.setUpdatedDate(DateTimeUtils.currentUtcMillis());
            personLink.setUploadToSQL(true);

            contentStore.updateMediaToTripPerson(personLink, true);
        }

        // The display is refreshed from the dialog's text, and the listener is then told which
        // media changed and where it sits in the list.
        showMedia(false, titleEdit.getText().toString(), descriptionEdit.getText().toString(),
                media.getTrackName(), placenameEdit.getText().toString(), favoriteDate, media.getDateTakenTimeZone());

        mediaListener.onMediaUpdated(mediaGuid, ResourceType.PHOTO.getValue(), mediaPosition);
    }

    /**
     * Build array of media guids for marking those already shared
     */
    private void collectMediaGuids() {
        // Two passes size the array exactly: with guids ["a", "", "b"] the first pass counts 2,
        // and the second fills the array with ["a", "b"].
        int count = 0;
        //  Count those media guids that are not empty
        for (int i = 0; i < tripMediaList.size(); i++) {
            if (!TextUtils.isEmpty(tripMediaList.get(i).getMediaGuid())) {
                count++;
            }
        }

        mediaGuids = new String[count];
        int j = 0;
        for (int i = 0; i < tripMediaList.size(); i++) {
            if (!TextUtils.isEmpty(tripMediaList.get(i).getMediaGuid())) {
                mediaGuids[j] = tripMediaList.get(i).getMediaGuid();
                j++;
            }
        }
    }

    /**
     * Trip, tracks and media load independently; when the media finishes, it starts the person
     * link loader, which in turn starts the trip-media and nearby loaders. initLoader reconnects
     * to an existing loader with the same id instead of creating a new one.
     */
    private void startLoaders() {
        getLoaderManager().initLoader(8, null, tripLoaderCallbacks);
        getLoaderManager().initLoader(1, null, trackLoaderCallbacks);
        getLoaderManager().initLoader(14, null, mediaLoaderCallbacks);
    }

    private void setupTrackSpinner(View v) {
        if (tracks != null && !tracks.isEmpty()) {
            // This local trackId is the recording path setting and hides the field of the same
            // name inside this method.
            final long trackId = SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key);

            //  If a recording path is set, mark the name of the path after the default entry as current
            if (trackId != -1L) {
                // Index 1 is the first real track, since trackLoaderCallbacks put the default
                // entry at index 0; the label is wrapped only once, so rebuilding the dialog does
                // not wrap an already marked name again.
                if (tracks.size() > 1) {
                    if (!tracks.get(1).getTrackName().contains(activity.getString(R.string.content_current_path))) {
                        tracks.get(1).setTrackName(activity.getString(R.string.content_value_current_path, tracks.get(1).getTrackName()));
                    } else {
                        tracks.get(1).setTrackName(tracks.get(1).getTrackName());
                    }
                }
            }

            // A new adapter is built each time the dialog opens, over the shared tracks list.
            final TrackSpinnerAdapter adapter = new TrackSpinnerAdapter(activity, tracks);

            pathSpinner = (Spinner) v.findViewById(R.id.edit_path);
            pathSpinner.setAdapter(adapter);
            pathSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                boolean initial = true;

                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // trackPosition is recorded on every call, including the first, while
                    // selectedTrack changes only on later calls that come from the user.
                    if (!initial) {    //  Eliminate spinner initialization since it always fires itemSelected
                        selectedTrack = (Track) pathSpinner.getItemAtPosition(position);
                    }

                    initial = false;
                    trackPosition = position;
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            //  No position restored from saved state yet
            if (trackPosition == -1) {
                // For example, media with an empty track guid gets position 0, which is the "not
                // assigned" entry.
                if (media != null) {
                    //  Existing media: find the media's track in the Track list
                    trackPosition = !TextUtils.isEmpty(media.getTrackGuid())
                            ? adapter.indexOfTrackGuid(media.getTrackGuid())
                            : 0;

                    //  Else, use the track of the current recording path
                } else if (!TextUtils.isEmpty(trackGuidValue)) {
                    trackPosition = adapter.indexOfTrackGuid(trackGuidValue);
                }
            }

            //  Set the currently selected custom spinner item and its position
            if (trackPosition > -1) {
                this.pathSpinner.setSelection(trackPosition);
                this.selectedTrack = (Track) this.pathSpinner.getItemAtPosition(trackPosition);
            }
        }
    }

	private void readArguments(final Bundle savedInstanceState) {
        // Although the parameter is named savedInstanceState, it receives getArguments(); missing
        // keys leave mediaGuid null, mediaPosition 0 and source null.
        final Intent intent = BaseActivity.intentFromBundle(savedInstanceState);
        final Bundle args = intent.getExtras();

        if (args != null) {
            mediaGuid = args.getString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID");
            mediaPosition = args.getInt("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION");
            source = (ScreenId) args.getSerializable("edu.evralix.android.apps.traveler.extra.SOURCE");
		}

        // A trackId that is not positive is replaced by the recording path setting.
        if (trackId <= 0) {
            trackId = SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key);
        }
	}

    private void restoreState(final Bundle savedInstanceState) {
        // A saved mediaGuid overrides the one from the arguments, because readArguments runs
        // before this method.
        if (savedInstanceState != null) {
			mediaGuid = savedInstanceState.getString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID");
			savedTitle = savedInstanceState.getString("edu.evralix.android.apps.traveler.extra.EDIT_TITLE");
        savedDescription = savedInstanceState.getString("edu.evralix.android.apps.traveler.extra.EDIT_DESC");
        savedPlacename = savedInstanceState.getString("edu.evralix.android.apps.traveler.extra.EDIT_PLACENAME");
        trackPosition = savedInstanceState.getInt("edu.evralix.android.apps.traveler.extra.TRACK_POSITION");
        editDialogShowing = savedInstanceState.getBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_EDIT");
        // The edit dialog was open when state was saved, so it is reopened with the restored text
        // once the media, its link and the tracks have loaded.
		}
		else {
			// On a fresh start both fields are cleared, so the media and its link come only from
			// the loaders.
			mediaToTripPerson = null;
			media = null;
		}
	}

    private void showRestoredEditDialog() {
        // Both the person loader and the track loader call this, since either may finish last; the
        // editDialog == null test limits the reopen to one per fragment instance.
        if (editDialogShowing && editDialog == null && media != null && mediaToTripPerson != null && tracks != null) {
            showEditDialog();
        }
    }

    private void rotateMedia() {
        //  Show dialog - rotating a photo could take a while...
        activeDialog = DialogHelper.showConfirmDialog(activity, -1, R.string.dialog_rotating_photo, false);
        activeDialog.show();
        photoOverlay.setVisibility(View.VISIBLE);
        photoOverlay.setBackgroundColor(0x32000000);	//  Semi-transparent black
        photoOverlay.invalidate();

        //   Rotate photo in separate thread
        final Runnable rotateRunnable = new Runnable() {
            public void run() {
                try {

                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);

                    // The whole file is decoded, turned by 90 degrees, and written back over the
                    // same path as JPEG at quality 100.
                    Bitmap rotatedBitmap = BitmapFactory.decodeFile(media.getPath());
                    rotatedBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), matrix, true);

                    FileOutputStream out = new FileOutputStream(media.getPath());

                    try {
                        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } finally {
                        out.close();
                    }

                    //  Update UpdatedDate to trigger upload to SqlServer
                    media.setUpdatedDate(DateTimeUtils.currentUtcMillis());
                    media.setUploadToSQL(true);

                    contentStore.updateMedia(media, false);
                } catch (final Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // The finally block posts onRotateDone whether the rotation succeeded or
                    // threw.
                    activity.runOnUiThread(onRotateDone);
                }
            }
        };

        new Thread(null, rotateRunnable, "onClick").start();
    }

	/**
	 * Register observer that reloads the media when media or media/person rows change
	 */
	private void registerObserver() {
		// The observer is created and registered only once per fragment instance; both
		// registrations pass true, so changes under either URI are also reported.
		if (contentObserver == null) {
			// A Handler created on the UI thread delivers onChange there, which is where
			// restartLoader must be called.
			contentObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange, Uri uri) {
					super.onChange(selfChange, uri);

					// Link URIs are tested first, so a URI that contains both base strings is
					// treated as a link change and restarts loader 2.
					if (uri.toString().contains(MediaToTripPersonColumns.contentUri.toString())) {
						try {
							Logger.debug("***> Observer", selfChange + "|" + uri.toString());
							// restartLoader forces a new query, whereas initLoader would only
							// reconnect to the existing results.
							getLoaderManager().restartLoader(2, null, personLoaderCallbacks);
						} catch (final Exception ex) {
                            ex.printStackTrace();
                        }
					} else if (uri.toString().contains(MediaColumns.contentUri.toString())) {
						try {
						    Logger.debug("***> Observer", selfChange + "|" + uri.toString());
							getLoaderManager().restartLoader(14, null, mediaLoaderCallbacks);
						} catch (final Exception ex) {
                            ex.printStackTrace();
                        }
					}
				}
			};

            if(getContext() != null) {
                getContext()
                        .getContentResolver()
                        .registerContentObserver(MediaToTripPersonColumns.contentUri, true, contentObserver);
                getContext()
                        .getContentResolver()
                        .registerContentObserver(MediaColumns.contentUri, true, contentObserver);
            }
        }
	}

    private void initViews() {
        // These views must be bound before any loader callback runs, because showMedia and the
        // palette target write to them.
        photoView = (ImageView) container.findViewById(R.id.photo);
        photoOverlay = container.findViewById(R.id.photo_overlay);
        collapsingToolbar = (CollapsingToolbarLayout) container.findViewById(R.id.collapsing_toolbar);
        titleContainer = (FrameLayout) container.findViewById(R.id.title_container);

        //----------------------------------------------------------------------------
        //  Set up nearby list
        //----------------------------------------------------------------------------
        ViewUtils.setTextById(container, R.id.nearby_header, activity.getString(R.string.content_nearby_media));
        ViewUtils.setTextById(container, R.id.nearby_note, activity.getString(R.string.content_nearby_media_note));

        //----------------------------------------------------------------------------
        //  Create an adapter and supply the data to be displayed.
        //----------------------------------------------------------------------------
        nearbyAdapter = new NearbyMediaAdapter();
        nearbyAdapter.setOnItemClickListener(nearbyItemListener);

        //----------------------------------------------------------------------------
        //  Connect the adapter with the RecyclerView.
        //----------------------------------------------------------------------------
        RecyclerView recyclerView = (RecyclerView) container.findViewById(R.id.nearby_list);
        // Nested scrolling is turned off so the grid scrolls together with the surrounding content
        // instead of on its own.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);

        //----------------------------------------------------------------------------
        //    Give the RecyclerView a default layout manager
        //----------------------------------------------------------------------------
        GridLayoutManager layoutManager = new GridLayoutManager(activity, activity.getResources().getInteger(R.integer.nearby_media_per_row));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;   //  Every item spans a single column
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(nearbyAdapter);
    }

	/**
	 * Allows for the deletion of Media from Trip
	 */
	private void showDeleteDialog() {
		com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback saveListener =
                new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog,
                                     com.afollestad.materialdialogs.DialogAction dialogAction) {
                        // Only the OK button starts the delete; cancel has no callback.
                        PhotoEditFragment.this.deleteMediaInfo();
                    }
                };

        deleteDialog = DialogHelper.showDialog(activity, R.layout.dialog_media_delete,
				R.string.dialog_ok, R.string.dialog_cancel, false, saveListener, null);

        // The checkbox is looked up only when the dialog has a custom view; otherwise
        // confirmDeleteCheckBox keeps whatever value it had before.
        if (deleteDialog.getCustomView() != null) {
            confirmDeleteCheckBox = (CheckBox) deleteDialog.getCustomView().findViewById(R.id.confirm_delete_check_box);
            ViewUtils.setCheckBoxText(confirmDeleteCheckBox, activity.getString(R.string.dialog_confirm_delete_sd_card, activity.getString(R.string.content_photo)));
        }

        deleteDialog.show();
	}

    /**
     * Allows for the editing of Media from Trip
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showEditDialog() {
        com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback saveListener =
                new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog,
                                     com.afollestad.materialdialogs.DialogAction dialogAction) {
                        // Saving clears editDialogShowing, so a later restart does not reopen the
                        // dialog.
                        PhotoEditFragment.this.saveMediaEdits();
                        PhotoEditFragment.this.editDialogShowing = false;
                    }
                };
        // A new dialog is built on every call and replaces the previous one in editDialog.
        editDialog = DialogHelper.showDialog(activity, R.string.dialog_edit_photo, -1,
                R.layout.dialog_media_edit, R.string.dialog_save, R.string.dialog_cancel, -1,
                false, saveListener, null, null);

        if (editDialog.getCustomView() != null) {
            View dialogView = editDialog.getCustomView();

            //  Show labels for all controls
            ViewUtils.setTextById(dialogView, R.id.title_header, activity.getString(R.string.content_media_title));
            ViewUtils.setTextById(dialogView, R.id.date_taken_header, activity.getString(R.string.content_date_taken));
            ViewUtils.setTextById(dialogView, R.id.timezone_header, activity.getString(R.string.content_timezone));
            ViewUtils.setTextById(dialogView, R.id.description_header, activity.getString(R.string.content_description));
            ViewUtils.setTextById(dialogView, R.id.location_header, activity.getString(R.string.content_location));
            ViewUtils.setTextById(dialogView, R.id.path_header, activity.getString(R.string.content_path));

            //
            //  Set up spinner
            //
            setupTrackSpinner(dialogView);

            titleEdit = (EditText) dialogView.findViewById(R.id.edit_media_title);
            descriptionEdit = (EditText) dialogView.findViewById(R.id.edit_media_description);
            placenameEdit = (EditText) dialogView.findViewById(R.id.edit_placename);
            dateTakenEdit = (EditText) dialogView.findViewById(R.id.edit_date_taken);
            dateTakenEdit.setOnClickListener(dateClickListener);
            dateTakenEdit.setOnTouchListener(dateTouchListener);
            // The date field first shows the hint text, which the media's formatted date replaces
            // below when media is present.
            ViewUtils.setTextOrHide((TextView) dateTakenEdit, activity.getString(R.string.content_date_taken_hint));

            timezoneEdit = (EditText) editDialog.getCustomView().findViewById(R.id.edit_timezone);
            timezoneEdit.setOnClickListener(timezoneClickListener);
            timezoneEdit.setOnTouchListener(timezoneTouchListener);

            //
            //  Default fields
            //

            //  Populate fields if we're editing an existing media
            if (media != null) {
                ViewUtils.setEditText(titleEdit, media.getMediaTitle());
                ViewUtils.setEditText(descriptionEdit, media.getMediaDesc());
                ViewUtils.setEditText(placenameEdit, media.getPlacename());
                ViewUtils.setTextOrHide((TextView) dateTakenEdit, DateTimeUtils.formatMediaDate(media));
                ViewUtils.setTextOrHide((TextView) timezoneEdit, DateTimeUtils.formatTimeZoneLabel(activity, media));
            } else {
                //  No media loaded: default the place name from the current location or the track's last location
                if (TextUtils.isEmpty(trackGuidValue) && currentLocation != null) {
                    ViewUtils.setEditText(placenameEdit, PathUtils.getPathName(activity, -1L, currentLocation));
                } else {
                    ViewUtils.setEditText(placenameEdit, PathUtils.getPathName(activity, -1L, contentStore.getLastLocationForTrackGuid(trackGuidValue)));
                }
            }

            //  If restoring instanceState
            if (!TextUtils.isEmpty(savedTitle)) {
                ViewUtils.setEditText(titleEdit, savedTitle);
            } else {
                ViewUtils.setEditHint(titleEdit, activity.getString(R.string.content_untitled_hint));
            }
            if (!TextUtils.isEmpty(savedDescription)) {
                ViewUtils.setEditText(descriptionEdit, savedDescription);
            } else {
                ViewUtils.setEditHint(descriptionEdit, activity.getString(R.string.content_media_desc_hint));
            }
            if (!TextUtils.isEmpty(savedPlacename)) {
                ViewUtils.setEditText(placenameEdit, savedPlacename);
            } else {
                ViewUtils.setEditHint(placenameEdit, activity.getString(R.string.content_location_hint));
            }
        }

        editDialog.show();

        // Set after show, so onSaveInstanceState records that the dialog is open.
        editDialogShowing = true;
    }

    /**
     * Allows for the sharing of Media from Trip Owner with other Travelers
     */
    private void showShareDialog() {
        // Without trip-media data there is nobody to list, and only the error toast is shown.
        if (tripMediaList == null || tripMediaList.isEmpty()) {
            Toast.makeText(activity, activity.getString(R.string.toast_error_no_travelers), Toast.LENGTH_LONG).show();
        }
        else {
            com.afollestad.materialdialogs.MaterialDialog.ListCallbackMultiChoice mediaListener;
            com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback saveListener;
            final String[] items = new String[tripMediaList.size()];
            boolean isPaths = false;

            //  If mediaGuids already exists, create Integer array containing
            //  indexes of media guids to preselect in dialog checkbox list.
            selectedIndices = new Integer[0];
            // The array is sized to the number of guids already shared, or to the list size when
            // there are none, so the selection callback can replace it later.
            if (mediaGuids != null && mediaGuids.length > 0) {
                selectedIndices = new Integer[mediaGuids.length];
            } else {
                //  selectedIndices must be initialized to non-null to accept those selected non-null indexes
                selectedIndices = new Integer[tripMediaList.size()];
            }

            int i = 0;
            int j = 0;
            for (; i < tripMediaList.size(); i++) {
                items[i] = FormatUtils.formatPersonName(tripMediaList.get(i).tripToPerson.person, false, false);

                // For example, with three travelers where only the third one's guid is in
                // mediaGuids, selectedIndices starts as [2] and isPaths becomes true; with no
                // matches the dialog gets null and nothing is preselected.
                if (mediaGuids != null && mediaGuids.length > 0 && Arrays.asList(mediaGuids).contains(tripMediaList.get(i).getMediaGuid())) {
                    selectedIndices[j++] = i;
                    isPaths = true;
                }
            }
            // This local mediaListener hides the fragment's field of the same name within this
            // method.
            mediaListener = new com.afollestad.materialdialogs.MaterialDialog.ListCallbackMultiChoice() {
                @Override
                public boolean onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                    // Each change in the checkbox list replaces the array with the indexes
                    // currently checked.
                    selectedIndices = which;
                    return true;
                }
            };

            //  OK button handler
            saveListener = new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction dialogAction) {
                    //  Create list of new MediaToTripPerson objects
                    List<MediaToTripPerson> newMediaToTripPersonList = new ArrayList<>();

                    //  Add new objects for selected items (trip persons)
                    for (Integer selectedIndex : PhotoEditFragment.this.selectedIndices) {
                        // Null slots left over from the initial sizing are skipped.
                        if (selectedIndex != null) {
                            final MediaToTripPerson mediaToPerson = new MediaToTripPerson();

                            mediaToPerson.setEnteredDate(DateTimeUtils.currentUtcMillis());
                            mediaToPerson.setMediaGuid(PhotoEditFragment.this.mediaGuid);
                            mediaToPerson.setMediaToTripPersonGuid(UUID.randomUUID().toString());
                            // Each new link takes the recipient's tripToPerson guid and user guid
                            // from the chosen list entry and is typed TRAVELER.
                            mediaToPerson.setTripToPersonGuid(tripMediaList.get(selectedIndex).tripToPerson.getTripToPersonGuid());
                            mediaToPerson.tripToPerson.setUserGuid(tripMediaList.get(selectedIndex).tripToPerson.getUserGuid());
                            mediaToPerson.setTypeId(ResourceType.TRAVELER.getValue());
                            mediaToPerson.setUploadToSQL(true);

                            newMediaToTripPersonList.add(mediaToPerson);
                        }
                    }

                    //  Kick off task to insert/delete records and reload list
                    new ShareMediaTask(PhotoEditFragment.this, PhotoEditFragment.this.mediaToTripPerson,
                            newMediaToTripPersonList, PhotoEditFragment.this.tripGuid,
                            PhotoEditFragment.this.mediaGuid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            };

            //  Show the dialog
            shareDialog = DialogHelper.showListDialog(activity, R.string.dialog_share_travelers, -1,
                    items, isPaths ? selectedIndices : null, mediaListener, saveListener, null);
            shareDialog.show();
        }
    }

    /***********************************************************************************************
     * Loader Callbacks
     **********************************************************************************************/

    /**
     * Loader Callbacks for TripMediaLoader (person association data), called after MediaLoader
     */
    private LoaderManager.LoaderCallbacks<List<MediaToTripPerson>> tripMediaLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<MediaToTripPerson>>() {
                @Override
                public Loader<List<MediaToTripPerson>> onCreateLoader(int loaderId, Bundle bundle) {
                    return new MediaLoaders2.MediaQueryLoader(activity, contentStore, login.getUserGuid(), tripGuid, mediaGuid);
                }

                @Override
                public void onLoadFinished(Loader<List<MediaToTripPerson>> loader, List<MediaToTripPerson> mediaList) {
                    // A null or empty result is ignored, so the previous list and mediaGuids stay
                    // in place.
                    if (mediaList != null && !mediaList.isEmpty()) {
                        tripMediaList = mediaList;
                        collectMediaGuids();    //  Build media guid array so other people already sharing items can be marked
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<MediaToTripPerson>> loader) {
                }
            };

    /**
     * Loader Callbacks for TripLoader
     */
    private LoaderManager.LoaderCallbacks<Trip> tripLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Trip>() {
                @Override
                public Loader<Trip> onCreateLoader(int loaderId, Bundle bundle) {
                    return new TripLoaders.TripLoader(activity, contentStore, tripGuid, false);
                }

                @Override
                public void onLoadFinished(Loader<Trip> loader, Trip receivedTrip) {
                    // A null trip is ignored; the share-with-travelers purchase intent reads
                    // trip.getStartDate.
                    if (receivedTrip != null) {
                        trip = receivedTrip;
                    }
                }

                @Override
                public void onLoaderReset(Loader<Trip> loader) {
                }
            };

    /**
     * Loader Callbacks for MediaLoader (media)
     */
    private LoaderManager.LoaderCallbacks<Media> mediaLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Media>() {
                @Override
                public Loader<Media> onCreateLoader(int loaderId, Bundle bundle) {
                    return new MediaLoaders.MediaFlagLoader(activity, contentStore, mediaGuid, false);
                }

                @Override
                public void onLoadFinished(Loader<Media> loader, Media receivedMedia) {
                    // A null media keeps the previous value, but the person loader is still
                    // initialised in either case.
                    if (receivedMedia != null) {
                        media = receivedMedia;
                    }

                    //  Get UserGuid and TripToPersonGuid for this mediaGuid
                    getLoaderManager().initLoader(2, null, personLoaderCallbacks);
                }

                @Override
                public void onLoaderReset(Loader<Media> loader) {
                }
            };

    /**
     * Loader Callbacks for MediaLoader (person association data)
     */
    private LoaderManager.LoaderCallbacks<MediaToTripPerson> personLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<MediaToTripPerson>() {
                @Override
                public Loader<MediaToTripPerson> onCreateLoader(int loaderId, Bundle bundle) {
                    return new MediaLoaders2.MediaByIdLoader(activity, contentStore, login.getUserGuid(), mediaGuid);
                }

                @Override
                public void onLoadFinished(Loader<MediaToTripPerson> loader, MediaToTripPerson personData) {
                    if (personData != null) {
                        // A null result leaves the earlier link in place, and showMediaDetails
                        // below reports an error if no link was ever loaded.
                        mediaToTripPerson = personData;

                        //  Load the trip's media/person associations
                        getLoaderManager().initLoader(9, null, tripMediaLoaderCallbacks);

                        //
                        //  Use the media location as center point and determine the bounds for the nearby search
                        //
                        Location location = new Location("media");
                        // The centre point comes from the link's own media object, not from the
                        // media field.
                        location.setLongitude(mediaToTripPerson.media.getLongitude());
                        location.setLatitude(mediaToTripPerson.media.getLatitude());

                        if (LocationUtils.isValidLocation(location)) {
                            // The box spans the value metersToDegrees returns for 50.0 on each
                            // side of the centre: if it returned 0.0005 at latitude 10.0, the box
                            // would run from 9.9995 to 10.0005.
                            final double verticalDifference = LocationUtils.metersToDegrees(false, location.getLatitude(), 50.0);
                            final double horizontalDifference = LocationUtils.metersToDegrees(true, location.getLatitude(), 50.0);

                            // The nearby loader and the nearby item intent both read these bounds.
                            latitudeBottom = location.getLatitude() - verticalDifference;
                            latitudeTop = location.getLatitude() + verticalDifference;
                            longitudeBottom = location.getLongitude() - horizontalDifference;
                            longitudeTop = location.getLongitude() + horizontalDifference;

                            // When the location is invalid, the nearby loader is never started, so
                            // neither the list nor the empty message is filled.
                            getLoaderManager().initLoader(20, null, nearbyLoaderCallbacks);
                        }
                    }

                    // Both calls run whether or not a link arrived: the details are shown or the
                    // error is reported, and a pending edit dialog may reopen.
                    showMediaDetails();
                    showRestoredEditDialog();
                }

                @Override
                public void onLoaderReset(Loader<MediaToTripPerson> loader) {
                }
            };

    /**
     * Loader callbacks for QueryLoader for Nearby data
     */
    private LoaderManager.LoaderCallbacks<List<MediaToTripPerson>> nearbyLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<MediaToTripPerson>>() {
                @Override
                public Loader<List<MediaToTripPerson>> onCreateLoader(int loaderId, Bundle bundle) {
                    return new MediaLoaders2.MediaQueryLoader(activity, contentStore,
                            login.getUserGuid(), tripGuid, latitudeBottom, latitudeTop, longitudeBottom, longitudeTop, mediaGuid);
                }

                @Override
                public void onLoadFinished(Loader<List<MediaToTripPerson>> loader, List<MediaToTripPerson> mediaToTripPersonList) {
                    //  Display message if no nearby media
                    if (mediaToTripPersonList != null && !mediaToTripPersonList.isEmpty()) {
                        // An empty result shows the message but does not clear items the adapter
                        // already holds.
                        nearbyAdapter.setMedia(mediaToTripPersonList);
                    } else {
                        ViewUtils.setTextById(container, R.id.empty_nearby_list_message, activity.getString(R.string.empty_nearby_list_message));
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<MediaToTripPerson>> loader) {
                    // Resetting the loader empties the grid, since its data is no longer valid.
                    nearbyAdapter.clear();
                }
            };

    /**
     * Loader Callbacks for TrackLoader (Custom Spinner Fill)
     */
    private LoaderManager.LoaderCallbacks<List<Track>> trackLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<Track>>() {
                @Override
                public Loader<List<Track>> onCreateLoader(int loaderId, Bundle bundle) {
                    return new TrackLoaders.TrackSearchLoader(activity, contentStore, tripGuid, login.getUserGuid());
                }

                @Override
                public void onLoadFinished(Loader<List<Track>> loader, List<Track> tracks) {
                    //  Placeholder entry for media not assigned to a path
                    Track defaultTrack = new Track();
                    // The id -1 marks the placeholder entry; the check further down uses that id
                    // to avoid inserting it twice.
                    defaultTrack.setId(-1L);
                    defaultTrack.setTrackName(activity.getString(R.string.content_path_not_assigned));

                    //  Set the trackGuidValue to be used to set the spinner to the correct value on rotation
                    if (tracks != null && !tracks.isEmpty()) {
                        // trackGuidValue is taken from the track whose id equals the trackId
                        // field, which setupTrackSpinner uses when no media is loaded.
                        for (Track track : tracks) {
                            if (track.getId() == trackId) {
                                trackGuidValue = track.getTrackGuid();
                                break;
                            }
                        }

                        // Only a non-empty result replaces the list; an empty result keeps the
                        // previous tracks.
                        PhotoEditFragment.this.tracks = tracks;
                    }

                    // Load the Track spinner
                    if (PhotoEditFragment.this.tracks == null || PhotoEditFragment.this.tracks.isEmpty()) {
                        PhotoEditFragment.this.tracks = new ArrayList<>();
                    }

                    // The placeholder goes in front only when there is at least one track and it
                    // is not already first; with no tracks the list stays empty and the spinner is
                    // not set up.
                    if (!PhotoEditFragment.this.tracks.isEmpty() && PhotoEditFragment.this.tracks.get(0).getId() != -1L) {
                        PhotoEditFragment.this.tracks.add(0, defaultTrack);
                    }

                    // The track list is one of the conditions for reopening the edit dialog after
                    // a restart.
                    showRestoredEditDialog();
                }

                @Override
                public void onLoaderReset(Loader<List<Track>> loader) {
                }
            };


    /***********************************************************************************************
     * Factory methods
     **********************************************************************************************/

	/**
	 * Return new Fragment from parameters from another Fragment
	 */
	public static PhotoEditFragment newInstance(int position, String mediaGuid, ScreenId source) {
        // The arguments carry the media guid, the list position and the source screen, which
        // readArguments reads back in onViewCreated.
        final PhotoEditFragment fragment = new PhotoEditFragment();
		final Bundle args = new Bundle();

		args.putString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
		args.putSerializable("edu.evralix.android.apps.traveler.extra.SOURCE", source);
		args.putInt("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION", position);
		fragment.setArguments(args);

		return fragment;
	}

    /**
     * Return new Fragment from parameters from another Fragment
     */
    public static PhotoEditFragment newInstance(ScreenId source) {
        // Only the source is passed, so readArguments leaves mediaGuid null and mediaPosition 0,
        // and the loaders query with a null guid.
        final PhotoEditFragment fragment = new PhotoEditFragment();
        final Bundle args = new Bundle();

        args.putSerializable("edu.evralix.android.apps.traveler.extra.SOURCE", source);
        fragment.setArguments(args);

        return fragment;
    }
}
