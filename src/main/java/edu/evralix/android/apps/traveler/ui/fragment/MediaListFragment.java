/*
 * Shows the current trip's media in a RecyclerView with header rows, and lets the user add new
 * media through a choice dialog. onViewCreated builds the adapter, reads back the saved scroll
 * state and dialog flag, registers a ContentObserver on the media-to-trip-person URI and starts
 * loader 2. Each change notification restarts that same loader, and onLoadFinished either fills
 * the adapter or shows an empty state with an add button. On API 23 and up, dialog choices first
 * go through a runtime permission check, and each media kind uses its own request code so
 * onRequestPermissionsResult can resume the matching action. The host context must implement
 * MediaActionListener, which hears about item opens and finished loads.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tonicartos.superslim.LayoutManager;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.contract.MediaToTripPersonColumns;
import edu.evralix.android.apps.traveler.content.loaders.MediaLoaders2;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.ui.dialog.MarkerEditDialog;
import edu.evralix.android.apps.traveler.util.AppConstants.Action;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.Permissions;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.adapters.TripMediaAdapter;

import java.util.List;

public class MediaListFragment extends BaseFragment {
	/**
	 * Do-nothing listener held whenever no host is attached, so item clicks or load results
	 * arriving outside attach and detach are dropped instead of hitting a null reference.
	 */
	private static MediaActionListener NO_OP_LISTENER = new MediaActionListener() {
		@Override public void onMediaOpened(int position, String mediaGuid, long mediaTypeId) {}
		@Override public void onMediaDataLoaded() {}
	};

	private static final String logTag = Logger.makeLogTag(MediaListFragment.class);

	/**
	 * True while the add-media dialog is open. It is written in onSaveInstanceState and cleared by
	 * both dialog callbacks, so a recreated view reopens the dialog only if the user had not yet
	 * answered it.
	 */
	private boolean addMediaDialogShown = false;
	/**
	 * Layout manager state read in restoreState. It is applied once in onLoadFinished, after the
	 * adapter has data to scroll over, and then nulled so later reloads keep the current position.
	 */
	private Parcelable savedRecyclerState;
	private RecyclerView recyclerView;
	private TripMediaAdapter adapter;

	private MaterialDialog addMediaDialog;
	private ContentObserver contentObserver;
	private String tripGuid;
	/**
	 * -1 means unset until onCreateView resolves it. It is handed to the marker editor when a map
	 * marker is added.
	 */
	private long trackId = -1L;

	private MediaActionListener listener = NO_OP_LISTENER;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Retaining the instance keeps fields such as contentObserver across configuration
		// changes. That is why registerMediaObserver creates the observer only once and onDestroy,
		// not onDestroyView, unregisters it.
		setRetainInstance(true);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		container = (ViewGroup) inflater.inflate(R.layout.fragment_media_list, parent, false);
		container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// With no trip stored the guid is an empty string, and it goes unchanged into the media
		// query.
		tripGuid = PreferenceUtils.getStringPreference(activity, "pref_trip_guid", "");
		trackId = PreferenceUtils.getLongPreference(activity, "pref_track_id", -1L);
		// Zero is treated as unset too, not only the -1 default.
		if (trackId <= 0) {
			// no track id saved, fall back to the recording path id setting
			trackId = SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key);
		}
		return container;
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Order matters here. The adapter and RecyclerView must exist before any load result
		// arrives. savedRecyclerState must also be set before loadMedia, because a loader that
		// already holds data can deliver onLoadFinished right away.
		setupRecyclerView();
		restoreState(savedInstanceState);
		registerMediaObserver();
		loadMedia();
	}

	@Override public void onAttach(Context context) {
		super.onAttach(context);

		// Fails at attach time, so a host without the callback interface breaks immediately rather
		// than on the first click.
		if (!(context instanceof MediaActionListener)) {
			throw new ClassCastException(context.toString() + " must implement " + logTag);
		}
		listener = (MediaActionListener) context;
	}

	@Override public void onDetach() {
		super.onDetach();
		listener = NO_OP_LISTENER;
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_ADD_MEDIA", addMediaDialogShown);
		// The layout manager's own state carries the scroll position. onLoadFinished restores it
		// only once data has been set.
		outState.putParcelable("edu.evralix.android.apps.traveler.extra.RECYCLER_VIEW_STATE", recyclerView.getLayoutManager().onSaveInstanceState());
		super.onSaveInstanceState(outState);
	}

	@Override public void onDestroyView() {
		// Dismissed with the view so the dialog window does not outlive the activity. The saved
		// flag lets restoreState reopen it on the new view.
		if (addMediaDialog != null && addMediaDialog.isShowing()) {
			addMediaDialog.dismiss();
		}
		super.onDestroyView();
	}

	@Override public void onDestroy() {
		// Dismissing again here covers a dialog still showing when the fragment itself is
		// destroyed.
		if (addMediaDialog != null && addMediaDialog.isShowing()) {
			addMediaDialog.dismiss();
		}
		Logger.log("***> onDestroy", "fragment destroyed, unregister observer");
		// Registration happens once per retained instance, so removal is tied to onDestroy. The
		// getContext() check skips the call when the fragment has no context left.
		if (contentObserver != null && getContext() != null) {
			getContext().getContentResolver().unregisterContentObserver(contentObserver);
		}
		super.onDestroy();
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each request code matches the request that issued it: 170 photo, 172 video, 180 audio,
		// 146 sketch, 145 text note, 144 map marker. A denial shows a toast. The sketch, note and
		// marker cases share the location message because they all asked for the location and
		// storage set. Other codes are ignored.
		switch (requestCode) {
			case 170:
				if (Permissions.allGranted(grantResults)) {
					openCameraCapture();
				} else {
					Toast.makeText(activity, R.string.toast_error_permission_camera, Toast.LENGTH_LONG).show();
				}
				break;
			case 180:
				if (Permissions.allGranted(grantResults)) {
					openAudioCaptureIntent();
				} else {
					Toast.makeText(activity, R.string.toast_error_permission_microphone, Toast.LENGTH_LONG).show();
				}
				break;
			case 172:
				if (Permissions.allGranted(grantResults)) {
					openVideoCapture();
				} else {
					Toast.makeText(activity, R.string.toast_error_permission_camera, Toast.LENGTH_LONG).show();
				}
				break;
			case 146:
				if (Permissions.allGranted(grantResults)) {
					openSketchEditor();
				} else {
					Toast.makeText(activity, R.string.toast_error_permission_location, Toast.LENGTH_LONG).show();
				}
				break;
			case 145:
				if (Permissions.allGranted(grantResults)) {
					openTextNote();
				} else {
					Toast.makeText(activity, R.string.toast_error_permission_location, Toast.LENGTH_LONG).show();
				}
				break;
			case 144:
				if (Permissions.allGranted(grantResults)) {
					openMapMarkerDialog();
				} else {
					Toast.makeText(activity, R.string.toast_error_permission_location, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
		}
	}

	//==============================================================================================
	// Public Methods
	//==============================================================================================

	public void loadMedia() {
		// Loader id 2 is shared with the observer's restartLoader. initLoader reuses an existing
		// loader with that id, so calling this again does not force a new query.
		getLoaderManager().initLoader(2, null, loaderCallbacks);
	}

	//==============================================================================================
	// Private Methods
	//==============================================================================================

	protected void startMediaCapture(boolean video) {
		// Photo and video need the same camera permission set. The video flag picks both the
		// capture action and the request code, 172 or 170, so the result handler resumes the same
		// capture.
		List<String> permissions = Permissions.getCameraPermissions();
		if (Permissions.hasPermissions(activity, permissions)) {
			if (video) {
				openVideoCapture();
			} else {
				openCameraCapture();
			}
		} else {
			Permissions.requestFragmentPermissions(
				this,
				video ? 172 : 170,
				permissions.toArray(new String[permissions.size()])
			);
		}
	}

	private void openAudioCapture() {
		// The recording permission set uses code 180, which onRequestPermissionsResult maps back
		// to openAudioCaptureIntent.
		List<String> permissions = Permissions.getRecordingPermissions();
		if (Permissions.hasPermissions(activity, permissions)) {
			openAudioCaptureIntent();
		} else {
			Permissions.requestFragmentPermissions(
				this,
				180,
				permissions.toArray(new String[permissions.size()])
			);
		}
	}

	private void addMediaOfType(long type) {
		// Sketch, text note and map marker share one location and storage permission set, and type
		// selects either the action or its request code. A type other than those three does
		// nothing in either branch.
		List<String> permissions = Permissions.getLocationAndStoragePermissions();
		boolean hasPermissions = Permissions.hasPermissions(activity, permissions);
		if (hasPermissions) {
			if (type == ResourceType.SKETCH.getValue()) {
				openSketchEditor();
			} else if (type == ResourceType.TEXT_NOTE.getValue()) {
				openTextNote();
			} else if (type == ResourceType.MAP_MARKER.getValue()) {
				openMapMarkerDialog();
			}
		} else {
			if (type == ResourceType.SKETCH.getValue()) {
				Permissions.requestFragmentPermissions(
					this,
					146,
					permissions.toArray(new String[permissions.size()])
				);
			} else if (type == ResourceType.TEXT_NOTE.getValue()) {
				Permissions.requestFragmentPermissions(
					this,
					145,
					permissions.toArray(new String[permissions.size()])
				);
			} else if (type == ResourceType.MAP_MARKER.getValue()) {
				Permissions.requestFragmentPermissions(
					this,
					144,
					permissions.toArray(new String[permissions.size()])
				);
			}
		}
	}

	private void openAudioCaptureIntent() {
		TravelerIntents.startNewAudioActivity(activity, null, null);
	}

	private void openCameraCapture() {
		TravelerIntents.startAddPhotoActivity(activity, null, Action.NEW_MEDIA);
	}

	private void openSketchEditor() {
		TravelerIntents.startNewSketchActivity(activity, null, null);
	}

	private void openMapMarkerDialog() {
		// The marker editor opens with an empty name and the track id resolved in onCreateView.
		new MarkerEditDialog().showMarkerEditor(activity, R.string.dialog_add_marker, "", trackId, Action.NEW_MEDIA);
	}

	private void openTextNote() {
		TravelerIntents.startNewNoteActivity(activity, null, null);
	}

	private void openVideoCapture() {
		TravelerIntents.startAddVideoActivity(activity, null, Action.NEW_MEDIA);
	}

	private void restoreState(Bundle savedInstanceState) {
		// A null bundle means a fresh start and leaves both fields at their defaults. Reopening
		// the dialog here builds it for the new activity, since onDestroyView dismissed the old
		// one.
		if (savedInstanceState != null) {
			savedRecyclerState = savedInstanceState.getParcelable("edu.evralix.android.apps.traveler.extra.RECYCLER_VIEW_STATE");
			addMediaDialogShown = savedInstanceState.getBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_ADD_MEDIA");
			if (addMediaDialogShown) {
				showAddMediaDialog();
			}
		}
	}

	//==============================================================================================
	// Private Methods
	//==============================================================================================

	private void registerMediaObserver() {
		// The null check keeps a retained instance, whose view is rebuilt after rotation, from
		// registering a second observer.
		if (contentObserver == null) {
			// new Handler() binds to the calling thread, the main thread during onViewCreated, so
			// onChange runs there and can use the LoaderManager.
			contentObserver = new ContentObserver(new Handler()) {
				// Any change restarts loader 2, which discards the old query and runs a fresh one.
				// Exceptions are printed and swallowed, so a failing notification does not crash
				// the app.
				@Override public void onChange(boolean selfChange, Uri uri){
					super.onChange(selfChange, uri);
					try {
						Logger.log("***> Observer", selfChange + "|" + uri.toString());
						getLoaderManager().restartLoader(2, null, loaderCallbacks);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			if (getContext() != null) {
				// The true flag also reports changes to URIs below contentUri, not only the exact
				// URI.
				getContext().getContentResolver().registerContentObserver(MediaToTripPersonColumns.contentUri, true, contentObserver);
			}
		}
	}

	private void setupRecyclerView() {
		// Items per row come from the media_per_row integer resource, so the value can vary with
		// the device configuration.
		adapter = new TripMediaAdapter(activity, activity.getResources().getInteger(R.integer.media_per_row));
		adapter.setOnItemClickListener(itemClickListener);

		recyclerView = (RecyclerView) container.findViewById(R.id.media_list);
		recyclerView.setLayoutManager(new LayoutManager(activity));
		recyclerView.setAdapter(adapter);
	}

	private void showAddMediaDialog() {
		// Only the value 1 selects the list with sketch. The default -1 and every other value use
		// the shorter list. The which indexes in the callback must stay aligned with whichever
		// array is shown.
		final int penSupport = SettingsPrefs.getIntSetting(this.activity, R.string.s_pen_supported_device_key, -1);
		MaterialDialog.ListCallback choiceListener = new MaterialDialog.ListCallback() {
			@Override public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
				// With sketch in the list, index 1 is sketch and video moves to 2. Without it,
				// index 1 is video and every later item shifts up by one. For example, map marker
				// is 5 in one list and 4 in the other.
				if (penSupport == 1) {
					// Sketch is supported
					switch (which) {
						case 0:
							// Below API 23 permissions are granted at install time, so the open
							// methods run directly. From 23 on, the check-and-request path runs
							// first.
							if (SystemUtils.isSdkAtLeast23()) {
								startMediaCapture(false);
							} else {
								openCameraCapture();
							}
							break;
						case 1:
							if (SystemUtils.isSdkAtLeast23()) {
								addMediaOfType(ResourceType.SKETCH.getValue());
							} else {
								openSketchEditor();
							}
							break;
						case 2:
							if (SystemUtils.isSdkAtLeast23()) {
								startMediaCapture(true);
							} else {
								openVideoCapture();
							}
							break;
						case 3:
							if (SystemUtils.isSdkAtLeast23()) {
								openAudioCapture();
							} else {
								openAudioCaptureIntent();
							}
							break;
						case 4:
							if (SystemUtils.isSdkAtLeast23()) {
								addMediaOfType(ResourceType.TEXT_NOTE.getValue());
							} else {
								openTextNote();
							}
							break;
						case 5:
							if (SystemUtils.isSdkAtLeast23()) {
								addMediaOfType(ResourceType.MAP_MARKER.getValue());
							} else {
								openMapMarkerDialog();
							}
							break;
					}
				} else {
					// Sketch is not supported
					switch (which) {
						case 0:
							if (SystemUtils.isSdkAtLeast23()) {
								startMediaCapture(false);
							} else {
								openCameraCapture();
							}
							break;
						case 1:
							if (SystemUtils.isSdkAtLeast23()) {
								startMediaCapture(true);
							} else {
								openVideoCapture();
							}
							break;
						case 2:
							if (SystemUtils.isSdkAtLeast23()) {
								openAudioCapture();
							} else {
								openAudioCaptureIntent();
							}
							break;
						case 3:
							if (SystemUtils.isSdkAtLeast23()) {
								addMediaOfType(ResourceType.TEXT_NOTE.getValue());
							} else {
								openTextNote();
							}
							break;
						case 4:
							if (SystemUtils.isSdkAtLeast23()) {
								addMediaOfType(ResourceType.MAP_MARKER.getValue());
							} else {
								openMapMarkerDialog();
							}
							break;
					}
				}
				// Cleared right after any choice, before a permission result comes back, so a
				// rotation during the permission prompt does not bring the dialog back.
				addMediaDialogShown = false;
			}
		};
		// Passed to DialogHelper as the dismiss action. It clears the flag so a dismissed dialog
		// is not reopened after recreation.
		MaterialDialog.SingleButtonCallback dismissListener = new MaterialDialog.SingleButtonCallback() {
			@Override public void onClick(MaterialDialog dialog, DialogAction action) {
				addMediaDialogShown = false;
			}
		};
		addMediaDialog = DialogHelper.showChoiceDialog(
			this.activity,
			R.string.dialog_add_media,
			(penSupport == 1) ? R.array.media_types_sketch : R.array.media_types_no_sketch,
			choiceListener,
			dismissListener
		);
		addMediaDialog.show();
		// Set after show so that onSaveInstanceState records the open dialog.
		addMediaDialogShown = true;
	}

	private void showEmptyState() {
		// Swaps the list out for the empty-state container and tints the root with the window
		// background. The message is the empty_media string formatted with content_this_trip.
		ViewUtils.showView(container, R.id.empty_media_list_container);
		ViewUtils.hideView(container, R.id.media_list);
		container.findViewById(R.id.list_root).setBackgroundColor(ContextCompat.getColor(activity, R.color.background_window));
		ViewUtils.setTextById(container, R.id.empty_media_list_message, activity.getString(R.string.empty_media, activity.getString(R.string.content_this_trip)));

		ImageButton addMediaButton = (ImageButton) container.findViewById(R.id.button_add_media);
		// The add button is wired only if the layout has one. It is the empty state's route into
		// showAddMediaDialog.
		if (addMediaButton != null) {
			addMediaButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					showAddMediaDialog();
				}
			});
		}
	}

	//==============================================================================================
	// Callbacks
	//==============================================================================================

	private TripMediaAdapter.OnItemClickListener itemClickListener = new TripMediaAdapter.OnItemClickListener() {
		// Clicks on header positions are ignored. For media rows the host receives the position,
		// the media guid and the type id. Any failure while reading the item shows a toast instead
		// of crashing.
		@Override public void onItemClick(View v, int position) {
			try {
				if (adapter.isHeader(position)) {
					return;
				}
				MediaToTripPerson media = adapter.getMedia(position);
				listener.onMediaOpened(position, media.getMediaGuid(), media.media.getMediaTypeId());
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(activity, R.string.toast_error_opening_media, Toast.LENGTH_LONG).show();
			}
		}
	};

	//----------------------------------------------------------------------------------------------
	// MediaQueryLoader Callbacks
	//----------------------------------------------------------------------------------------------

	private LoaderManager.LoaderCallbacks<List<MediaToTripPerson>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<MediaToTripPerson>>() {
		@Override
		public Loader<List<MediaToTripPerson>> onCreateLoader(int id, Bundle args) {
			// Queries the media of tripGuid for the logged-in user. It runs on first initLoader
			// and again on each restart from the observer.
			return new MediaLoaders2.MediaQueryLoader(activity, contentStore, tripGuid, login.getUserGuid(), true);
		}

		@Override
		public void onLoadFinished(Loader<List<MediaToTripPerson>> loader, List<MediaToTripPerson> data) {
			// Null and empty results both lead to the empty state, and the host is told a load
			// finished either way.
			if (data != null && !data.isEmpty()) {
				adapter.setMedia(data);
				if (savedRecyclerState != null) {
					recyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerState);
					savedRecyclerState = null;
				}
				ViewUtils.hideView(container, R.id.empty_media_list_container);
				ViewUtils.showView(container, R.id.media_list);
			} else {
				showEmptyState();
			}
			listener.onMediaDataLoaded();
		}

		@Override
		public void onLoaderReset(Loader<List<MediaToTripPerson>> loader) {
			// Clears the adapter so it stops holding the reset loader's list.
			adapter.clear();
		}
	};

	//==============================================================================================
	// Callback interface
	//==============================================================================================

	public interface MediaActionListener {
		void onMediaOpened(int position, String mediaGuid, long mediaTypeId);
		void onMediaDataLoaded();
	}

}
