/*
 * Calls one REST backend over OkHttp and turns its JSON replies into the app's model objects with
 * Gson. Each instance takes its endpoint path, bearer token, path, query and header values and an
 * optional JSON body or file from a constructor. execute builds the URL through newUrl, sends the
 * request synchronously and hands back the reply body as a stream. Each get method and
 * requestPersonToPurchase calls execute, parses that stream with Gson, and returns null after
 * logging any failure. uploadMedia and uploadFile send multipart bodies instead and throw on
 * failure. When no OkHttpClient is passed in, the first call that needs one builds it and stores
 * it in the field, so its timeouts stay with the instance.
 */
package edu.evralix.android.apps.traveler.parser;

import android.content.ContentValues;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import edu.evralix.android.apps.traveler.objects.Device;
import edu.evralix.android.apps.traveler.objects.Exif;
import edu.evralix.android.apps.traveler.objects.LocalSync;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Notification;
import edu.evralix.android.apps.traveler.objects.Person;
import edu.evralix.android.apps.traveler.objects.PersonDevice;
import edu.evralix.android.apps.traveler.objects.PersonToPurchase;
import edu.evralix.android.apps.traveler.objects.Tour;
import edu.evralix.android.apps.traveler.objects.TourCategory;
import edu.evralix.android.apps.traveler.objects.TourEvent;
import edu.evralix.android.apps.traveler.objects.TourOrganization;
import edu.evralix.android.apps.traveler.objects.TourOrganizationToItem;
import edu.evralix.android.apps.traveler.objects.TourPlace;
import edu.evralix.android.apps.traveler.objects.TourType;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TrackActivity;
import edu.evralix.android.apps.traveler.objects.TrackPoint;
import edu.evralix.android.apps.traveler.objects.TrackWeather;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.objects.Waypoint;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiClient {
    /**
     * Host used by execute and by both upload methods; newUrl ignores it whenever the
     * traveler.server property is set.
     */
    private static final String apiUrl = "api.tripservice.example";

    /**
     * The server setting, read once: the system property "traveler.server" (scheme://host:port)
     * points the backend and the other web APIs at one server, for runs and tests on this machine.
     * Unset, each keeps its own https host.
     */
    private static final HttpUrl server = HttpUrl.parse(System.getProperty("traveler.server", ""));

    /**
     * Returns only the start of a URL, a scheme and host plus, for the server setting, its port;
     * callers add the path and query. With the property set, every host passed in is ignored, and
     * any path inside the property value is dropped, because only its scheme, host and port are
     * copied. For example, an http value on port 8080 turns newUrl(apiUrl) into that http host on
     * port 8080.
     */
    public static HttpUrl.Builder newUrl(String host) {
        return server != null ? new HttpUrl.Builder().scheme(server.scheme()).host(server.host()).port(server.port())
                : new HttpUrl.Builder().scheme("https").host(host);
    }

    /**
     * Null when a constructor without a client is used. execute, uploadMedia and uploadFile each
     * build a client on demand with their own timeouts and store it here, so whichever of them
     * runs first fixes the timeouts for later calls on the same instance.
     */
    private OkHttpClient httpClient;
    /**
     * Slash-separated path appended after the host; execute and uploadFile rewrite this field in
     * place when pathParams are set.
     */
    private String endpoint;
    /**
     * Extra request headers, added only by execute after the Authorization header; both upload
     * methods leave them out.
     */
    private ContentValues headers = null;
    /**
     * Query values, read only by execute, where each value is turned into text with toString and
     * partly percent-encoded by hand.
     */
    private ContentValues queryParams = null;
    /**
     * Placeholder-to-value pairs: each key is replaced as literal text, at every place it occurs,
     * inside endpoint.
     */
    private ContentValues pathParams = null;
    /**
     * Local path of the file to upload; it is opened only when the multipart body is written.
     */
    private String filePath = null;
    /**
     * Used as the filename of the uploaded part, not as its form field name, which the upload
     * methods fix themselves.
     */
    private String fileFieldName = null;
    /**
     * Sent in the Authorization header of every request as "Bearer " followed by this value.
     */
    private String loginGuid = null;
    private String textBody = null;

    /**
     * Body for execute's POST, PUT and DELETE requests and the mediaRequest part in uploadMedia; a
     * GET request never carries it.
     */
    private JsonObject jsonBody = null;
    /**
     * Content type of the JSON body in execute; the file-upload constructors replace it with the
     * file's own type, which the upload methods then use for the file part.
     */
    private MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

    /**
     * Query-only call over a client the caller supplies; headers, path values and body stay null.
     */
    public ApiClient(OkHttpClient httpClient, String endpoint, String loginGuid, ContentValues queryParams) {
        this.httpClient = httpClient;

        this.endpoint = endpoint;
        this.loginGuid = loginGuid;
        this.queryParams = queryParams;
    }

    public ApiClient(OkHttpClient httpClient, String endpoint, String loginGuid, ContentValues headers, ContentValues pathParams, ContentValues queryParams) {
        this.endpoint = endpoint;
        this.loginGuid = loginGuid;
        this.headers = headers;
        this.pathParams = pathParams;
        this.queryParams = queryParams;
        this.httpClient = httpClient;
    }

    public ApiClient(OkHttpClient httpClient, String endpoint, ContentValues pathParams, ContentValues queryParams) {
        this.httpClient = httpClient;

        this.endpoint = endpoint;
        this.pathParams = pathParams;
        this.queryParams = queryParams;
    }

    /**
     * Without a client, execute builds one on first use with its 3- and 5-minute timeouts.
     */
    public ApiClient(String endpoint, String loginGuid, ContentValues queryParams) {
        this.endpoint = endpoint;
        this.loginGuid = loginGuid;
        this.queryParams = queryParams;
    }

    public ApiClient(String endpoint, String loginGuid, ContentValues pathParams, ContentValues queryParams) {
        this.endpoint = endpoint;
        this.loginGuid = loginGuid;
        this.pathParams = pathParams;
        this.queryParams = queryParams;
    }

    public ApiClient(String endpoint, String loginGuid, JsonObject jsonBody) {
        this.endpoint = endpoint;
        this.loginGuid = loginGuid;
        this.jsonBody = jsonBody;
    }

    /**
     * Set up for uploadFile: path values fill the endpoint's placeholders, and mediaType describes
     * the file rather than a JSON body.
     */
    public ApiClient(OkHttpClient httpClient, String endpoint, String loginGuid, ContentValues pathParams,
                     String fileFieldName, String filePath, MediaType mediaType) {
        this.httpClient = httpClient;

        this.endpoint = endpoint;
        this.loginGuid = loginGuid;
        this.pathParams = pathParams;
        this.fileFieldName = fileFieldName;
        this.filePath = filePath;
        this.mediaType = mediaType;
    }

    public ApiClient(String endpoint, ContentValues queryParams) {
        this.endpoint = endpoint;
        this.queryParams = queryParams;
    }

    public ApiClient(OkHttpClient httpClient, String endpoint, String loginGuid, ContentValues headers, JsonObject jsonBody) {
        this.httpClient = httpClient;

        this.endpoint = endpoint;
        this.loginGuid = loginGuid;
        this.headers = headers;
        this.jsonBody = jsonBody;
    }

    public ApiClient(OkHttpClient httpClient, String endpoint, String loginGuid, JsonObject jsonBody) {
        this.httpClient = httpClient;

        this.endpoint = endpoint;
        this.loginGuid = loginGuid;
        this.jsonBody = jsonBody;
    }

    public ApiClient(String endpoint, String loginGuid) {
        this.endpoint = endpoint;
        this.loginGuid = loginGuid;
    }

    /**
     * Set up for uploadMedia: jsonBody becomes the mediaRequest form field and filePath the file
     * part. Both must be non-null, or building the body throws a NullPointerException, which the
     * upload's catch does not wrap.
     */
    public ApiClient(OkHttpClient httpClient, String endpoint, String loginGuid, JsonObject jsonBody, String fileFieldName,
                     String filePath, MediaType mediaType) {
        this.httpClient = httpClient;

        this.endpoint = endpoint;
        this.jsonBody = jsonBody;
        this.loginGuid = loginGuid;
        this.fileFieldName = fileFieldName;
        this.filePath = filePath;
        this.mediaType = mediaType;
    }

    public ApiClient(String endpoint, JsonObject jsonBody) {
        this.endpoint = endpoint;
        this.jsonBody = jsonBody;
    }

    /**
     * Runs a GET and reads one Device object from the reply. Any exception on the way is printed
     * and logged, and the method returns null: a network error, a non-success status that execute
     * turns into a RuntimeException, or malformed JSON. An empty body also yields null. The other
     * single-object getters take the same steps for their own types.
     */
    public Device getDevice() {
        Device obj = null;
        try {
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            // The body is decoded as UTF-8 whatever charset the server declares.
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            // A default Gson: fields are matched to JSON keys by name, and keys with no matching
            // field are skipped.
            Gson gson = new GsonBuilder().create();

            obj = gson.fromJson(jr, Device.class);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return obj;
    }

    /**
     * Reads a JSON array of Exif objects; each list getter below repeats these steps for its own
     * type and returns null on any failure.
     */
    public List<Exif> getExifs() {
        List<Exif> objs = null;
        try {
            // The anonymous subclass keeps the generic type at run time. Gson fills an ArrayList
            // for a Collection type, which is why the result fits in a List variable.
            Type listType = new TypeToken<Collection<Exif>>() {
            }.getType();
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            Gson gson = new GsonBuilder().create();

            objs = gson.fromJson(jr, listType);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return objs;
    }

    public List<LocalSync> getLocalSyncs() {
        List<LocalSync> objs = null;
        try {
            Type listType = new TypeToken<Collection<LocalSync>>() {
            }.getType();
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            Gson gson = new GsonBuilder().create();

            objs = gson.fromJson(jr, listType);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return objs;
    }

    public List<MediaToTripPerson> getMediaToTripPersons() {
        List<MediaToTripPerson> objs = null;
        try {
            Type listType = new TypeToken<Collection<MediaToTripPerson>>() {
            }.getType();
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            Gson gson = new GsonBuilder().create();

            objs = gson.fromJson(jr, listType);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return objs;
    }

    public List<Notification> getNotifications() {
        List<Notification> objs = null;
        try {
            Type listType = new TypeToken<Collection<Notification>>() {
            }.getType();
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            Gson gson = new GsonBuilder().create();

            objs = gson.fromJson(jr, listType);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return objs;
    }

    public Person getPerson() {
        Person obj = null;
        try {
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            Gson gson = new GsonBuilder().create();

            obj = gson.fromJson(jr, Person.class);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return obj;
    }

    public PersonDevice getPersonDevice() {
        PersonDevice obj = null;
        try {
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            Gson gson = new GsonBuilder().create();

            obj = gson.fromJson(jr, PersonDevice.class);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return obj;
    }

    /**
     * Unlike the getters, the caller picks the HTTP method, and the reply is read as one
     * PersonToPurchase. POST and PUT send jsonBody, so they need one; GET sends no body.
     */
    public PersonToPurchase requestPersonToPurchase(AppConstants.HttpMethod method) {
        PersonToPurchase obj = null;
        try {
            InputStream stream = execute(method);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            Gson gson = new GsonBuilder().create();

            obj = gson.fromJson(jr, PersonToPurchase.class);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return obj;
    }

    /**
     * List form of the PersonToPurchase reply, always fetched with GET.
     */
    public List<PersonToPurchase> getPersonToPurchases() {
        List<PersonToPurchase> objs = null;
        try {
            Type listType = new TypeToken<Collection<PersonToPurchase>>() {
            }.getType();
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            Gson gson = new GsonBuilder().create();

            objs = gson.fromJson(jr, listType);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return objs;
    }

    public List<Media> getMedias() {
        List<Media> objs = null;
        try {
            Type listType = new TypeToken<Collection<Media>>() {
            }.getType();
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            Gson gson = new GsonBuilder().create();

            objs = gson.fromJson(jr, listType);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return objs;
    }

    public List<Track> getTracks() {
        List<Track> objs = null;
        try {
            Type listType = new TypeToken<Collection<Track>>() {
            }.getType();
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            Gson gson = new GsonBuilder().create();

            objs = gson.fromJson(jr, listType);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return objs;
    }

    public List<TrackPoint> getTrackPoints() {
        List<TrackPoint> objs = null;
        try {
            Type listType = new TypeToken<Collection<TrackPoint>>() {
            }.getType();
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            Gson gson = new GsonBuilder().create();

            objs = gson.fromJson(jr, listType);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return objs;
    }

    public List<Trip> getTrips() {
        List<Trip> objs = null;
        try {
            Type listType = new TypeToken<Collection<Trip>>() {
            }.getType();
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            Gson gson = new GsonBuilder().create();

            objs = gson.fromJson(jr, listType);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return objs;
    }

    public List<Tour> getTours() {
        List<Tour> objs = null;
        try {
            Type listType = new TypeToken<Collection<Tour>>() {
            }.getType();
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            Gson gson = new GsonBuilder().create();

            objs = gson.fromJson(jr, listType);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return objs;
    }

    public List<TourEvent> getTourEvents() {
        List<TourEvent> objs = null;
        try {
            Type listType = new TypeToken<Collection<TourEvent>>() {
            }.getType();
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            Gson gson = new GsonBuilder().create();

            objs = gson.fromJson(jr, listType);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return objs;
    }

    public List<TourOrganization> getTourOrganizations() {
        List<TourOrganization> objs = null;
        try {
            Type listType = new TypeToken<Collection<TourOrganization>>() {
            }.getType();
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            Gson gson = new GsonBuilder().create();

            objs = gson.fromJson(jr, listType);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return objs;
    }

    public List<TourOrganizationToItem> getTourOrganizationToItems() {
        List<TourOrganizationToItem> objs = null;
        try {
            Type listType = new TypeToken<Collection<TourOrganizationToItem>>() {
            }.getType();
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            Gson gson = new GsonBuilder().create();

            objs = gson.fromJson(jr, listType);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return objs;
    }

    /**
     * Single-object counterpart of getTourPlaces: the reply must be one JSON object, and a JSON
     * array makes Gson throw, so this returns null.
     */
    public TourPlace getTourPlace() {
        TourPlace obj = null;
        try {
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            Gson gson = new GsonBuilder().create();

            obj = gson.fromJson(jr, TourPlace.class);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return obj;
    }

    public List<TourPlace> getTourPlaces() {
        List<TourPlace> objs = null;
        try {
            Type listType = new TypeToken<Collection<TourPlace>>() {
            }.getType();
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            Gson gson = new GsonBuilder().create();

            objs = gson.fromJson(jr, listType);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return objs;
    }

    public List<TourCategory> getTourCategories() {
        List<TourCategory> objs = null;
        try {
            Type listType = new TypeToken<Collection<TourCategory>>() {
            }.getType();
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            Gson gson = new GsonBuilder().create();

            objs = gson.fromJson(jr, listType);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return objs;
    }

    public List<TourType> getTourTypes() {
        List<TourType> objs = null;
        try {
            Type listType = new TypeToken<Collection<TourType>>() {
            }.getType();
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            Gson gson = new GsonBuilder().create();

            objs = gson.fromJson(jr, listType);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return objs;
    }

    public List<Track> getTrackList() {
        List<Track> objs = null;
        try {
            Type listType = new TypeToken<Collection<Track>>() {
            }.getType();
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            Gson gson = new GsonBuilder().create();

            objs = gson.fromJson(jr, listType);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return objs;
    }

    public List<TrackActivity> getTrackActivities() {
        List<TrackActivity> objs = null;
        try {
            Type listType = new TypeToken<Collection<TrackActivity>>() {
            }.getType();
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            Gson gson = new GsonBuilder().create();

            objs = gson.fromJson(jr, listType);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return objs;
    }

    public List<TrackWeather> getTrackWeathers() {
        List<TrackWeather> objs = null;
        try {
            Type listType = new TypeToken<Collection<TrackWeather>>() {
            }.getType();
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            Gson gson = new GsonBuilder().create();

            objs = gson.fromJson(jr, listType);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return objs;
    }

    public TripToPerson getTripToPerson() {
        TripToPerson obj = null;
        try {
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            Gson gson = new GsonBuilder().create();

            obj = gson.fromJson(jr, TripToPerson.class);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return obj;
    }

    /**
     * Same steps as the other list getters, apart from the reader setting below.
     */
    public List<TripToPerson> getTripToPersons() {
        List<TripToPerson> objs = null;
        try {
            Type listType = new TypeToken<Collection<TripToPerson>>() {
            }.getType();
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));
            // Lenient mode lets the reader accept relaxed JSON syntax, such as unquoted names or
            // single-quoted strings.
            jr.setLenient(true);

            // new Gson() has the same defaults as the GsonBuilder().create() used in the other
            // getters.
            Gson gson = new Gson();

            objs = gson.fromJson(jr, listType);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return objs;
    }

    public List<Waypoint> getWaypoints() {
        List<Waypoint> objs = null;
        try {
            Type listType = new TypeToken<Collection<Waypoint>>() {
            }.getType();
            InputStream stream = execute(AppConstants.HttpMethod.GET);
            JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));

            // Maps boolean JSON values onto int fields as 1 or 0
            Gson gson = new GsonBuilder().registerTypeAdapter(int.class, new JsonDeserializer<Object>() {
                @Override
                public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                    // The adapter is registered for primitive int only, so Integer fields are read
                    // as usual. getAsBoolean is true for JSON true and for the string "true" in
                    // any letter case. false, numbers such as 5 and every other string give 0, so
                    // each primitive int read in this call can only carry a boolean. An object or
                    // array where an int is expected throws, and the method returns null.
                    return (json.getAsJsonPrimitive().getAsBoolean()) ? 1 : 0;
                }
            }).create();

            objs = gson.fromJson(jr, listType);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("***> error", e.getMessage());
        }
        return objs;
    }

    /**
     * Sends the file at filePath and jsonBody as two multipart parts, attached the same way
     * execute attaches a POST body. Any failure, a non-success reply included, is thrown as a
     * RuntimeException, as execute does.
     */
    public void uploadMedia() {
        // Timeouts of 10 minutes each for uploads; they are set only when no client was supplied
        // and stay with the client for later calls.
        if (httpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(10, TimeUnit.MINUTES).writeTimeout(10, TimeUnit.MINUTES).readTimeout(10, TimeUnit.MINUTES);
            httpClient = builder.build();
        }
        try {
            // pathParams, queryParams and headers are not applied here, so endpoint is sent as it
            // stands.
            HttpUrl urlBuilder = newUrl(apiUrl)
                    .addPathSegments(endpoint).build();

            String url = urlBuilder.toString();

            // Two form fields: mediaItem carries the file, read from disk as the body is written,
            // with fileFieldName as its filename and mediaType as its type. mediaRequest carries
            // the JSON text as a plain field with no content type of its own.
            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("mediaItem", fileFieldName, RequestBody.create(mediaType, new File(filePath)))
                    .addFormDataPart("mediaRequest", jsonBody.toString())
                    .build();
            Logger.log("***> content", fileFieldName + "|" + jsonBody + "|" + filePath + "|" + body.boundary());
 
            Request.Builder reqBuilder = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + loginGuid)
                    .post(body);

            Logger.log("***> url", url);

            // Blocks the calling thread until the server replies.
            Response response = httpClient.newCall(reqBuilder.build()).execute();

            // Reads the whole reply into memory in chunks of 4096 bytes (1024 * 4) only so it can
            // be logged; result.toString() decodes it with the platform's default charset.
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 4];
            int length;
            while ((length = response.body().byteStream().read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }

            Logger.log("***> result", result.toString());
            Logger.log("***> response", response.isSuccessful() + "|" + response.toString());

            // The check comes after the read, so the error body is logged first.
            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
        } catch (IOException e) {
            // Exceptions other than IOException, such as a NullPointerException from a null
            // jsonBody or filePath, pass through without being wrapped.
            throw new RuntimeException(e);
        }
    }

    /**
     * Posts the file at filePath as a single multipart field named "file" to the endpoint after
     * path substitution, with 15-minute timeouts when it builds the client itself. Query values,
     * extra headers and jsonBody are not sent. Like uploadMedia, it reads and logs the whole
     * reply, then throws a RuntimeException that wraps an IOException for a non-success status or
     * an I/O error.
     */
    public void uploadFile() {
        if (httpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(15, TimeUnit.MINUTES).writeTimeout(15, TimeUnit.MINUTES).readTimeout(15, TimeUnit.MINUTES);
            httpClient = builder.build();
        }
        try {
            // Substitute path placeholders in the endpoint
            if (pathParams != null) {
                // The loop writes back into endpoint, so a second call finds no placeholders left
                // and sends the same path. For example, endpoint "trips/TRIP_ID/files" with
                // TRIP_ID mapped to 42 becomes "trips/42/files". A value that contains '/' adds
                // path segments, because addPathSegments splits on it.
                for (Map.Entry<String, Object> pathParam : pathParams.valueSet()) {
                    endpoint = endpoint.replace(pathParam.getKey(), pathParam.getValue().toString());
                }
            }

            // addPathSegments splits endpoint at each slash and percent-encodes characters that a
            // path segment cannot hold.
            HttpUrl urlBuilder = newUrl(apiUrl)
                    .addPathSegments(endpoint).build();

            String url = urlBuilder.toString();

            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", fileFieldName, RequestBody.create(mediaType, new File(filePath)))
                    .build();
            Logger.log("***> content", fileFieldName + "|" + filePath + "|" + body.boundary());

            Request.Builder reqBuilder = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + loginGuid)
                    .post(body);

            Logger.log("***> url", url);

            Response response = httpClient.newCall(reqBuilder.build()).execute();

            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 4];
            int length;
            while ((length = response.body().byteStream().read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }

            Logger.log("***> result", result.toString());
            Logger.log("***> response", response.isSuccessful() + "|" + response.toString());

            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends one request built from the instance's fields and returns the body of a 2xx reply as a
     * live stream. The caller reads that stream, and closing it releases the response, which stays
     * open until then. Any I/O failure or non-success status leaves as a RuntimeException wrapping
     * an IOException. The request is a GET unless method is DELETE, POST or PUT.
     */
    public InputStream execute(AppConstants.HttpMethod method) {
        Response response;
        try {
            // Substitute path placeholders in the endpoint
            if (pathParams != null) {
                // Same in-place substitution as in uploadFile, with the same effect on repeat
                // calls.
                for (Map.Entry<String, Object> pathParam : pathParams.valueSet()) {
                    endpoint = endpoint.replace(pathParam.getKey(), pathParam.getValue().toString());
                }
            }

            HttpUrl.Builder urlBuilder = newUrl(apiUrl)
                    .addPathSegments(endpoint);

            // Query values are percent-encoded by hand for ':', '|' and '/'
            if (queryParams != null) {
                for (Map.Entry<String, Object> queryVal : queryParams.valueSet()) {
                    Logger.log("***> params", queryVal.getKey() + "|" + queryVal.getValue().toString().replace(":", "%3A").replace("|", "%7C"));
                    // addEncodedQueryParameter takes the value as already encoded, which is why
                    // these three characters are replaced first: a value a:b|c/d is sent as
                    // a%3Ab%7Cc%2Fd. Keys get no such replacement. The log line above leaves '/'
                    // as it is, so the logged value can differ from the one sent.
                    urlBuilder.addEncodedQueryParameter(queryVal.getKey(), queryVal.getValue().toString().replace(":", "%3A").replace("|", "%7C").replace("/", "%2F"));
                }
            }
            String url = urlBuilder.build().toString();

            Logger.log("***> makeApiCall", url);

            // Built only when none was given, with a 3-minute connect timeout and 5-minute read
            // and write timeouts.
            if (httpClient == null) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(3, TimeUnit.MINUTES).writeTimeout(5, TimeUnit.MINUTES).readTimeout(5, TimeUnit.MINUTES);
                httpClient = builder.build();
            }
            RequestBody body = null;

            Request.Builder request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + loginGuid);

            // jsonBody goes out with mediaType, which is JSON unless a file constructor set
            // another type.
            if (jsonBody != null) {
                body = RequestBody.create(mediaType, jsonBody.toString());
                Logger.log("***> json", jsonBody.toString());
            }
            if (textBody != null) body = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), textBody);

            // Caller headers are added, not set, so a header with an existing name is sent as a
            // second entry alongside the first.
            if (headers != null) {
                for (Map.Entry<String, Object> queryVal : headers.valueSet()) {
                    request.addHeader(queryVal.getKey(), queryVal.getValue().toString());
                }
            }
            // GET has no case: the builder already defaults to GET, and body is left off. DELETE
            // may go with a null body, while POST and PUT need jsonBody, because OkHttp rejects a
            // null body for them with an IllegalArgumentException that the catch below does not
            // wrap.
            switch (method) {
                case DELETE:
                    request.delete(body);
                    break;
                case POST:
                    request.post(body);
                    break;
                case PUT:
                    request.put(body);
                    break;
            }

            response = httpClient.newCall(request.build()).execute();
            Logger.log("***> response", response.isSuccessful() + "|" + response.toString());

            // Only statuses 200 to 299 count as success; anything else throws before the body is
            // handed out, and the error body is neither read nor logged.
            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

            return response.body().byteStream();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
