/*
 * Drives the trip screen's info menu item through to the trip info screen, then checks its totals
 * and its per-activity distance tab. The test stores a trip with two paths and one walking
 * activity on the first path, then opens TripActivity. It takes the intent the menu click started
 * and builds TripInfoActivity from that same intent, so the screen gets exactly the extras the
 * menu put in. Screen text is read through TripActivityTest.text, and TestApp.waitUntil is used
 * wherever content fills in after setup.
 */
package edu.evralix.android.apps.traveler.ui.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.objects.TrackActivity;
import edu.evralix.android.apps.traveler.ui.TripInfoActivity;
import edu.evralix.android.apps.traveler.ui.fragment.TripActivityDistanceFragment;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;

@RunWith(RobolectricTestRunner.class)
public class TripInfoActivityTest {

    @Test
    public void tripInfoFromTheTripMenuShowsDistanceAndPathCount() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TripData.ownTrip(app, "user-j7", "trip-j7", "ttp-j7", "Canyons");
        // The expected total is the sum of the two path lengths: 3000 + 2000 = 5000 m, shown below
        // as 5.00 km and 5000 / 1609.344 ≈ 3.11 mi.
        PathFixture.path("trip-j7", "ttp-j7", "path-c1", "C1", 3000, 40, -105, 40.01, -105.01);
        PathFixture.path("trip-j7", "ttp-j7", "path-c2", "C2", 2000, 40, -105, 40.01, -105.01);
        TrackActivity walk = new TrackActivity();
        walk.setTrackActivityGuid("walk-j7");
        walk.setTrackGuid("path-c1");
        walk.setActivityId(7);
        walk.setDistance(2500);
        walk.setStartTime(1000);
        // The walk lasts 1,200,000 ms, that is 20 minutes. Its 2500 m is what the distance tab
        // must show: 2.50 km, or 2500 / 1609.344 ≈ 1.55 mi.
        walk.setEndTime(1000 + 1_200_000L);
        PathFixture.store().insertTrackActivity(walk);
        TripActivity trip = Robolectric.buildActivity(TripActivity.class, PathFixture.openTrip("Canyons")).setup().get();

        shadowOf(trip).clickMenuItem(R.id.menu_trip_info);
        Intent next = shadowOf(trip).getNextStartedActivity();
        assertEquals(TripInfoActivity.class.getName(), next.getComponent().getClassName());
        TripInfoActivity info = Robolectric.buildActivity(TripInfoActivity.class, next).setup().get();
        // Both the name in the body and the toolbar title must be filled before any value is read,
        // since the screen fills them after setup.
        TestApp.waitUntil(() -> "Canyons".equals(TripActivityTest.text(info, R.id.trip_name))
                && "Canyons".equals(TripActivityTest.text(info, R.id.toolbar_title)));

        String distance = TripActivityTest.text(info, R.id.total_distance);
        // Only the end of the text is compared, so a label in front of the value does not affect
        // the check; the message argument prints the actual text on failure.
        assertTrue(distance, distance.endsWith("3.11 mi (5.00 km)"));
        String paths = TripActivityTest.text(info, R.id.total_paths);
        assertTrue(paths, paths.endsWith("2"));

        // The distance tab: the trip's distance per activity type.
        ((ViewPager) info.findViewById(R.id.pager)).setCurrentItem(2);
        // A one-element array lets the lambda below store the table it finds, since a lambda can
        // only read effectively final locals.
        TableLayout[] table = new TableLayout[1];
        TestApp.waitUntil(() -> {
            // The tab's fragment is found by type among all fragments, and only once its view
            // exists; the wait ends when the table has at least one row.
            for (Fragment tab : info.getSupportFragmentManager().getFragments()) {
                if (tab instanceof TripActivityDistanceFragment && tab.getView() != null) {
                    table[0] = (TableLayout) tab.getView().findViewById(R.id.activity_details);
                }
            }
            return table[0] != null && table[0].getChildCount() > 0;
        });
        // One activity type was stored, so exactly one row is expected, labeled Walking and
        // carrying the walk's 2500 m.
        assertEquals(1, table[0].getChildCount());
        assertEquals("Walking", ((TextView) table[0].getChildAt(0).findViewById(R.id.activity)).getText().toString());
        assertEquals("1.55 mi (2.50 km)", ((TextView) table[0].getChildAt(0).findViewById(R.id.value)).getText().toString());
    }
}
