/*
 * Loads one track by its id through a loader and writes its fields into this fragment's layout.
 * newInstance puts the id into the arguments, and onAttach keeps the host as the listener.
 * onViewCreated then reads the id and starts the loader. When the track arrives, onLoadFinished
 * fills the views through showTrack and then notifies the listener. onDetach swaps the host back
 * for the shared no-op listener. The view tree is kept in container, and activity, contentStore
 * and login are used by the loader and the text lookups.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.TrackLoaders;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.FormatUtils;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.ViewUtils;

/**
 * Shows a track's name, date, distance, total and moving time, and description. The host must
 * implement InfoCallback.
 */
public class PathInfoFragment extends BaseFragment {
  private static final String logTag = Logger.makeLogTag(PathInfoFragment.class);
  private long trackId;
  /**
   * Shared no-op listener, so listener is never null after onDetach.
   */
  private static InfoCallback emptyListener = new InfoCallback() {
    @Override
    public void onTrackInfoLoaded() {
    }
  };
  private InfoCallback listener = emptyListener;

  /**
   * Passing the id through arguments instead of a field lets it survive the fragment being
   * recreated; the key has to match the one readArguments reads.
   */
  public static PathInfoFragment newInstance(long trackId) {
    PathInfoFragment fragment = new PathInfoFragment();
    Bundle arguments = new Bundle();
    arguments.putLong("edu.evralix.android.apps.traveler.extra.TRACK_ID", trackId);
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
    // Inflated without attaching to viewGroup; the view is returned for the fragment manager to
    // attach, and it is kept in container for showTrack to find its children.
    container = (ViewGroup) layoutInflater.inflate(
        R.layout.fragment_path_info, viewGroup, false);
    container.setLayoutParams(
        new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

    return container;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // trackId must be read before loadTrack, because onCreateLoader uses it.
    readArguments(getArguments());

    loadTrack();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A host without InfoCallback fails at attach time rather than at the first callback.
    if (context instanceof InfoCallback) {
      listener = (InfoCallback) context;
    } else {
      throw new ClassCastException(context.toString()
          + " must implement " + logTag);
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // After this, a load that finishes while detached calls the no-op listener instead of the old
    // host.
    listener = emptyListener;
  }

  private LoaderManager.LoaderCallbacks<Track> trackLoaderCallbacks = new LoaderManager.LoaderCallbacks<Track>() {
    @Override
    public Loader<Track> onCreateLoader(int id, Bundle args) {
      // The track is looked up by the user's GUID together with trackId, so if no id argument was
      // given it is looked up with id 0.
      return new TrackLoaders.TrackByIdLoader(activity, contentStore, login.getUserGuid(), trackId);
    }

    @Override
    public void onLoadFinished(Loader<Track> loader, Track track) {
      if (track != null) {
        // With no track, every view keeps its layout defaults.
        showTrack(track);
      }
      // Called even when no track was found, so the host is always told that the load finished.
      listener.onTrackInfoLoaded();
    }

    @Override
    public void onLoaderReset(Loader<Track> loader) {
    }
  };

  private void showTrack(Track track) {
    // Metres to km. The string gets miles first and then km, so 5000 m gives about 3.11 mi and 5.0
    // km.
    double distance = track.getTripStatistics().getTotalDistance() * 0.001;
    ViewUtils.setTextById(container, R.id.path_name, track.getTrackName());
    // Each row pairs a label wrapped in the grey colour with its value. The date pattern gives an
    // abbreviated month, the day and a four-digit year.
    ViewUtils.setHtmlTextById(container, R.id.path_date,
        FormatUtils.wrapWithColor(activity.getString(R.string.content_date_recorded_label), "#807f7b"),
        DateTimeUtils.formatDate(track.getEnteredDate(), "MMM d, yyyy"));
    ViewUtils.setHtmlTextById(container, R.id.total_distance,
        FormatUtils.wrapWithColor(activity.getString(R.string.content_total_distance_label), "#807f7b"),
        activity.getString(R.string.content_value_total_distance_no_label,
            0.621371192 * distance, distance));
    // Total time and moving time both use formatElapsed, so the two rows can be compared directly.
    ViewUtils.setHtmlTextById(container, R.id.total_time,
        FormatUtils.wrapWithColor(activity.getString(R.string.content_total_time_label), "#807f7b"),
        activity.getString(R.string.content_value_total_time_no_label,
        DateTimeUtils.formatElapsed(track.getTripStatistics().getTotalTime())));
    ViewUtils.setHtmlTextById(container, R.id.moving_time,
        FormatUtils.wrapWithColor(activity.getString(R.string.content_moving_time_label), "#807f7b"),
        activity.getString(R.string.content_value_moving_time_no_label,
        DateTimeUtils.formatElapsed(track.getTripStatistics().getMovingTime())));
    ViewUtils.setTextById(container, R.id.path_desc_header, activity.getString(R.string.content_path_desc));
    // The description is set as given, so an empty or null description leaves the field blank.
    ViewUtils.setTextById(container, R.id.path_desc, track.getTrackDesc());
  }

  private void loadTrack() {
    // initLoader reuses an existing loader with id 1 if there is one, so after the view is
    // recreated the loaded track is delivered again rather than queried afresh.
    getLoaderManager().initLoader(1, null, trackLoaderCallbacks);
  }

  private void readArguments(Bundle arguments) {
    Intent intent = BaseActivity.intentFromBundle(arguments);
    Bundle bundle = intent.getExtras();
    // trackId keeps its default of 0 when the bundle carries no extras.
    if (bundle != null) {
      trackId = bundle.getLong("edu.evralix.android.apps.traveler.extra.TRACK_ID");
    }
  }

  /**
   * Definition of communication channel.
   */
  public interface InfoCallback {
    /**
     * onLoadFinished calls this after each track load, including one that found no track.
     */
    void onTrackInfoLoaded();
  }
}
