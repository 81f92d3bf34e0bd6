package edu.evralix.android.apps.traveler.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.media.ExifInterface;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.util.AppConstants;

/** Media files and the device's media store for the media tests (their state: PathFixture). */
public final class MediaFixture {

    private MediaFixture() {
    }

    /**
     * Waits for the save thread ("saveMediaInfo") that the last tap started. The screen's loaders
     * run only once it is done: a reload between its inserts gives a new clip another guid.
     */
    public static void awaitSaveThread() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("saveMediaInfo".equals(thread.getName())) thread.join(30_000);
        }
    }

    /** The dialog on screen, when it is a MaterialDialog whose own view holds the view of the id. */
    public static MaterialDialog dialogWith(int viewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof MaterialDialog && dialog.isShowing()
                && ((MaterialDialog) dialog).getCustomView() != null
                && ((MaterialDialog) dialog).getCustomView().findViewById(viewId) != null ? (MaterialDialog) dialog : null;
    }

    /** Picks the date and time taken in a media edit dialog's pickers. */
    public static void pickDateTaken(MaterialDialog edit, int year, int month, int day, int hour, int minute) {
        edit.getCustomView().findViewById(R.id.edit_date_taken).performClick();
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The screen another screen starts (start: the app's call that starts it from that screen). */
    public static <T extends Activity> T start(Class<T> screen, Consumer<Activity> start) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        start.accept(from);
        return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** A camera app on the device that answers the capture action. */
    public static void camera(String action) {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
    }

    /** What the device's media framework reads from a video file: its size, length (12 s) and a frame. */
    public static void videoMetadata(String path) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addFrame(path, 6_000_000L, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
    }

    /** The file behind one of the app's FileProvider Uris (content://...provider/traveler/...). */
    public static File fileOf(Uri uri) {
        return new File(new File(AppConstants.appDirectory).getParentFile(), uri.getPath());
    }

    /**
     * The device's media store (authority "media") holding the given image or video files: one
     * row each, in bucket "Camera", taken at the file's modification time. It answers queries of
     * one item (its Uri ends in the id) and of the bucket taken after a time.
     */
    public static void mediaStore(File... files) {
        GalleryProvider.files = files;
        Robolectric.buildContentProvider(GalleryProvider.class).create("media");
    }

    public static Uri galleryUri(int index) {
        return Uri.parse("content://media/external/images/media/" + (index + 1));
    }

    public static class GalleryProvider extends ContentProvider {
        static File[] files = new File[0];

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String[] columns = {"_id", "_data", "datetaken", "latitude", "longitude", "bucket_display_name",
                    "height", "width", "orientation", "mime_type", "_size"};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (int i = 0; i < files.length; i++) {
                boolean one = TextUtils.isDigitsOnly(uri.getLastPathSegment());
                if (one ? Integer.parseInt(uri.getLastPathSegment()) != i + 1
                        : selection != null && selection.contains("> ?") && files[i].lastModified() <= Long.parseLong(args[1])) {
                    continue;
                }
                cursor.addRow(new Object[]{i + 1, files[i].getPath(), files[i].lastModified(), 40.5, -105.25, "Camera",
                        48, 64, 0, files[i].getName().endsWith(".mp4") ? "video/mp4" : "image/jpeg", files[i].length()});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The image file as read on the host (null while unreadable), so tests read no file through Android. */
    public static BufferedImage image(String path) {
        try {
            return ImageIO.read(new File(path));
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes a one-colour JPEG, with a GPS position in its EXIF when lat/lng are not null. */
    public static File jpeg(File file, int rgb, String lat, String lng) throws IOException {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(image, "jpg", file);
        if (lat != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lat);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lng);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
            exif.setAttribute(ExifInterface.TAG_MAKE, "TestCam");
            exif.saveAttributes();
        }
        return file;
    }
}
