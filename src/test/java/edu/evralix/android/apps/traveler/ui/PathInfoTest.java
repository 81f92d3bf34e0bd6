/*
 * Opens the path info screen for a seeded path and, once the loader thread has filled the
 * distance, checks the shown name and the formatted distance text.
 */
package edu.evralix.android.apps.traveler.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.objects.Track;

/** J13: the path info screen shows the path's distance after its label. */
@RunWith(RobolectricTestRunner.class)
public class PathInfoTest {

    @Test
    public void showsThePathsDistance() throws Exception {
        Application app = PathFixture.signedInWithTrip();
        Track track = PathFixture.path("track-info", "Canal ride", 5200, 52.37, 4.89, 52.38, 4.90);

        // Only TRACK_ID is passed; setup() runs the lifecycle up to resume.
        PathInfoActivity screen = Robolectric.buildActivity(PathInfoActivity.class, new Intent(app, PathInfoActivity.class)
                .putExtra(TestApp.EXTRA + "TRACK_ID", track.getId())).setup().get();
        TestApp.waitUntil(() -> screen.findViewById(R.id.total_distance) != null // the track loads on a loader thread
                && ((TextView) screen.findViewById(R.id.total_distance)).getText().length() > 0);
        TextView distance = (TextView) screen.findViewById(R.id.total_distance);
        assertEquals("Canal ride", ((TextView) screen.findViewById(R.id.path_name)).getText().toString());
        // The text pairs miles with kilometres. 5.20 km / 1.609 ≈ 3.23 mi, which is consistent
        // with 5200 metres passed to the fixture.
        assertEquals("Distance: 3.23 mi (5.20 km)", distance.getText().toString());
    }
}
