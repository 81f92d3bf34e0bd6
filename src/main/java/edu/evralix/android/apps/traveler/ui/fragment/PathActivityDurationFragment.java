/*
 * Shows how a track's time splits across detected activity types, as a donut pie chart plus a
 * table of rows, or as a notice with a settings button when the activity-recognition setting is
 * off. Control runs from onViewCreated through two chained loaders. The track loader stores the
 * Track, and only then is the activity loader started, because its onCreateLoader reads the
 * track's guid. The activity loader's result goes to showActivities or showEmptyMessage, and the
 * hosting activity's DurationCallback is then told the load finished. The host must implement
 * DurationCallback or attaching fails, and on detach the listener falls back to a no-op.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.provider.FontsContractCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.charts.PieChart;
import com.google.android.gms.location.DetectedActivity;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.TrackActivityLoaders;
import edu.evralix.android.apps.traveler.content.loaders.TrackLoaders;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TrackActivity;
import edu.evralix.android.apps.traveler.ui.SettingsActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PathActivityDurationFragment extends BaseFragment {
  private static final String logTag = Logger.makeLogTag(PathActivityDurationFragment.class);
  private View chartContainer;
  private PieChart activityChart;
  private ProgressBar progressBar;
  private TableLayout activityDetailsTable;
  private long trackId;
  /**
   * Set only by the track loader's result. The activity loader and showActivities both read it, so
   * neither may run before that result arrives.
   */
  private Track track;
  /**
   * Shared no-op callback used before attach and after detach, so onLoadFinished can always call
   * listener without a null check.
   */
  private static DurationCallback emptyListener = new DurationCallback() {
    @Override
    public void onDurationLoaded() {
    }
  };
  private DurationCallback listener = emptyListener;

  /**
   * Stores the id under the extra key that readArguments later reads back through the intent built
   * from these arguments.
   */
  public static PathActivityDurationFragment newInstance(long trackId) {
    PathActivityDurationFragment fragment = new PathActivityDurationFragment();
    Bundle arguments = new Bundle();
    arguments.putLong("edu.evralix.android.apps.traveler.extra.TRACK_ID", trackId);
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
    // Assigns the inherited container field, which bindViews and every display method search for
    // child views, so it must be set before onViewCreated runs.
    container = (ViewGroup) layoutInflater.inflate(
        R.layout.fragment_path_activity_duration, viewGroup, false);
    container.setLayoutParams(
        new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

    return container;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    bindViews();
    // Order matters here. Views must be bound before either branch touches them, and trackId must
    // be read before loadTrack's loader uses it.
    readArguments(getArguments());
    // The setting defaults to true, so activity recognition counts as enabled when nothing is
    // stored.
    if (SettingsPrefs.getBooleanSetting(activity, R.string.settings_activity_recognition_enabled_key, true)) {
      configureChart();
      loadTrack();

    } else {
      showActivityRecognitionDisabled();
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity must implement DurationCallback; otherwise attaching throws, with the log
    // tag in the message.
    if (context instanceof DurationCallback) {
      listener = (DurationCallback) context;
    } else {
      throw new ClassCastException(context.toString()
          + " must implement " + logTag);
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Dropping the host reference means a loader finishing after detach calls the no-op instead of
    // an activity that is gone.
    listener = emptyListener;
  }

  @SuppressLint("ClickableViewAccessibility")
  private void showActivityRecognitionDisabled() {
    container.findViewById(R.id.empty_path_activity_container).setVisibility(View.VISIBLE);
    container.findViewById(R.id.fab_open_settings).setVisibility(View.VISIBLE);
    // No loader is started in this branch, so the progress bar is dismissed here for good.
    progressBar.setVisibility(View.GONE);
    ViewUtils.setTextById(container, R.id.empty_path_activity_message,
        activity.getString(R.string.content_activity_disabled));

    FloatingActionButton fab = (FloatingActionButton) container.findViewById(R.id.fab_open_settings);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        activity.startActivity(intent);
      }
    });
    // The extra touch listener is attached only on SDK 21 or newer.
    if (SystemUtils.isSdkAtLeast21()) {
      fab.setOnTouchListener(ViewUtils.createFabTouchListener(activity, fab));
    }
  }

  private LoaderManager.LoaderCallbacks<List<TrackActivity>> activityLoaderCallbacks =
      new LoaderManager.LoaderCallbacks<List<TrackActivity>>() {
        @Override
        public Loader<List<TrackActivity>> onCreateLoader(int id, Bundle args) {
          // Reads track, which trackLoaderCallbacks sets just before starting this loader.
          return new TrackActivityLoaders.TrackActivityLoader(activity, contentStore,
              track.getTrackGuid(), false);
        }

        @Override
        public void onLoadFinished(Loader<List<TrackActivity>> loader, List<TrackActivity> data) {
          // A null or empty list shows the empty message, and in both cases the host is notified
          // afterwards.
          if (data != null && !data.isEmpty()) {
            showActivities(data);
          } else {
            showEmptyMessage();
          }
          listener.onDurationLoaded();
        }

        @Override
        public void onLoaderReset(Loader<List<TrackActivity>> loader) {
        }
      };

  private void showEmptyMessage() {
    // Writes the older message first, then replaces it when the track's entered date is at or past
    // the fixed cutoff; with no track the older text stays. The chart is hidden and the progress
    // bar dismissed either way.
    ViewUtils.showView(container, R.id.empty_path_activity_container);
    ViewUtils.setTextById(container, R.id.empty_path_activity_message,
        activity.getString(R.string.empty_path_activity_message_previous));
    // Tracks entered from this time on get the current message
    if (track != null && track.getEnteredDate() >= 1423458000000L) {
      ViewUtils.setTextById(container, R.id.empty_path_activity_message,
          activity.getString(R.string.empty_path_activity_message));
    }
    chartContainer.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);
  }

  private LoaderManager.LoaderCallbacks<Track> trackLoaderCallbacks = new LoaderManager.LoaderCallbacks<Track>() {
    @Override
    public Loader<Track> onCreateLoader(int id, Bundle args) {
      return new TrackLoaders.TrackByIdLoader(activity, contentStore, login.getUserGuid(), trackId);
    }

    @Override
    public void onLoadFinished(Loader<Track> loader, Track track) {
      // A null track ends the chain. The activity loader never starts, the progress bar stays
      // visible and the listener is not called.
      if (track != null) {
        PathActivityDurationFragment.this.track = track;
        // initLoader reuses an existing loader with id 15, so a configuration change redelivers
        // its cached data rather than loading again.
        getLoaderManager().initLoader(15, null, activityLoaderCallbacks);
      }
    }

    @Override
    public void onLoaderReset(Loader<Track> loader) {
    }
  };

  private void loadTrack() {
    // Starts the loader chain; id 1 is used only for the track loader.
    getLoaderManager().initLoader(1, null, trackLoaderCallbacks);
  }

  private void showActivities(List<TrackActivity> trackActivities) {
    // Defaults to false, so without a stored preference the distance is shown in miles.
    boolean metricUnits = SettingsPrefs.getBooleanSetting(
        activity, R.string.settings_preferred_units_key, false);
    // Distance is scaled by 0.001, then by 0.621371192 for miles: 5000 gives 5.0 km or about 3.107
    // mi. The center text joins this figure with the formatted total time.
    double distanceInKm = track.getTripStatistics().getTotalDistance() * 0.001;
    activityChart.setCenterText(activity.getString(R.string.content_value_total_distance_pref_unit,
        metricUnits ? distanceInKm : distanceInKm * 0.621371192,
        metricUnits ? activity.getString(R.string.content_unit_kilometer)
            : activity.getString(R.string.content_unit_mile))
        + " *\n\n"
        + activity.getString(R.string.content_value_total_time,
        DateTimeUtils.formatElapsed(track.getTripStatistics().getTotalTime())));

    // Takes the first item's start and the last item's end as the covered span. The list must
    // therefore be non-empty, as onLoadFinished ensures, and ordered in time.
    long trackActivityStart = trackActivities.get(0).getStartTime();
    long trackActivityEnd = trackActivities.get(trackActivities.size() - 1).getEndTime();
    long trackStart = track.getTripStatistics().getStartTime();
    long trackEnd = track.getTripStatistics().getStopTime();
    // An end time of -1 is replaced by the track's stop time, here and for each item in the loop
    // below.
    trackActivityEnd = trackActivityEnd != -1 ? trackActivityEnd : trackEnd;
    long trackActivityDuration = trackActivityEnd - trackActivityStart;
    long trackDuration = trackEnd - trackStart;
    Logger.debug("***> pathActivityStart", trackActivityStart + "-" + trackActivityEnd);
    long vehicleDuration = 0;
    long bicycleDuration = 0;
    long totalDuration = 0;
    long unknownDuration = 0;
    long walkingDuration = 0;
    long stillDuration = 0;
    long runningDuration = 0;
    // Every item adds to totalDuration, but only six activity ids add to a bucket. Time under any
    // other id counts as covered, yet it is shown nowhere.
    for (TrackActivity trackActivity : trackActivities) {
      long endTime = trackActivity.getEndTime();
      endTime = endTime != -1 ? endTime : trackEnd;
      totalDuration += endTime - trackActivity.getStartTime();
      Logger.debug("***> Time", trackActivity.getActivityId() + ": "
          + endTime + "-" + trackActivity.getStartTime());
      switch (trackActivity.getActivityId()) {
        case DetectedActivity.WALKING:
          walkingDuration += endTime - trackActivity.getStartTime();
          break;
        case DetectedActivity.ON_BICYCLE:
          bicycleDuration += endTime - trackActivity.getStartTime();
          break;
        case DetectedActivity.IN_VEHICLE:
          vehicleDuration += endTime - trackActivity.getStartTime();
          break;
        case DetectedActivity.RUNNING:
          runningDuration += endTime - trackActivity.getStartTime();
          break;
        case DetectedActivity.STILL:
          stillDuration += endTime - trackActivity.getStartTime();
          break;
        case DetectedActivity.UNKNOWN:
          unknownDuration += endTime - trackActivity.getStartTime();
          break;
        default:
          break;
      }
    }
    Logger.debug("***> duration", trackActivityDuration + "-" + totalDuration);
    Logger.debug("***> max duration", trackDuration + "-" + trackActivityDuration);
    // Unknown time gains the gaps between items inside the covered span, plus any track time
    // outside it. Example: track 0–100 s, items walking 10–40, still 40–60, vehicle 70–90. The
    // span covers 80 s and the items sum to 70 s, so unknown gains 10 + 20 = 30 s. If the span
    // exceeds the track, max clamps the second part to zero.
    unknownDuration += trackActivityDuration - totalDuration +
        Math.max(0, trackDuration - trackActivityDuration);
    Logger.debug("***> unknownDuration", unknownDuration + "");
    List<TrackActivity> activityDetails = new ArrayList<>();
    TrackActivity trackActivity;
    // Each bucket with positive time becomes one summary TrackActivity carrying only its id and
    // duration.
    if (vehicleDuration > 0) {
      trackActivity = new TrackActivity();
      trackActivity.setDuration(vehicleDuration);
      trackActivity.setActivityId(DetectedActivity.IN_VEHICLE);
      activityDetails.add(trackActivity);
    }
    if (bicycleDuration > 0) {
      trackActivity = new TrackActivity();
      trackActivity.setDuration(bicycleDuration);
      trackActivity.setActivityId(DetectedActivity.ON_BICYCLE);
      activityDetails.add(trackActivity);
    }
    if (stillDuration > 0) {
      trackActivity = new TrackActivity();
      trackActivity.setDuration(stillDuration);
      trackActivity.setActivityId(DetectedActivity.STILL);
      activityDetails.add(trackActivity);
    }
    // Unknown needs more than 20 * 1000 = 20000 ms, so leftover time of 20 s or less is dropped
    // from both chart and table.
    if (unknownDuration > 20 * 1000) {
      trackActivity = new TrackActivity();
      trackActivity.setDuration(unknownDuration);
      trackActivity.setActivityId(DetectedActivity.UNKNOWN);
      activityDetails.add(trackActivity);
    }
    if (walkingDuration > 0) {
      trackActivity = new TrackActivity();
      trackActivity.setDuration(walkingDuration);
      trackActivity.setActivityId(DetectedActivity.WALKING);
      activityDetails.add(trackActivity);
    }
    if (runningDuration > 0) {
      trackActivity = new TrackActivity();
      trackActivity.setDuration(runningDuration);
      trackActivity.setActivityId(DetectedActivity.RUNNING);
      activityDetails.add(trackActivity);
    }

    // The order of the list after this sort sets both the slice order and the table row order.
    Collections.sort(activityDetails, TrackActivity.Comparators.DURATION);

    ArrayList<Entry> pieChartEntries = new ArrayList<>();
    ArrayList<String> labels = new ArrayList<>();
    ArrayList<Integer> colors = new ArrayList<>();
    int index = 0;
    // Clears rows from an earlier delivery so redelivered data does not duplicate the table.
    activityDetailsTable.removeAllViews();
    // index counts only rows actually added, so each Entry's x-index matches its label's position
    // in labels.
    for (TrackActivity trackActivityDetail : activityDetails) {
      View row = activity.getLayoutInflater().inflate(R.layout.table_row_activity, container, false);
      TextView labelView = (TextView) row.findViewById(R.id.activity);
      TextView valueView = (TextView) row.findViewById(R.id.value);

      switch (trackActivityDetail.getActivityId()) {
        case DetectedActivity.IN_VEHICLE:
          pieChartEntries.add(new Entry((float) trackActivityDetail.getDuration(), index));
          labels.add(activity.getString(R.string.content_activity_vehicle));
          labelView.setText(activity.getString(R.string.content_activity_vehicle));
          valueView.setText(DateTimeUtils.formatDuration((long) trackActivityDetail.getDuration(), true));
          activityDetailsTable.addView(row);
          index++;
          break;
        case DetectedActivity.ON_BICYCLE:
          pieChartEntries.add(new Entry((float) trackActivityDetail.getDuration(), index));
          labels.add(activity.getString(R.string.content_activity_bicycle));
          labelView.setText(activity.getString(R.string.content_activity_bicycle));
          valueView.setText(DateTimeUtils.formatDuration((long) trackActivityDetail.getDuration(), true));
          activityDetailsTable.addView(row);
          index++;
          break;
        case DetectedActivity.STILL:
          pieChartEntries.add(new Entry((float) trackActivityDetail.getDuration(), index));
          labels.add(activity.getString(R.string.content_activity_standing_still));
          labelView.setText(activity.getString(R.string.content_activity_standing_still));
          valueView.setText(DateTimeUtils.formatDuration((long) trackActivityDetail.getDuration(), true));
          activityDetailsTable.addView(row);
          index++;
          break;
        case DetectedActivity.UNKNOWN:
          pieChartEntries.add(new Entry((float) trackActivityDetail.getDuration(), index));
          labels.add(activity.getString(R.string.content_activity_unknown));
          labelView.setText(activity.getString(R.string.content_activity_unknown));
          valueView.setText(DateTimeUtils.formatDuration((long) trackActivityDetail.getDuration(), true));
          activityDetailsTable.addView(row);
          index++;
          break;
        case DetectedActivity.WALKING:
          pieChartEntries.add(new Entry((float) trackActivityDetail.getDuration(), index));
          labels.add(activity.getString(R.string.content_activity_walking));
          labelView.setText(activity.getString(R.string.content_activity_walking));
          valueView.setText(DateTimeUtils.formatDuration((long) trackActivityDetail.getDuration(), true));
          activityDetailsTable.addView(row);
          index++;
          break;
        case DetectedActivity.RUNNING:
          pieChartEntries.add(new Entry((float) trackActivityDetail.getDuration(), index));
          labels.add(activity.getString(R.string.content_activity_running));
          labelView.setText(activity.getString(R.string.content_activity_running));
          valueView.setText(DateTimeUtils.formatDuration((long) trackActivityDetail.getDuration(), true));
          activityDetailsTable.addView(row);
          index++;
          break;
      }
    }

    com.github.mikephil.charting.data.PieDataSet set =
        new com.github.mikephil.charting.data.PieDataSet(pieChartEntries, activity.getString(R.string.content_activities));
    // Colors are taken in AppConstants.solidColors order and matched to slices by position.
    set.setSliceSpace(3f);

    for (int color : AppConstants.solidColors) {
      colors.add(color);
    }
    set.setColors(colors);

    // With usePercentValues set in configureChart and the PercentFormatter here, slice values show
    // as percentages of the summed durations rather than raw milliseconds.
    final PieData data = new PieData(labels, set);
    data.setDrawValues(true);
    data.setValueTextColor(ContextCompat.getColor(activity, R.color.text_dark));
    data.setValueTextSize(12f);

    data.setValueFormatter(new com.github.mikephil.charting.utils.PercentFormatter());
    // If the named font cannot be fetched, the bundled light font is applied to the values
    // instead.
    requestFont("Nunito Sans", 300,
        new FontsContractCompat.FontRequestCallback() {
          @Override
          public void onTypefaceRetrieved(Typeface typeface) {
            data.setValueTypeface(typeface);
          }

          @Override
          public void onTypefaceRequestFailed(int reason) {
            Typeface typeface = ResourcesCompat.getFont(activity, R.font.local_source_sans_pro_light);
            data.setValueTypeface(typeface);
          }
        });

    activityChart.setData(data);
    // Passing null clears any slice highlight left from previous data.
    activityChart.highlightValues((com.github.mikephil.charting.utils.Highlight[]) null);
    activityChart.getLegend().setEnabled(false);
    activityChart.invalidate();

    // Swaps the empty notice and the progress bar for the chart once data is set.
    ViewUtils.hideView(container, R.id.empty_path_activity_container);
    chartContainer.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.GONE);

    // Both axes animate over 1500 ms.
    activityChart.animateXY(1500, 1500);
  }

  private void readArguments(Bundle arguments) {
    // trackId is read from the extras of an intent built from the arguments bundle. When there are
    // no extras it keeps its current value.
    Intent intent = BaseActivity.intentFromBundle(arguments);
    Bundle bundle = intent.getExtras();
    if (bundle != null) {
      trackId = bundle.getLong("edu.evralix.android.apps.traveler.extra.TRACK_ID");
    }
  }

  private void configureChart() {
    activityChart.setHoleColorTransparent(true);
    // A transparent hole of this size leaves room for the multi-line center text set in
    // showActivities.
    activityChart.setHoleRadius(64f);
    activityChart.setDescription("");

    activityChart.setDrawCenterText(true);
    activityChart.setDrawHoleEnabled(true);
    activityChart.setRotationAngle(0);
    activityChart.setDrawSliceText(true);

    // enable rotation of the chart by touch
    activityChart.setRotationEnabled(true);
    activityChart.setUsePercentValues(true);

    activityChart.setRotationEnabled(false);

    // The center text uses the same font request and fallback as the slice values in
    // showActivities.
    requestFont("Nunito Sans", 300, new FontsContractCompat.FontRequestCallback() {
      @Override
      public void onTypefaceRetrieved(Typeface typeface) {
        activityChart.setCenterTextTypeface(typeface);
      }

      @Override
      public void onTypefaceRequestFailed(int reason) {
        Typeface typeface = ResourcesCompat.getFont(activity, R.font.local_source_sans_pro_light);
        activityChart.setCenterTextTypeface(typeface);
      }
    });
  }

  private void bindViews() {
    // All lookups go through container, so onCreateView must have run first.
    activityChart = (PieChart) container.findViewById(R.id.activity_chart);
    progressBar = (ProgressBar) container.findViewById(R.id.progress);
    activityDetailsTable = (TableLayout) container.findViewById(R.id.activity_details);
    chartContainer = container.findViewById(R.id.chart_container);
    // The chart stays hidden, and the progress bar showing, until a loader result picks which view
    // to show.
    chartContainer.setVisibility(View.GONE);
    ViewUtils.setTextById(container, R.id.activity_details_header, activity.getString(R.string.content_activity_details));
    ViewUtils.setTextById(container, R.id.disclaimer, activity.getString(R.string.content_activity_duration_disclaimer));
  }

  /**
   * Definition of communication channel.
   */
  public interface DurationCallback {
    /**
     * Called once per activity-loader delivery, on both the data path and the empty path.
     */
    void onDurationLoaded();
  }
}
