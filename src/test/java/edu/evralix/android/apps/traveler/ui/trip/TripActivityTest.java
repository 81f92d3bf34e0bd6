/*
 * Exercises the phone trip screen and two helpers shared with the other trip tests. The main test
 * stores an owned trip with two paths, photos, a note and a tall header photo written to disk. It
 * then opens TripActivity and waits for distance, paths and media tiles before checking their
 * values and that the header has loaded. A separate test drives ZoomOutPageTransformer directly
 * with page positions and checks the alpha each one gets. mediaTiles and text are package-level so
 * the preview and traveler tests can read lists and text views the same way.
 */
package edu.evralix.android.apps.traveler.ui.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.ui.view.ZoomOutPageTransformer;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.adapters.TripMediaAdapter;

@RunWith(RobolectricTestRunner.class)
public class TripActivityTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // a phone, as the app's start runs
    public void phoneTripScreenShowsItsPathsAndMediaUnderTheHeaderPhoto() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TripData.ownTrip(app, "user-j6", "trip-j6", "ttp-j6", "Coast");
        // Two paths with different lengths (3000 and 2000) give the screen two path rows and a
        // combined total for the distance field.
        Track a = PathFixture.path("trip-j6", "ttp-j6", "path-a", "A", 3000, 40, -105, 40.01, -105.01);
        Track b = PathFixture.path("trip-j6", "ttp-j6", "path-b", "B", 2000, 40, -105, 40.01, -105.01);
        // m1 and m3 are photos on paths a and b, and m2 is a note on no path. All three are
        // expected as tiles.
        PathFixture.media("m1", ResourceType.PHOTO, a, 40.005, -105.005, "user-j6", "ttp-j6", "m1", null);
        PathFixture.media("m2", ResourceType.TEXT_NOTE, null, 40.005, -105.005, "user-j6", "ttp-j6", "m2", null);
        PathFixture.media("m3", ResourceType.PHOTO, b, 40.005, -105.005, "user-j6", "ttp-j6", "m3", null);
        // The trip's header photo, taller than the screen.
        Media header = PathFixture.media("m4", ResourceType.TRIP_PHOTO, null, 40.005, -105.005, "user-j6", "ttp-j6", "m4", null);
        // The header image goes in the app's TRIP_PHOTO folder, and the folder is created first so
        // ImageIO can write there.
        File photo = new File(FileUtils.getDirectory(ResourceType.TRIP_PHOTO), "header.jpg");
        photo.getParentFile().mkdirs();
        // A 600 x 1200 blank image is taller than the screen, which the later height check relies
        // on.
        ImageIO.write(new BufferedImage(600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        header.setPath(photo.getPath());
        // The media row is saved again after its path is set, so the stored row points at the file
        // just written.
        PathFixture.store().updateMedia(header, false);

        TripActivity activity = Robolectric.buildActivity(TripActivity.class, PathFixture.openTrip("Coast")).setup().get();
        RecyclerView paths = (RecyclerView) activity.findViewById(R.id.path_list);
        RecyclerView media = (RecyclerView) activity.findViewById(R.id.media_list);
        // Distance, path rows and media tiles load separately, so the test waits until all three
        // are present before asserting.
        TestApp.waitUntil(() -> !text(activity, R.id.total_distance).isEmpty()
                && paths.getAdapter().getItemCount() > 0 && mediaTiles(media) > 0);

        assertEquals("Coast", text(activity, R.id.trip_name));
        assertEquals("3.1 mi", text(activity, R.id.total_distance));
        assertEquals(2, paths.getAdapter().getItemCount());
        // Four media were stored but three tiles are expected: the TRIP_PHOTO m4 is the header,
        // not a tile.
        assertEquals(3, mediaTiles(media));
        // The paths and media sit under the loaded header photo, on screen.
        ImageView headerView = (ImageView) activity.findViewById(R.id.photo);
        // The header image loads asynchronously. An intrinsic height over 100 shows the real image
        // was decoded, not a small placeholder.
        TestApp.waitUntil(() -> headerView.getDrawable() != null && headerView.getDrawable().getIntrinsicHeight() > 100);
        // The pager and the path rows having size and children shows the content is laid out under
        // the header, not pushed out by it.
        assertTrue(activity.findViewById(R.id.pager).getHeight() > 100);
        assertTrue(paths.getChildCount() > 0);
    }

    /** The trip pager's page transform hides pages that are wholly off screen. */
    @Test
    public void pagesOffScreenAreHiddenAndNearOnesFaded() {
        View page = new View(RuntimeEnvironment.getApplication());
        ZoomOutPageTransformer transformer = new ZoomOutPageTransformer();
        // Position -2 is two page widths to the left and 1.5 is past the right edge; both must end
        // fully transparent.
        transformer.transformPage(page, -2f);
        assertEquals(0f, page.getAlpha(), 0f);
        transformer.transformPage(page, 1.5f);
        assertEquals(0f, page.getAlpha(), 0f);
        // A page half off screen at 0.5 gets alpha 0.5, and the centred page at 0 stays fully
        // opaque.
        transformer.transformPage(page, 0.5f);
        assertEquals(0.5f, page.getAlpha(), 1e-6f);
        transformer.transformPage(page, 0f);
        assertEquals(1f, page.getAlpha(), 0f);
    }

    /** Media tiles of a trip media list, without its path headers. */
    static int mediaTiles(RecyclerView list) {
        // Assumes the list's adapter is a TripMediaAdapter; any other adapter throws
        // ClassCastException.
        TripMediaAdapter adapter = (TripMediaAdapter) list.getAdapter();
        int tiles = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Header positions count 0 and tiles count 1, so a list of header, tile, tile, header,
            // tile returns 3.
            tiles += adapter.isHeader(i) ? 0 : 1;
        }
        return tiles;
    }

    /**
     * Reads a view's text as a String. The view must exist and be a TextView, or this throws, so
     * callers check for null first when the view may not be inflated yet.
     */
    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
