/*
 * Shows the user's tracks for the current trip as cards in a RecyclerView: a horizontal list on
 * 10-inch tablets, a grid elsewhere. A loader keyed on the trip guid from preferences and the
 * logged-in user's guid feeds showTracks, which fills the adapter, toggles the empty state and, on
 * tablets, restores the selection saved under "pref_track_id" and "pref_track_position" and
 * reports it to the host. Card taps and popup menu choices store the chosen track id in
 * preferences, then notify the host through PathListCallbacks, start an activity, or play, export
 * or delete the track. While the recording path setting is not -1, any other action shows a toast
 * instead, except tapping the recording track itself.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.contract.TracksColumns;
import edu.evralix.android.apps.traveler.content.loaders.TrackLoaders;
import edu.evralix.android.apps.traveler.io.file.exporter.TrackExporter;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.ui.PathEditActivity;
import edu.evralix.android.apps.traveler.ui.PathInfoActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.ui.dialog.TrackDeleter;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.Permissions;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.adapters.PathListAdapter;
import edu.evralix.android.apps.traveler.util.geo.PathPlayer;

import java.util.List;

/**
 * Presents a path list of cards, in a grid on phones and in a single row on 10-inch tablets.
 */
public class PathListFragment extends BaseFragment {

  private static final String logTag = Logger.makeLogTag(PathListFragment.class);
  /**
   * Empty implementation used before attach and after detach, so the fragment can call callbacks
   * without a null check.
   */
  private static PathListCallbacks noOpCallbacks = new PathListCallbacks() {
    @Override public void onTrackSelected(int position, long id) {
    }

    @Override public void onEditRequested(long id) {
    }

    @Override public void onRecordRequested(boolean createTrack) {
    }

    @Override public void onListLoaded() {
    }
  };
  private PathListCallbacks callbacks = noOpCallbacks;
  private RecyclerView recyclerView;
  private PathListAdapter adapter;
  private Track selectedTrack;
  /**
   * Read from the saved bundle in onViewCreated, applied once after the next non-empty load, then
   * cleared so later reloads keep the current scroll.
   */
  private Parcelable recyclerViewState;
  private MaterialDialog dialog=null;
  /**
   * Read in onCreateView with an empty-string default and passed to the track loader as its
   * filter.
   */
  private String tripGuid;
  /**
   * Created at most once, and only on phones; unregistered in onDestroy.
   */
  private ContentObserver contentObserver;
  /**
   * Set by reloadTracks; when false, tablet selection callbacks from taps and loads are
   * suppressed, while phone taps always notify.
   */
  private boolean shouldNotify = true;
  private PathListAdapter.PathClickListener itemClickListener = new PathListAdapter.PathClickListener() {
    @Override public void onPathClick(View view, int position) {
      // A recording path is active when the stored setting is anything but -1; only that same
      // track's card may then be opened.
      boolean recordingPathSelected =
          SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key) != -1;

      Track track = adapter.getTrack(position);
      // On tablets the tapped card is highlighted even if the tap is refused below because another
      // track is recording.
      if (device.getIs10InchTablet()) {
        adapter.setSelectedPosition(position);
        adapter.notifyItemChanged(position);
      }
      if (recordingPathSelected) {
        if (track.getId() == SettingsPrefs
            .getLongSetting(activity, R.string.recording_path_id_key)) {

          // The stored id and position are what showTracks reads back to restore the tablet
          // selection after a reload.
          PreferenceUtils.setLongPreference(activity, "pref_track_id", track.getId());
          PreferenceUtils.setLongPreference(activity, "pref_track_position",position);
          if (device.getIs10InchTablet()) {
            adapter.setSelectedPosition(position);
            adapter.notifyItemChanged(position);

            if (shouldNotify) callbacks.onTrackSelected(position, track.getId());
          } else {
            callbacks.onTrackSelected(position, track.getId());
          }
        } else {
          // A different track was tapped during recording, so nothing is stored and the host is
          // not notified.
          Toast.makeText(activity, R.string.toast_status_recording_path, Toast.LENGTH_LONG).show();
        }
      } else {
        PreferenceUtils.setLongPreference(activity, "pref_track_id", track.getId());
        PreferenceUtils.setLongPreference(activity, "pref_track_position",position);
        if (device.getIs10InchTablet()) {
          adapter.setSelectedPosition(position);
          adapter.notifyItemChanged(position);
          if (shouldNotify) callbacks.onTrackSelected(position, track.getId());
        } else {
          callbacks.onTrackSelected(position, track.getId());
        }
      }
    }
  };
  private PathListAdapter.PathMenuListener menuClickListener =
      new PathListAdapter.PathMenuListener() {
        // Position of the card whose menu was opened last, taken from the anchor's
        // path_list_menu_position tag; showCardMenu casts the same tag, so it must hold an
        // Integer.
        int position=0;
        @Override public void onClick(View view) {
          showCardMenu(view, this);
          // Menu item clicks only come after the popup is shown and this method returns, so
          // position is already updated when onMenuItemClick reads it.
          position = (int) view.getTag(R.id.path_list_menu_position);

        }

        @Override public boolean onMenuItemClick(MenuItem item) {
          selectedTrack = adapter.getTrack(position);

          handleMenuItem(item, selectedTrack);

          // Returning false reports the click to PopupMenu as not consumed.
          return false;
        }
      };
  private LoaderManager.LoaderCallbacks<List<Track>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<Track>>() {
    @Override public Loader<List<Track>> onCreateLoader(int id, Bundle args) {
      // Loader id 1 is shared by reloadTracks and the content observer; the query is filtered by
      // trip and by user.
      return new TrackLoaders.TrackSearchLoader(activity, contentStore, tripGuid,login.getUserGuid());
    }

    @Override public void onLoadFinished(Loader<List<Track>> loader, List<Track> data) {
      showTracks(data);
    }

    @Override public void onLoaderReset(Loader<List<Track>> loader) {
      // Drops the adapter's tracks when the loader's data is no longer valid.
      adapter.clearTracks();
    }
  };

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The fragment instance survives configuration changes, so fields such as tripGuid,
    // contentObserver and shouldNotify persist, while views are rebuilt below.
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.container = (ViewGroup) inflater.inflate(R.layout.fragment_path_list, container, false);
    this.container.setLayoutParams(
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // An empty default is passed through to the loader unchanged.
    tripGuid = PreferenceUtils.getStringPreference(activity, "pref_trip_guid", "");

    return this.container;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Builds the adapter and RecyclerView; this must precede reloadTracks, because showTracks uses
    // both.
    verifyPurchase();
    restoreRecyclerState(savedInstanceState);

    // only phones watch the track table for changes
    if (!device.getIs10InchTablet()) {
      // The null check inside registerTrackObserver prevents a second registration when the
      // retained fragment recreates its view.
      registerTrackObserver();
    }
    reloadTracks(true);
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof PathListCallbacks) {
      callbacks = (PathListCallbacks) context;
    } else {
      // The host activity is required to implement PathListCallbacks; the message names the log
      // tag.
      throw new ClassCastException(context.toString() + " must implement " + logTag);
    }
  }

  @Override public void onDetach() {
    super.onDetach();
    // Restores the empty implementation so late loader or observer results cannot reach a detached
    // activity.
    callbacks = noOpCallbacks;
  }

  @Override public void onSaveInstanceState(Bundle bundle) {
    // The key must match the one read in restoreRecyclerState.
    bundle.putParcelable("edu.evralix.android.apps.traveler.extra.RECYCLER_VIEW_STATE",
        recyclerView.getLayoutManager().onSaveInstanceState());
    super.onSaveInstanceState(bundle);
  }

  @Override public void onDestroy() {
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }

    Logger.debug("***> onDestroy","fragment destroyed, unregister observer");
    // The observer is removed only here, not when the view is destroyed, so reloads can arrive
    // while no view exists.
    if(contentObserver!=null && getContext()!=null)
    getContext().getContentResolver().unregisterContentObserver(contentObserver);

    super.onDestroy();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request code 190 is handled only here; on grant it exports selectedTrack.
    if (requestCode == 190) {
      if (Permissions.allGranted(grantResults)) {
        checkServerPurchase();
      } else {
        Toast.makeText(activity, R.string.toast_error_permission_account, Toast.LENGTH_LONG).show();
      }
    }
  }

  public void reloadTracks(boolean shouldNotify) {
    this.shouldNotify = shouldNotify;
    // If loader 1 already exists, initLoader keeps it and redelivers its last result instead of
    // querying again; fresh queries come from restartLoader in the observer.
    getLoaderManager().initLoader(1, null, loaderCallbacks);
  }

  private void checkServerPurchase() {
    TrackExporter geExporter = new TrackExporter();
    // Relies on selectedTrack having been set by a popup menu choice.
    geExporter.exportTrack(activity, selectedTrack.getId());
  }

  private void showTracks(List<Track> tracks) {
    if (tracks == null || tracks.isEmpty()) {
      showEmptyState();
      // On tablets an empty list is reported as position 0 with track id -1, so the host can clear
      // its detail view.
      if (shouldNotify && device.getIs10InchTablet()) {
        callbacks.onTrackSelected(0, -1);
      }

    } else {
      adapter.setTracks(tracks);
      toggleEmptyState(false);
      if (device.getIs10InchTablet()) {
        // No stored selection (negative id), so the first track is stored and selected.
        if(PreferenceUtils.getLongPreference(activity,"pref_track_id", -1) < 0) {
          PreferenceUtils.setLongPreference(activity,"pref_track_id", tracks.get(0).getId());
          adapter.setSelectedPosition(0);
          adapter.notifyItemChanged(0);
          if (shouldNotify) callbacks.onTrackSelected(0, tracks.get(0).getId());
        } else {
          int position = (int) PreferenceUtils.getLongPreference(activity,"pref_track_position",0);
          // The stored position may be stale after deletions: a stored 5 with 3 tracks falls back
          // to 0. The stored id is not compared with the track at that position.
          if (position >= tracks.size())
            position = 0;
          adapter.setSelectedPosition(position);
          adapter.notifyItemChanged(position);
          recyclerView.scrollToPosition(position);
          if (shouldNotify) callbacks.onTrackSelected(position, tracks.get(position).getId());
        }
      }
      if (recyclerViewState != null) {
        recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        recyclerViewState = null;
      }
    }

    // Called after both empty and non-empty loads.
    callbacks.onListLoaded();
  }

  private void handleMenuItem(MenuItem item, Track selectedTrack) {
    this.selectedTrack = selectedTrack;
    boolean recordingPathSelected =
        SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key) != -1;

    // Stored before the switch, so even actions refused during recording update pref_track_id.
    PreferenceUtils.setLongPreference(activity,"pref_track_id", this.selectedTrack.getId());

    switch (item.getItemId()) {
      case R.id.menu_send_google:
        if (recordingPathSelected) {
          Toast.makeText(activity, R.string.toast_status_recording_path, Toast.LENGTH_LONG).show();
        } else {
          checkServerPurchase();
        }
        break;
      case R.id.menu_delete_path:

        if (recordingPathSelected) {
          Toast.makeText(activity, R.string.toast_status_recording_path, Toast.LENGTH_LONG).show();
        } else {
          new TrackDeleter().show(activity,  this.selectedTrack.getId());
          // Reset when the delete dialog is shown, before deletion is confirmed, so the next
          // tablet restore starts at the first card.
          PreferenceUtils.setLongPreference(activity, "pref_track_position",0);
        }
        break;
      case R.id.menu_play_path:
        if (recordingPathSelected) {
          Toast.makeText(activity, R.string.toast_status_recording_path, Toast.LENGTH_LONG).show();
        } else {
          PathPlayer.play(activity, this.selectedTrack.getId());
        }
        break;
      case R.id.menu_activity:
        if (recordingPathSelected) {
          Toast.makeText(activity, R.string.toast_status_recording_path, Toast.LENGTH_LONG).show();
        } else {
          Intent intent = TravelerIntents.createActivityIntent(activity, PathInfoActivity.class);
          intent.putExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", this.selectedTrack.getId());
          activity.startActivity(intent);
        }
        break;
      case R.id.menu_edit_path:
        if (recordingPathSelected) {
          Toast.makeText(activity, R.string.toast_status_recording_path, Toast.LENGTH_LONG).show();
        } else {
          // Tablets let the host show the editor; phones open PathEditActivity for an existing
          // track, with the trip screen as source.
          if (device.getIs10InchTablet()) {
            callbacks.onEditRequested(this.selectedTrack.getId());
          } else {
            Intent intent = TravelerIntents.createActivityIntent(activity, PathEditActivity.class);
            intent.putExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", this.selectedTrack.getId());
            intent.putExtra("edu.evralix.android.apps.traveler.extra.NEW_TRACK", false);
            intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", AppConstants.ScreenId.TripActivity);
            activity.startActivity(intent);
          }
        }
        break;
      default:
    }
  }

  private void restoreRecyclerState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      recyclerViewState = savedInstanceState.getParcelable("edu.evralix.android.apps.traveler.extra.RECYCLER_VIEW_STATE");
    }
  }

  private void registerTrackObserver() {
    if (contentObserver == null) {
       // The Handler binds to the looper of the creating thread, the main thread during
       // onViewCreated, so onChange runs there.
       contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
          super.onChange(selfChange, uri);
          try {
            Logger.debug("***> Observer", selfChange+"|"+uri.toString());
              // restartLoader discards the previous loader and queries again, so edits to the
              // track table appear; any failure is only printed.
              getLoaderManager().restartLoader(1, null, loaderCallbacks);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      };
      if(getContext()!=null)
      getContext().getContentResolver().registerContentObserver(TracksColumns.contentUri, true,
          contentObserver);
    }
  }


  private void verifyPurchase() {
    // Wires up the adapter, listeners and layout; a new adapter is created on each view creation
    // and refilled by the loader.
    adapter = new PathListAdapter(this);
    adapter.setClickListener(itemClickListener);
    adapter.setMenuListener(menuClickListener);

    recyclerView = (RecyclerView) container.findViewById(R.id.path_list);
    recyclerView.setHasFixedSize(true);
    RecyclerView.LayoutManager layoutManager;
    if (device.getIs10InchTablet()) {
      layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
      recyclerView.setLayoutManager(layoutManager);
    } else {
      GridLayoutManager gridLayoutManager =
          new GridLayoutManager(activity, activity.getResources().getInteger(R.integer.paths_per_row));

      gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
          // Every card occupies exactly one column.
          return 1;
        }
      });

      layoutManager = gridLayoutManager;
      recyclerView.setLayoutManager(layoutManager);
    }
    recyclerView.setAdapter(adapter);
  }

  private void showEmptyState() {
    toggleEmptyState(true);
    // The record button asks the host to record without creating a track first.
    ImageButton recordButton = (ImageButton) container.findViewById(R.id.button_record_path);
    recordButton.setImageResource(R.drawable.btn_path_list_record);
    recordButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        callbacks.onRecordRequested(false);
      }
    });
  }

  private void showCardMenu(View anchor, PopupMenu.OnMenuItemClickListener itemClickListener) {
    PopupMenu popupMenu = new PopupMenu(activity, anchor);
    popupMenu.setOnMenuItemClickListener(itemClickListener);
    popupMenu.getMenuInflater().inflate(R.menu.card_path_list, popupMenu.getMenu());
    Track track = adapter.getTrack(
        (int) anchor.getTag(R.id.path_list_menu_position));
    for (int i = 0; i < popupMenu.getMenu().size(); i++) {
      int id = popupMenu.getMenu().getItem(i).getItemId();
      if (id == R.id.menu_delete_path ||
          id == R.id.menu_edit_path) {
        // Tracks of the TRAVELER resource type cannot be deleted or edited from this menu, so both
        // items are hidden and disabled.
        if (track.getTypeId() == AppConstants.ResourceType.TRAVELER.getValue()) {
          popupMenu.getMenu().getItem(i).setVisible(false);
          popupMenu.getMenu().getItem(i).setEnabled(false);
        }
      }
    }
    popupMenu.show();
  }

  private void toggleEmptyState(boolean emptyStateVisible) {
    container.findViewById(R.id.empty_path_list_container)
        .setVisibility(emptyStateVisible ? View.VISIBLE : View.GONE);
    // The list and the empty-state container are always shown opposite to each other.
    recyclerView.setVisibility(emptyStateVisible ? View.GONE : View.VISIBLE);
    ViewUtils.setTextById(container, R.id.empty_path_list_message,
        activity.getString(R.string.empty_path_list));
  }

  /**
   * Callback interface that all activities using this fragment must implement.
   */
  public interface PathListCallbacks {
    /**
     * On tablets an empty list arrives as position 0 with trackId -1.
     */
    void onTrackSelected(int position, long trackId);

    void onEditRequested(long trackId);

    /**
     * This fragment always passes false.
     */
    void onRecordRequested(boolean createTrack);

    void onListLoaded();
  }
}
