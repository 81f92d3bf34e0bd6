/*
 * Holds app-wide constants: a storage root under external storage, a captured default locale,
 * three parallel color palettes, and enums that pair each constant with a fixed id, key or string
 * exposed through getValue. Callers work with those values rather than ordinals, so the numbers
 * and strings, not the declaration order, are what must stay stable. The storage directory enum
 * builds every path from the root directory. The three color arrays share one index, so a single
 * palette slot yields a matching opaque shade and two translucent shades.
 */
package edu.evralix.android.apps.traveler.util;

import android.graphics.Color;
import android.os.Environment;

import java.util.Locale;

/**
 * This is the class to store any application constants.
 */
public class AppConstants {
  /**
   * Computed once when the class is initialized. Every StorageDir path is built from it, so they
   * all share this root and do not follow later changes to external storage.
   */
  public static final String appDirectory = Environment.getExternalStorageDirectory().getPath() + "/traveler";

  /**
   * Captured once at class initialization, so later changes to the process default locale are not
   * reflected here. DateTimeUtils formatters that pass this field keep using the captured value.
   */
  public static final Locale defaultLocale = Locale.getDefault();

  /**
   * Nine opaque colors, since Color.rgb sets alpha to 255. Index i here, in faintColors and in
   * mediumColors names the same hue, so the three arrays must keep the same length and order.
   */
  public static final int solidColors[] = new int[] {
          Color.rgb(129, 199, 132),
          Color.rgb(77, 182, 172),
          Color.rgb(255, 213, 79),
          Color.rgb(255, 138, 101),
          Color.rgb(79, 195, 247),
          Color.rgb(186, 104, 200),
          Color.rgb(100, 181, 246),
          Color.rgb(149, 117, 205),
          Color.rgb(121, 134, 203)
  };

  /**
   * Same nine RGB values with alpha 55 of 255, about 22% opacity.
   */
  public static final int faintColors[] = new int[] {
          Color.argb(55, 129, 199, 132),
          Color.argb(55, 77, 182, 172),
          Color.argb(55, 255, 213, 79),
          Color.argb(55, 255, 138, 101),
          Color.argb(55, 79, 195, 247),
          Color.argb(55, 186, 104, 200),
          Color.argb(55, 100, 181, 246),
          Color.argb(55, 149, 117, 205),
          Color.argb(55, 121, 134, 203)
  };

  /**
   * Same nine RGB values with alpha 102 of 255, which is 40% opacity, between the faint and solid
   * sets.
   */
  public static final int mediumColors[] = new int[] {
          Color.argb(102, 129, 199, 132),
          Color.argb(102, 77, 182, 172),
          Color.argb(102, 255, 213, 79),
          Color.argb(102, 255, 138, 101),
          Color.argb(102, 79, 195, 247),
          Color.argb(102, 186, 104, 200),
          Color.argb(102, 100, 181, 246),
          Color.argb(102, 149, 117, 205),
          Color.argb(102, 121, 134, 203)
  };

  /**
   * Each constant carries a fixed identifier string returned by getValue. Code that compares
   * against stored or received ids must use that string, not name() or ordinal().
   */
  public enum TourType2 {
    ABOUT("3f907566-81c8-4e12-8588-377301bca6e3"),
    BEST_INDIANA("9aeb797a-694d-45aa-ab56-5e2bff1bcd0c"),
    CYCLE_PUB_TOURS("ab333210-f743-4bc1-aeb6-b87616fa7acd"),
    CYCLE_ROUND_TOURS("19857e20-c6f9-466e-98f4-2a74e56af2a4"),
    DISCOUNTS("7e333caa-d4d7-4919-ae96-9442befe4b99"),
    ECRUISER_TOURS("d8928036-58a8-4751-9057-6610282e554f"),
    ELECTRIC_BIKE_TOURS("ce26a612-0b43-4725-9e7e-b61baf54eeda"),
    EVENT("9f322aaf-26cc-4dea-a07e-7a671230f39f"),
    EVENTS("bf0dbd9e-d3a3-4f9f-adda-6f0eef822ba9"),
    FEATURE("81621755-905e-4bc9-8b19-e77128bd88e9"),
    FOOD_DRINK("8c730409-ce30-4234-b1be-754e71411a08"),
    HELICOPTER_TOURS("8c251cac-c4ff-4a02-bc1e-4786b1853ddc"),
    LODGING("d9b1e0b0-bd79-41fc-8a54-a268c893708c"),
    NEARBY("be5e444a-96dd-4ada-bb7c-5da15c4291b3"),
    ORGANIZATION_TABS("b76cfd8a-b79c-4a10-8960-c0b30cfb9b2a"),
    PARTNER("591d9f2f-ccdc-4004-a49a-90fd111d2e18"),
    PLACE("04061902-1b35-41d7-8c9c-979342843911"),
    SEGWAY_TOURS("de3a84a4-51d7-4be3-a01f-ad4d89cd7d23"),
    THINGS_TO_DO("4aa347db-adbb-4204-81da-accde68e5bbb"),
    TOUR("3f8cd02f-4a52-45ab-b01f-b642b1edc697"),
    TOP_LEVEL_CATEGORIES("8065703f-8773-4ad0-80b6-a5c9093f432b"),
    TOP_THINGS_TO_DO("5e60f3d4-e39b-4734-be9c-c8bd8596fa74"),
    TOP_TRIP_IDEAS("4d7fdeb9-f699-4076-ab8d-7db59f69c8f0"),
    TRIP_IDEA("fe802a56-59a0-4b53-a5bc-e54695bb0717");

    private final String tourType;

     TourType2(String type) {
      this.tourType = type;
    }

    public String getValue() {
      return tourType;
    }
  }

  /**
   * Same pattern as TourType2: each category has a fixed identifier string, read through getValue.
   */
  public enum TourCategory2 {
    ART("f7babaf9-89e5-43e6-afb3-1c3d4b4cbd3e"),
    BANK("8ba341fb-c962-4804-acda-7e6c700c4897"),
    EDUCATION("6c725c5a-95b5-4b83-94a0-2d643406872c"),
    GYM("7fbdf5a5-93d6-4222-92ee-f19aa3fb5606"),
    HOTEL("c9844a79-be4c-4fdc-a4cb-e9dc7a5ecd1a"),
    JEWELER("a14977a2-7e2a-4d54-bf72-f0b722c11319"),
    MUSEUM("efbe6d3a-08c7-4657-97d8-16afc9a2e7c1"),
    MUSIC("74d34f9f-5519-49f2-b4ad-bbcc6a6e1df2"),
    PARK("ef7630ff-1436-41a5-a2d6-59d5e93057c0"),
    PARKING("7f093f17-9afa-41e9-a8ec-0fcc66bc87f4"),
    PROFESSIONAL("b00e4947-af2a-41f6-b834-4175de880d71"),
    PUB("c39ff067-1cce-46b2-ae9d-f4bf5a71b1dc"),
    SHOPPING("6dad08b9-5513-43b1-a191-28e38d32f8f2"),
    SOUP("9db9a311-0d40-4a76-81f6-ee831d6013f3"),
    THEATER("56940425-6240-4fbb-b41e-2c252958a87a");

    private final String tourCategory;

    TourCategory2(String category) {
      this.tourCategory = category;
    }

    public String getValue() {
      return tourCategory;
    }
  }

  /**
   * Numeric ids come from getValue and are not in declaration order. They are not unique either:
   * EXIF and PREVIEW_MEDIA both carry 25, so mapping a stored number back to a constant cannot
   * tell those two apart.
   */
  public enum RecordType {
    EXIF(25),
    LOCAL_SYNC(22),
    MEDIA(2),
    MEDIA_TO_TRIP_PERSON(3),
    NOTIFICATION(4),
    PERSON(5),
    PERSON_DEVICE(23),
    PERSON_TO_PURCHASE(21),
    PREVIEW_MEDIA(25),
    PREVIEW_TRACK(26),
    PREVIEW_TRACK_POINT(27),
    PREVIEW_TRIP(28),
    SHARED_TRACK(6),
    TRACK_POINTS(7),
    TRACKS(8),
    TRACK_ACTIVITY(13),
    TRACK_WEATHER(24),
    TRIP(9),
    TRIP_TO_PERSON(10),
    WAYPOINTS(12);

    private final int id;

    RecordType(int type) {
      this.id = type;
    }

    public int getValue() {
      return id;
    }
  }

  /**
   * Ids happen to equal ordinal() here. Reading getValue keeps the number independent of any later
   * reordering of the constants.
   */
  public enum TaskStatus {
    NOT_STARTED(0),
    DONE(1),
    IN_PROGRESS(2),
    ERROR(3);

    private final int id;

    TaskStatus(int id) {
      this.id = id;
    }

    public int getValue() {
      return id;
    }
  }

  public enum StylusType {
    S_PEN(1);

    private final int id;

      StylusType(int id) {
      this.id = id;
    }

    public int getValue() {
      return id;
    }
  }

  /**
   * getValue returns a long. OK and NO_CONTENT carry the HTTP status numbers 200 and 204, while
   * the other four constants use the small codes 1 to 4.
   */
  public enum ResponseCode {
    OK(200),
    NO_CONTENT(204),
    PENDING(1),
    COMPLETED(2),
    REFUNDED(3),
    FAILED(4);

    private final long id;

    ResponseCode(long responseCode) {
      this.id = responseCode;
    }

    public long getValue() {
      return id;
    }
  }

  /**
   * Screen ids.
   */
  public enum ScreenId {
    /**
     * Ids skip several numbers and do not follow declaration order, so always look them up through
     * getValue.
     */
    MediaActivity(6),
    MediaAddIncomingActivity(33),
    NoteEditFragment(24),
    NotificationUtils(9),
    PathActivity(7),
    PathEditActivity(36),
    PhotoAddActivity(13),
    PhotoEditFragment(14),
    SearchResultsActivity(16),
    SettingsActivity(18),
    SketchEditActivity(19),
    SketchViewFragment(23),
    StopRecording(15),
    TourEventListFragment(30),
    TourFeatureListFragment(28),
    TourOrganizationActivity(26),
    TourOrganizationListActivity(25),
    TourMapActivity(29),
    TourPlaceInfoFragment(27),
    TourPlaceListFragment(31),
    TourPlaceMapFragment(32),
    TourWelcomeActivity(35),
    TripActivity(5),
    TripEditActivity(22),
    TripListActivity(21),
    TripMultiPaneActivity(1),
    WelcomeActivity(34);

    private final int id;

    ScreenId(int screenId) {
      this.id = screenId;
    }

    public int getValue() {
      return id;
    }
  }

  public enum PurchaseState {
    PURCHASED(0),
    CANCELED(1),
    REFUNDED(2);

    private final int id;

    PurchaseState(int id) {
      this.id = id;
    }

    public int getValue() {
      return id;
    }
  }

  /**
   * Each job has a numeric id and a lowercase string key. Ids are not unique: JOIN_TRIP and
   * SHARED_MEDIA both use 80, so the id alone does not identify a job, while the key from
   * getString does.
   */
  public enum JobType {
    FIT_SYNC(40, "fit_sync"),
    GEOFENCE(50, "geofence"),
    JOIN_TRIP(80, "join_trip"),
    IMPORT_CAMERA(20, "import_camera"),
    SHARED_MEDIA(80, "shared_media"),
    SYNC_DATA(30, "sync_data"),
    PATH_MEDIA_OPTIONS(70, "path_media_options"),
    PATH_RECORDING(60, "path_recording");

    private final int id;
    /**
     * Separate from Enum.name(): getString returns this lowercase key, for example fit_sync for
     * FIT_SYNC.
     */
    private final String name;

    JobType(int id, String name) {
      this.id = id;
      this.name = name;
    }

    public int getValue() {
      return id;
    }
    public String getString() {
      return name;
    }
  }

  public enum MimeType {
    AUDIO("audio/3gpp"),
    DATABASE("application/x-sqlite3"),
    FOLDER("application/vnd.google-apps.folder"),
    GEO_JSON("application/vnd.geo+json"),
    HTML("text/html"),
    IMAGE("image/*"),
    IMAGE_PNG("image/png"),
    IMAGE_JPG("image/jpeg"),
    JSON("application/json"),
    KMZ("application/vnd.google-earth.kmz"),
    SPD("application/octet-stream"),
    TEXT("text/plain"),
    VIDEO("video/3gpp"),
    ZIP("application/x-zip-compressed");

    private final String mimeType;

    MimeType(String mimeString) {
      mimeType = mimeString;
    }

    public String getValue() {
      return mimeType;
    }
  }

  /**
   * Package-private, so only code in this package can use it. Every path is appDirectory plus a
   * subfolder and ends with a slash, so a file name can be appended directly, as in
   * PHOTO.getValue() + name.
   */
  enum StorageDir {
    AUDIO(appDirectory + "/audio/"),
    AUDIO_NOTE(appDirectory + "/audionote/"),
    BACKUP(appDirectory + "/backup/"),
    DOWNLOAD(appDirectory + "/download/"),
    LOG(appDirectory + "/log/"),
    IMPORT(appDirectory + "/import/"),
    PHOTO(appDirectory + "/photos/"),
    RESOURCEDATA(appDirectory + "/resources/"),
    SKETCH(appDirectory + "/sketches/"),
    SYNC(appDirectory + "/sync/"),
    TEXT_NOTE(appDirectory + "/notes/"),
    THUMBNAIL(appDirectory + "/thumbnails/"),
    TRACK(appDirectory + "/tracks/"),
    VIDEO(appDirectory + "/video/");

    public final String path;

    StorageDir(String path) {
      this.path = path;
    }

    public String getValue() {
      return path;
    }
  }

  /**
   * Ids fall in two ranges, 1 to 21 with gaps and 100 to 110, and getValue returns them as a long.
   */
  public enum ResourceType {
    OWNER(1),
    TRAVELER(2),
    TRIP_PHOTO(3),
    AUDIO(4),
    VIDEO(5),
    TEXT_NOTE(6),
    SKETCH(7),
    PHOTO(8),
    PATH_PHOTO(9),
    MAP_MARKER(10),
    SHARED_MEDIA(11),
    MEDIA(13),
    PLACE(14),
    PATH_PREVIEW(15),
    IAP_CLOUD_SYNC(16),
    JOIN_TRIP(17),
    RATE_APP(18),
    AUDIO_NOTE(19),
    TEMP_TOUR_MARKER(21),
    RESOURCE(100),
    THUMBNAIL(101),
    BACKUP(102),
    LOG(103),
    TRACK(104),
    DOWNLOAD(105),
    IMPORT(106),
    SYNC(107),
    TRIP(108),
    DWNTWN_TOUR(109),
    TOUR_PLACE(110);

    private final long id;

    ResourceType(long type) {
      this.id = type;
    }

    public long getValue() {
      return id;
    }
  }

  /**
   * Each extension includes its leading dot, and EMPTY is the empty string, so appending it leaves
   * a name unchanged. AUDIO and VIDEO share .3gp, so the extension alone does not tell those media
   * apart.
   */
  public enum FileExtension {
    AUDIO(".3gp"),
    DB(".db"),
    EMPTY(""),
    JPG(".jpg"),
    PNG(".png"),
    SPD(".spd"),
    TXT(".txt"),
    VIDEO(".3gp"),
    ZIP(".zip");

    public final String ext;

    FileExtension(String fileExt) {
      ext = fileExt;
    }

    public String getValue() {
      return ext;
    }
  }

  /**
   * Declaration order does not match the values, which run from TRIP_LIST at 1 to
   * TOUR_EXPLORE_ORGANIZATION_ADVANCED at 5. Because ordinal() and getValue() differ, use
   * getValue.
   */
  public enum ViewMode {
    TOUR_EXPLORE (3),
    TOUR_EXPLORE_ORGANIZATION (4),
    TOUR_EXPLORE_ORGANIZATION_ADVANCED (5),
    TRIP_INFO (2),
    TRIP_LIST (1);

    private final int value;

    ViewMode(int val) {
      this.value = val;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * Each value doubles the previous one: 50000 for NEARBY, then 100000, 200000 and 400000 for
   * MORE.
   */
  public enum SearchRadius {
    NEARBY (50000L),
    ONE_HOUR (100000L),
    TWO_HOURS (200000L),
    MORE (400000L);

    private final long value;

    SearchRadius(long radius) {
      this.value = radius;
    }

    public long getValue() {
      return value;
    }
  }

  /**
   * Package-private. Each key is the constant name in lowercase with underscores turned into
   * hyphens, for example clear-day for CLEAR_DAY.
   */
  enum WeatherIcon {
    CLEAR_DAY("clear-day"),
    CLEAR_NIGHT("clear-night"),
    CLOUDY("cloudy"),
    DEFAULT("default"),
    FOG("fog"),
    HAIL("hail"),
    PARTLY_CLOUDY_DAY("partly-cloudy-day"),
    PARTLY_CLOUDY_NIGHT("partly-cloudy-night"),
    RAIN("rain"),
    SNOW("snow"),
    SLEET("sleet"),
    THUNDERSTORM("thunderstorm"),
    WIND("wind");

    public final String icon;

    WeatherIcon(String name) {
      this.icon = name;
    }

    public String getValue() {
      return icon;
    }
  }

  /**
   * No values are attached, so name() gives the method text, for example GET.
   */
  public enum HttpMethod {
    DELETE,
    GET,
    POST,
    PUT
  }

  /**
   * No values are attached, so only identity and ordinal() distinguish these constants.
   */
  public enum ListItemType {
    FILE,
    FIT_STATS_LIST,
    FIT_STATS_HEADER,
    IAP_SKU,
    ITEM,
    MEDIA_HEADER,
    MEDIA_LIST,
    NOTIFICATION_LIST,
    PATH_OPTION,
    SEARCH_RESULT,
    SEARCH_RESULT_HEADER,
    TOUR_CATEGORY,
    TRACK_LIST,
    TRAVELER_LIST,
    TRIP_LIST,
    TYPE_LIST
  }

  /**
   * Each string equals the constant's name, so getValue(), name() and the public action field all
   * give the same text.
   */
  public enum Action {
    JOIN_TRIP("JOIN_TRIP"),
    JOIN_TRIP_ERROR("JOIN_TRIP_ERROR"),
    JOIN_TRIP_EXISTING("JOIN_TRIP_EXISTING"),
    LOAD_MEDIA("LOAD_MEDIA"),
    LOGIN("LOGIN"),
    LOGOUT("LOGOUT"),
    MEDIA_QUICK_CAMERA("MEDIA_QUICK_CAMERA"),
    NEW_MEDIA("NEW_MEDIA"),
    SHARE_TRIP("SHARE_TRIP"),
    SHARED_MEDIA("SHARED_MEDIA"),
    SYNC_MEDIA_NOW("SYNC_MEDIA_NOW"),
    SYNC_NOW("SYNC_NOW"),
    SYNC_PREVIEW("SYNC_PREVIEW"),
    SYNC_STATS_NOW("SYNC_STATS_NOW"),
    SYNC_TRIP_DEVICE("SYNC_TRIP_DEVICE"),
    TRAVELER_PASS("TRAVELER_PASS");

    public final String action;

    Action(String actionStr) {
      this.action = actionStr;
    }

    public String getValue() {
      return action;
    }
  }
}
