/*
 * Summarizes travel activity, either for one trip when a trip GUID argument is given or across all
 * of the user's data when it is absent. onViewCreated reads the GUID, writes default headers, and
 * starts a track loader and a media loader in parallel. The track callback sums distance and time
 * into shared fields. It then chains to a trip loader, or, without a trip, to a statistics loader
 * that overwrites those fields and then chains to a trip-to-person loader. The last loader of each
 * chain renders the stored totals and notifies the host's InfoListener, which the host activity
 * must implement. The media loader separately fills a horizontal bar chart with one bar per
 * recognized media type.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.ValueFormatter;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.MediaLoaders2;
import edu.evralix.android.apps.traveler.content.loaders.StatisticsLoaders;
import edu.evralix.android.apps.traveler.content.loaders.TrackLoaders;
import edu.evralix.android.apps.traveler.content.loaders.TravelerLoaders;
import edu.evralix.android.apps.traveler.content.loaders.TripLoaders;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.objects.TripStatistics;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.FormatUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.ViewUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TripInfoFragment extends BaseFragment {
	private static final String TAG = Logger.makeLogTag(TripInfoFragment.class);

	/**
	 * Chart label formatter with a fixed number of decimal places and comma grouping;
	 * DecimalFormat rounds half-even by default.
	 */
	private class DecimalValueFormatter implements ValueFormatter {
		private DecimalFormat formatter;

		/**
		 * Builds the fraction part of the pattern: 0 digits adds nothing and 2 digits adds ".00",
		 * so 1234.5f formats as "1,234" or "1,234.50".
		 */
		DecimalValueFormatter(int digits) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < digits; i++) {
				if (i == 0) {
					sb.append(".");
				}
				sb.append("0");
			}

			formatter = new DecimalFormat("###,###,###,##0" + sb.toString());
		}

		@Override
		public String getFormattedValue(float value) {
			return formatter.format(value);
		}
	}

	public interface InfoListener {
		void onInfoLoaded();
	}

	/**
	 * No-op listener used before attach and after detach, so the loader callbacks can call
	 * listener.onInfoLoaded without a null check.
	 */
	private static InfoListener EMPTY_LISTENER = new InfoListener() {
		@Override
		public void onInfoLoaded() {
		}
	};

	private HorizontalBarChart mediaChart;
	/**
	 * Millisecond totals written by showTrackStats or showStatistics and read by showTripStats, so
	 * they must be set before the last loader in the chain finishes.
	 */
	private long movingTimeMillis = 0L;
	private long totalTimeMillis = 0L;
	/**
	 * Derived from meters; miles is kilometers times 0.621371192.
	 */
	private double totalKilometers;
	private double totalMiles;
	/**
	 * Null or empty selects the all-user mode; every loader factory here branches on this value.
	 */
	private String tripGuid;
	private LoaderManager.LoaderCallbacks<List<MediaToTripPerson>> mediaLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<MediaToTripPerson>>() {

		@Override
		public void onLoaderReset(Loader<List<MediaToTripPerson>> loader) {
		}

		@Override
		public void onLoadFinished(Loader<List<MediaToTripPerson>> loader,
				List<MediaToTripPerson> data) {
			// A null or empty media list leaves the chart untouched, with the visibility the
			// layout gives it.
			if (data != null && !data.isEmpty()) {
				showMediaChart(data);
			}

		}

		@Override
		public Loader<List<MediaToTripPerson>> onCreateLoader(int id, Bundle args) {
			// With no trip, loads all media for the user; otherwise only media linked to this
			// trip.
			if (TextUtils.isEmpty(tripGuid)) {
				return new MediaLoaders2.MediaListLoader(activity,
						contentStore, login.getUserGuid());
			} else {
				return new MediaLoaders2.MediaListLoader(activity,
						contentStore, login.getUserGuid(), tripGuid);
			}
		}

	};
	private LoaderManager.LoaderCallbacks<List<Track>> trackLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Track>>() {

		@Override
		public void onLoaderReset(Loader<List<Track>> loader) {
		}

		@Override
		public void onLoadFinished(Loader<List<Track>> loader, List<Track> data) {
			// Totals are recomputed only when tracks exist; with none, the fields keep their
			// previous values, which are zero on the first load.
			if (data != null && !data.isEmpty()) {
				showTrackStats(data);
			} 

			// Without a trip, load the overall statistics; otherwise load the trip itself
			if (TextUtils.isEmpty(tripGuid)) {
				// Chaining here, rather than in startLoaders, means the track totals exist before
				// the statistics or trip callbacks run. In the no-trip path, showStatistics then
				// overwrites them with the aggregate statistics.
				getLoaderManager().initLoader(
						16, null,
						statisticsLoaderCallbacks);
			} else {
				getLoaderManager().initLoader(
						8, null, tripLoaderCallbacks);
			}
		}

		@Override
		public Loader<List<Track>> onCreateLoader(int id, Bundle args) {
			if (TextUtils.isEmpty(tripGuid)) {
				return new TrackLoaders.TrackSearchLoader(activity,
						contentStore, login.getUserGuid(), false);
			} else {
				return new TrackLoaders.TrackSearchLoader(activity,
						contentStore, tripGuid, login.getUserGuid());
			}
		}
	};

	private LoaderManager.LoaderCallbacks<Trip> tripLoaderCallbacks = new LoaderManager.LoaderCallbacks<Trip>() {

		@Override
		public void onLoaderReset(Loader<Trip> loader) {
		}

		@Override
		public void onLoadFinished(Loader<Trip> loader, Trip data) {
			// A missing trip replaces the details section with the empty-state message.
			if (data != null) {
				showTripInfo(data);
			} else {
				checkServerPurchase();
			}

			// Called on both the found and not-found paths, so the host learns that loading ended
			// either way.
			listener.onInfoLoaded();
		}

		@Override
		public Loader<Trip> onCreateLoader(int id, Bundle args) {
			return new TripLoaders.TripLoader(activity,
					contentStore, tripGuid, false);
		}
	};

	private LoaderManager.LoaderCallbacks<List<TripToPerson>> tripToPersonLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<TripToPerson>>() {

		@Override
		public void onLoaderReset(Loader<List<TripToPerson>> loader) {
		}

		@Override
		public void onLoadFinished(Loader<List<TripToPerson>> loader,
				List<TripToPerson> data) {
			// With no trip-to-person rows the empty-state message is shown, even though the
			// overall statistics may already be stored.
			if (data != null && !data.isEmpty()) {
				showTripStats(data);
			} else {
				checkServerPurchase();
			}

			listener.onInfoLoaded();
		}

		@Override
		public Loader<List<TripToPerson>> onCreateLoader(int id, Bundle args) {
			return new TravelerLoaders.TripToPersonsLoader(activity,
					contentStore, login.getUserGuid());
		}
	};
	/**
	 * Used only in the no-trip path; when it finishes it starts the trip-to-person loader, which
	 * is the one that renders the totals.
	 */
	private LoaderManager.LoaderCallbacks<TripStatistics> statisticsLoaderCallbacks = new LoaderManager.LoaderCallbacks<TripStatistics>() {

		@Override
		public void onLoaderReset(Loader<TripStatistics> loader) {
		}

		@Override
		public void onLoadFinished(Loader<TripStatistics> loader, TripStatistics data) {
			if (data != null) {
				showStatistics(data);
			}

			// Id 8 is shared with the trip loader; the tripGuid test in the track callback decides
			// which of the two is started.
			getLoaderManager().initLoader(
					8, null,
					tripToPersonLoaderCallbacks);
		}

		@Override
		public Loader<TripStatistics> onCreateLoader(int id, Bundle args) {
			StatisticsLoaders.TripStatisticsLoader loader = new StatisticsLoaders.TripStatisticsLoader(
					activity, contentStore, login.getUserGuid());

			return loader;
		}
	};

	public static TripInfoFragment newInstance(String tripGuid) {
		TripInfoFragment f = new TripInfoFragment();

		Bundle args = new Bundle();
		// Stored under the same extra key that readArguments looks up; a null GUID selects the
		// all-user mode.
		args.putString("edu.evralix.android.apps.traveler.extra.TRIP_GUID", tripGuid);
		f.setArguments(args);

		return f;
	}

	/**
	 * Replaced by the host activity in onAttach and reset to the no-op in onDetach.
	 */
	private InfoListener listener = EMPTY_LISTENER;

	public TripInfoFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		container = (ViewGroup) inflater.inflate(
				R.layout.fragment_trip_info, parent, false);
		container.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		return container;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mediaChart = (HorizontalBarChart) container
				.findViewById(R.id.media_chart);

		// tripGuid must be set before startLoaders, because every loader factory branches on it.
		// verifyPurchase writes default headers that showTripInfo may later overwrite.
		readArguments(getArguments());
		verifyPurchase();
		startLoaders();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// A host that does not implement InfoListener fails at attach with a ClassCastException
		// whose message names this fragment's log tag.
		if (context instanceof InfoListener) {
			this.listener = (InfoListener) context;
		} else {
			throw new ClassCastException(context.toString()
					+ " must implement " + TAG);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Dropping the host reference means callbacks that finish after detach reach the no-op
		// instead of the old activity.
		this.listener = EMPTY_LISTENER;
	}

	private void checkServerPurchase() {
		// Swaps the details container for the empty-state container and sets its message.
		ViewUtils.hideView(container, R.id.trip_info_container);
		ViewUtils.showView(container, R.id.empty_trip_info_container);
		ViewUtils.setTextById(container, R.id.empty_trip_info_message,
				activity.getString(R.string.empty_trip_info));
	}

	private void startLoaders() {
		LoaderManager lm = getLoaderManager();

		// Tracks (id 1) and media (id 2) load in parallel; the other loaders are started only from
		// the track callback.
		lm.initLoader(1, null,
				trackLoaderCallbacks);
		lm.initLoader(2, null, mediaLoaderCallbacks);
	}

	private void showMediaChart(List<MediaToTripPerson> links) {
		activity.findViewById(R.id.media_chart).setVisibility(
				View.VISIBLE);

		// Sorts in place, so the bar order follows MediaToTripPerson.Comparators.ID and the
		// loader's list itself is reordered.
		Collections.sort(links, MediaToTripPerson.Comparators.ID);

		mediaChart.setDrawBarShadow(false);
		mediaChart.setDrawValueAboveBar(true);
		mediaChart.setDescription("");
		mediaChart.setPinchZoom(false);
		mediaChart.setDrawGridBackground(false);
		mediaChart.setHighlightEnabled(false);
		mediaChart.setHighlightIndicatorEnabled(false);
		mediaChart.setTouchEnabled(false);

		// Zero digits, so axis labels and bar values show whole numbers with grouping, for example
		// 1200 as "1,200".
		DecimalValueFormatter formatter = new DecimalValueFormatter(0);
		final XAxis xAxis = mediaChart
				.getXAxis();
		xAxis.setPosition(
				XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawAxisLine(false);
		xAxis.setDrawGridLines(false);
		xAxis.setGridLineWidth(0f);

		final YAxis axisLeft = mediaChart.getAxisLeft();
		axisLeft.setDrawAxisLine(false);
		axisLeft.setDrawGridLines(false);
		axisLeft.setGridLineWidth(0f);
		axisLeft.setStartAtZero(true);
		axisLeft.setValueFormatter(formatter);

		ArrayList<String> labels = new ArrayList<>();
		ArrayList<com.github.mikephil.charting.data.BarEntry> values = new ArrayList<>();
		ArrayList<Integer> colors = new ArrayList<>();

		// i is the x index of the next bar, and totalValue sums link.getId() of every row with a
		// recognized type.
		int i = 0;
		int totalValue = 0;
		for (MediaToTripPerson link : links) {
			String label = "";

			// Each recognized media type maps to a localized label and adds link.getId() to the
			// total; any other type leaves the label empty.
			if (link.media.getMediaTypeId() == AppConstants.ResourceType.AUDIO.getValue()) {
				label = activity.getString(R.string.content_search_audio_clips);
				totalValue += link.getId();
			} else if (link.media.getMediaTypeId() == AppConstants.ResourceType.MAP_MARKER
					.getValue()) {
				label = activity.getString(R.string.content_search_markers);
				totalValue += link.getId();
			} else if (link.media.getMediaTypeId() == AppConstants.ResourceType.PHOTO
					.getValue()) {
				label = activity.getString(R.string.content_search_photos);
				totalValue += link.getId();
			} else if (link.media.getMediaTypeId() == AppConstants.ResourceType.SKETCH
					.getValue()) {
				label = activity.getString(R.string.content_search_sketches);
				totalValue += link.getId();
			} else if (link.media.getMediaTypeId() == AppConstants.ResourceType.TEXT_NOTE
					.getValue()) {
				label = activity.getString(R.string.content_search_notes);
				totalValue += link.getId();
			} else if (link.media.getMediaTypeId() == AppConstants.ResourceType.VIDEO
					.getValue()) {
				label = activity.getString(R.string.content_search_videos);
				totalValue += link.getId();
			}

			// Rows with an unrecognized type add neither a label nor a bar, so labels and values
			// stay the same length and x indices stay contiguous. For example, rows PHOTO,
			// unknown, VIDEO give bars at x 0 and 1.
			if (!TextUtils.isEmpty(label)) {
				labels.add(label);
				values.add(new com.github.mikephil.charting.data.BarEntry(link.getId(), i++));
			}
		}

		// Shows the summed total after the label, which is wrapped in the grey color used by every
		// label here.
		ViewUtils.setHtmlTextById(
				container,
				R.id.total_media,
				FormatUtils.wrapWithColor(
						activity.getString(R.string.content_total_media_label),
						"#807f7b"), "" + totalValue);

		// create a dataset and give it a type
		com.github.mikephil.charting.data.BarDataSet set = new com.github.mikephil.charting.data.BarDataSet(
				values, activity.getString(R.string.content_activity_type));

		// Bar colors come from AppConstants.solidColors, copied into the list the data set takes.
		for (int color : AppConstants.solidColors) {
			colors.add(color);
		}

		set.setColors(colors);
		set.setValueFormatter(formatter);

		ArrayList<com.github.mikephil.charting.data.BarDataSet> dataSets = new ArrayList<com.github.mikephil.charting.data.BarDataSet>();
		dataSets.add(set);

		final com.github.mikephil.charting.data.BarData data = new com.github.mikephil.charting.data.BarData(labels, dataSets);
		data.setValueTextSize(11f);
		data.setValueFormatter(formatter);

		// Both the success and the failure path set the same three targets: the x axis, the left
		// axis and the value labels.
		android.support.v4.provider.FontsContractCompat.FontRequestCallback listener = new android.support.v4.provider.FontsContractCompat.FontRequestCallback() {
			@Override
			public void onTypefaceRetrieved(Typeface typeface) {
				xAxis.setTypeface(typeface);
				axisLeft.setTypeface(typeface);
				data.setValueTypeface(typeface);
			}

			@Override
			public void onTypefaceRequestFailed(int reason) {
				// Fall back to the bundled font when the requested one is unavailable
				Typeface typeface = android.support.v4.content.res.ResourcesCompat.getFont(activity,
						R.font.local_source_sans_pro_light);
				xAxis.setTypeface(typeface);
				axisLeft.setTypeface(typeface);
				data.setValueTypeface(typeface);
			}
		};

		requestFont("Nunito Sans", 300, listener);

		// Setting data
		mediaChart.setData(data);

		// Update legend
		mediaChart.getLegend().setEnabled(false);
		mediaChart.invalidate();
	}

	/**
	 * Sums distance and times over all tracks. The previous time totals are replaced, not added
	 * to.
	 */
	private void showTrackStats(List<Track> results) {
		// Distance is summed in meters in a local variable; only the converted kilometers and
		// miles are kept in fields.
		double totalMeters = 0d;
		totalTimeMillis = 0L;
		movingTimeMillis = 0L;

		for (Track result : results) {
			totalMeters += result.getTripStatistics().getTotalDistance();
			totalTimeMillis += result.getTripStatistics().getTotalTime();
			movingTimeMillis += result.getTripStatistics().getMovingTime();
		}

		// Example: 5000 m gives 5.0 km and about 3.107 miles.
		totalKilometers = totalMeters * 0.001;
		totalMiles = totalKilometers * 0.621371192;

		ViewUtils.setHtmlTextById(
				container,
				R.id.total_paths,
				FormatUtils.wrapWithColor(
						activity.getString(R.string.content_total_paths_label),
						"#807f7b"), "" + results.size());
	}

	private void showTripInfo(Trip trip) {
		ViewUtils.setTextById(container, R.id.trip_name,
				trip.getTripName());
		ViewUtils.setTextById(container, R.id.trip_desc,
				trip.getTripDesc());

		// A start date of -1 or less counts as unset, and then the date row is left as it is.
		if (trip.getStartDate() > -1) {
			String date = DateTimeUtils.formatDate(trip.getStartDate(),
					"MMM d, yyyy");

			// The end date is appended as a range only when it is set and differs from the start,
			// so a trip whose start and end are equal shows a single date.
			if (trip.getEndDate() > -1 && trip.getEndDate() != trip.getStartDate()) {
				date += " - "
						+ DateTimeUtils.formatDate(trip.getEndDate(),
								"MMM d, yyyy");
			}

			ViewUtils.setHtmlTextById(
					container,
					R.id.trip_date,
					FormatUtils.wrapWithColor(activity
							.getString(R.string.content_trip_date_label),
							"#807f7b"), date);
		}

		// Passing null renders only the distance and time rows and skips the rows that need the
		// trip-to-person list.
		showTripStats(null);
	}

	private void showTripStats(List<TripToPerson> personList) {
		ViewUtils.setHtmlTextById(
				container,
				R.id.total_distance,
				FormatUtils.wrapWithColor(activity
						.getString(R.string.content_total_distance_label),
						"#807f7b"),
				activity.getString(
						R.string.content_value_total_distance_no_label,
						totalMiles, totalKilometers));
		ViewUtils.setHtmlTextById(
				container,
				R.id.total_time,
				FormatUtils.wrapWithColor(
						activity.getString(R.string.content_total_time_label),
						"#807f7b"),
				activity.getString(
						R.string.content_value_total_time_no_label,
						DateTimeUtils.formatDuration(totalTimeMillis, false)));
		ViewUtils.setHtmlTextById(
				container,
				R.id.moving_time,
				FormatUtils.wrapWithColor(
						activity.getString(R.string.content_moving_time_label),
						"#807f7b"),
				activity.getString(
						R.string.content_value_moving_time_no_label,
						DateTimeUtils.formatDuration(movingTimeMillis, false)));

		// The trip count, travel days and traveler-since rows are filled only from a non-empty
		// list; with null, as in trip mode, those rows keep their layout values.
		if (personList != null && !personList.isEmpty()) {
			ViewUtils.setHtmlTextById(
					container,
					R.id.total_trips,
					FormatUtils.wrapWithColor(
							activity.getString(R.string.content_total_trips_label),
							"#807f7b"), "" + personList.size());

			// Counts whole days per trip with truncation, so a 36-hour span counts as 1 day; trips
			// missing either date add nothing.
			int totalTime = 0;
			for (TripToPerson person : personList) {
				if (person.trip.getStartDate() > -1
						&& person.trip.getEndDate() > -1) {
					long diff = person.trip.getEndDate()
							- person.trip.getStartDate();
					// The long day count is narrowed into the int total by the compound
					// assignment.
					totalTime += TimeUnit.DAYS.convert(diff,
							TimeUnit.MILLISECONDS);
				}
			}

			ViewUtils.setHtmlTextById(
					container,
					R.id.total_travel_time,
					FormatUtils.wrapWithColor(
							activity.getString(R.string.content_total_travel_label),
							"#807f7b"), "" + totalTime);

			SimpleDateFormat sdf = new SimpleDateFormat(
					"MMM d, yyyy", AppConstants.defaultLocale);
			// Uses the entered date of the last element, so the result depends on the order in
			// which the loader returns rows.
			String date = sdf.format(personList
					.get(personList.size() - 1).getEnteredDate());
			ViewUtils.setHtmlTextById(
					container,
					R.id.traveler_since,
					FormatUtils.wrapWithColor(
							activity.getString(R.string.content_traveler_since_label),
							"#807f7b"), "" + date);
		}
	}

	private void showStatistics(TripStatistics stats) {
		// Replaces, rather than adds to, the track-derived totals with the user's aggregate
		// statistics.
		double totalMeters = stats.getTotalDistance();
		totalTimeMillis = stats.getTotalTime();
		movingTimeMillis = stats.getMovingTime();

		totalKilometers = totalMeters * 0.001;
		totalMiles = totalKilometers * 0.621371192;

		// The disclaimer is set only in the all-user path, since only the statistics callback
		// calls this method.
		ViewUtils.setTextById(container, R.id.disclaimer,
				activity.getString(R.string.content_stats_disclaimer));
	}

	private void readArguments(Bundle args) {
		// Reads TRIP_GUID from the extras of the Intent that BaseActivity.intentFromBundle builds
		// from the arguments; with no extras, tripGuid stays null.
		final Intent intent = BaseActivity.intentFromBundle(args);
		final Bundle extras = intent.getExtras();

		if (extras != null) {
			tripGuid = extras.getString("edu.evralix.android.apps.traveler.extra.TRIP_GUID");
		}
	}

	private void verifyPurchase() {
		// Default headers for the all-user view; showTripInfo replaces trip_name with the trip's
		// own name once the trip loads.
		ViewUtils.setTextById(container, R.id.trip_name,
				activity.getString(R.string.content_my_trips));
		ViewUtils.setTextById(container, R.id.media_header,
				activity.getString(R.string.content_my_media));
		ViewUtils.setTextById(container, R.id.path_header,
				activity.getString(R.string.content_my_paths));
	}
}
