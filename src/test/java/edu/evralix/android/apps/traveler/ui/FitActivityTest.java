/*
 * Checks that the Stats tab of FitActivity, the second of three tabs, lists a signed-in user's
 * path under its trip's header with the path's step count and distance. The test stores a 5 km
 * path with 6,400 steps and a matching track activity through PathFixture. It then opens the
 * screen, selects the tab and waits for two list rows before reading their text views.
 */
package edu.evralix.android.apps.traveler.ui;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TrackActivity;

/** J42: the Fit screen's stats tab lists the user's paths by trip with their steps and distance. */
@RunWith(RobolectricTestRunner.class)
public class FitActivityTest {

    @Test
    public void statsTabShowsTheStepsAndDistanceOfTheUsersPaths() throws Exception {
        PathFixture.signedInWithTrip();
        // A path named Shore walk, 5000 m long, between two nearby coordinates.
        Track track = PathFixture.path("fit-stats-path", "Shore walk", 5000, 43.70, 7.26, 43.71, 7.27);
        // The step count and activity a Fit sync and activity recognition leave on the path.
        track.setStepCount(6400);
        // The new step count reaches the screen only once it is written back to the store.
        PathFixture.store().updateTrack(track, false);
        TrackActivity walk = new TrackActivity();
        walk.setTrackActivityGuid("fit-stats-walk");
        walk.setTrackGuid(track.getTrackGuid());
        walk.setActivityId(7);
        walk.setDistance(5000);
        // The walk spans the path's recorded start and stop times.
        walk.setStartTime(track.getTripStatistics().getStartTime());
        walk.setEndTime(track.getTripStatistics().getStopTime());
        PathFixture.store().insertTrackActivity(walk);

        FitActivity fit = Robolectric.buildActivity(FitActivity.class).setup().get();
        TabLayout tabs = (TabLayout) fit.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Stats", String.valueOf(tabs.getTabAt(1).getText()));
        tabs.getTabAt(1).select();

        RecyclerView stats = TestApp.laidOut(fit, R.id.fit_stats_list, 2); // the paths load on a loader thread
        assertEquals(2, stats.getChildCount()); // the trip's header and its path
        // The header row carries the name of the trip from the fixture.
        assertEquals("Lake trip", text(stats.getChildAt(0), R.id.header));
        View row = stats.getChildAt(1);
        assertEquals("Shore walk", text(row, R.id.path_name));
        // The step count is shown with a grouping separator.
        assertEquals("6,400", text(row, R.id.steps));
        // 5000 m is shown first in miles (5000 / 1609.344 ≈ 3.107, rounded to 3.11) and then in
        // kilometres.
        assertEquals("3.11 mi (5.00 km)", text(row, R.id.total_distance));
    }

    /**
     * Reads the text of the view with the given id inside a list row; the cast fails if that view
     * is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
