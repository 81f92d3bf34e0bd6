/*
 * Loads a trip's totals per activity type and draws them as a pie chart plus a table, using hooks
 * that a subclass may override to choose the value shown for each type. onViewCreated first binds
 * the views and then takes one of three branches: a disabled message when activity recognition is
 * off, an empty message when no trip guid is given, or chart setup followed by the totals loader.
 * Each branch ends in notifyLoaded; the loader branch reaches it after showTotals has run in
 * onLoadFinished. A font for the chart is requested while the data loads, and the typeface and the
 * built PieData are both kept in fields, so whichever arrives second is applied to the other. The
 * listener field holds the host between onAttach and onDetach.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.provider.FontsContractCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.PercentFormatter;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.TrackActivityLoaders;
import edu.evralix.android.apps.traveler.objects.TrackActivity;
import edu.evralix.android.apps.traveler.ui.SettingsActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.FormatUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows how the time recorded on a trip's paths splits across detected activities, as a pie chart
 * and a table, from the trip's totals per activity type (ContentQueries.getTrackActivityTotals).
 * The centre of the chart gives the summed distance and time of those activities. The host must
 * implement DurationListener, which is told once the totals have been shown or found empty.
 * TripActivityDistanceFragment shows the distances in the same way, through the hooks below.
 */
public class TripActivityDurationFragment extends BaseFragment {
  /**
   * Used only in the ClassCastException text of attachHost, to name this class to a host that
   * fails the check.
   */
  private static final String logTag = Logger.makeLogTag(TripActivityDurationFragment.class);

  /**
   * Called on the host once for each branch of onViewCreated that starts no loader, and once for
   * each onLoadFinished call.
   */
  public interface DurationListener {
    void onTripDurationLoaded();
  }

  /** Listener while detached, so a late load reaches no host. */
  private static final DurationListener emptyListener = new DurationListener() {
    @Override
    public void onTripDurationLoaded() {
    }
  };
  /**
   * Starts as emptyListener, so notifyLoaded has a target even before attachHost replaces it in
   * onAttach.
   */
  private DurationListener listener = emptyListener;

  /**
   * Read from the arguments in onViewCreated; when it is null or empty the empty message is shown
   * and no loader starts.
   */
  private String tripGuid;
  private View chartContainer;
  private PieChart activityChart;
  private ProgressBar progressBar;
  private TableLayout activityDetailsTable;
  /** Chart font and data, kept because the font and the totals may arrive in either order. */
  private Typeface chartTypeface;
  private PieData chartData;

  /**
   * The guid goes into the arguments bundle, so a fragment the framework recreates still has it.
   */
  public static TripActivityDurationFragment newInstance(String tripGuid) {
    return withTrip(new TripActivityDurationFragment(), tripGuid);
  }

  /**
   * Generic so that TripActivityDistanceFragment.newInstance can reuse it and get its own type
   * back. The extra key must match the key read in onViewCreated.
   */
  static <F extends Fragment> F withTrip(F fragment, String tripGuid) {
    Bundle arguments = new Bundle();
    arguments.putString("edu.evralix.android.apps.traveler.extra.TRIP_GUID", tripGuid);
    fragment.setArguments(arguments);
    return fragment;
  }

  // Hooks for TripActivityDistanceFragment: the host's listener, the value charted per activity
  // type, its text in the table, and the disclaimer under the table.

  protected void attachHost(Context context) {
    // Checked in onAttach, so a host without the listener fails when it attaches rather than later
    // in notifyLoaded.
    if (!(context instanceof DurationListener)) {
      throw new ClassCastException(context + " must implement " + logTag);
    }
    listener = (DurationListener) context;
  }

  protected void detachHost() {
    listener = emptyListener;
  }

  protected void notifyLoaded() {
    listener.onTripDurationLoaded();
  }

  /**
   * In showTotals this value decides whether a type is shown at all (it must be above 0), the
   * order of the types, the size of each slice, and the text of each table row.
   */
  protected double valueOf(TrackActivity totals) {
    return totals.getDuration();
  }

  /**
   * The cast to long drops any fraction before formatting, so 90061.7 is formatted as 90061.
   */
  protected String formatValue(double value) {
    return DateTimeUtils.formatDuration((long) value, true);
  }

  /**
   * Read only in bindViews, which sets the text under the table from it.
   */
  protected int disclaimer() {
    return R.string.content_activity_duration_disclaimer;
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
    // Inflated with attachToRoot false because the framework adds the returned view itself. The
    // root is kept in the inherited container field, which every later view lookup in this class
    // searches.
    container = (ViewGroup) layoutInflater.inflate(R.layout.fragment_path_activity_duration, viewGroup, false);
    // Gives the root layout params that fill the parent in both directions, whatever the layout
    // file declares.
    container.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return container;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Must run first: every branch below uses the view fields that bindViews fills.
    bindViews();
    if (getArguments() != null) {
      // Same key as the one written in withTrip.
      tripGuid = getArguments().getString("edu.evralix.android.apps.traveler.extra.TRIP_GUID");
    }
    // An unset preference counts as enabled.
    if (!SettingsPrefs.getBooleanSetting(activity, R.string.settings_activity_recognition_enabled_key, true)) {
      // Recognition is off: no loader starts, but the host is still told that the fragment has
      // finished.
      showActivityRecognitionDisabled();
      notifyLoaded();
    } else if (TextUtils.isEmpty(tripGuid)) {
      // No trip to load: notifyLoaded is called here too, so the host is not left waiting for a
      // load that never starts.
      showEmptyMessage();
      notifyLoaded();
    } else {
      // Styles the chart and starts the font request before the loader is started; the font may
      // still arrive after the data.
      configureChart();
      // After a configuration change, initLoader reuses an existing loader with this id and
      // delivers its last result to these callbacks rather than creating a new one.
      getLoaderManager().initLoader(15, null, totalsLoaderCallbacks);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    attachHost(context);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    detachHost();
  }

  private final LoaderManager.LoaderCallbacks<List<TrackActivity>> totalsLoaderCallbacks =
      new LoaderManager.LoaderCallbacks<List<TrackActivity>>() {
        @Override
        @SuppressWarnings("unchecked")
        public Loader<List<TrackActivity>> onCreateLoader(int id, Bundle args) {
          // Reads the tripGuid field when the loader is created, so onViewCreated must set that
          // field before initLoader is called.
          return new TrackActivityLoaders.TripTrackActivityLoader(activity, contentStore, tripGuid);
        }

        @Override
        public void onLoadFinished(Loader<List<TrackActivity>> loader, List<TrackActivity> data) {
          // showTotals runs before notifyLoaded, so the host hears only after the chart or the
          // empty message is on screen.
          showTotals(data);
          notifyLoaded();
        }

        @Override
        public void onLoaderReset(Loader<List<TrackActivity>> loader) {
        }
      };

  /**
   * Fills the chart and the table with one slice and one row per named activity type whose value
   * is above 0, smallest first; without any, shows the empty message.
   */
  private void showTotals(List<TrackActivity> totals) {
    // Both sums cover every row, including rows filtered out of the chart below, so the centre
    // text also counts activities that get no slice.
    double distance = 0;
    double duration = 0;
    List<TrackActivity> shown = new ArrayList<>();
    if (totals != null) {
      for (TrackActivity total : totals) {
        distance += total.getDistance();
        duration += total.getDuration();
        // A row needs a positive value and a name from FormatUtils. In the distance view, for
        // example, a type with 0 m but some recorded time gets no slice, while its time still
        // counts in the centre.
        if (valueOf(total) > 0 && !TextUtils.isEmpty(FormatUtils.getActivityName(activity, total.getActivityId()))) {
          shown.add(total);
        }
      }
    }
    // Null, empty, or fully filtered totals all end here; the chart container stays hidden.
    if (shown.isEmpty()) {
      showEmptyMessage();
      return;
    }
    // Collections.sort is stable, so types with equal values keep their order from the loaded
    // list.
    Collections.sort(shown, (a, b) -> Double.compare(valueOf(a), valueOf(b)));

    // Distances are in metres: 0.001 gives km and 0.000621371192 miles.
    activityChart.setCenterText(
        activity.getString(R.string.content_value_total_distance, distance * 0.000621371192, distance * 0.001)
            + " *\n\n"
            + activity.getString(R.string.content_value_total_time, DateTimeUtils.formatElapsed((long) duration)));

    // Both lists are filled in the same loop, so index i in each refers to the same activity. Each
    // Entry's x index is the list size before adding, giving 0, 1, 2 and so on.
    ArrayList<Entry> entries = new ArrayList<>();
    ArrayList<String> labels = new ArrayList<>();
    // Clears the rows from an earlier load, so a repeated onLoadFinished does not duplicate them.
    activityDetailsTable.removeAllViews();
    for (TrackActivity total : shown) {
      String label = FormatUtils.getActivityName(activity, total.getActivityId());
      entries.add(new Entry((float) valueOf(total), entries.size()));
      labels.add(label);
      // Inflated against container with attachToRoot false, so the row gets matching layout params
      // but joins the table only through addView.
      View row = activity.getLayoutInflater().inflate(R.layout.table_row_activity, container, false);
      ((TextView) row.findViewById(R.id.activity)).setText(label);
      ((TextView) row.findViewById(R.id.value)).setText(formatValue(valueOf(total)));
      activityDetailsTable.addView(row);
    }

    PieDataSet set = new PieDataSet(entries, activity.getString(R.string.content_activities));
    set.setSliceSpace(3f);
    ArrayList<Integer> colors = new ArrayList<>();
    // Copies the int array into the boxed list that setColors takes.
    for (int color : AppConstants.solidColors) {
      colors.add(color);
    }
    set.setColors(colors);

    // Kept in the field so that applyChartTypeface can restyle it if the font arrives after this
    // load.
    chartData = new PieData(labels, set);
    chartData.setDrawValues(true);
    chartData.setValueTextColor(ContextCompat.getColor(activity, R.color.text_dark));
    chartData.setValueTextSize(12f);
    // Works with setUsePercentValues(true) in configureChart: each slice shows its share, so 30
    // and 90 minutes are drawn as 25% and 75%.
    chartData.setValueFormatter(new PercentFormatter());
    // The font has already arrived, and applyChartTypeface ran before this data existed, so the
    // font is applied here.
    if (chartTypeface != null) {
      chartData.setValueTypeface(chartTypeface);
    }

    activityChart.setData(chartData);
    // Clears any slice highlight left from earlier data.
    activityChart.highlightValues((Highlight[]) null);
    activityChart.getLegend().setEnabled(false);
    activityChart.invalidate();

    // Switches from loading to content: hides the empty message, shows the chart, removes the
    // spinner, and then animates both axes over 1500 ms.
    ViewUtils.hideView(container, R.id.empty_path_activity_container);
    chartContainer.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.GONE);
    activityChart.animateXY(1500, 1500);
  }

  /**
   * Used when there is no trip guid and when no totals can be charted. It leaves the settings
   * button alone.
   */
  private void showEmptyMessage() {
    ViewUtils.showView(container, R.id.empty_path_activity_container);
    ViewUtils.setTextById(container, R.id.empty_path_activity_message,
        activity.getString(R.string.empty_trip_activity_message));
    chartContainer.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);
  }

  /**
   * Leaves chartContainer hidden, as bindViews left it, and reveals a button that opens
   * SettingsActivity.
   */
  private void showActivityRecognitionDisabled() {
    container.findViewById(R.id.empty_path_activity_container).setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.GONE);
    ViewUtils.setTextById(container, R.id.empty_path_activity_message,
        activity.getString(R.string.content_activity_disabled));

    FloatingActionButton fab = (FloatingActionButton) container.findViewById(R.id.fab_open_settings);
    fab.setVisibility(View.VISIBLE);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
      }
    });
    // The touch listener from ViewUtils is set only from API 21 on.
    if (SystemUtils.isSdkAtLeast21()) {
      fab.setOnTouchListener(ViewUtils.createFabTouchListener(activity, fab));
    }
  }

  private void configureChart() {
    activityChart.setHoleColorTransparent(true);
    activityChart.setHoleRadius(64f);
    activityChart.setDescription("");
    activityChart.setDrawCenterText(true);
    activityChart.setDrawHoleEnabled(true);
    activityChart.setRotationAngle(0);
    activityChart.setDrawSliceText(true);
    activityChart.setRotationEnabled(false);
    // With percent values, slices show each activity's share.
    activityChart.setUsePercentValues(true);

    // Both outcomes end in applyChartTypeface; when the requested family at weight 300 cannot be
    // retrieved, the bundled local font is used instead.
    requestFont("Nunito Sans", 300, new FontsContractCompat.FontRequestCallback() {
      @Override
      public void onTypefaceRetrieved(Typeface typeface) {
        applyChartTypeface(typeface);
      }

      @Override
      public void onTypefaceRequestFailed(int reason) {
        applyChartTypeface(ResourcesCompat.getFont(activity, R.font.local_source_sans_pro_light));
      }
    });
  }

  /**
   * Keeps the typeface for a later showTotals, and sets the centre text font at once because the
   * chart already exists. When data is present, it also restyles the slice values and redraws.
   */
  private void applyChartTypeface(Typeface typeface) {
    chartTypeface = typeface;
    activityChart.setCenterTextTypeface(typeface);
    if (chartData != null) {
      chartData.setValueTypeface(typeface);
      activityChart.invalidate();
    }
  }

  /**
   * The subclass's disclaimer() hook is read here, so its text appears under the table.
   */
  private void bindViews() {
    activityChart = (PieChart) container.findViewById(R.id.activity_chart);
    progressBar = (ProgressBar) container.findViewById(R.id.progress);
    activityDetailsTable = (TableLayout) container.findViewById(R.id.activity_details);
    chartContainer = container.findViewById(R.id.chart_container);
    // Hidden until data arrives: showTotals reveals it, and showEmptyMessage keeps it hidden.
    chartContainer.setVisibility(View.GONE);
    ViewUtils.setTextById(container, R.id.activity_details_header, activity.getString(R.string.content_activity_details));
    ViewUtils.setTextById(container, R.id.disclaimer, activity.getString(disclaimer()));
  }
}
