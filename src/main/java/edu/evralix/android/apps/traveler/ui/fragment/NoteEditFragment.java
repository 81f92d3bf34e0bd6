/*
 * Edits a single text note or map marker that belongs to a trip, and either binds an existing
 * record or sets up a new one. Loaders run in a chain: the track list and the trip link start
 * first, the track result starts the media loader, and the media result starts the owner-link
 * loader. That loader in turn starts the shared-by loader and, for a valid location, the
 * nearby-media loader. populateView then binds either a fresh record with a new GUID (mode 1) or
 * the loaded one (mode 3). Saves and deletes run on plain threads and post runnables back to the
 * UI thread. Sharing with fellow travelers goes through an AsyncTask that holds the fragment
 * weakly.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fastaccess.datetimepicker.DatePickerFragmentDialog;
import com.fastaccess.datetimepicker.DateTimeBuilder;
import com.google.android.gms.maps.MapView;
import com.thetravelerapp.library.timezonepicker.TimeZoneInfo;
import com.thetravelerapp.library.timezonepicker.TimeZonePickerDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.content.contract.MediaColumns;
import edu.evralix.android.apps.traveler.content.contract.MediaToTripPersonColumns;
import edu.evralix.android.apps.traveler.content.loaders.MediaLoaders;
import edu.evralix.android.apps.traveler.content.loaders.MediaLoaders2;
import edu.evralix.android.apps.traveler.content.loaders.TrackLoaders;
import edu.evralix.android.apps.traveler.content.loaders.TravelerLoaders;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Notification;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.ui.MediaActivity;
import edu.evralix.android.apps.traveler.ui.NoteEditActivity;
import edu.evralix.android.apps.traveler.ui.PreviewMediaActivity;
import edu.evralix.android.apps.traveler.ui.TripSyncPurchaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseMediaFragment;
import edu.evralix.android.apps.traveler.ui.dialog.AudioNoteDialog;
import edu.evralix.android.apps.traveler.util.AppConstants.Action;
import edu.evralix.android.apps.traveler.util.AppConstants.FileExtension;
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
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.adapters.NearbyMediaAdapter;
import edu.evralix.android.apps.traveler.util.adapters.TrackSpinnerAdapter;
import edu.evralix.android.apps.traveler.util.geo.LocationUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The host activity must implement BaseMediaFragment.MediaListener, which onAttach enforces. The
 * fields media, mediaToTripPerson, mode and dirty are shared between the UI thread and the save
 * and delete threads.
 */
public class NoteEditFragment extends BaseMediaFragment {
	private static final String TAG = Logger.makeLogTag(NoteEditFragment.class);

	/**
	 * Puts the same extra keys that readArguments reads back. mediaPosition is later handed to
	 * onMediaUpdated and to the map callback.
	 */
	public static NoteEditFragment newInstance(int mediaPosition, String mediaGuid, long mediaTypeId, ScreenId source,
			Action action) {
		NoteEditFragment fragment = new NoteEditFragment();
		Bundle args = new Bundle();
		args.putString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
		args.putLong("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID", mediaTypeId);
		args.putSerializable("edu.evralix.android.apps.traveler.extra.SOURCE", source);
		args.putSerializable("edu.evralix.android.apps.traveler.extra.ACTION", action);
		args.putInt("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION", mediaPosition);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Carries only the source and the media type, with no GUID or position. If the media loader
	 * then returns nothing, populateView generates a new GUID and treats the screen as a new note.
	 */
	public static NoteEditFragment newInstance(ScreenId source, long mediaTypeId) {
		NoteEditFragment fragment = new NoteEditFragment();
		Bundle args = new Bundle();
		args.putSerializable("edu.evralix.android.apps.traveler.extra.SOURCE", source);
		args.putLong("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID", mediaTypeId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Created once by registerContentObserver and unregistered in onDestroy.
	 */
	private ContentObserver contentObserver;
	private EditText dateTakenEdit;
	/**
	 * Formatted by bindMediaFields and written as the first line of the note's text file.
	 */
	private String dateTakenText = "";
	private MaterialDialog deleteDialog;
	/**
	 * Written on the delete thread and read on the UI thread only after runOnUiThread has posted
	 * deleteFinishedAction.
	 */
	private boolean deleteFailed = false;
	/**
	 * deleteMedia hides the editor before it starts. On failure this action shows the editor
	 * again. On success it leaves the editor hidden and tells the host to go back to the track
	 * through onMediaSelected. The progress dialog is dismissed in both cases.
	 */
	private final Runnable deleteFinishedAction = new Runnable() {
		@Override
		public void run() {
			if (deleteFailed) {
				int mediaWarning = mediaTypeId == ResourceType.TEXT_NOTE.getValue()
						? R.string.toast_error_deleting_note
						: R.string.toast_error_deleting_marker;
				Toast.makeText(activity, mediaWarning, Toast.LENGTH_LONG).show();
				ViewUtils.showView(container, R.id.note_edit_container);
			} else {
				int mediaMessage = mediaTypeId == ResourceType.TEXT_NOTE.getValue()
						? R.string.toast_status_delete_note
						: R.string.toast_status_delete_marker;
				Toast.makeText(activity, mediaMessage, Toast.LENGTH_LONG).show();
				ViewUtils.hideView(container, R.id.note_edit_container);
				mediaListener.onMediaSelected(source, trackId);
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	};
	/**
	 * Set by the text watcher and by a time-zone pick. Cleared when fields are bound and when a
	 * save starts. onStop autosaves while this flag is true.
	 */
	private boolean dirty = false;

	private View.OnClickListener dateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The fragment manager is null once the fragment is detached, so the click is ignored
			// in that case.
			if (getFragmentManager() != null) {
				// The picker is seeded with the record's date and time on a 12-hour clock. No
				// result listener is registered in this class.
				org.joda.time.DateTime dateTime = DateTimeUtils.getMediaDateTime(media, true);
				DateTimeBuilder builder = DateTimeBuilder.get().witTime(true).with24Hours(false).withSelectedDate(dateTime.getMillis())
						.withCurrentHour(dateTime.getHourOfDay()).withCurrentMinute(dateTime.getMinuteOfHour());
				DatePickerFragmentDialog.newInstance(builder).show(getFragmentManager(), TAG);
			}
		}
	};
	private View.OnTouchListener dateTouchListener = new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Hides the soft keyboard before the picker opens. Returning false lets the touch go
			// on to produce the click.
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(dateTakenEdit.getWindowToken(), 0);
			}
			return false;
		}
	};

	private EditText descriptionEdit;

	private MaterialDialog shareDialog;

	/**
	 * Zero for a new note. Otherwise it comes from the arguments and is passed back to the host
	 * after a successful save.
	 */
	private int mediaPosition = 0;

	// 1 while a new note is being added, 3 once an existing note is edited
	private int mode = 0;

	private EditText timezoneEdit;

	/**
	 * Shows the time-zone picker through the platform fragment manager, not the support one. Its
	 * arguments hold the record's instant and its current zone id.
	 */
	private View.OnClickListener timezoneClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (activity == null || activity.getFragmentManager() == null) {
				return;
			}
			Bundle b = new Bundle();
			b.putLong("bundle_event_start_time", DateTimeUtils.getMediaEpochMillis(media));
			b.putString("bundle_event_time_zone", DateTimeUtils.getMediaTimeZoneId(media));
			TimeZonePickerDialog tzpDialog = new TimeZonePickerDialog();
			tzpDialog.setArguments(b);
			tzpDialog.setOnTimeZoneSetListener(timezonePickedCallback);
			tzpDialog.show(activity.getFragmentManager(), "this");
		}
	};
	private View.OnTouchListener timezoneTouchListener = new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(timezoneEdit.getWindowToken(), 0);
			}
			return false;
		}
	};
	private TimeZonePickerDialog.OnTimeZoneSetListener timezonePickedCallback = new TimeZonePickerDialog.OnTimeZoneSetListener() {
		@Override
		public void onTimeZoneSet(TimeZoneInfo selectedTimeZone) {
			media.setDateTakenTimeZone(selectedTimeZone.timeZoneId);
			// Marks the record dirty so the zone change is saved, either from the menu or by the
			// autosave in onStop.
			dirty = true;
			timezoneEdit.setText(selectedTimeZone.displayName);
			ViewUtils.setTextOrHide((TextView) dateTakenEdit, DateTimeUtils.formatDateInZone(
					DateTimeUtils.getMediaEpochMillis(media), selectedTimeZone.timeZoneId, "MMM d, yyyy h:mm a, z"));
		}
	};

	private EditText placenameEdit;

	private Media media;
	private MediaToTripPerson mediaToTripPerson;
	/**
	 * Replaced by the arguments, by saved state, by the loaded record's GUID, or by a new UUID in
	 * populateView.
	 */
	private String mediaGuid = "";
	/**
	 * Any value other than TEXT_NOTE picks the marker wording for toasts, hints and labels, and
	 * skips writing the note file.
	 */
	private long mediaTypeId = ResourceType.TEXT_NOTE.getValue();

	private NearbyMediaAdapter nearbyAdapter;
	/**
	 * Set only when the shared-by loader returns a non-empty list. Dialog indices point into this
	 * list.
	 */
	private List<MediaToTripPerson> travelers = null;
	/**
	 * Loader 20 queries media inside the bounding box that the owner-link callback computes around
	 * this record. If the result is empty, only the empty-list message is set and the adapter is
	 * left unchanged.
	 */
	private LoaderManager.LoaderCallbacks<List<MediaToTripPerson>> nearbyLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<MediaToTripPerson>>() {
		@Override
		public Loader<List<MediaToTripPerson>> onCreateLoader(int id, Bundle args) {
			return new MediaLoaders2.MediaQueryLoader(activity, contentStore, login.getUserGuid(),
					tripGuid, latitudeBottom, latitudeTop, longitudeBottom, longitudeTop, mediaGuid);
		}

		@Override
		public void onLoadFinished(Loader<List<MediaToTripPerson>> loader, List<MediaToTripPerson> mediaList) {
			if (mediaList != null && !mediaList.isEmpty()) {
				nearbyAdapter.setMedia(mediaList);
			} else {
				ViewUtils.setTextById(container, R.id.empty_nearby_list_message,
						activity.getString(R.string.empty_nearby_list_message));
			}
		}

		@Override
		public void onLoaderReset(Loader<List<MediaToTripPerson>> loader) {
			nearbyAdapter.clear();
		}
	};

	/**
	 * Opens the media viewer at the tapped grid position. It passes the same bounding box that
	 * filled the grid, so the viewer is given the same area.
	 */
	private NearbyMediaAdapter.OnItemClickListener nearbyItemClickListener = new NearbyMediaAdapter.OnItemClickListener() {
		@Override
		public void onItemClick(View view, int position) {
			Intent i = TravelerIntents.createActivityIntent(activity, MediaActivity.class);
			i.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", Action.LOAD_MEDIA);
			i.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
			i.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION", position);
			i.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID", media.getMediaTypeId());
			i.putExtra("edu.evralix.android.apps.traveler.extra.LATITUDE_BOTTOM", latitudeBottom);
			i.putExtra("edu.evralix.android.apps.traveler.extra.LATITUDE_TOP", latitudeTop);
			i.putExtra("edu.evralix.android.apps.traveler.extra.LONGITUDE_BOTTOM", longitudeBottom);
			i.putExtra("edu.evralix.android.apps.traveler.extra.LONGITUDE_TOP", longitudeTop);
			i.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", ScreenId.MediaActivity);
			activity.startActivity(i);
		}
	};

	private List<Track> tracks;
	/**
	 * Loader 14. A preview host reads through a different loader class than the other hosts.
	 */
	private LoaderManager.LoaderCallbacks<Media> mediaLoaderCallbacks = new LoaderManager.LoaderCallbacks<Media>() {
		@Override
		public Loader<Media> onCreateLoader(int id, Bundle args) {
			// A preview trip's note is in the preview tables.
			return activity instanceof PreviewMediaActivity ? new MediaLoaders.SingleMediaLoader(activity, contentStore, mediaGuid)
					: new MediaLoaders.MediaFlagLoader(activity, contentStore, mediaGuid, false);
		}

		@Override
		public void onLoadFinished(Loader<Media> loader, Media result) {
			// A null result keeps any record already held instead of clearing it.
			if (result != null) {
				media = result;
			}
			// initLoader reuses loader 2 if it already exists. So repeated media deliveries, for
			// example after a restart from the content observer, do not create a second owner-link
			// loader.
			getLoaderManager().initLoader(2, null, mediaToTripPersonLoaderCallbacks);
		}

		@Override
		public void onLoaderReset(Loader<Media> loader) {
		}
	};

	private Spinner pathSpinner;
	private String trackGuid = null;
	private String trackName = null;
	/**
	 * -1 means no path. This matches the id of the "not assigned" placeholder that the track
	 * callback adds at index 0.
	 */
	private long trackId = -1L;

	private EditText titleEdit;

	/**
	 * Attached in bindMediaFields only after the fields are filled. Any edit after that marks the
	 * record dirty.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			dirty = true;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	private ScreenId source;

	/**
	 * Media GUIDs of the traveler entries that already carry this record. It is used to preselect
	 * rows in the share dialog.
	 */
	private String[] sharedMediaGuids;

	/**
	 * Loader 9 lists the trip's travelers for this media. showShareResult restarts it after each
	 * share attempt so the preselection stays current.
	 */
	private LoaderManager.LoaderCallbacks<List<MediaToTripPerson>> sharedByLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<MediaToTripPerson>>() {
		@Override
		public Loader<List<MediaToTripPerson>> onCreateLoader(int id, Bundle args) {
			return new MediaLoaders2.MediaQueryLoader(activity, contentStore, login.getUserGuid(),
					tripGuid, mediaGuid);
		}

		@Override
		public void onLoadFinished(Loader<List<MediaToTripPerson>> loader, List<MediaToTripPerson> people) {
			if (people != null && !people.isEmpty()) {
				travelers = people;
				collectSharedMediaGuids();
			}
		}

		@Override
		public void onLoaderReset(Loader<List<MediaToTripPerson>> loader) {
		}
	};

	private MaterialDialog progressDialog = null;
	/**
	 * The two dialog flags are saved in onSaveInstanceState so that restoreState can reopen an
	 * open dialog after the fragment is recreated.
	 */
	private boolean showDeleteDialog = false;
	private boolean showShareDialog = false;
	/**
	 * On failure the editor that saveMedia hid is shown again. On success the host is told through
	 * onMediaUpdated with the GUID, type and position. The progress dialog is dismissed in both
	 * cases.
	 */
	private final Runnable saveFinishedAction = new Runnable() {
		@Override
		public void run() {
			if (saveFailed) {
				int mediaWarning = mediaTypeId == ResourceType.TEXT_NOTE.getValue()
						? R.string.toast_error_saving_note
						: R.string.toast_error_saving_marker;
				Toast.makeText(activity, mediaWarning, Toast.LENGTH_LONG).show();
				ViewUtils.showView(container, R.id.note_edit_container);
			} else {
				// mediaGuid already holds the GUID written to the store, so the host receives the
				// saved record's id.
				mediaListener.onMediaUpdated(mediaGuid, mediaTypeId, mediaPosition);
				int mediaMessage = mediaTypeId == ResourceType.TEXT_NOTE.getValue()
						? R.string.toast_status_save_note
						: R.string.toast_status_save_marker;
				Toast.makeText(activity, mediaMessage, Toast.LENGTH_LONG).show();
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	};
	private boolean saveFailed = false;
	/**
	 * Needed to build the owner link of a new note, to write the trip name into the note file, and
	 * to read the trip start date for the purchase screen.
	 */
	private TripToPerson tripToPerson = null;
	private LoaderManager.LoaderCallbacks<TripToPerson> tripLoaderCallbacks = new LoaderManager.LoaderCallbacks<TripToPerson>() {
		@Override
		public Loader<TripToPerson> onCreateLoader(int id, Bundle args) {
			// Loader 11 runs alongside the track → media → owner-link chain and does not depend on
			// it.
			return new TravelerLoaders.TripToPersonLoader(activity, contentStore, login.getUserGuid(), tripGuid,
					false);
		}

		@Override
		public void onLoadFinished(Loader<TripToPerson> loader, TripToPerson result) {
			if (result != null) {
				tripToPerson = result;
			}
		}

		@Override
		public void onLoaderReset(Loader<TripToPerson> loader) {
		}
	};

	/**
	 * Loader 2 loads this user's link to the media. Its typeId tells owner from traveler and
	 * drives the menu and the autosave.
	 */
	private LoaderManager.LoaderCallbacks<MediaToTripPerson> mediaToTripPersonLoaderCallbacks = new LoaderManager.LoaderCallbacks<MediaToTripPerson>() {
		@Override
		public Loader<MediaToTripPerson> onCreateLoader(int id, Bundle args) {
			return new MediaLoaders2.MediaByIdLoader(activity, contentStore, login.getUserGuid(),
					mediaGuid);
		}

		@Override
		public void onLoadFinished(Loader<MediaToTripPerson> loader, MediaToTripPerson result) {
			if (result != null) {
				mediaToTripPerson = result;
				// The shared-by and nearby lists load only once a link exists, so a new unsaved
				// note gets neither.
				getLoaderManager().initLoader(9, null, sharedByLoaderCallbacks);
				Location location = new Location("media");
				location.setLongitude(mediaToTripPerson.media.getLongitude());
				location.setLatitude(mediaToTripPerson.media.getLatitude());
				if (LocationUtils.isValidLocation(location)) {
					// The box reaches 50 m each way. The flag selects the latitude or longitude
					// conversion, and both use the note's latitude. For a note at latitude 10 and
					// longitude 20, latitudeBottom is 10 minus latDiff and latitudeTop is 10 plus
					// latDiff.
					double latDiff = LocationUtils.metersToDegrees(false, location.getLatitude(), 50.0);
					double longDiff = LocationUtils.metersToDegrees(true, location.getLatitude(), 50.0);
					latitudeBottom = location.getLatitude() - latDiff;
					latitudeTop = location.getLatitude() + latDiff;
					longitudeBottom = location.getLongitude() - longDiff;
					longitudeTop = location.getLongitude() + longDiff;
					getLoaderManager().initLoader(20, null, nearbyLoaderCallbacks);
				}
			}
			// Runs even when no link was found, so a new note still gets bound and shown.
			populateView();
		}

		@Override
		public void onLoaderReset(Loader<MediaToTripPerson> loader) {
		}
	};
	/**
	 * Loader 1. It builds the spinner list with a "not assigned" entry of id -1 at index 0. For
	 * example, a result [A(5), B(7)] with trackId 7 sets trackGuid to B's GUID, and tracks becomes
	 * [not assigned, A, B].
	 */
	private LoaderManager.LoaderCallbacks<List<Track>> trackLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Track>>() {
		@Override
		public Loader<List<Track>> onCreateLoader(int id, Bundle args) {
			return new TrackLoaders.TrackSearchLoader(activity, contentStore, tripGuid, login.getUserGuid());
		}

		@Override
		public void onLoadFinished(Loader<List<Track>> loader, List<Track> trackResult) {
			Track notAssigned = new Track();
			notAssigned.setId(-1L);
			notAssigned.setTrackName(activity.getString(R.string.content_path_not_assigned));

			// The lookup of trackGuid runs over the raw result before the placeholder is added. An
			// empty or null result keeps the tracks list from an earlier delivery.
			if (!(trackResult == null || trackResult.isEmpty())) {
				for (Track track : trackResult) {
					if (track.getId() == trackId) {
						trackGuid = track.getTrackGuid();
						break;
					}
				}
				tracks = trackResult;
			}

			if (tracks == null || tracks.isEmpty()) {
				tracks = new ArrayList<>();
			}

			// The id check keeps the placeholder from being inserted twice when the list already
			// starts with it. An empty list gets no placeholder, and setupTrackSpinner then
			// returns without building a spinner.
			if (!tracks.isEmpty() && tracks.get(0).getId() != notAssigned.getId()) {
				tracks.add(0, notAssigned);
			}

			// The media loader starts only after the tracks are known, so populateView can build
			// the spinner from a complete list.
			getLoaderManager().initLoader(14, null, mediaLoaderCallbacks);
		}

		@Override
		public void onLoaderReset(Loader<List<Track>> loader) {
		}
	};

	/**
	 * Holds the fragment through a WeakReference so the background save does not keep it alive.
	 * The result is 1 on success and 0 on any failure, and showShareResult turns it into a toast.
	 */
	private static class SaveSharedMediaTask extends AsyncTask<Void, Void, Integer> {

		private WeakReference<NoteEditFragment> fragment;
		private MediaToTripPerson mediaToTripPerson;
		private List<MediaToTripPerson> selectedPersons;
		private String tripGuid;
		private String mediaGuid;
		private long mediaTypeId;

		SaveSharedMediaTask(NoteEditFragment fragment, MediaToTripPerson mediaToTripPerson,
				List<MediaToTripPerson> selectedPersons, String tripGuid, String mediaGuid, long mediaTypeId) {
			this.fragment = new WeakReference<>(fragment);
			this.mediaToTripPerson = mediaToTripPerson;
			this.selectedPersons = selectedPersons;
			this.tripGuid = tripGuid;
			this.mediaGuid = mediaGuid;
			this.mediaTypeId = mediaTypeId;
		}

		/**
		 * Replaces every traveler link for this media with the selected set. Existing links are
		 * deleted first, then one link is inserted per selected person. Any exception makes the
		 * result 0, even if some rows were already written.
		 */
		protected Integer saveInBackground(Void... params) {
			try {
				if (fragment == null) {
					return 0;
				}

				ContentQueries contentStore = ContentQueries.ContentStoreProvider.get(fragment.get().getContext());

				// Fills in the owner link's nested trip record with the trip GUID and its own link
				// GUID before it is passed to deleteTravelerMediaLinks.
				mediaToTripPerson.tripToPerson.setTripGuid(tripGuid);
				mediaToTripPerson.tripToPerson.setTripToPersonGuid(mediaToTripPerson.getTripToPersonGuid());

				contentStore.deleteTravelerMediaLinks(mediaToTripPerson);

				for (MediaToTripPerson mtp : selectedPersons) {
					contentStore.insertMediaToTripPerson(mtp);
					// A notification is created only if none exists yet for this media and
					// recipient. Sharing again with the same person therefore adds no second
					// notification.
					Notification notification = contentStore.getNotificationByMedia(mediaGuid, mtp.tripToPerson.getUserGuid());
					if (notification == null) {
						notification = new Notification();
						notification.setTripGuid(tripGuid);
						notification.setEnteredDate(DateTimeUtils.currentUtcMillis());
						notification.setMediaGuid(mediaGuid);
						notification.setMediaTypeId(mediaTypeId);
						notification.setNotificationGuid(UUID.randomUUID().toString());
						notification.setNotificationTypeId(ResourceType.SHARED_MEDIA.getValue());
						// The link GUID is the sharer's owner link, while the user GUID is the
						// recipient's.
						notification.setTripToPersonGuid(mediaToTripPerson.getTripToPersonGuid());
						notification.setUserGuid(mtp.tripToPerson.getUserGuid());
						notification.setUploadToSQL(true);
						contentStore.insertNotification(notification);
					}
				}
				return 1;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return 0;
		}

		/**
		 * Delivers the result only if the fragment is still referenced.
		 */
		protected void onSaveResult(Integer result) {
			if (fragment != null) {
				NoteEditFragment target = fragment.get();
				if (target != null) {
					target.showShareResult(result);
				}
			}
		}

		@Override
		protected Integer doInBackground(Void... voids) {
			return saveInBackground(voids);
		}

		@Override
		protected void onPostExecute(Integer integer) {
			onSaveResult(integer);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stores the inflated root in the inherited container field, which every ViewUtils call in
		// this class looks up views from.
		this.container = (ViewGroup) inflater.inflate(R.layout.fragment_note_edit, container, false);
		this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return this.container;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Arguments are read before the views are set up, because the title hint depends on
		// mediaTypeId.
		readArguments(getArguments());
		setupPurchase(tripGuid);

		// Views must exist before restoreState writes saved text into them or reopens a dialog.
		initViews();
		restoreState(savedInstanceState);
		registerContentObserver();

		// The editor stays hidden until populateView has bound a record.
		ViewUtils.hideView(container, R.id.note_edit_container);

		String titleHint = mediaTypeId == ResourceType.TEXT_NOTE.getValue() ? activity
				.getString(R.string.content_note_title_hint) : activity
				.getString(R.string.content_marker_title_hint);
		ViewUtils.setEditText(titleEdit, titleHint);
		titleEdit.setHintTextColor(ContextCompat.getColor(activity, R.color.text_light_2));

		// Starts the loader chain; populateView runs only at the end of that chain.
		startLoaders();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (!(context instanceof BaseMediaFragment.MediaListener)) {
			throw new ClassCastException(context.toString() + " must implement " + TAG);
		}

		// The cast is checked above, so a host without the interface fails at attach time instead
		// of on first use.
		mediaListener = (BaseMediaFragment.MediaListener) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Swaps in emptyListener, so calls that save or delete threads make after detach go to it
		// rather than to the old host.
		mediaListener = emptyListener;
	}

	@Override
	public void onStop() {
		// Autosaves unsaved edits unless the link is a traveler's copy, whose save action is
		// hidden in the menu. A null link counts as type 0.
		if (dirty && (mediaToTripPerson != null ? mediaToTripPerson.getTypeId() : 0L) != ResourceType.TRAVELER
				.getValue()) {
			// In destroying mode the save shows no dialog, writes no note file, keeps mode
			// unchanged and posts no result to the UI.
			saveMedia(true);
		}
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
		// The null checks cover a state save that happens before onViewCreated has found the
		// fields.
		if (titleEdit != null) {
			outState.putString("edu.evralix.android.apps.traveler.extra.EDIT_TITLE", titleEdit.getText().toString());
		}
		if (descriptionEdit != null) {
			outState.putString("edu.evralix.android.apps.traveler.extra.EDIT_DESC", descriptionEdit.getText().toString());
		}
		if (placenameEdit != null) {
			outState.putString("edu.evralix.android.apps.traveler.extra.EDIT_PLACENAME",
					placenameEdit.getText().toString());
		}
		outState.putBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_DELETE", showDeleteDialog);
		outState.putBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_SHARE_TRAVELER", showShareDialog);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 180 is the request code passed by requestAudioPermissions.
		if (requestCode == 180) {
			if (Permissions.allGranted(grantResults)) {
				startAudioNote();
			} else {
				Toast.makeText(activity, R.string.toast_error_permission_microphone, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Open dialogs are dismissed so that they do not outlive the fragment's window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (deleteDialog != null && deleteDialog.isShowing()) {
			deleteDialog.dismiss();
		}
		if (shareDialog != null && shareDialog.isShowing()) {
			shareDialog.dismiss();
		}
		// The observer is removed here because registerContentObserver added it on the
		// application's content resolver through the context.
		if (contentObserver != null && getContext() != null) {
			getContext().getContentResolver().unregisterContentObserver(contentObserver);
		}
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.note_edit, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The note or marker wording is used inside the plain-text share message below.
		String mediaName = mediaTypeId == ResourceType.TEXT_NOTE.getValue() ? activity
				.getString(R.string.content_note) : activity.getString(R.string.content_marker);
		switch (item.getItemId()) {
			case R.id.menu_delete_media: {
				showDeleteConfirm();
				break;
			}
			case R.id.menu_save_note: {
				// Save consumes the event directly. The other items break and fall through to
				// super.
				saveMedia(false);
				return true;
			}
			case R.id.menu_share: {
				// a new note has no link until it is saved
				if (media == null || mediaToTripPerson == null || mediaToTripPerson.tripToPerson == null) {
					Toast.makeText(activity, R.string.toast_error_share_travelers, Toast.LENGTH_LONG).show();
				} else {
					String title = activity.getString(R.string.content_share_traveler, media.getMediaTitle());
					String message = activity.getString(R.string.content_value_share_media_message, mediaName,
							mediaToTripPerson.tripToPerson.trip.getTripName(), media.getMediaDesc());
					TravelerIntents.shareMedia(activity, title, message, MimeType.TEXT, null);
				}
				break;
			}
			case R.id.menu_share_travelers: {
				// Without a sync account or a completed purchase, sharing with travelers leads to
				// the purchase screen, and only while the device is online.
				if (TextUtils.isEmpty(syncUserGuid) && !purchaseCompleted) {
					if (SystemUtils.isNetworkConnected(activity)) {
						Intent purchaseIntent = TravelerIntents.createActivityIntent(activity,
								TripSyncPurchaseActivity.class);
						purchaseIntent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", ScreenId.MediaActivity);
						purchaseIntent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID", tripGuid);
						purchaseIntent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_DATE",
								tripToPerson.trip.getStartDate());
						activity.startActivity(purchaseIntent);
					} else {
						Toast.makeText(activity, R.string.toast_error_not_online_purchase, Toast.LENGTH_LONG)
								.show();
					}
				} else {
					showShareDialog();
				}
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// A link that has not loaded yet counts as type 0, so the owner-only actions stay hidden
		// while the save action stays visible.
		long resourceTypeId = 0;
		if (mediaToTripPerson != null) {
			resourceTypeId = mediaToTripPerson.getTypeId();
		}

		for (int i = 0; i < menu.size(); i++) {
			int menuId = menu.getItem(i).getItemId();
			switch (menuId) {
				case R.id.menu_delete_media: {
					// Delete and share-to-travelers keep the menu file's state until media is
					// loaded. After that, they show only when this user owns the link.
					// populateView calls invalidateOptionsMenu so that this method runs again.
					if (media != null) {
						menu.getItem(i).setVisible(resourceTypeId == ResourceType.OWNER.getValue());
						menu.getItem(i).setEnabled(resourceTypeId == ResourceType.OWNER.getValue());
					}
					break;
				}

				case R.id.menu_share: {
					menu.getItem(i).setVisible(media != null);
					menu.getItem(i).setEnabled(media != null);
					break;
				}
				case R.id.menu_save_note: {
					if (resourceTypeId == ResourceType.TRAVELER.getValue()) {
						menu.getItem(i).setVisible(false);
						menu.getItem(i).setEnabled(false);
					}
					break;
				}
				case R.id.menu_share_travelers: {
					if (media != null) {
						// Sharing with travelers also needs isBsuUser, an inherited flag.
						menu.getItem(i).setVisible(isBsuUser
								&& resourceTypeId == ResourceType.OWNER.getValue());
						menu.getItem(i).setEnabled(isBsuUser
								&& resourceTypeId == ResourceType.OWNER.getValue());
					}
					break;
				}
			}
		}
	}

	/**
	 * Restarts loader 9 whatever the outcome, so sharedMediaGuids match the stored links the next
	 * time the dialog opens. Only a result of 1 schedules an immediate sync.
	 */
	public void showShareResult(int result) {
		getLoaderManager().restartLoader(9, null, sharedByLoaderCallbacks);
		switch (result) {
			case 0:
				Toast.makeText(activity, activity.getString(R.string.toast_error_share_travelers),
						Toast.LENGTH_LONG).show();
				break;
			case 1:
				TravelerIntents.scheduleSyncData(activity, Action.SYNC_NOW);
				Toast.makeText(activity, activity.getString(R.string.toast_status_share_travelers),
						Toast.LENGTH_LONG).show();
				break;
		}

	}

	/**
	 * A zero or negative value is still stored on the record, but the date text is reformatted
	 * only for a positive one. The record's own zone id is used for formatting.
	 */
	public void updateDateTaken(long dateTaken) {
		if (dateTakenEdit != null && media != null) {
			media.setDateTaken(dateTaken);

			if (dateTaken > 0) {
				String timeZone = DateTimeUtils.getMediaTimeZoneId(media);
				ViewUtils.setTextOrHide((TextView) dateTakenEdit, DateTimeUtils.formatDateInZone(dateTaken, timeZone,
						"MMM d, yyyy h:mm a, z"));
			}
		}
	}

	/**
	 * On API 23 and above this is called instead of starting the recorder directly. When a
	 * permission is missing, the answer arrives in onRequestPermissionsResult under code 180.
	 */
	private void requestAudioPermissions() {
		List<String> permissions = Permissions.getRecordingPermissions();
		if (Permissions.hasPermissions(activity, permissions)) {
			startAudioNote();
		} else {
			String[] permissionArray = permissions.toArray(new String[permissions.size()]);
			Permissions.requestFragmentPermissions(this, 180, permissionArray);
		}
	}

	/**
	 * Resets the failure flag, shows a progress dialog and hides the editor, then deletes on a
	 * plain thread. The finally block always posts deleteFinishedAction, so the dialog is
	 * dismissed on both success and failure.
	 */
	private void deleteMedia() {
		deleteFailed = false;
		progressDialog = DialogHelper.showConfirmDialog(activity, -1, R.string.dialog_deleting, false);
		progressDialog.show();
		ViewUtils.hideView(container, R.id.note_edit_container);

		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					// For a shared copy, only this user's link is marked deleted. The owner's
					// record is removed through deleteMedia.
					if (mediaToTripPerson.getTypeId() == ResourceType.TRAVELER.getValue()) {
						contentStore.markMediaToTripPersonDeleted(mediaToTripPerson);
					} else {
						contentStore.deleteMedia(mediaToTripPerson);
					}
				} catch (Exception e) {
					deleteFailed = true;
					e.printStackTrace();
				} finally {
					activity.runOnUiThread(deleteFinishedAction);
				}
			}
		};
		new Thread(null, task, "deleteMediaInfo").start();
	}

	/**
	 * Fills the editor from the given values. For example, an empty zone id formats the date as
	 * "MMM d, yyyy h:mm a", and a zone id such as "Europe/Paris" adds the zone abbreviation. The
	 * watcher is attached after the text is set, and dirty is reset at the end. So this binding
	 * itself never counts as an edit, even when an earlier binding's watcher fires.
	 */
	private void bindMediaFields(String title, String description, String placename, long dateTaken, String timeZoneId) {
		dateTakenText = TextUtils.isEmpty(timeZoneId)
				? DateTimeUtils.formatDate(dateTaken, "MMM d, yyyy h:mm a")
				: DateTimeUtils.formatDateInZone(dateTaken, timeZoneId, "MMM d, yyyy h:mm a, z");

		if (!TextUtils.isEmpty(title)) {
			ViewUtils.setEditText(titleEdit, title);
		}

		ViewUtils.setEditText(descriptionEdit, description);
		ViewUtils.setEditText(placenameEdit, placename);
		ViewUtils.setTextById(container, R.id.edit_date_taken, dateTakenText);

		String timeZone = DateTimeUtils.formatInZone(timeZoneId, dateTaken, false);

		ViewUtils.setTextById(container, R.id.edit_timezone, timeZone);

		// populateView can run again after a loader restart, and each run attaches the same
		// watcher once more.
		titleEdit.addTextChangedListener(textWatcher);
		descriptionEdit.addTextChangedListener(textWatcher);
		placenameEdit.addTextChangedListener(textWatcher);

		// For a shared copy, the sharer's name is shown with a grey label.
		if (mediaToTripPerson != null && mediaToTripPerson.getTypeId() == ResourceType.TRAVELER.getValue()) {
			String sharedByName = FormatUtils.formatPersonName(mediaToTripPerson.tripToPerson.person, false, true);
			ViewUtils.setHtmlTextById(container, R.id.shared_by,
					FormatUtils.wrapWithColor(activity.getString(R.string.content_shared_by_label),
							"#807f7b"), sharedByName);
		}

		dirty = false;

		if (media != null) {
			// Only a stored record (mode 3) gets the audio-note button, the map and the
			// coordinates. A new note has nothing to attach audio to and no saved position.
			if (mode == 3) {
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (SystemUtils.isSdkAtLeast23()) {
							requestAudioPermissions();
						} else {
							startAudioNote();
						}
					}
				};
				container.findViewById(R.id.audio_note).setOnClickListener(listener);
				ViewUtils.showView(container, R.id.audio_note_container);
				// An empty related-media GUID means no recording exists yet, so the button offers
				// to add one instead of to listen.
				String label = TextUtils.isEmpty(media.getRelatedMediaGuid()) ? activity
						.getString(R.string.content_add_audio_note) : activity
						.getString(R.string.content_listen_audio_note);
				ViewUtils.setTextById(container, R.id.audio_note, label);

				ViewUtils.setTextById(container, R.id.map_header,
						activity.getString(R.string.content_location));
				ViewUtils.setTextById(container, R.id.map_view_note,
						activity.getString(R.string.content_media_map_hint));

				MapView mapView = (MapView) container.findViewById(R.id.media_map);
				if (mapView != null) {
					// MapView needs its lifecycle onCreate to be called before getMapAsync is
					// used.
					mapView.onCreate(null);
					mapView.getMapAsync(createMapCallback(media, mediaPosition, ResourceType.PHOTO.getValue()));
				}

				// Coordinates are printed only when they pass the validity check, so a note
				// without a position shows none.
				if (LocationUtils.isValidCoordinate(media.getLatitude(), media.getLongitude())) {
					ViewUtils.setTextById(container, R.id.media_coordinates, activity
							.getString(R.string.content_value_coordinates, media.getLatitude(),
									media.getLongitude()));
				}
			}
		}
	}

	/**
	 * Passes the note's GUID and its related media GUID to the recorder dialog, with this
	 * fragment's screen id as the source.
	 */
	private void startAudioNote() {
		String startTitle = media.getMediaTitle();
		AudioNoteDialog recorder = new AudioNoteDialog();
		recorder.show(activity, R.string.dialog_audio_note, mediaGuid,
				media.getRelatedMediaGuid(), startTitle, ScreenId.NoteEditFragment);
	}

	/**
	 * Makes two passes over travelers: one counts entries with a media GUID, and the other copies
	 * them. This sizes the array exactly. For example, entries with GUIDs "a", "" and "b" give
	 * ["a", "b"].
	 */
	private void collectSharedMediaGuids() {
		int count = 0;
		for (int i = 0; i < travelers.size(); i++) {
			if (!TextUtils.isEmpty(travelers.get(i).getMediaGuid())) {
				count++;
			}
		}

		sharedMediaGuids = new String[count];
		int x = 0;
		for (int i = 0; i < travelers.size(); i++) {
			if (!TextUtils.isEmpty(travelers.get(i).getMediaGuid())) {
				sharedMediaGuids[x] = travelers.get(i).getMediaGuid();
				x++;
			}
		}
	}

	/**
	 * With no loaded record, creates a new one with a fresh GUID and mode 1. Otherwise adopts the
	 * record's GUID and switches to mode 3. Both paths end by building the track spinner and
	 * showing the editor.
	 */
	private void populateView() {
		if (media == null) {
			mode = 1;
			mediaGuid = UUID.randomUUID().toString();
			mediaPosition = 0;
			media = new Media();

			// The place name comes from the current location when no track GUID is set and a
			// location is known. Otherwise it comes from the last location stored for the track
			// GUID.
			String placename = TextUtils.isEmpty(trackGuid) && currentLocation != null
					? PathUtils.getPathName(activity, -1L, currentLocation)
					: PathUtils.getPathName(activity, -1L, contentStore.getLastLocationForTrackGuid(trackGuid));

			bindMediaFields(getMediaTitle(currentLocation), "", placename,
					DateTimeUtils.currentUtcMillis(), DateTimeUtils.getDefaultZone().getID());

			// A new note has no position yet, so the map and nearby sections are hidden.
			ViewUtils.hideView(container, R.id.map_header);
			ViewUtils.hideView(container, R.id.map_view_note);
			ViewUtils.hideView(container, R.id.map_container);
			ViewUtils.hideView(container, R.id.nearby_container);
			ViewUtils.hideView(container, R.id.nearby_header);
			ViewUtils.hideView(container, R.id.nearby_note);
		} else {
			if (getActivity() != null) {
				// The menu is refreshed because its visibility rules depend on media and the link,
				// which are now loaded.
				getActivity().invalidateOptionsMenu();
			}
			mediaGuid = media.getMediaGuid();
			mode = 3;
			bindMediaFields(media.getMediaTitle(), media.getMediaDesc(),
					media.getPlacename(), DateTimeUtils.getMediaEpochMillis(media),
					DateTimeUtils.getMediaTimeZoneId(media));
			ViewUtils.showView(container, R.id.map_header);
			ViewUtils.showView(container, R.id.map_view_note);
			ViewUtils.showView(container, R.id.map_container);
		}

		setupTrackSpinner();
		ViewUtils.showView(container, R.id.note_edit_container);
	}

	/**
	 * Builds the path spinner from tracks and selects the record's track, or else the current
	 * path.
	 */
	private void setupTrackSpinner() {
		if (tracks == null || tracks.isEmpty()) {
			return;
		}

		long currentPathId = SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key);

		// While a recording path is set, the entry at index 1 is given the current-path label. The
		// contains check stops the prefix from being added again each time populateView runs.
		if (currentPathId != -1 && tracks.size() > 1) {
			if (!tracks.get(1).getTrackName()
					.contains(activity.getString(R.string.content_current_path))) {
				tracks.get(1).setTrackName(
						activity.getString(R.string.content_value_current_path, tracks
								.get(1).getTrackName()));
			} else {
				tracks.get(1).setTrackName(tracks.get(1).getTrackName());
			}
		} else if (trackId != -1) {
			for (int i = 0; i < tracks.size(); i++) {
				if (tracks.get(i).getId() == trackId) {
					trackGuid = tracks.get(i).getTrackGuid();
				}
			}
		}

		final TrackSpinnerAdapter adapter = new TrackSpinnerAdapter(activity, tracks);
		pathSpinner = (Spinner) container.findViewById(R.id.edit_path);
		pathSpinner.setAdapter(adapter);

		pathSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// The first selection callback comes from attaching the adapter, not from the user.
			// Skipping it keeps that callback from overwriting the track fields chosen below.
			boolean firstCallback = true;

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
					int position, long id) {
				if (!firstCallback) {
					Track track = (Track) pathSpinner.getItemAtPosition(position);
					trackId = track.getId();
					trackGuid = track.getTrackGuid();
					trackName = track.getTrackName();
				}
				firstCallback = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		int selectedIndex = 0;
		// media is always set by populateView before this runs, so the record's own track GUID
		// decides the selection when it has one. Otherwise the index stays 0.
		if (media != null) {
			if (!TextUtils.isEmpty(media.getTrackGuid())) {
				selectedIndex = adapter.indexOfTrackGuid(media.getTrackGuid());
			}
		} else {
			selectedIndex = TextUtils.isEmpty(trackGuid) ? -1 : adapter
					.indexOfTrackGuid(trackGuid);
		}

		// Index 0 is the "not assigned" placeholder. Zero or below falls back to the track GUID
		// found from trackId or the recording path. For example, a new note on a recording path at
		// index 2 selects 2.
		if (selectedIndex <= 0) {
			selectedIndex = adapter.indexOfTrackGuid(trackGuid);
		}

		if (selectedIndex > -1) {
			// Save the position of the selected track
			pathSpinner.setSelection(selectedIndex);
			Track track = (Track) pathSpinner.getItemAtPosition(selectedIndex);
			trackId = track.getId();
			trackGuid = track.getTrackGuid();
			trackName = track.getTrackName();
		}
	}

	/**
	 * Runs the save on a plain thread. When the screen is not closing, it shows a progress dialog
	 * and hides the editor first. Edits made while the save runs count as new changes, because
	 * dirty is cleared at the start of the task.
	 */
	private void saveMedia(final boolean isDestroying) {
		if (!isDestroying) {
			progressDialog = DialogHelper.showConfirmDialog(activity, -1, R.string.dialog_saving,
					false);
			progressDialog.show();
			ViewUtils.hideView(container, R.id.note_edit_container);
		}

		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					dirty = false;
					saveFailed = false;
					long mediaDate = DateTimeUtils.getMediaEpochMillis(media);

					// A positive date handed over by MediaActivity replaces the record's date. It
					// is applied only to a new note, in the mode 1 branch below.
					if (getActivity() != null && getActivity() instanceof MediaActivity) {
						long preloadDate = ((MediaActivity) getActivity()).getDateTaken();
						if (preloadDate > 0) {
							mediaDate = ((MediaActivity) getActivity()).getDateTaken();
						}
					}

					// Mode 3 updates an existing row and stamps only the updated date. A new note
					// gets its entry date, date taken, zone and position.
					if (mode == 3) {
						media.setUpdatedDate(DateTimeUtils.currentUtcMillis());
					} else {
						media.setEnteredDate(DateTimeUtils.currentUtcMillis());
						media.setDateTaken(mediaDate);
						media.setDateTakenTimeZone(DateTimeUtils.getMediaTimeZoneId(media));

						// Without a current fix, the last point recorded on the chosen track is
						// used. If both are missing, the note is saved without coordinates.
						if (currentLocation == null) {
							currentLocation = contentStore.getLastTrackLocation(trackId);
						}

						if (currentLocation != null) {
							media.setLatitude(currentLocation.getLatitude());
							media.setLongitude(currentLocation.getLongitude());
						}
					}

					media.setDeleted(false);
					media.setMediaDesc(descriptionEdit.getText().toString());
					media.setMediaGuid(mediaGuid);
					// An empty title falls back to the hint, so a saved record always has a title.
					media.setMediaTitle(TextUtils.isEmpty(titleEdit.getText().toString()) ? titleEdit
							.getHint().toString() : titleEdit.getText().toString());
					media.setMediaTypeId(mediaTypeId);
					media.setOwnerUserGuid(login.getUserGuid());
					media.setPlacename(placenameEdit.getText().toString());
					media.setUploadToSQL(true);

					// With a spinner choice the track is looked up by GUID. Otherwise the stored
					// trackId is used, and an unknown id leaves the track fields unset.
					if (pathSpinner != null && !TextUtils.isEmpty(trackGuid)) {
						media.setTrackGuid(trackGuid);
						// The spinner's label of the recording path carries the current-path
						// prefix, so the path's own name is read for the note.
						trackName = contentStore.findTrackByGuid(trackGuid, true).getTrackName();
						media.setTrackName(trackName);
					} else {
						Track track = contentStore.findTrackById(trackId);
						if (track != null) {
							media.setTrackGuid(track.getTrackGuid());
							media.setTrackName(track.getTrackName());
						}
					}

					if (mode == 3) {
						contentStore.updateMedia(media, false);
					} else {
						// The new row id is the last path segment of the URI that insertMedia
						// returns. The owner link below is tied to it through the media GUID and
						// the trip link GUID.
						long mediaId = Long.parseLong(contentStore.insertMedia(media).getLastPathSegment());
						media.setId(mediaId);
						mediaToTripPerson = new MediaToTripPerson();
						mediaToTripPerson.setDeleted(false);
						mediaToTripPerson.setEnteredDate(DateTimeUtils.currentUtcMillis());
						mediaToTripPerson.setMediaGuid(mediaGuid);
						mediaToTripPerson.setMediaToTripPersonGuid(UUID.randomUUID().toString());
						mediaToTripPerson.setTripToPersonGuid(tripToPerson.getTripToPersonGuid());

						mediaToTripPerson.setTypeId(ResourceType.OWNER.getValue());
						mediaToTripPerson.setUploadToSQL(true);
						Uri mapUri = contentStore.insertMediaToTripPerson(mediaToTripPerson);
						mediaToTripPerson.setId(Long.parseLong(mapUri.getLastPathSegment()));
					}

					// Keeps the link's media in step with the record just saved.
					mediaToTripPerson.media = media;
					if (mediaTypeId == ResourceType.TEXT_NOTE.getValue()) {
						if (!isDestroying) {
							// Only text notes get a file, and not during the autosave from onStop.
							writeNoteFile();
						}
					}
				} catch (Exception e) {
					saveFailed = true;
					e.printStackTrace();
				} finally {
					if (!isDestroying) {
						// After any save that is not a destroying one, later saves update the
						// stored row instead of inserting it again.
						mode = 3;
						activity.runOnUiThread(saveFinishedAction);
					}
				}
			}
		};
		new Thread(null, task, "saveMediaInfo").start();
	}

	/**
	 * The checkbox from the shared delete layout is hidden, and the message names a note or a
	 * marker. The flag is set so that restoreState reopens the dialog after recreation. Either
	 * button clears it.
	 */
	private void showDeleteConfirm() {
		MaterialDialog.SingleButtonCallback okCallback = new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				deleteMedia();
				showDeleteDialog = false;
			}
		};

		MaterialDialog.SingleButtonCallback cancelCallback = new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				showDeleteDialog = false;
			}
		};

		int mediaLabel = mediaTypeId == ResourceType.TEXT_NOTE.getValue() ? R.string.content_note
				: R.string.content_marker;
		deleteDialog = DialogHelper
				.showDialog(activity, R.layout.dialog_media_delete, R.string.dialog_ok,
						R.string.dialog_cancel, false, okCallback, cancelCallback);
		final View dialogContentView = deleteDialog.getCustomView();
		if (dialogContentView != null) {
			View deleteMediaLink = dialogContentView.findViewById(R.id.confirm_delete_check_box);
			deleteMediaLink.setVisibility(View.GONE);
			ViewUtils.setTextById(dialogContentView, R.id.confirm_delete_message,
					activity.getString(R.string.dialog_confirm_delete_message,
							activity.getString(mediaLabel)));
		}
		deleteDialog.show();
		showDeleteDialog = true;
	}

	/**
	 * Holds the preselected rows first and then the last selection the dialog reported. Slots can
	 * be null.
	 */
	private Integer[] selectedShareIndices;

	/**
	 * Lists the trip's travelers and preselects those whose entry already carries one of
	 * sharedMediaGuids. For example, with three travelers where only the second has a shared GUID,
	 * the selection is [1]. Unfilled slots stay null, and OK skips them.
	 */
	private void showShareDialog() {
		if (travelers == null || travelers.isEmpty()) {
			Toast.makeText(activity, activity.getString(R.string.toast_error_no_travelers),
					Toast.LENGTH_LONG).show();
		} else {
			final String[] items = new String[travelers.size()];
			boolean preselect = false;
			int z = 0;
			selectedShareIndices = new Integer[0];

			if (sharedMediaGuids != null && sharedMediaGuids.length > 0) {
				selectedShareIndices = new Integer[sharedMediaGuids.length];
			} else {
				selectedShareIndices = new Integer[travelers.size()];
			}

			for (int i = 0; i < travelers.size(); i++) {
				items[i] = FormatUtils.formatPersonName(travelers.get(i).tripToPerson.person, false, false);

				if (sharedMediaGuids != null && sharedMediaGuids.length > 0) {
					if (Arrays.asList(sharedMediaGuids).contains(travelers.get(i).getMediaGuid())) {
						selectedShareIndices[z] = i;
						z++;
						preselect = true;
					}
				}
			}

			MaterialDialog.ListCallbackMultiChoice selectionCallback = new MaterialDialog.ListCallbackMultiChoice() {
				@Override
				public boolean onSelection(MaterialDialog dialog, Integer[] indices, CharSequence[] titles) {
					selectedShareIndices = indices;
					return true;
				}
			};

			MaterialDialog.SingleButtonCallback okCallback = new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					// Each chosen traveler gets a new traveler-type link to this media. The task
					// then replaces all existing traveler links with this set, so clearing every
					// row removes sharing.
					List<MediaToTripPerson> selectedPersons = new ArrayList<>();
					for (Integer index : selectedShareIndices) {
						if (index != null) {
							MediaToTripPerson person = new MediaToTripPerson();
							person.setEnteredDate(DateTimeUtils.currentUtcMillis());
							person.setMediaGuid(mediaGuid);
							person.setMediaToTripPersonGuid(UUID.randomUUID().toString());
							person.setTripToPersonGuid(travelers.get(index).tripToPerson
									.getTripToPersonGuid());
							person.tripToPerson.setUserGuid(travelers.get(index).tripToPerson
									.getUserGuid());
							person.setTypeId(ResourceType.TRAVELER.getValue());
							person.setUploadToSQL(true);
							selectedPersons.add(person);
						}
					}

					showShareDialog = false;
					new SaveSharedMediaTask(NoteEditFragment.this, mediaToTripPerson,
							selectedPersons, tripGuid, mediaGuid, mediaTypeId)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			};

			MaterialDialog.SingleButtonCallback neutralCallback = new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					showShareDialog = false;
				}
			};

			shareDialog = DialogHelper
					.showListDialog(activity, R.string.dialog_share_travelers, -1, items,
							preselect ? selectedShareIndices : null, selectionCallback, okCallback,
							neutralCallback);
			shareDialog.show();
			showShareDialog = true;
		}
	}

	/**
	 * Writes a plain-text copy of the note. Its name is the sanitised lower-case title, "_", the
	 * first eight characters of the GUID and the txt extension, for example a GUID starting
	 * "1a2b3c4d" ends in "_1a2b3c4d". It runs on the save thread, and any error is only printed.
	 */
	private void writeNoteFile() {
		try {
			String fileNamePart = FileUtils.sanitizeFileName(titleEdit.getText().toString().toLowerCase());
			File targetDirectory = FileUtils.getDirectory(ResourceType.TEXT_NOTE);
			String fileName = fileNamePart + "_" + mediaGuid.substring(0, 8) + FileExtension.TXT
					.getValue();
			File noteFile = new File(targetDirectory, fileName);
			boolean createdFile = false;
			// An existing file counts as created, so it is rewritten in full because the writer
			// does not append.
			if (!noteFile.exists()) {
				createdFile = noteFile.createNewFile();
			} else {
				createdFile = true;
			}
			if (createdFile) {
				BufferedWriter writer = new BufferedWriter(new FileWriter(noteFile, false));
				try {
				writer.append(activity.getString(R.string.content_date_added_label));
				writer.append(dateTakenText);
				writer.newLine();
				writer.append(activity.getString(R.string.content_trip_label));
				writer.append(tripToPerson.trip.getTripName());
				writer.newLine();
				writer.append(activity.getString(R.string.content_location));
				writer.append(": ");
				writer.append(placenameEdit.getText().toString());
				writer.newLine();
				writer.append(activity.getString(R.string.content_path));
				writer.append(": ");
				writer.append(trackName);
				writer.newLine();
				writer.append(descriptionEdit.getText().toString());
				writer.newLine();
				} finally {
					writer.close();
				}
				// The finished file is passed to TravelerIntents.scanMediaFile together with its
				// path.
				TravelerIntents.scanMediaFile((Context) activity, noteFile.getPath());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Registers one observer for both the link and media URIs, including their descendants. The
	 * Handler is created on the calling thread, so onChange runs on that thread's looper.
	 */
	private void registerContentObserver() {
		if (contentObserver == null) {
			contentObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange, Uri uri) {
					super.onChange(selfChange, uri);
					// A link change reloads loader 2, which also rebinds the view. A media change
					// reloads loader 14, which then delivers to loader 2 as well. The link URI is
					// checked first.
					if (uri.toString().contains(MediaToTripPersonColumns.contentUri.toString())) {
						try {
							Logger.debug("***> Observer", selfChange + "|" + uri.toString());
							getLoaderManager().restartLoader(2, null,
									mediaToTripPersonLoaderCallbacks);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else if (uri.toString().contains(MediaColumns.contentUri.toString())) {
						try {
							Logger.debug("***> Observer", selfChange + "|" + uri.toString());
							getLoaderManager().restartLoader(14, null,
									mediaLoaderCallbacks);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			};

			if (getContext() != null) {
				getContext().getContentResolver().registerContentObserver(MediaToTripPersonColumns.contentUri, true,
						contentObserver);
				getContext().getContentResolver().registerContentObserver(MediaColumns.contentUri, true,
						contentObserver);
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initViews() {
		// The toolbar is made transparent only while the host activity is attached.
		if (getActivity() != null) {
			// Every host (MediaActivity, PreviewMediaActivity, NoteEditActivity) is a BaseActivity.
			View toolbar = ((BaseActivity) getActivity()).getToolbar();
			toolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
		}

		titleEdit = (EditText) container.findViewById(R.id.edit_note_title);
		descriptionEdit = (EditText) container.findViewById(R.id.edit_note_desc);
		placenameEdit = (EditText) container.findViewById(R.id.edit_placename);
		dateTakenEdit = (EditText) container.findViewById(R.id.edit_date_taken);
		// Both the date and time-zone fields open pickers on click. Their touch listeners hide the
		// keyboard first.
		dateTakenEdit.setOnClickListener(dateClickListener);
		dateTakenEdit.setOnTouchListener(dateTouchListener);
		ViewUtils.setTextOrHide((TextView) dateTakenEdit, activity
				.getString(R.string.content_date_taken_hint));

		timezoneEdit = (EditText) container.findViewById(R.id.edit_timezone);
		timezoneEdit.setOnClickListener(timezoneClickListener);
		timezoneEdit.setOnTouchListener(timezoneTouchListener);

		ViewUtils.setTextById(container, R.id.details_header,
				activity.getString(R.string.content_more_info));
		ViewUtils.setTextById(container, R.id.nearby_header,
				activity.getString(R.string.content_nearby_media));
		ViewUtils.setTextById(container, R.id.nearby_note,
				activity.getString(R.string.content_nearby_media_note));

		// The nearby grid puts each item in one span, with the column count taken from a resource.
		// Nested scrolling is off so the grid scrolls with the outer layout.
		nearbyAdapter = new NearbyMediaAdapter();
		nearbyAdapter.setOnItemClickListener(nearbyItemClickListener);

		RecyclerView nearbyList = (RecyclerView) container.findViewById(R.id.nearby_list);
		nearbyList.setNestedScrollingEnabled(false);

		nearbyList.setHasFixedSize(true);
		GridLayoutManager layoutManager = new GridLayoutManager(activity, activity.getResources()
				.getInteger(R.integer.nearby_media_per_row));
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return 1;
			}
		});

		nearbyList.setLayoutManager(layoutManager);
		nearbyList.setAdapter(nearbyAdapter);
	}

	/**
	 * Reads the extras through BaseActivity.intentFromBundle. When no bundle comes back, the
	 * defaults stay in place.
	 */
	private void readArguments(Bundle arguments) {
		Bundle bundle = BaseActivity.intentFromBundle(arguments).getExtras();
		if (bundle != null) {
			mediaGuid = bundle.getString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID");
			mediaTypeId = bundle.getLong("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID");
			mediaPosition = bundle.getInt("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION");
			source = (ScreenId) bundle.getSerializable("edu.evralix.android.apps.traveler.extra.SOURCE");
		}

		// A trackId of zero or below is replaced first by the recording path id and then by the
		// stored "pref_track_id" preference, which defaults to -1.
		if (trackId <= 0) {
			// Fall back to the recording path, then to the stored track id
			trackId = SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key);
			if (trackId <= 0) {
				trackId = PreferenceUtils.getLongPreference(activity, "pref_track_id", -1L);
			}
		}
	}

	/**
	 * After recreation, brings back the GUID, the typed text and any open dialog. On a fresh
	 * start, it clears the record and the link so that the loaders decide between a new note and
	 * an existing one.
	 */
	private void restoreState(final Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mediaGuid = savedInstanceState.getString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID");
			ViewUtils.setEditText(titleEdit,
					savedInstanceState.getString("edu.evralix.android.apps.traveler.extra.EDIT_TITLE"));
			ViewUtils.setEditText(descriptionEdit,
					savedInstanceState.getString("edu.evralix.android.apps.traveler.extra.EDIT_DESC"));
			ViewUtils.setEditText(placenameEdit,
					savedInstanceState.getString("edu.evralix.android.apps.traveler.extra.EDIT_PLACENAME"));

			showDeleteDialog = savedInstanceState.getBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_DELETE");
			if (showDeleteDialog) {
				showDeleteConfirm();
			}

			showShareDialog = savedInstanceState
					.getBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_SHARE_TRAVELER");
			if (showShareDialog) {
				showShareDialog();
			}
		} else {
			mediaToTripPerson = null;
			media = null;
		}
	}

	/**
	 * Starts the two loaders that head the chain; every other loader is started from a callback.
	 */
	private void startLoaders() {
		getLoaderManager().initLoader(1, null, trackLoaderCallbacks);
		getLoaderManager().initLoader(11, null, tripLoaderCallbacks);
	}
}
