/*
 * Turns the app's model objects into Gson JsonObject trees, with one static toJson overload per
 * model type, picked by the argument's compile-time type. Most overloads follow one pattern. First
 * they format timestamp fields as "MM/dd/yyyy HH:mm:ss" strings with a SimpleDateFormat built
 * inside the call from AppConstants.defaultLocale, leaving a field as an empty string when its
 * millisecond value is zero or negative. Then they copy getter results into properties under fixed
 * key names. Some timestamps are written in UTC by switching the formatter's zone partway through
 * a method, so the order of the formatting steps decides which fields come out in local time and
 * which in UTC.
 */
package edu.evralix.android.apps.traveler.objects;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import edu.evralix.android.apps.traveler.util.AppConstants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Every member is static and there is no mutable field. Each overload creates its own formatter
 * and drops it on return, so zone changes made in one call never reach another call, and
 * concurrent calls do not share a formatter.
 */
public class JsonUtils {
//General
    @SuppressWarnings("unused")
    public static final String NAME = "name";
    @SuppressWarnings("unused")
    public static final String TITLE = "title";
    @SuppressWarnings("unused")
    public static final String URL = "url";
    @SuppressWarnings("unused")
    public static final String IMAGE = "image";
    @SuppressWarnings("unused")
    public static final String CURRENTLY = "currently";
    @SuppressWarnings("unused")
    public static final String HOURLY = "hourly";
    @SuppressWarnings("unused")
    public static final String ID = "id";

    //Places
    static final String FORMATTED_ADDRESS = "formatted_address";
    /**
     * The keys from here down have package visibility, so only classes in this package can read
     * them. Each value is a literal JSON member name matched exactly. NULL holds the four-letter
     * text "null", not a Java null reference.
     */
    static final String FORMATTED_PHONE_NUMBER = "formatted_phone_number";
    static final String GEOMETRY = "geometry";
    static final String HEIGHT = "height";
    static final String ICON = "icon";
    static final String LAT = "lat";
    static final String LNG = "lng";
    static final String LOCATION = "location";
    static final String NULL = "null";
    static final String PHOTOS = "photos";
    static final String PHOTO_REFERENCE = "photo_reference";
    static final String REFERENCE = "reference";
    static final String VICINITY = "vicinity";
    static final String WEBSITE = "website";
    static final String WIDTH = "width";

    /**
     * Generates Exif JSON
     * @param exif Exif
     * @return JsonObject
     */
    public static JsonObject toJson(Exif exif) {
        // Each date string starts as "" and is replaced only when its timestamp is above zero. A
        // missing or unset date therefore reaches the JSON as an empty string, not as JsonNull,
        // and the key is always present.
        String enteredDate = "";
        String updatedDate = "";
        String dateTime = "";

        // The pattern gives two-digit month and day, a four-digit year and a 24-hour clock with
        // seconds. It carries no zone marker and no milliseconds, so sub-second parts are dropped
        // and the receiver must know which zone each field used. No setTimeZone call is made in
        // this method, so all three Exif dates use the device's default zone.
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", AppConstants.defaultLocale);

        if (exif.getEnteredDate() > 0) {
            enteredDate = sdfDateTime.format(new Date(exif.getEnteredDate()));
        }

        if (exif.getUpdatedDate() > 0) {
            updatedDate = sdfDateTime.format(new Date(exif.getUpdatedDate()));
        }

        // The capture time is formatted in the default zone, the same as the bookkeeping dates.
        // Compare the Media builder, where dateTaken is switched to UTC before formatting.
        if (exif.getDateTime() > 0) {
            dateTime = sdfDateTime.format(new Date(exif.getDateTime()));
        }

        // For String and boxed Number values, Gson's addProperty stores JsonNull when the value is
        // null, so a key still appears even if its getter returns null. Only the three date keys
        // are guaranteed to hold strings.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("cameraMake", exif.getCameraMake());
        jsonObject.addProperty("cameraModel", exif.getCameraModel());
        jsonObject.addProperty("dateTime", dateTime);
        jsonObject.addProperty("deleted", exif.getDeleted());
        jsonObject.addProperty("elevation", exif.getElevation());
        jsonObject.addProperty("enteredDate", enteredDate);
        jsonObject.addProperty("exifGuid", exif.getExifGuid());
        jsonObject.addProperty("gpsLocationProvider", exif.getGpsLocationProvider());
        jsonObject.addProperty("height", exif.getHeight());
        jsonObject.addProperty("latitude", exif.getLatitude());
        jsonObject.addProperty("longitude", exif.getLongitude());
        jsonObject.addProperty("mediaGuid", exif.getMediaGuid());
        jsonObject.addProperty("orientation", exif.getOrientation());
        jsonObject.addProperty("updatedDate", updatedDate);
        jsonObject.addProperty("width", exif.getWidth());

        return jsonObject;
    }

    /**
     * Generates LocalSync JSON
     * @param localSync LocalSync
     * @return JsonObject
     */
    public static JsonObject toJson(LocalSync localSync) {
        String enteredDate = "";
        String updatedDate = "";

        // This method makes no zone switch, so both dates come out in the device's default zone.
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", AppConstants.defaultLocale);

        if (localSync.getEnteredDate() > 0) {
            enteredDate = sdfDateTime.format(new Date(localSync.getEnteredDate()));
        }

        if (localSync.getUpdatedDate() > 0) {
            updatedDate = sdfDateTime.format(new Date(localSync.getUpdatedDate()));
        }

        // The guids and the localSyncEnabled flag are copied exactly as the getters return them.
        // No field is derived or checked here.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("deleted", localSync.getDeleted());
        jsonObject.addProperty("enteredDate", enteredDate);
        jsonObject.addProperty("localSyncGuid", localSync.getLocalSyncGuid());
        jsonObject.addProperty("localSyncEnabled", localSync.getLocalSyncEnabled());
        jsonObject.addProperty("personDeviceGuid", localSync.getPersonDeviceGuid());
        jsonObject.addProperty("tripGuid", localSync.getTripGuid());
        jsonObject.addProperty("updatedDate", updatedDate);
        jsonObject.addProperty("userGuid", localSync.getUserGuid());

        return jsonObject;
    }

    /**
     * Generates Login JSON
     * @param login Login
     * @return Json Object
     */
    public static JsonObject toJson(Login login) {
        String enteredDate = "";
        String updatedDate = "";

        // Only the entered and updated timestamps are read from the login object. Both are
        // formatted in the default zone.
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", AppConstants.defaultLocale);

        if (login.getEnteredDate() > 0) {
            enteredDate = sdfDateTime.format(new Date(login.getEnteredDate()));
        }

        if (login.getUpdatedDate() > 0) {
            updatedDate = sdfDateTime.format(new Date(login.getUpdatedDate()));
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("applicationVersion", login.getApplicationVersion());
        jsonObject.addProperty("enteredDate", enteredDate);
        // "loginDate" gets the same string as "enteredDate", not a separate timestamp. For
        // example, an enteredDate of zero leaves both keys as "", and a positive one gives both
        // keys the same text.
        jsonObject.addProperty("loginDate", enteredDate);
        jsonObject.addProperty("loginGuid", login.getLoginGuid());
        // platformId and applicationVersion are sent exactly as stored on the object, without
        // conversion.
        jsonObject.addProperty("platformId", login.getPlatformId());
        jsonObject.addProperty("updatedDate", updatedDate);
        jsonObject.addProperty("userGuid", login.getUserGuid());

        return jsonObject;
    }

    /**
     * Generates Media JSON
     * @param media Media
     * @return JsonObject
     */
    public static JsonObject toJson(Media media) {
        String enteredDate = "";
        String updatedDate = "";
        String dateTaken = "";

        // One formatter serves all three dates here, so the order of the blocks below matters for
        // which zone each date uses.
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", AppConstants.defaultLocale);

        if (media.getEnteredDate() > 0) {
            enteredDate = sdfDateTime.format(new Date(media.getEnteredDate()));
        }

        if (media.getUpdatedDate() > 0) {
            updatedDate = sdfDateTime.format(new Date(media.getUpdatedDate()));
        }

        if (media.getDateTaken() > 0) {
            // The zone switch happens after enteredDate and updatedDate are formatted, so those
            // two stay in the default zone and only dateTaken is in UTC. Moving this block above
            // them would turn them to UTC as well. The capture zone itself travels separately in
            // "dateTakenTimeZone".
            TimeZone timeZone = TimeZone.getTimeZone("UTC");

            Date date = new Date(media.getDateTaken());
            sdfDateTime.setTimeZone(timeZone);
            dateTaken = sdfDateTime.format(date);
        }

        // All media fields besides the three dates are copied as returned. That includes the path
        // and thumbnailPath strings, the related and owner guids, and "placename", whose key is
        // all lower case and must match the receiver exactly.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("dateTaken", dateTaken);
        jsonObject.addProperty("dateTakenTimeZone", media.getDateTakenTimeZone());
        jsonObject.addProperty("deleted", media.getDeleted());
        jsonObject.addProperty("duration", media.getDuration());
        jsonObject.addProperty("enteredDate", enteredDate);
        jsonObject.addProperty("latitude", media.getLatitude());
        jsonObject.addProperty("longitude", media.getLongitude());
        jsonObject.addProperty("mediaDesc", media.getMediaDesc());
        jsonObject.addProperty("mediaGuid", media.getMediaGuid());
        jsonObject.addProperty("mediaTitle", media.getMediaTitle());
        jsonObject.addProperty("mediaTypeId", media.getMediaTypeId());
        jsonObject.addProperty("ownerUserGuid", media.getOwnerUserGuid());
        jsonObject.addProperty("path", media.getPath());
        jsonObject.addProperty("placename", media.getPlacename());
        jsonObject.addProperty("relatedMediaGuid", media.getRelatedMediaGuid());
        jsonObject.addProperty("thumbnailPath", media.getThumbnailPath());
        jsonObject.addProperty("trackGuid", media.getTrackGuid());
        jsonObject.addProperty("updatedDate", updatedDate);

        return jsonObject;
    }

    /**
     * Generates Media To Trip Person JSON
     * @param mediaToTripPerson MediaToTripPerson
     * @return JsonObject
     */
    public static JsonObject toJson(MediaToTripPerson mediaToTripPerson) {
        String enteredDate = "";
        String updatedDate = "";

        // Both dates are formatted before the guid check, so this work is done even when the
        // method ends up returning null.
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", AppConstants.defaultLocale);

        if (mediaToTripPerson.getEnteredDate() > 0) {
            enteredDate = sdfDateTime.format(new Date(mediaToTripPerson.getEnteredDate()));
        }

        if (mediaToTripPerson.getUpdatedDate() > 0) {
            updatedDate = sdfDateTime.format(new Date(mediaToTripPerson.getUpdatedDate()));
        }

        // TextUtils.isEmpty is true for null and for a zero-length string. If either the media
        // guid or the link's own guid is missing, the method returns null instead of a partial
        // object, so callers must check for null before adding the result to an array or
        // serializing it.
        if ((!TextUtils.isEmpty(mediaToTripPerson.getMediaGuid()))
                && (!TextUtils.isEmpty(mediaToTripPerson.getMediaToTripPersonGuid()))) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("deleted", mediaToTripPerson.getDeleted());
            jsonObject.addProperty("enteredDate", enteredDate);
            jsonObject.addProperty("mediaGuid", mediaToTripPerson.getMediaGuid());
            jsonObject.addProperty("mediaToTripPersonGuid", mediaToTripPerson.getMediaToTripPersonGuid());
            // tripToPersonGuid and typeId are not part of the check above, so an object can be
            // built with those empty or null.
            jsonObject.addProperty("tripToPersonGuid", mediaToTripPerson.getTripToPersonGuid());
            jsonObject.addProperty("typeId", mediaToTripPerson.getTypeId());
            jsonObject.addProperty("updatedDate", updatedDate);

            return jsonObject;
        } else {
            return null;
        }
    }

    /**
     * Generates Notification JSON
     * @param notification Notification
     * @return JsonObject
     */
    public static JsonObject toJson(Notification notification) {
        String enteredDate = "";
        String readDate = "";
        String updatedDate = "";

        // The formatter starts in the default zone. Only readDate switches it, as the block below
        // shows.
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", AppConstants.defaultLocale);

        if (notification.getEnteredDate() > 0) {
            enteredDate = sdfDateTime.format(new Date(notification.getEnteredDate()));
        }

        // readDate is the only Notification timestamp written in UTC. Its zone id is sent beside
        // it in "readDateTimeZone".
        if (notification.getReadDate() > 0) {
            Date date = new Date(notification.getReadDate());
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            // The formatter is shared by every date in this method: its zone goes back to local
            // time after readDate, so updatedDate below is local like enteredDate.
            sdfDateTime.setTimeZone(timeZone);

            readDate = sdfDateTime.format(date);
            sdfDateTime.setTimeZone(TimeZone.getDefault());
        }

        if (notification.getUpdatedDate() > 0) {
            updatedDate = sdfDateTime.format(new Date(notification.getUpdatedDate()));
        }

        // enteredDate and updatedDate always come out in the default zone, whether or not readDate
        // was set, because of the reset after the UTC step.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("deleted", notification.getDeleted());
        jsonObject.addProperty("enteredDate", enteredDate);
        jsonObject.addProperty("mediaGuid", notification.getMediaGuid());
        jsonObject.addProperty("mediaTypeId", notification.getMediaTypeId());
        jsonObject.addProperty("notificationGuid", notification.getNotificationGuid());
        jsonObject.addProperty("notificationTypeId", notification.getNotificationTypeId());
        jsonObject.addProperty("readDate", readDate);
        jsonObject.addProperty("readDateTimeZone", notification.getReadDateTimeZone());
        jsonObject.addProperty("tripGuid", notification.getTripGuid());
        jsonObject.addProperty("tripToPersonGuid", notification.getTripToPersonGuid());
        jsonObject.addProperty("updatedDate", updatedDate);
        jsonObject.addProperty("userGuid", notification.getUserGuid());

        return jsonObject;
    }

    /**
     * Generates Person JSON
     * @param person Person
     * @return JsonObject
     */
    public static JsonObject toJson(Person person) {
        String enteredDate = "";
        String updatedDate = "";

        // Person has only the two bookkeeping dates, both formatted in the default zone.
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", AppConstants.defaultLocale);

        if (person.getEnteredDate() > 0) {
            enteredDate = sdfDateTime.format(new Date(person.getEnteredDate()));
        }

        if (person.getUpdatedDate() > 0) {
            updatedDate = sdfDateTime.format(new Date(person.getUpdatedDate()));
        }

        // Account ids, profile URLs and the public and BSU flags are copied verbatim. Nothing here
        // checks that the account fields are present, so absent strings surface as JsonNull.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("deleted", person.getDeleted());
        jsonObject.addProperty("displayName", person.getDisplayName());
        jsonObject.addProperty("emailAddress", person.getEmailAddress());
        jsonObject.addProperty("enteredDate", enteredDate);
        jsonObject.addProperty("googleAccountId", person.getGoogleAccountId());
        jsonObject.addProperty("googleAccountName", person.getGoogleAccountName());
        jsonObject.addProperty("isBSUUser", person.getIsBSUUser());
        jsonObject.addProperty("personIsPublic", person.getPersonIsPublic());
        jsonObject.addProperty("plusProfileId", person.getPlusProfileId());
        jsonObject.addProperty("profileCoverUrl", person.getProfileCoverUrl());
        jsonObject.addProperty("profilePhotoUrl", person.getProfilePhotoUrl());
        jsonObject.addProperty("syncUserGuid", person.getSyncUserGuid());
        jsonObject.addProperty("updatedDate", updatedDate);
        jsonObject.addProperty("userGuid", person.getUserGuid());

        return jsonObject;
    }

    /**
     * Generates Person Device JSON
     * @param personDevice PersonDevice
     * @return JsonObject
     */
    public static JsonObject toJson(PersonDevice personDevice) {
        String enteredDate = "";
        String updatedDate = "";

        // Same two-date pattern as the other builders, with no zone switch.
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", AppConstants.defaultLocale);

        if (personDevice.getEnteredDate() > 0) {
            enteredDate = sdfDateTime.format(new Date(personDevice.getEnteredDate()));
        }

        if (personDevice.getUpdatedDate() > 0) {
            updatedDate = sdfDateTime.format(new Date(personDevice.getUpdatedDate()));
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("deleted", personDevice.getDeleted());
        jsonObject.addProperty("enteredDate", enteredDate);
        // The key "personDeviceGuid" is filled from getGuid(), so the JSON name differs from the
        // getter name. Renaming either side must keep this mapping.
        jsonObject.addProperty("personDeviceGuid", personDevice.getGuid());
        jsonObject.addProperty("modelName", personDevice.getModelName());
        jsonObject.addProperty("serialNumber", personDevice.getSerialNumber());
        jsonObject.addProperty("storageLocation", personDevice.getStorageLocation());
        jsonObject.addProperty("updatedDate", updatedDate);
        jsonObject.addProperty("userGuid", personDevice.getUserGuid());

        return jsonObject;
    }

    /**
     * Serializes a purchase record. Several keys carry an "iap" prefix and differ from the
     * getters: personToIapGuid comes from getPersonToPurchaseGuid, iapToken from getPurchaseToken,
     * iapSkuGuid from getSkuGuid, and iapStatusId from getStatusId. Only the entered and updated
     * dates are converted to strings, both in the default zone.
     */
    public static JsonObject toJson(PersonToPurchase personToPurchase) {
        String enteredDate = "";
        String updatedDate = "";

        SimpleDateFormat sdfDateTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", AppConstants.defaultLocale);

        if (personToPurchase.getEnteredDate() > 0) {
            enteredDate = sdfDateTime.format(new Date(personToPurchase.getEnteredDate()));
        }

        if (personToPurchase.getUpdatedDate() > 0) {
            updatedDate = sdfDateTime.format(new Date(personToPurchase.getUpdatedDate()));
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("deleted", personToPurchase.getDeleted());
        jsonObject.addProperty("enteredDate", enteredDate);
        jsonObject.addProperty("itemGuid", personToPurchase.getItemGuid());
        jsonObject.addProperty("itemName", personToPurchase.getItemName());
        jsonObject.addProperty("orderId", personToPurchase.getOrderId());
        jsonObject.addProperty("personToIapGuid", personToPurchase.getPersonToPurchaseGuid());
        jsonObject.addProperty("iapToken", personToPurchase.getPurchaseToken());
        jsonObject.addProperty("iapSkuGuid", personToPurchase.getSkuGuid());
        jsonObject.addProperty("iapStatusId", personToPurchase.getStatusId());
        jsonObject.addProperty("syncUserGuid", personToPurchase.getSyncUserGuid());
        jsonObject.addProperty("updatedDate", updatedDate);
        jsonObject.addProperty("userGuid", personToPurchase.getUserGuid());

        return jsonObject;
    }

    /**
     * The only builder with no timestamps and no formatter. Its four fields are copied straight
     * across, and isThumbnail goes in as whatever type isThumbnail() returns.
     */
    public static JsonObject toJson(PostMediaRequest postMediaRequest) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("filename", postMediaRequest.getFilename());
        jsonObject.addProperty("mediaGuid", postMediaRequest.getMediaGuid());
        jsonObject.addProperty("mediaTypeId", postMediaRequest.getMediaTypeId());
        jsonObject.addProperty("isThumbnail", postMediaRequest.isThumbnail());

        return jsonObject;
    }

    /**
     * Builds a redirect entry. The two bookkeeping dates are formatted in the default zone, and
     * the asset names, guid and restriction flag are copied as returned.
     */
    public static JsonObject toJson(Redirect redirect) {
        String enteredDate = "";
        String updatedDate = "";

        SimpleDateFormat sdfDateTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", AppConstants.defaultLocale);

        if (redirect.getEnteredDate() > 0) {
            enteredDate = sdfDateTime.format(new Date(redirect.getEnteredDate()));
        }

        if (redirect.getUpdatedDate() > 0) {
            updatedDate = sdfDateTime.format(new Date(redirect.getUpdatedDate()));
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("assetControllerName", redirect.getAssetControllerName());
        jsonObject.addProperty("assetGuid", redirect.getAssetGuid());
        jsonObject.addProperty("deleted", redirect.getDeleted());
        jsonObject.addProperty("enteredDate", enteredDate);
        jsonObject.addProperty("isRestricted", redirect.getIsRestricted());
        jsonObject.addProperty("redirectName", redirect.getRedirectName());
        jsonObject.addProperty("updatedDate", updatedDate);

        return jsonObject;
    }

    public static JsonObject toJson(TrackActivity trackActivity) {
        String enteredDate = "";
        String updatedDate = "";

        // Only enteredDate and updatedDate pass through this formatter, both in the default zone.
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", AppConstants.defaultLocale);

        if (trackActivity.getEnteredDate() > 0) {
            enteredDate = sdfDateTime.format(new Date(trackActivity.getEnteredDate()));
        }

        if (trackActivity.getUpdatedDate() > 0) {
            updatedDate = sdfDateTime.format(new Date(trackActivity.getUpdatedDate()));
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("activityId", trackActivity.getActivityId());
        jsonObject.addProperty("confidence", trackActivity.getConfidence());
        jsonObject.addProperty("deleted", trackActivity.getDeleted());
        jsonObject.addProperty("distance", trackActivity.getDistance());
        // startTime and endTime are written as the raw values the getters return, not as formatted
        // strings. Each is paired with its own zone field, unlike the bookkeeping dates.
        jsonObject.addProperty("endTime", trackActivity.getEndTime());
        jsonObject.addProperty("endTimeTimeZone", trackActivity.getEndTimeTimeZone());
        jsonObject.addProperty("enteredDate", enteredDate);
        jsonObject.addProperty("trackActivityGuid", trackActivity.getTrackActivityGuid());
        jsonObject.addProperty("trackGuid", trackActivity.getTrackGuid());
        jsonObject.addProperty("startTime", trackActivity.getStartTime());
        jsonObject.addProperty("startTimeTimeZone", trackActivity.getStartTimeTimeZone());
        jsonObject.addProperty("stepCount", trackActivity.getStepCount());
        jsonObject.addProperty("syncToFit", trackActivity.getSyncToFit());
        jsonObject.addProperty("updatedDate", updatedDate);

        return jsonObject;
    }

    public static JsonObject toJson(Track track) {
        String enteredDate = "";
        String updatedDate = "";

        SimpleDateFormat sdfDateTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", AppConstants.defaultLocale);

        if (track.getEnteredDate() > 0) {
            enteredDate = sdfDateTime.format(new Date(track.getEnteredDate()));
        }

        if (track.getUpdatedDate() > 0) {
            updatedDate = sdfDateTime.format(new Date(track.getUpdatedDate()));
        }

        // The object is created before the statistics block so that both the optional statistics
        // keys and the fixed keys below land in the same object.
        JsonObject jsonObject = new JsonObject();

        // When the track has no statistics, none of these keys is written at all: they are left
        // out, not set to zero or "". The receiver must accept either shape.
        if (track.getTripStatistics() != null) {
            jsonObject.addProperty("averageMovingSpeed", track.getTripStatistics().getAverageMovingSpeed());
            jsonObject.addProperty("averageSpeed", track.getTripStatistics().getAverageSpeed());
            jsonObject.addProperty("elevationGain", track.getTripStatistics().getTotalElevationGain());
            // Double.isInfinite is true for both positive and negative infinity, so either one
            // becomes 0. For example, a grade getter that returns Double.NEGATIVE_INFINITY yields
            // "maxGrade": 0. Under Gson's default settings, serializing a non-finite double
            // throws, so the zero keeps the object writable. NaN is not infinite and passes
            // through unchanged.
            jsonObject.addProperty(
                "maxGrade", Double.isInfinite(track.getTripStatistics().getMaxGrade()) ? 0 : track.getTripStatistics().getMaxGrade());
            jsonObject.addProperty(
                "minGrade", Double.isInfinite(track.getTripStatistics().getMinGrade()) ? 0 : track.getTripStatistics().getMinGrade());
            jsonObject.addProperty("maxElevation",
                Double.isInfinite(track.getTripStatistics().getMaxElevation()) ? 0 : track.getTripStatistics().getMaxElevation());
            // The key is the exact text "minElevantion", and the Waypoint builder uses the same
            // text. Both must match whatever name the receiver expects.
            jsonObject.addProperty("minElevantion",
                Double.isInfinite(track.getTripStatistics().getMinElevation()) ? 0 : track.getTripStatistics().getMinElevation());
            // The bounding box is mapped by side: top becomes maxLatitude, right becomes
            // maxLongitude, bottom becomes minLatitude, and left becomes minLongitude.
            jsonObject.addProperty("maxLatitude", track.getTripStatistics().getTop());
            jsonObject.addProperty("maxLongitude", track.getTripStatistics()
                .getRight());
            jsonObject.addProperty("minLatitude", track.getTripStatistics().getBottom());
            jsonObject.addProperty("minLongitude", track.getTripStatistics().getLeft());
            jsonObject.addProperty("maxSpeed", track.getTripStatistics().getMaxSpeed());
            jsonObject.addProperty("movingTime", track.getTripStatistics().getMovingTime());
            // startTime and stopTime are copied as the raw statistics values, each with a separate
            // zone key. Only enteredDate and updatedDate are formatted in this method.
            jsonObject.addProperty("startTime", track.getTripStatistics().getStartTime());
            jsonObject.addProperty("startTimeTimeZone", track.getTripStatistics().getStartTimeTimeZone());
            jsonObject.addProperty("stopTime", track.getTripStatistics().getStopTime());
            jsonObject.addProperty("stopTimeTimeZone", track.getTripStatistics().getStopTimeTimeZone());
            jsonObject.addProperty("totalDistance", track.getTripStatistics().getTotalDistance());
            jsonObject.addProperty("totalTime", track.getTripStatistics().getTotalTime());
        }

        // These keys are written whether or not statistics exist, so every track object carries
        // its guid, name, point ids and step count.
        jsonObject.addProperty("category", track.getCategory());
        jsonObject.addProperty("deleted", track.getDeleted());
        jsonObject.addProperty("trackDesc", track.getTrackDesc());
        jsonObject.addProperty("enteredDate", enteredDate);
        jsonObject.addProperty("trackName", track.getTrackName());
        jsonObject.addProperty("numPoints", track.getNumPoints());
        jsonObject.addProperty("startId", track.getStartId());
        jsonObject.addProperty("stepCount", track.getStepCount());
        jsonObject.addProperty("stopId", track.getStopId());
        jsonObject.addProperty("syncToFit", track.getSyncToFit());
        jsonObject.addProperty("trackGuid", track.getTrackGuid());
        jsonObject.addProperty("trackMediaGuid", track.getTrackMediaGuid());
        jsonObject.addProperty("tripToPersonGuid", track.getTripToPersonGuid());
        jsonObject.addProperty("typeId", track.getTypeId());
        jsonObject.addProperty("updatedDate", updatedDate);

        return jsonObject;
    }

    /**
     * Generates Track Weather JSON
     * @param trackWeather TrackWeather
     * @return JsonObject
     */
    public static JsonObject toJson(TrackWeather trackWeather) {
        String enteredDate = "";
        String updatedDate = "";
        String trackTime = "";
        String time = "";

        // Four dates share this formatter. The two UTC blocks come after the bookkeeping dates, so
        // enteredDate and updatedDate stay in the default zone.
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", AppConstants.defaultLocale);

        if (trackWeather.getEnteredDate() > 0) {
            enteredDate = sdfDateTime.format(new Date(trackWeather.getEnteredDate()));
        }

        if (trackWeather.getUpdatedDate() > 0) {
            updatedDate = sdfDateTime.format(new Date(trackWeather.getUpdatedDate()));
        }

        // The formatter is switched to UTC and never switched back. Any date formatted after this
        // point in the method would also be UTC, which is why these blocks come last.
        if (trackWeather.getTrackTime() > 0) {
            Date date = new Date(trackWeather.getTrackTime());
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            sdfDateTime.setTimeZone(timeZone);

            trackTime = sdfDateTime.format(date);
        }

        // This block sets UTC again itself, so "time" is in UTC even when trackTime was zero and
        // the block above was skipped.
        if (trackWeather.getTime() > 0) {
            Date date = new Date(trackWeather.getTime());
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            sdfDateTime.setTimeZone(timeZone);

            time = sdfDateTime.format(date);
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("apparentTemperature", trackWeather.getApparentTemperature());
        jsonObject.addProperty("cloudCover", trackWeather.getCloudCover());
        jsonObject.addProperty("deleted", trackWeather.getDeleted());
        jsonObject.addProperty("enteredDate", enteredDate);
        jsonObject.addProperty("hourlyIcon", trackWeather.getHourlyIcon());
        jsonObject.addProperty("hourlySummary", trackWeather.getHourlySummary());
        jsonObject.addProperty("humidity", trackWeather.getHumidity());
        jsonObject.addProperty("icon", trackWeather.getIcon());
        jsonObject.addProperty("precipType", trackWeather.getPrecipType());
        jsonObject.addProperty("summary", trackWeather.getSummary());
        jsonObject.addProperty("temperature", trackWeather.getTemperature());
        jsonObject.addProperty("trackGuid", trackWeather.getTrackGuid());
        jsonObject.addProperty("trackTime", trackTime);
        // The zone strings trackTimeTimeZone and timeZone are copied as returned. They are not
        // applied to the formatter, which always uses UTC for these two fields.
        jsonObject.addProperty("trackTimeTimeZone", trackWeather.getTrackTimeTimeZone());
        jsonObject.addProperty("trackWeatherGuid", trackWeather.getTrackWeatherGuid());
        jsonObject.addProperty("time", time);
        jsonObject.addProperty("timeZone", trackWeather.getTimeZone());
        jsonObject.addProperty("updatedDate", updatedDate);
        jsonObject.addProperty("windBearing", trackWeather.getWindBearing());
        jsonObject.addProperty("windSpeed", trackWeather.getWindSpeed());
        jsonObject.addProperty("visibility", trackWeather.getVisibility());

        return jsonObject;
    }

    /**
     * Generates Trip JSON
     * @param trip Trip
     * @return JsonObject
     */
    public static JsonObject toJson(Trip trip) {
        String enteredDate = "";
        String updatedDate = "";
        String startDate = "";
        String endDate = "";

        // The entered and updated dates are formatted first, in the default zone, before any UTC
        // switch below.
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", AppConstants.defaultLocale);

        if (trip.getEnteredDate() > 0) {
            enteredDate = sdfDateTime.format(new Date(trip.getEnteredDate()));
        }

        if (trip.getUpdatedDate() > 0) {
            updatedDate = sdfDateTime.format(new Date(trip.getUpdatedDate()));
        }

        // startDate and endDate are each written in UTC, and their zones are sent separately in
        // startDateTimeZone and endDateTimeZone. Each block sets the zone itself, so endDate is
        // UTC even when startDate is zero or less.
        if (trip.getStartDate() > 0) {
            Date date = new Date(trip.getStartDate());
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            sdfDateTime.setTimeZone(timeZone);

            startDate = sdfDateTime.format(date);
        }

        if (trip.getEndDate() > 0) {
            Date date = new Date(trip.getEndDate());
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            sdfDateTime.setTimeZone(timeZone);

            endDate = sdfDateTime.format(date);
        }

        // Location, description, name and the guids are copied without checks.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("deleted", trip.getDeleted());
        jsonObject.addProperty("endDate", endDate);
        jsonObject.addProperty("endDateTimeZone", trip.getEndDateTimeZone());
        jsonObject.addProperty("enteredDate", enteredDate);
        jsonObject.addProperty("location", trip.getLocation());
        jsonObject.addProperty("mediaGuid", trip.getMediaGuid());
        jsonObject.addProperty("ownerUserGuid", trip.getOwnerUserGuid());
        jsonObject.addProperty("startDate", startDate);
        jsonObject.addProperty("startDateTimeZone", trip.getStartDateTimeZone());
        jsonObject.addProperty("tripDesc", trip.getTripDesc());
        jsonObject.addProperty("tripGuid", trip.getTripGuid());
        jsonObject.addProperty("tripName", trip.getTripName());
        jsonObject.addProperty("updatedDate", updatedDate);

        return jsonObject;
    }

    /**
     * Generates Trip To Person JSON
     * @param tripToPerson TripToPerson
     * @return JsonObject
     */
    public static JsonObject toJson(TripToPerson tripToPerson) {
        String enteredDate = "";
        String updatedDate = "";
        String passStartDate = "";

        // This formatter is never switched to UTC, so all three dates here use the default zone.
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", AppConstants.defaultLocale);

        if (tripToPerson.getEnteredDate() > 0) {
            enteredDate = sdfDateTime.format(new Date(tripToPerson.getEnteredDate()));
        }

        if (tripToPerson.getUpdatedDate() > 0) {
            updatedDate = sdfDateTime.format(new Date(tripToPerson.getUpdatedDate()));
        }

        // passStartDate is formatted in local time, unlike the Trip builder's startDate, which is
        // UTC. A receiver comparing the two must allow for the difference.
        if (tripToPerson.getPassStartDate() > 0) {
            passStartDate = sdfDateTime.format(new Date(tripToPerson.getPassStartDate()));
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("deleted", tripToPerson.getDeleted());
        jsonObject.addProperty("enteredDate", enteredDate);
        jsonObject.addProperty("passStartDate", passStartDate);
        jsonObject.addProperty("tripGuid", tripToPerson.getTripGuid());
        jsonObject.addProperty("tripToPersonGuid", tripToPerson.getTripToPersonGuid());
        jsonObject.addProperty("typeId", tripToPerson.getTypeId());
        jsonObject.addProperty("userGuid", tripToPerson.getUserGuid());
        jsonObject.addProperty("updatedDate", updatedDate);

        return jsonObject;
    }

    /**
     * Generates Waypoint JSON
     * @param waypoint Waypoint
     * @return JsonObject
     */
    public static JsonObject toJson(Waypoint waypoint) {
        // Waypoints have no enteredDate. Only updatedDate is converted, in the default zone.
        String updatedDate = "";

        SimpleDateFormat sdfDateTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", AppConstants.defaultLocale);

        if (waypoint.getUpdatedDate() > 0) {
            updatedDate = sdfDateTime.format(new Date(waypoint.getUpdatedDate()));
        }

        JsonObject jsonObject = new JsonObject();

        // Same optional statistics block as the Track builder, with the same replacement of
        // infinite grades and elevations by 0. Its keys are left out entirely when the statistics
        // object is null.
        if (waypoint.getTripStatistics() != null) {
            jsonObject.addProperty("averageMovingSpeed", waypoint.getTripStatistics().getAverageMovingSpeed());
            jsonObject.addProperty("averageSpeed", waypoint.getTripStatistics().getAverageSpeed());
            jsonObject.addProperty("elevationGain", waypoint.getTripStatistics().getTotalElevationGain());
            jsonObject.addProperty(
                "maxGrade", Double.isInfinite(waypoint.getTripStatistics().getMaxGrade()) ? 0 : waypoint.getTripStatistics().getMaxGrade());
            jsonObject.addProperty(
                "minGrade", Double.isInfinite(waypoint.getTripStatistics().getMinGrade()) ? 0 : waypoint.getTripStatistics().getMinGrade());
            jsonObject.addProperty("maxElevation",
                Double.isInfinite(waypoint.getTripStatistics().getMaxElevation()) ? 0 : waypoint.getTripStatistics().getMaxElevation());
            jsonObject.addProperty("minElevantion",
                Double.isInfinite(waypoint.getTripStatistics().getMinElevation()) ? 0 : waypoint.getTripStatistics().getMinElevation());
            jsonObject.addProperty("maxLatitude", waypoint.getTripStatistics().getTop());
            jsonObject.addProperty("maxLongitude", waypoint.getTripStatistics().getRight());
            jsonObject.addProperty("minLatitude", waypoint.getTripStatistics().getBottom());
            jsonObject.addProperty("minLongitude", waypoint.getTripStatistics().getLeft());
            jsonObject.addProperty("maxSpeed", waypoint.getTripStatistics().getMaxSpeed());
            jsonObject.addProperty("movingTime", waypoint.getTripStatistics().getMovingTime());
            jsonObject.addProperty("startTime", waypoint.getTripStatistics().getStartTime());
            jsonObject.addProperty("startTimeTimeZone", waypoint.getTripStatistics().getStartTimeTimeZone());
            jsonObject.addProperty("stopTime", waypoint.getTripStatistics().getStopTime());
            jsonObject.addProperty("stopTimeTimeZone", waypoint.getTripStatistics().getStopTimeTimeZone());
            jsonObject.addProperty("totalDistance", waypoint.getTripStatistics().getTotalDistance());
            jsonObject.addProperty("totalTime", waypoint.getTripStatistics().getTotalTime());
        }

        // The location keys are also left out when there is no location. The altitude getter feeds
        // the key "elevation", and time goes in as the raw value from getTime(), not as a
        // formatted string.
        if (waypoint.getLocation() != null) {
            jsonObject.addProperty("accuracy", waypoint.getLocation().getAccuracy());
            jsonObject.addProperty("elevation", waypoint.getLocation().getAltitude());
            jsonObject.addProperty("bearing", waypoint.getLocation().getBearing());
            jsonObject.addProperty("latitude", waypoint.getLocation().getLatitude());
            jsonObject.addProperty("longitude", waypoint.getLocation().getLongitude());
            jsonObject.addProperty("speed", waypoint.getLocation().getSpeed());
            jsonObject.addProperty("time", waypoint.getLocation().getTime());
        }

        jsonObject.addProperty("duration", waypoint.getDuration());
        jsonObject.addProperty("length", waypoint.getLength());
        jsonObject.addProperty("mediaGuid", waypoint.getMediaGuid());
        jsonObject.addProperty("startId", waypoint.getStartId());
        jsonObject.addProperty("stopId", waypoint.getStopId());
        jsonObject.addProperty("trackGuid", waypoint.getTrackGuid());
        // The type is sent as its enum ordinal: the first constant gives 0, the second gives 1,
        // and so on. Reordering or inserting enum constants changes the numbers sent. getType()
        // must not return null here, or ordinal() throws a NullPointerException.
        jsonObject.addProperty("type", waypoint.getType().ordinal());
        jsonObject.addProperty("updatedDate", updatedDate);
        // waypointDesc and waypointName are filled from getDescription and getName, so the key
        // names differ from the getters.
        jsonObject.addProperty("waypointDesc", waypoint.getDescription());
        jsonObject.addProperty("waypointGuid", waypoint.getWaypointGuid());
        jsonObject.addProperty("waypointName", waypoint.getName());

        return jsonObject;
    }
}
