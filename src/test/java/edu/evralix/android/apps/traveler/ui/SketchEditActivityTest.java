/*
 * Robolectric test of the sketch editor. It runs in native graphics mode, so saved sketches
 * contain real rendered pixels. A stroke is drawn on the editor's pen surface and saved, and the
 * test checks that the stored media has the sketch type and dark pixels. It then checks that the
 * saved sketch opens in the media pager, and that reopening, clearing and saving it rewrites the
 * same media instead of adding one. drawAcross produces the stroke and darkPixels measures the
 * saved file.
 */
package edu.evralix.android.apps.traveler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.android.sdk.pen.engine.SpenSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.util.AppConstants.Action;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.AppConstants.ScreenId;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SketchEditActivityTest {

    /**
     * Sends down, move and up events along the vertical middle, inset 10 px from each edge; with a
     * width of 500 the stroke runs from x 10 to x 490. The surface must already be laid out, or
     * the width is 0 and the end point lands at x -10.
     */
    private static void drawAcross(SpenSurfaceView surface) {
        long t = SystemClock.uptimeMillis();
        float y = surface.getHeight() / 2f;
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, surface.getWidth() - 10, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, surface.getWidth() - 10, y, 0));
    }

    /**
     * Samples every second pixel in both directions, so a 100 by 100 image gives 2500 samples. A
     * sample counts as dark when its red channel is below 80; green and blue are ignored.
     */
    private static int darkPixels(String path) {
        BufferedImage saved = MediaFixture.image(path);
        int dark = 0;
        for (int x = 0; x < saved.getWidth(); x += 2) {
            for (int y = 0; y < saved.getHeight(); y += 2) {
                dark += Color.red(saved.getRGB(x, y)) < 80 ? 1 : 0;
            }
        }
        return dark;
    }

    @Test
    public void aSketchDrawnOnTheSamsungStandInIsSavedAsASketchMediaAndShownOnItsPage() throws Exception {
        PathFixture.signedInWithTrip();
        // MediaFixture.start builds the editor from the intent that the lambda creates for the
        // fixture trip.
        SketchEditActivity editor = MediaFixture.start(SketchEditActivity.class,
                trip -> TravelerIntents.startNewSketchActivity(trip, ScreenId.TripActivity, Action.NEW_MEDIA));
        // The pen surface is the first child of root_container and has no width until laid out, so
        // drawing waits for it.
        TestApp.waitUntil(() -> ((ViewGroup) editor.findViewById(R.id.root_container)).getChildAt(0).getWidth() > 0);
        drawAcross((SpenSurfaceView) ((ViewGroup) editor.findViewById(R.id.root_container)).getChildAt(0));
        shadowOf(editor).clickMenuItem(R.id.menu_save_sketch);
        // Saving ends by finishing the editor, so finishing marks the save as done.
        TestApp.waitUntil(editor::isFinishing);

        ContentQueries store = PathFixture.store();
        // onlyMedia is used because the trip holds exactly this one media after the first save.
        Media sketch = PathFixture.onlyMedia();
        assertEquals(ResourceType.SKETCH.getValue(), sketch.getMediaTypeId());
        assertTrue(darkPixels(sketch.getPath()) > 0);

        // the saved sketch opens on its page in the media pager
        Intent shown = shadowOf(editor).getNextStartedActivity();
        assertEquals(sketch.getMediaGuid(), shown.getStringExtra(TestApp.EXTRA + "MEDIA_GUID"));
        // A new pager activity is built from the intent the editor started, as the app would
        // launch it.
        MediaActivity pager = Robolectric.buildActivity(MediaActivity.class, shown).setup().get();
        // The title is filled in after loading, so the wait needs both the view and non-empty
        // text.
        TestApp.waitUntil(() -> pager.findViewById(R.id.media_title) != null
                && ((TextView) pager.findViewById(R.id.media_title)).getText().length() > 0);
        assertEquals(sketch.getMediaTitle(), ((TextView) pager.findViewById(R.id.media_title)).getText().toString());

        // its menu opens it again in the editor, which saves the changed drawing back to it
        shadowOf(pager).clickMenuItem(R.id.menu_open);
        SketchEditActivity again = Robolectric.buildActivity(SketchEditActivity.class,
                shadowOf(pager).getNextStartedActivity()).setup().get();
        // Clear comes before save, so the rewritten file should hold no stroke at all.
        shadowOf(again).clickMenuItem(R.id.menu_clear_sketch);
        shadowOf(again).clickMenuItem(R.id.menu_save_sketch);
        TestApp.waitUntil(again::isFinishing);
        // Zero dark pixels at the media's stored path shows the cleared drawing replaced the
        // earlier file's content.
        assertEquals(0, darkPixels(store.getMedia(sketch.getMediaGuid(), false).getPath()));
        // Still one trip media: the second save updated the existing sketch rather than inserting
        // a new one.
        assertEquals(1, store.listTripMedia(PathFixture.USER, PathFixture.TRIP, false).size());
    }
}
