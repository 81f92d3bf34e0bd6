package edu.evralix.android.apps.traveler.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.media.ExifInterface;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;

/** Shared set-up of the media tests: a signed-in user with a current trip, and app folders. */
public final class MediaFixture {

    public static final String USER = "media-user";
    public static final String TRIP = "media-trip";
    public static final String TTP = "media-ttp";

    private MediaFixture() {
    }

    /**
     * Signs in, makes TRIP the current trip (owned through TTP) and readies the app's folders.
     * The app keeps its folders under AppConstants.appDirectory, read once per test JVM, while
     * Robolectric gives each test a new external storage folder: this test's storage is pointed
     * back at the app's folder, and FileProvider's cached roots are dropped.
     */
    public static Context signedInWithTrip() {
        Context app = RuntimeEnvironment.getApplication();
        File root = new File(AppConstants.appDirectory).getParentFile();
        root.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        FileUtils.createDefaultDirectories();
        // Glide also opens each local image as a ParcelFileDescriptor (for video frames); on JDK 17
        // Robolectric cannot close one unless java.io is opened to it, so that fetcher is off here
        // and images load through their stream alone.
        Glide.get(app).register(Uri.class, ParcelFileDescriptor.class, new ModelLoaderFactory<Uri, ParcelFileDescriptor>() {
            @Override
            public ModelLoader<Uri, ParcelFileDescriptor> build(Context context, GenericLoaderFactory factories) {
                return (uri, width, height) -> null;
            }

            @Override
            public void teardown() {
            }
        });

        TestApp.signIn(app, USER);
        ContentQueries store = ContentQueries.ContentStoreProvider.get(app);
        Trip trip = new Trip();
        trip.setTripGuid(TRIP);
        trip.setTripName("Lake trip");
        trip.setOwnerUserGuid(USER);
        trip.setStartDate(1000L);
        trip.setEndDate(Long.MAX_VALUE / 2);
        store.insertTrip(trip);
        TripToPerson ttp = new TripToPerson();
        ttp.setTripToPersonGuid(TTP);
        ttp.setTripGuid(TRIP);
        ttp.setUserGuid(USER);
        ttp.setTypeId(AppConstants.ResourceType.OWNER.getValue());
        store.insertTripToPerson(ttp);
        PreferenceUtils.setStringPreference(app, "pref_trip_guid", TRIP);
        PreferenceUtils.setStringPreference(app, "pref_trip_to_person_guid", TTP);
        return app;
    }

    /**
     * A media item of the current trip, owned by USER (as the add screens save it), at 40.5,
     * -105.25 with its file made at path (when not null).
     */
    public static Media media(Context app, String guid, ResourceType type, String path, String title) throws IOException {
        if (path != null) {
            new File(path).getParentFile().mkdirs();
            java.nio.file.Files.write(new File(path).toPath(), new byte[]{1, 2, 3, 4});
        }
        Media media = new Media();
        media.setMediaGuid(guid);
        media.setMediaTypeId(type.getValue());
        media.setOwnerUserGuid(USER);
        media.setMediaTitle(title);
        media.setPath(path);
        media.setLatitude(40.5);
        media.setLongitude(-105.25);
        media.setEnteredDate(System.currentTimeMillis());
        media.setDateTaken(System.currentTimeMillis());
        ContentQueries store = ContentQueries.ContentStoreProvider.get(app);
        store.insertMedia(media);
        MediaToTripPerson link = new MediaToTripPerson();
        link.setMediaGuid(guid);
        link.setMediaToTripPersonGuid(guid + "-link");
        link.setTripToPersonGuid(TTP);
        link.setTypeId(ResourceType.OWNER.getValue());
        link.setEnteredDate(System.currentTimeMillis());
        store.insertMediaToTripPerson(link);
        return media;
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
     * Runs the main looper, its clock moving on (view layout waits for frames), until the
     * condition holds; work on other threads posts back to it.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting");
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
