/*
 * Builds a readable trip summary as plain text or HTML from a track and its statistics.
 * buildReport writes a header, the name and description lines, and then the statistics block;
 * formatStatistics returns the statistics block alone as plain text. Every line comes from a
 * string resource filled with the value, and the html flag decides only the separators and the
 * anchor tags.
 */
package edu.evralix.android.apps.traveler.content;

import android.content.Context;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TripStatistics;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;

import java.util.Vector;

/**
 * TripReportFormatter formats the user's statistics as plain text or HTML
 * in a neatly organized way.
 * 
 *
 */
public class TripReportFormatter {
    
    private Context context;

    /** Constructor for TripReportFormatter.
     * 
     * @param context context
     */
    public TripReportFormatter(Context context) {
        this.context = context;
    }

    /**Build a report of the user's statistics.
     * 
     * @param track track
     * @param speedData speedData
     * @param gradeData gradeData
     * @param html html
     * @return user statistics
     */
    public String buildReport(Track track, Vector<Double> speedData, Vector<Double> gradeData, boolean html) {
        // The html flag chooses the separators: a paragraph tag and break tags for HTML, a blank
        // line and newlines for plain text.
        String paragraphPrefix = html ? "<p>" : "\n\n";
        String newline = html ? "<br>" : "\n";
        StringBuilder sb = new StringBuilder();

        String openAnchor = html ? "<a href='https://www.journeys.example/'>" : "";
        String closeAnchor = html ? "</a>" : "";

        // The anchor strings are inserted as format arguments around the header link text and are
        // empty in plain text, so the same resource serves both forms.
        sb.append(context.getString(R.string.content_value_send_google_by_traveler, openAnchor, closeAnchor));
        sb.append(paragraphPrefix);
        appendField(track.getTrackName(), sb, R.string.content_value_name, newline);
        appendField(track.getTrackDesc(),
                sb, R.string.content_value_description, newline);
        sb.append(buildStatisticsText(track.getTripStatistics(), html));
        return sb.toString();
    }

    /**Formats the statistics.
     * 
     * @param statistics statistics
     * @return formatted statistics
     */
    public String formatStatistics(TripStatistics statistics) {
        return buildStatisticsText(statistics, false);
    }

    private void appendField(String fieldValue, StringBuilder sb, int resId, String newline) {
        // A null or empty value is replaced by the "unknown" resource string, so each labelled
        // line always has a value.
        String text = (fieldValue == null || fieldValue.length() == 0)
                     ? context.getString(R.string.content_value_unknown) : fieldValue;
        sb.append(context.getString(resId, text));
        sb.append(newline);
    }

    private String buildStatisticsText(TripStatistics statistics, boolean html) {
        String newline = html ? "<br>" : "\n";
        StringBuilder sb = new StringBuilder();
        appendDistance(statistics.getTotalDistance(), sb, R.string.content_value_total_distance, newline);
        appendTime(statistics.getTotalTime(), sb, R.string.content_value_total_time, newline);
        appendTime(statistics.getMovingTime(), sb, R.string.content_value_moving_time, newline);
        // The recorded time line shows the statistics' start time formatted as a date and time.
        sb.append(context.getString(R.string.content_value_recorded_time,
                DateTimeUtils.formatDateAndTime(context, statistics.getStartTime())));
        sb.append(newline);
        return sb.toString();
    }

    void appendDistance(double distance, StringBuilder sb, int resId, String newline) {
        // The distance is read as meters and shown in both units, miles first: 5000 m gives 5.0 km
        // and about 3.107 mi.
        double distanceKm = distance * 0.001;
        double distanceMi = 0.621371192 * distanceKm;
        sb.append(context.getString(resId, distanceMi, distanceKm));
        sb.append(newline);
    }

    void appendTime(long time, StringBuilder sb, int resId, String newline) {
        // The elapsed time is formatted by DateTimeUtils.formatElapsed before it is placed in the
        // resource string.
        sb.append(context.getString(resId, DateTimeUtils.formatElapsed(time)));
        sb.append(newline);
    }
}
