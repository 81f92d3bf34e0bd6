/*
 * Lists recorded tracks grouped under trip headers in a RecyclerView using SuperSLiM sections. For
 * each track it shows the name, the step count or a not-available message, the total distance in
 * miles and kilometres, and a horizontal bar chart of distance per activity. setTracks flattens
 * the tracks into TrackRow entries, adding a header whenever the trip name changes from the
 * previous track. onBindViewHolder fills each row and gives it GridSLM layout params pointing at
 * its section header. useMetric affects only the chart units; the total line always carries both.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.tonicartos.superslim.GridSLM;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Header;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TrackActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.FormatUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter listing tracks grouped by trip, with step counts and a distance chart per activity.
 */
public class TrackStatsAdapter extends RecyclerView.Adapter<TrackStatsAdapter.TrackViewHolder> {

    private Context context;
    private Typeface typeface;
    /**
     * Chooses kilometres or miles for the per-activity chart bars only.
     */
    private boolean useMetric;
    private List<Track> tracks;
    private final ArrayList<TrackRow> rows;

    public TrackStatsAdapter(Context context, boolean useMetric, Typeface typeface) {
        this.context = context;
        this.useMetric = useMetric;
        this.typeface = typeface;
        this.tracks = new ArrayList<>();
        this.rows = new ArrayList<>();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // View type 0 is a header row (see getItemViewType); every other value gets the stats
        // layout, with its chart.
        if(viewType == 0) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_header, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_fit_stats, parent, false);
        }
        return new TrackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder viewHolder, int position) {
        TrackRow row = rows.get(position);
        View view = viewHolder.itemView;
        if(row != null) {
            if(row.isHeader) {
                Header header = row.header;
                if(header != null) {
                    ViewUtils.setTextOrHide(viewHolder.headerView, header.getFirstLine());
                    ViewUtils.setTextOrHide(viewHolder.subheaderView, header.getSecondLine());
                }

            } else {
                Track track = row.track;
                // The steps caption is set before the null check, so it shows even for a row
                // without a track.
                ViewUtils.setTextOrHide(viewHolder.stepsHeaderView, context.getString(R.string.content_steps));
                if(track != null) {

                    ViewUtils.setTextOrHide(viewHolder.pathNameView, track.getTrackName());

                    // A negative step count means no data. In that case the count field is emptied
                    // and the not-available message shown, and the reverse otherwise, so a
                    // recycled row never shows both.
                    if(track.getStepCount() > -1L) {
                        ViewUtils.setTextOrHide(viewHolder.stepsView, FormatUtils.formatNumber(track.getStepCount()));
                        ViewUtils.setTextOrHide(viewHolder.emptyStepsView, "");
                    } else {
                        ViewUtils.setTextOrHide(viewHolder.stepsView, "");
                        ViewUtils.setTextOrHide(viewHolder.emptyStepsView, context.getString(R.string.content_steps_not_available));
                    }

                    // Distance and chart are drawn only when the track has activities. Otherwise
                    // the else branch clears both so a recycled row does not keep the previous
                    // track's bars.
                    if(track.getTrackActivities() != null && !track.getTrackActivities().isEmpty()) {
                        // meters to kilometers
                        double totalDistanceKm = track.getTripStatistics().getTotalDistance() * 0.001;
                        // kilometers to miles
                        ViewUtils.setTextOrHide(viewHolder.totalDistanceView, context.getString(R.string.content_value_distance,
                                        totalDistanceKm * 0.621371192, totalDistanceKm));

                        // The chart is configured as a static display: no touch, zoom, highlight,
                        // grid background or description text.
                        viewHolder.chart.setDrawBarShadow(false);
                        viewHolder.chart.setDrawValueAboveBar(true);
                        viewHolder.chart.setDescription("");
                        viewHolder.chart.setPinchZoom(false);
                        viewHolder.chart.setDrawGridBackground(false);
                        viewHolder.chart.setHighlightEnabled(false);
                        viewHolder.chart.setHighlightIndicatorEnabled(false);
                        viewHolder.chart.setTouchEnabled(false);

                        XAxis xAxis = viewHolder.chart.getXAxis();
                        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                        xAxis.setTypeface(typeface);
                        xAxis.setTextColor(ContextCompat.getColor(context, R.color.text_accent_dark));
                        xAxis.setDrawGridLines(false);
                        xAxis.setDrawAxisLine(false);
                        xAxis.setGridLineWidth(0f);
                        xAxis.setDrawLabels(true);


                        YAxis axisLeft = viewHolder.chart.getAxisLeft();
                        axisLeft.setTypeface(typeface);
                        axisLeft.setTextColor(ContextCompat.getColor(context, R.color.text_accent_dark));
                        axisLeft.setDrawGridLines(false);
                        axisLeft.setDrawAxisLine(false);
                        axisLeft.setGridLineWidth(0f);
                        axisLeft.setDrawLabels(true);

                        ArrayList<String> xVals = new ArrayList<>();
                        ArrayList<BarEntry> yVals = new ArrayList<>();
                        ArrayList<Integer> colors = new ArrayList<>();
                        // index is both the bar's x slot and the position of its label in xVals,
                        // so the two lists must grow together.
                        int index = 0;
                        double distance;
                        for(TrackActivity trackActivity : track.getTrackActivities()) {
                            // Metres to kilometres, then to miles when not metric. For example,
                            // 2500 m gives 2.5 km or about 1.553 mi.
                            distance = trackActivity.getDistance() * 0.001;
                            distance = useMetric ? distance : distance * 0.621371192;
                            yVals.add(new BarEntry((float) distance, index));
                            xVals.add(FormatUtils.getActivityName(context, trackActivity.getActivityId()));
                            index++;
                        }

                        BarDataSet dataSet = new BarDataSet(yVals, context.getString(R.string.content_activity_type));
                        // Copies the fixed palette; the chart library assigns these colours to
                        // bars in order.
                        for(int color : AppConstants.solidColors) {
                            colors.add(color);
                        }
                        dataSet.setColors(colors);
                        dataSet.setValueTextColor(ContextCompat.getColor(context, R.color.text_accent_dark));
                        ArrayList<BarDataSet> dataSets = new ArrayList<>();
                        dataSets.add(dataSet);

                        BarData chartData = new BarData(xVals, dataSets);

                        chartData.setValueTextSize(11f);
                        chartData.setValueTypeface(typeface);
                        chartData.setValueTextColor(ContextCompat.getColor(context, R.color.text_accent_dark));
                        viewHolder.chart.setData(chartData);
                        // Bar colours already stand for activities whose names are the axis
                        // labels, so the legend is turned off. invalidate forces a redraw with the
                        // new data.
                        viewHolder.chart.getLegend().setEnabled(false);
                        viewHolder.chart.invalidate();
                    } else {
                        ViewUtils.setTextOrHide(viewHolder.totalDistanceView, "");
                        viewHolder.chart.clear();
                    }
                }
            }
            // Same SuperSLiM setup for every row: LinearSLM sections, with the first position set
            // to the adapter index of the row's header. Headers span the full width and are
            // centred.
            GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(view.getLayoutParams());

            if (row.isHeader) {
                lp.headerDisplay = Gravity.CENTER;

                lp.width = GridSLM.LayoutParams.MATCH_PARENT;

                lp.headerEndMarginIsAuto = true;

                lp.headerStartMarginIsAuto = true;
            }

            lp.setSlm(com.tonicartos.superslim.LinearSLM.ID);
            lp.setFirstPosition(row.position);
            view.setLayoutParams(lp);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Header rows map to view type 0 and track rows to 1, matching onCreateViewHolder.
        return (!rows.get(position).isHeader) ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Groups only consecutive tracks. A trip name that reappears later, after a different one,
     * gets a new header, and an empty list leaves no rows.
     */
    public void setTracks(List<Track> tracks) {
        this.rows.clear();
        this.tracks.clear();
        this.tracks.addAll(tracks);
        int rowCount = 0;
        int section = -1;
        int primeSlot = 0;
        String tripName = "";
        String tripNameTemp;
        for(int i = 0; i < this.tracks.size(); i++) {
            tripNameTemp = this.tracks.get(i).getTripName();
            // TextUtils.equals accepts null names, so consecutive null trip names share one
            // header.
            if(i == 0 || !TextUtils.equals(tripNameTemp, tripName)) {
                tripName = tripNameTemp;
                section++;
                // section alternates between 0 and 1 for successive trips.
                section %= 2;
                // primeSlot is the header's adapter index. For trips A, A, B the rows are header
                // at 0, tracks at 1 and 2, header at 3 (i = 2 plus 1 earlier header), then the
                // last track at 4.
                primeSlot = i + rowCount;
                rowCount++;
                // The header's second line is the start date of the first track in the group,
                // formatted "MMM d, yyyy".
                String creationDate = DateTimeUtils.formatDate(this.tracks.get(i).getTripStatistics().getStartTime(), "MMM d, yyyy");
                Header header = new Header();
                header.setFirstLine(tripName);
                header.setSecondLine(creationDate);
                rows.add(new TrackRow(null, header, true, section, primeSlot));
            }
            rows.add(new TrackRow(this.tracks.get(i), null, false, section, primeSlot));
        }
        notifyDataSetChanged();
    }

    /**
     * One display row: either a trip header or a track, the alternating section index, and the
     * adapter position of its section's header.
     */
    private static class TrackRow {
        public Track track;
        public Header header;
        public boolean isHeader;
        public int section;
        public int position;

        public TrackRow(Track track, Header header, boolean isHeader, int section, int position) {
            this.isHeader = isHeader;
            this.track = track;
            this.header = header;
            this.section = section;
            this.position = position;
        }
    }

    public class TrackViewHolder extends RecyclerView.ViewHolder {

        private TextView headerView;
        private TextView subheaderView;
        private TextView stepsView;
        private TextView emptyStepsView;
        private TextView stepsHeaderView;
        private TextView pathNameView;
        private TextView totalDistanceView;
        private HorizontalBarChart chart;

        /**
         * Header rows inflate a layout without the stats views, so some of these fields can be
         * null depending on which layout the holder was built from.
         */
        public TrackViewHolder(View itemView) {
            super(itemView);
            this.chart = (HorizontalBarChart) itemView.findViewById(R.id.activity_chart);
            this.emptyStepsView = (TextView) itemView.findViewById(R.id.empty_steps);
            this.pathNameView = (TextView) itemView.findViewById(R.id.path_name);
            this.stepsView = (TextView) itemView.findViewById(R.id.steps);
            this.stepsHeaderView = (TextView) itemView.findViewById(R.id.steps_header);
            this.totalDistanceView = (TextView) itemView.findViewById(R.id.total_distance);
            headerView = (TextView) itemView.findViewById(R.id.header);
            subheaderView = (TextView) itemView.findViewById(R.id.subheader);
        }
    }
}
