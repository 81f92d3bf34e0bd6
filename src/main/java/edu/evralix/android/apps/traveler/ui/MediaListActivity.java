/*
 * Lets the user pick a photo from a trip's media list and make it the image of a trip or of a
 * track, then closes the screen. Intent extras decide which record loads: a trip guid starts
 * loader 11 and a track id starts loader 1. Whichever of them returns data starts media loader 2,
 * which fills the adapter or shows an empty message. Tapping an item shows a blocking progress
 * dialog, copies the file and writes rows on a worker thread, then returns to the UI thread to
 * dismiss, report failure and finish. The worker sets saveSucceeded and the UI-thread runnable
 * reads it.
 */
package edu.evralix.android.apps.traveler.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.tonicartos.superslim.LayoutManager;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.MediaLoaders2;
import edu.evralix.android.apps.traveler.content.loaders.TrackLoaders;
import edu.evralix.android.apps.traveler.content.loaders.TravelerLoaders;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.adapters.TripMediaAdapter;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class MediaListActivity extends BaseActivity {
	/**
	 * Stays null until the first tap; while it is showing, the item click listener ignores further
	 * taps so only one save runs at a time.
	 */
	private MaterialDialog progressDialog = null;
	private TripMediaAdapter mediaAdapter;
	private TripToPerson tripToPerson;
	private Track track;

	/**
	 * Selects the save mode: 1 copies into a new file, and any other value overwrites the file the
	 * trip or track already uses.
	 */
	private int queryId;
	private String tripGuid;
	private String tripToPersonGuid;
	/**
	 * Stays -1 only when the intent has no extras at all; Bundle.getLong returns 0 for a missing
	 * key, and 0 passes the check in initLoaders.
	 */
	private long trackId = -1;
	private AppConstants.ScreenId source;
	/**
	 * Written on the worker thread and read by finishRunnable, which runOnUiThread schedules only
	 * after the worker's finally block.
	 */
	private boolean saveSucceeded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		floatingWindow = isFloatingWindow();
		// In floating-window mode the dialog width comes from R.dimen.floating_window_width.
		if (floatingWindow) {
			setDialogSize(R.dimen.floating_window_width);
		}
		// Extras are read before the loaders start because initLoaders depends on tripGuid and
		// trackId. The adapter is built first because the loader callbacks write into it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_list);
		checkServerPurchase();
		setupRecyclerView();
		verifyPurchase();
		initLoaders();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps a showing progress dialog from outliving the activity's window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	private void checkServerPurchase() {
		// With no extras, every field keeps its default: queryId 0, null guids and source, trackId
		// -1.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			queryId = extras.getInt("edu.evralix.android.apps.traveler.extra.QUERY_ID");
			tripToPersonGuid = extras.getString("edu.evralix.android.apps.traveler.extra.TRIP_TO_PERSON_GUID");
			tripGuid = extras.getString("edu.evralix.android.apps.traveler.extra.TRIP_GUID");
			trackId = extras.getLong("edu.evralix.android.apps.traveler.extra.TRACK_ID");
			source = (AppConstants.ScreenId)extras.getSerializable("edu.evralix.android.apps.traveler.extra.SOURCE");
		}
	}

	private void initLoaders() {
		// If both a trip guid and a track id arrive, both loaders run, and each success calls
		// initLoader(2); the second call reuses the existing loader with id 2 instead of making a
		// new one.
		if (!TextUtils.isEmpty(tripGuid)) {
			getSupportLoaderManager().initLoader(11,
					null, tripPersonLoaderCallbacks);
		}
		if (trackId > -1) {
			getSupportLoaderManager().initLoader(1,
					null, trackLoaderCallbacks);
		}
	}

	/**
	 * Makes the chosen photo the track's image, and records it as a PATH_PHOTO media row owned by
	 * the logged-in user.
	 */
	private void savePathImage(final MediaToTripPerson mediaToTripPerson) {
		// The worker's finally block posts this, so it runs on success, on a false copy and on an
		// exception, and it finishes the activity in every case.
		final Runnable finishRunnable = new Runnable() {
			@Override
			public void run() {
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}

				if (!saveSucceeded){
					Toast.makeText(activity, R.string.toast_error_loading_media,
							Toast.LENGTH_LONG).show();
				}

				finish();
			}
		};

		Runnable saveImageRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					String mediaGuid;
					String path;

					// A query id of 1 copies the image to a new file; otherwise the track's current image is overwritten
					if (queryId == 1) {
						mediaGuid = UUID.randomUUID().toString();
						path = FileUtils.getNormalizedPath(
								AppConstants.ResourceType.RESOURCE, mediaGuid,
								AppConstants.FileExtension.JPG);
					} else {
						mediaGuid = track.getTrackMediaGuid();
						path = track.getTrackMediaPath();
					}

					// The target path and the chosen item's file are passed to copyFile; a false
					// result skips every database write and leads to the error toast.
					saveSucceeded = MediaUtils.copyFile(path, mediaToTripPerson.media.getPath());

					if (saveSucceeded) {
						Media media = new Media();
						media.setDeleted(false);
						media.setMediaDesc(track.getTrackDesc());
						media.setMediaGuid(mediaGuid);
						media.setMediaTitle(track.getTrackName());
						media.setMediaTypeId(AppConstants.ResourceType.PATH_PHOTO.getValue());
						media.setOwnerUserGuid(login.getUserGuid());
						media.setPath(path);
						media.setTrackGuid(track.getTrackGuid());
						media.setUploadToSQL(true);

						File file = new File(path);
						// The size is read from the file now at path; if no file is there, the
						// size is not set.
						if (file.exists()) {
							media.setFileSize(file.length());						
						}

						// Only queryId 3 updates the existing media row, keeping the track media's
						// original entered date, date taken and zone. Any other id, including 2
						// with a reused guid, inserts a new row and a MediaToTripPerson link.
						if (queryId == 3) {
							media.setEnteredDate(track.media.getEnteredDate());
							media.setDateTaken(track.media.getDateTaken());
							media.setDateTakenTimeZone(DateTimeUtils.getMediaTimeZoneId(track.media));
							media.setUpdatedDate(DateTimeUtils.currentUtcMillis());

							contentStore.updateMedia(media, false);
						} else {
							media.setEnteredDate(DateTimeUtils.currentUtcMillis());
							media.setDateTaken(DateTimeUtils.currentUtcMillis());
							media.setDateTakenTimeZone(DateTimeUtils.getDefaultZone().getID());

							Uri uri = contentStore.insertMedia(media);
							// The new row id is the number in the returned Uri's last path
							// segment; a non-numeric segment throws, and the catch below marks the
							// save failed.
							media.setId(Long.parseLong(uri.getLastPathSegment()));					

							MediaToTripPerson item = new MediaToTripPerson();
							item.setDeleted(false);
							item.setEnteredDate(DateTimeUtils.currentUtcMillis());
							item.setMediaGuid(mediaGuid);
							item.setMediaToTripPersonGuid(UUID.randomUUID().toString());
							item.setTripToPersonGuid(tripToPersonGuid);
							item.setTypeId(AppConstants.ResourceType.OWNER.getValue());
							item.setUploadToSQL(true);

							contentStore.updateMediaToTripPerson(item, false);
						}

						// Points the track at the new guid and path and flags it for upload, so
						// the track's image follows the copied file.
						if (track != null) {
							track.setTrackMediaGuid(mediaGuid);
							track.setTrackMediaPath(path);
							track.setUploadToSQL(true);
							track.setUpdatedDate(DateTimeUtils.currentUtcMillis());

							contentStore.updateTrack(track, false);
						}
					}
				} catch (Exception e) {
					// Any exception from the copy or the writes counts as failure, even after the
					// copy itself returned true.
					saveSucceeded = false;
					e.printStackTrace();
				} finally {
					activity.runOnUiThread(finishRunnable);
				}
			}
		};

		Thread thread = new Thread(null, saveImageRunnable, "savePathImage");
		// Runs the file and database work off the UI thread; the progress dialog covers the wait.
		thread.start();
	}

	/**
	 * Works like savePathImage, but the target is the trip's media: rows are typed TRIP_PHOTO with
	 * an empty track guid, and no track is updated.
	 */
	private void saveTripImage(final MediaToTripPerson mediaToTripPerson) {
		final Runnable finishRunnable = new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				if (!saveSucceeded) {
					Toast.makeText(activity, R.string.toast_error_loading_media,
							Toast.LENGTH_LONG).show();
				}

				finish();
			}
		};

		Runnable saveImageRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					String mediaGuid;
					String path;

					// A query id of 1 copies the image to a new file; otherwise the trip's current image is overwritten
					if (queryId == 1) {
						mediaGuid = UUID.randomUUID().toString();
						path = FileUtils.getNormalizedPath(
								AppConstants.ResourceType.RESOURCE, mediaGuid,
								AppConstants.FileExtension.JPG);
					} else {
						mediaGuid = tripToPerson.trip.media.getMediaGuid();
						path = tripToPerson.trip.media.getPath();
					}

					saveSucceeded = MediaUtils.copyFile(path, mediaToTripPerson.media.getPath());

					if (saveSucceeded) {
						Media media = new Media();
						media.setDeleted(false);
						media.setMediaDesc(tripToPerson.trip.getTripDesc());
						media.setMediaGuid(mediaGuid);
						media.setMediaTitle(tripToPerson.trip.getTripName());
						media.setMediaTypeId(AppConstants.ResourceType.TRIP_PHOTO.getValue());
						media.setOwnerUserGuid(login.getUserGuid());
						media.setPath(path);
						media.setTrackGuid("");
						media.setUploadToSQL(true);

						File file = new File(path);
						if (file.exists()) {
							media.setFileSize(file.length());
						}

						// Unlike savePathImage, this branch is keyed on queryId 1: it inserts a
						// new row and link, with the date taken and zone copied from the chosen
						// media. Any other id updates the trip's existing media row with those
						// values.
						if (queryId == 1) {
							media.setEnteredDate(DateTimeUtils.currentUtcMillis());
							media.setDateTaken(mediaToTripPerson.media.getDateTaken());
							media.setDateTakenTimeZone(DateTimeUtils.getMediaTimeZoneId(mediaToTripPerson.media));

							Uri uri = contentStore.insertMedia(media);
							media.setId(Long.parseLong(uri.getLastPathSegment()));

							MediaToTripPerson item = new MediaToTripPerson();
							item.setDeleted(false);
							item.setEnteredDate(DateTimeUtils.currentUtcMillis());
							item.setMediaGuid(mediaGuid);
							item.setMediaToTripPersonGuid(UUID.randomUUID().toString());
							item.setTripToPersonGuid(tripToPersonGuid);
							item.setTypeId(AppConstants.ResourceType.OWNER.getValue());
							item.setUploadToSQL(true);

							contentStore.updateMediaToTripPerson(item, false);
						} else {
							media.setUpdatedDate(DateTimeUtils.currentUtcMillis());
							media.setDateTaken(mediaToTripPerson.media.getDateTaken());
							media.setDateTakenTimeZone(DateTimeUtils.getMediaTimeZoneId(mediaToTripPerson.media));

							contentStore.updateMedia(media, false);
						}
					}
				} catch (Exception e) {
					saveSucceeded = false;
					e.printStackTrace();
				} finally {
					activity.runOnUiThread(finishRunnable);
				}
			}
		};

		Thread thread = new Thread(null, saveImageRunnable, "saveTripImage");
		thread.start();
	}

	private void verifyPurchase() {
		// Despite its name, this styles the toolbar: its background colour, and a navigation icon
		// that finishes the activity.
		final Toolbar toolbar = initToolbar();
		toolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.background_toolbar));

		int id = (floatingWindow) ? R.drawable.ic_action_clear : R.drawable.ic_action_up;
		toolbar.setNavigationIcon(id);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Posted to the toolbar's queue. It blanks the built-in title and writes into the custom
		// toolbar_title view: pref_title when it is non-empty, otherwise the app name.
		toolbar.post(new Runnable() {
			@Override
			public void run() {
				toolbar.setTitle("");
				TextView titleTextView = (TextView) toolbar.findViewById(R.id.toolbar_title);
				titleTextView.setTextColor(ContextCompat.getColor(activity, R.color.text_light));

				String title = TextUtils.isEmpty(PreferenceUtils.getStringPreference(activity, "pref_title", "")) ?
						activity.getString(R.string.app_name) : PreferenceUtils.getStringPreference(activity, "pref_title", "");
				titleTextView.setText(title);
			}
		});
	}

	private void setupRecyclerView() {
		// The column count comes from the media_per_row resource. The superslim LayoutManager lays
		// out the header rows that isHeader reports.
		mediaAdapter = new TripMediaAdapter(activity,
				activity.getResources().getInteger(R.integer.media_per_row));
		mediaAdapter.setOnItemClickListener(itemClickListener);

		RecyclerView mediaListView = (RecyclerView) findViewById(R.id.media_list);
		mediaListView.setLayoutManager(new LayoutManager(activity));
		mediaListView.setAdapter(mediaAdapter);
	}

	private void showEmptyState() {
		// Hides the list and shows the empty container, with empty_photos formatted around the
		// content_this_trip string.
		View rootView = findViewById(android.R.id.content).getRootView();
		ViewUtils.showView(rootView, R.id.empty_media_list_container);
		ViewUtils.hideView(rootView, R.id.media_list);

		String emptyMessage = activity.getString(R.string.empty_photos,
				activity.getString(R.string.content_this_trip));

		ViewUtils.setTextById(rootView, R.id.empty_media_list_message,
				emptyMessage);
	}

	private void showProgressDialog() {
		// Indeterminate and not cancelable, so Back can't close it during a save; only
		// finishRunnable or onDestroy dismisses it.
		progressDialog = new MaterialDialog.Builder(activity)
				.progress(true, 0)
				.cancelable(false)
				.show();
	}

	private TripMediaAdapter.OnItemClickListener itemClickListener =
			new TripMediaAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(View v, int position) {
					// Header rows and taps made while a save is running do nothing. A source other
					// than the trip or path edit screens also does nothing.
					if (!mediaAdapter.isHeader(position)
							&& (progressDialog == null || !progressDialog.isShowing())) {
						if (source.equals(AppConstants.ScreenId.TripEditActivity)) {
							showProgressDialog();
							saveTripImage(mediaAdapter.getMedia(position));
						} else if (source.equals(AppConstants.ScreenId.PathEditActivity)) {
							showProgressDialog();
							savePathImage(mediaAdapter.getMedia(position));
						}
					}
				}
			};

	private LoaderManager.LoaderCallbacks<List<MediaToTripPerson>> mediaListLoaderCallbacks =
			new LoaderManager.LoaderCallbacks<List<MediaToTripPerson>>() {
				@Override
				public Loader<List<MediaToTripPerson>> onCreateLoader(int id, Bundle args) {
					// Queries by the logged-in user and the trip guid saved in the pref_trip_guid
					// preference, not by the tripGuid extra.
					return new MediaLoaders2.MediaQueryLoader(activity, contentStore,
							login.getUserGuid(),
							PreferenceUtils.getStringPreference(activity, "pref_trip_guid", ""));
				}

				@Override
				public void onLoadFinished(Loader<List<MediaToTripPerson>> loader,
				                           List<MediaToTripPerson> data) {
					// A null or empty result shows the empty state. Otherwise the list is sorted
					// in place with the TRACK comparator before it reaches the adapter.
					if (data != null && !data.isEmpty()) {
						Collections.sort(data, MediaToTripPerson.Comparators.TRACK);
						mediaAdapter.setMedia(data);
					} else {
						showEmptyState();
					}
				}

				@Override
				public void onLoaderReset(Loader<List<MediaToTripPerson>> loader) { }
			};

	private LoaderManager.LoaderCallbacks<Track> trackLoaderCallbacks =
			new LoaderManager.LoaderCallbacks<Track>() {
				@Override
				public Loader<Track> onCreateLoader(int id, Bundle args) {
					return new TrackLoaders.TrackByIdLoader(activity, contentStore,
							login.getUserGuid(), trackId);
				}

				@Override
				public void onLoadFinished(Loader<Track> loader,
				                           Track data) {
					// A null track leaves the media loader unstarted, so the list stays unfilled.
					if (data != null) {
						track = data;
						getSupportLoaderManager().initLoader(2,
								null, mediaListLoaderCallbacks);
					}
				}

				@Override
				public void onLoaderReset(Loader<Track> loader) { }
			};

	private LoaderManager.LoaderCallbacks<TripToPerson> tripPersonLoaderCallbacks =
			new LoaderManager.LoaderCallbacks<TripToPerson>() {
				@Override
				public Loader<TripToPerson> onCreateLoader(int id, Bundle args) {
					return new TravelerLoaders.TripToPersonLoader(activity, contentStore,
							login.getUserGuid(), tripGuid, false);
				}

				@Override
				public void onLoadFinished(Loader<TripToPerson> loader,
				                           TripToPerson data) {
					// As with the track callback, only a non-null result records the trip and
					// starts the media list loader.
					if (data != null) {
						tripToPerson = data;
						getSupportLoaderManager().initLoader(2,
								null, mediaListLoaderCallbacks);
					}
				}

				@Override
				public void onLoaderReset(Loader<TripToPerson> loader) { }
			};
}
