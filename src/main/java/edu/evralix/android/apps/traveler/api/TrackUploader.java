package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;

import edu.evralix.android.apps.traveler.parser.ApiClient;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.AppConstants.HttpMethod;
import edu.evralix.android.apps.traveler.util.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

/**
 * A track's points as its GeoJSON file (PathUtils.getGeoFile), which the app reads before the
 * track's stored points. Both return false on success and true on failure.
 */
public class TrackUploader {
    /**
     * Fetches the track's file into PathUtils.getGeoFile. It is written beside and then moved over
     * the local file, so a failed download leaves that file as it was. With keepExisting, a track
     * that already has a local file is left alone (false).
     */
    public static boolean downloadTrackFile(OkHttpClient client, String loginGuid, String trackGuid, boolean isBsuUser, boolean keepExisting) {
        File file = PathUtils.getGeoFile(trackGuid);
        if (file == null) return true;
        if (keepExisting && file.exists()) return false;
        File part = new File(file.getPath() + ".part");
        ContentValues path = new ContentValues();
        path.put("{trackGuid}", trackGuid);
        try (InputStream in = new ApiClient(client, "v1/track/file/{trackGuid}", loginGuid, null, path, null).execute(HttpMethod.GET);
             OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        } catch (Exception e) {
            e.printStackTrace();
            part.delete();
            return true;
        }
        return !part.renameTo(file);
    }

    /**
     * POSTs the file at filePath as the multipart part "file" (GeoJSON).
     */
    public static boolean uploadTrackFile(OkHttpClient client, String loginGuid, String trackGuid, String filePath, boolean isBsuUser) {
        ContentValues path = new ContentValues();
        path.put("{trackGuid}", trackGuid);
        try {
            new ApiClient(client, "v1/track/file/{trackGuid}", loginGuid, path, new File(filePath).getName(), filePath,
                    MediaType.parse(AppConstants.MimeType.GEO_JSON.getValue())).uploadFile();
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }
}
