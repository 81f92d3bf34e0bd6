/*
 * Drives the trip screen's import and a path card's export through their dialogs under
 * Robolectric, then checks the points that were stored or written. For import, GPX and KML text is
 * written into the import directory. importFile then steps through the menu, the format list, the
 * file list and OK, and uses awaitDialog to wait out the background work until the summary
 * appears. Stored tracks are read back through points as "lat lon|" strings. For export, the
 * card's send item is used, the first format row is picked, the started SaveActivity is run, and
 * the shared file is read back from the track directory.
 */
package edu.evralix.android.apps.traveler.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.io.file.TrackFileFormat;
import edu.evralix.android.apps.traveler.io.file.exporter.SaveActivity;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.ui.PathDeleteTest;
import edu.evralix.android.apps.traveler.ui.StartRoutingTest;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.adapters.FileListAdapter;

/** J38 and J39: path files imported from the trip screen's import menu and exported from a path card. */
@RunWith(RobolectricTestRunner.class)
public class PathFilesTest {

    /**
     * One track named "Ridge walk" with three track points; the test expects exactly these three
     * lat/lon pairs back, at six decimals.
     */
    private static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>Ridge walk</name><trkseg>"
            + "<trkpt lat=\"46.500000\" lon=\"8.000000\"><ele>1200</ele><time>2024-06-01T08:00:00Z</time></trkpt>"
            + "<trkpt lat=\"46.501000\" lon=\"8.002000\"><ele>1210</ele><time>2024-06-01T08:05:00Z</time></trkpt>"
            + "<trkpt lat=\"46.503000\" lon=\"8.003000\"><ele>1225</ele><time>2024-06-01T08:10:00Z</time></trkpt>"
            + "</trkseg></trk></gpx>\n";

    /**
     * One placemark named "Lake ride" whose two coordinates are written lon,lat,elevation, the
     * reverse of the lat lon order the stored points are compared in.
     */
    private static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><name>Lake ride</name>"
            + "<LineString><coordinates>8.100000,46.600000,1300 8.110000,46.610000,1310</coordinates></LineString>"
            + "</Placemark></Document></kml>\n";

    @Test
    public void gpxAndKmlFilesBecomePathsOfTheTripWithTheirPoints() throws Exception {
        // Every test starts from the fixture's signed-in user and trip, so imported or exported
        // paths belong to that trip.
        PathFixture.signedInWithTrip();
        // The chooser lists files from this directory, so the files must exist before the trip
        // screen is built and the import is started.
        File folder = FileUtils.getDirectory(AppConstants.ResourceType.IMPORT);
        Files.write(new File(folder, "walk.gpx").toPath(), GPX.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "ride.kml").toPath(), KML.getBytes(StandardCharsets.UTF_8));
        TripActivity trip = PathDeleteTest.tripScreen();

        // The row index must match the format's position in TrackFileFormat, which importFile
        // asserts against the row's label.
        importFile(trip, 0, "walk.gpx");
        importFile(trip, 1, "ride.kml");

        // A TreeMap orders the paths by name, so the expected string does not depend on the order
        // the store returns tracks in.
        Map<String, String> paths = new TreeMap<>();
        for (Track track : PathFixture.store().getTracksForUser(PathFixture.USER, false)) {
            // Each imported path must be attached to the fixture's trip-to-person link, not just
            // to the user.
            assertEquals(PathFixture.TTP, track.getTripToPersonGuid());
            paths.put(track.getTrackName(), points(track));
        }
        // The KML pair "8.100000,46.600000" comes back as "46.600000 8.100000", which shows the
        // importer swapped the lon,lat order into lat lon.
        assertEquals("{Lake ride=46.600000 8.100000|46.610000 8.110000|, "
                + "Ridge walk=46.500000 8.000000|46.501000 8.002000|46.503000 8.003000|}", paths.toString());
    }

    @Test
    public void withStorageReportedUnreadableTheImportShowsTheNoticeInsteadOfCrashing() throws Exception {
        PathFixture.signedInWithTrip();
        Files.write(new File(FileUtils.getDirectory(AppConstants.ResourceType.IMPORT), "walk.gpx").toPath(), GPX.getBytes(StandardCharsets.UTF_8));
        TripActivity trip = PathDeleteTest.tripScreen();
        // The storage state changes only after the trip screen is built, so it applies to the
        // import started next.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);

        shadowOf(trip).clickMenuItem(R.id.menu_import);
        MaterialDialog formats = (MaterialDialog) ShadowDialog.getLatestDialog();
        clickRow(formats, 0);
        formats.getActionButton(DialogAction.POSITIVE).performClick();
        // The toast is read only after the format dialog has closed, which is when the import has
        // reacted to the storage state.
        TestApp.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(trip.getString(R.string.content_external_storage_not_available),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExportedGpxOfAPathReadsBackItsPoints() throws Exception {
        Application app = PathFixture.signedInWithTrip();
        // The path's lat/lon pairs follow the name and the number; points(path) later gives the
        // same pairs as they were stored.
        Track path = PathFixture.path("track-export", "Harbour loop", 1800, 43.70, 7.26, 43.705, 7.265, 43.71, 7.27);
        PathDeleteTest.cardMenu(PathDeleteTest.tripScreen(), R.id.menu_send_google);
        clickRow((MaterialDialog) ShadowDialog.getLatestDialog(), 0); // GPX
        // Picking GPX starts SaveActivity through the application, and the intent is taken from
        // the shadow's queue of started activities.
        Intent save = shadowOf(app).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), save.getComponent().getClassName());

        // Running SaveActivity through setup writes the file and starts a chooser, which
        // StartRoutingTest.awaitStarted waits for.
        Robolectric.buildActivity(SaveActivity.class, save).setup();
        Intent chooser = StartRoutingTest.awaitStarted(app);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/gpx+xml", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is read from the track directory under the stream URI's last path segment, so
        // the test relies on the export living there under that name.
        String gpx = new String(Files.readAllBytes(new File(FileUtils.getDirectory(AppConstants.ResourceType.TRACK),
                stream.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
        StringBuilder read = new StringBuilder();
        // The regex keeps the attribute order lat then lon and rebuilds the "lat lon|" shape of
        // points, so the match needs the exporter to write the same six-decimal text.
        Matcher m = Pattern.compile("<trkpt lat=\"([-0-9.]+)\" lon=\"([-0-9.]+)\"").matcher(gpx);
        while (m.find()) read.append(m.group(1)).append(' ').append(m.group(2)).append('|');
        assertEquals(points(path), read.toString());
        // The share text is passed as the failure message, so a failure shows what was sent.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("Name: Harbour loop"));
    }

    @Test
    public void anExportedPathNamedWithAnEmojiKeepsItInItsFileName() throws Exception {
        Application app = PathFixture.signedInWithTrip();
        PathFixture.path("track-emoji", "Surf \uD83C\uDF0A", 900, 43.70, 7.26, 43.705, 7.265);
        PathDeleteTest.cardMenu(PathDeleteTest.tripScreen(), R.id.menu_send_google);
        clickRow((MaterialDialog) ShadowDialog.getLatestDialog(), 0); // GPX
        Robolectric.buildActivity(SaveActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Intent share = StartRoutingTest.awaitStarted(app).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Surf_\uD83C\uDF0A.gpx", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    // ---- helpers ----

    /** Import menu, the format at the row (named on it), the file of that name in the chooser, OK; waits for the summary. */
    private static void importFile(TripActivity trip, int formatRow, String name) {
        shadowOf(trip).clickMenuItem(R.id.menu_import);
        MaterialDialog formats = (MaterialDialog) ShadowDialog.getLatestDialog();
        String row = String.valueOf(formats.getItems().get(formatRow));
        // Ties the row index to the enum: the row at index 0 must start with values()[0].name()
        // followed by " files in ".
        assertTrue(row, row.startsWith(TrackFileFormat.values()[formatRow].name() + " files in "));
        clickRow(formats, formatRow);
        formats.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog files = awaitDialog(formats);
        FileListAdapter adapter = (FileListAdapter) files.getRecyclerView().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Only rows whose file name matches are clicked; if none matches, nothing is selected
            // before OK.
            if (adapter.getFile(i).getName().equals(name)) clickRow(files, i);
        }
        files.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog summary = awaitDialog(files);
        assertEquals(trip.getString(R.string.dialog_success), summary.getTitleView().getText().toString());
        summary.dismiss();
    }

    /** The first dialog other than a progress dialog shown after the one given, once the app's background work is done. */
    static MaterialDialog awaitDialog(MaterialDialog after) {
        TestApp.waitUntil(() -> {
            MaterialDialog latest = (MaterialDialog) ShadowDialog.getLatestDialog();
            // The previous dialog is excluded by identity and progress dialogs by their progress
            // bar, so the wait ends only on the next real dialog.
            return latest != null && latest != after && latest.isShowing() && latest.getProgressBar() == null;
        });
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickRow(MaterialDialog dialog, int row) {
        RecyclerView list = dialog.getRecyclerView();
        // A RecyclerView has no view holders until it is measured and laid out; without this step
        // findViewHolderForAdapterPosition returns null, and rows beyond the 800-pixel height get
        // no holder either.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Idling the main looper runs the work the click posted before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** The stored points of a path as "lat lon|" in file order. */
    private static String points(Track track) {
        StringBuilder out = new StringBuilder();
        ContentQueries.LocationIterator it = PathFixture.store()
                .iterateTrackPoints(track.getId(), -1L, false, ContentQueries.locationFactory);
        try {
            while (it.hasNext()) {
                android.location.Location l = it.next();
                // Locale.US fixes the decimal point, so 46.5 formats as "46.500000" on any default
                // locale.
                out.append(String.format(java.util.Locale.US, "%.6f %.6f|", l.getLatitude(), l.getLongitude()));
            }
        } finally {
            // The iterator is closed in finally, so it is released even when reading a point
            // throws.
            it.close();
        }
        return out.toString();
    }
}
