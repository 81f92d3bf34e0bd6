/*
 * Downloads a path's GeoJSON. The path guid fills the placeholder in the endpoint path, and the
 * organization guid goes along as a request value. The reply stream from a GET is read whole into
 * text and parsed as a JSONObject, and any failure yields null.
 */
package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

import edu.evralix.android.apps.traveler.parser.ApiClient;
import edu.evralix.android.apps.traveler.util.AppConstants;

/**
 * api logic for tour paths are stored here
 */
public class TourPathApi {
    /**
     * get the geojson of a path
     * @param loginGuid
     * @param pathGuid
     * @param organizationGuid
     */
    public static JSONObject getPathGeoJson(String loginGuid, String pathGuid,
            String organizationGuid) {
        ContentValues uriContentValues = new ContentValues();
        // The key includes the braces so it matches the "{pathGuid}" token in the path string
        // exactly; keep the two spellings identical.
        uriContentValues.put("{pathGuid}", pathGuid);

        ContentValues contentValues = new ContentValues();
        contentValues.put("organizationguid", organizationGuid);

        ApiClient apiClient = new ApiClient("v1/tour/path/geojson/{pathGuid}", loginGuid,
                uriContentValues, contentValues);

        try
        {
            InputStream is = apiClient.execute(AppConstants.HttpMethod.GET);

            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            try {
                String line = null;
                // readLine drops line breaks, so a multi-line reply is joined into one line before
                // parsing.
                while ((line = reader.readLine()) != null)
                    sb.append(line);
            } finally {
                // This runs even if reading throws, closing the reader and then the stream itself.
                reader.close();
                is.close();
            }

            // An empty body skips parsing and ends at the null return, as do read errors and
            // malformed JSON caught below.
            if (!TextUtils.isEmpty(sb)) {
                return new JSONObject(sb.toString());
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

}
