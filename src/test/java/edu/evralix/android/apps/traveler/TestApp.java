package edu.evralix.android.apps.traveler;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.objects.Person;
import edu.evralix.android.apps.traveler.stub.server.BackendServer;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;

/**
 * Test fixture: one local replacement backend per test JVM. The app reads its server setting
 * (the system property "traveler.server") once, so every test shares this server; tests add
 * the tours, places and weather they need to {@link #data()}, which the server reads live.
 */
public final class TestApp {

    public static final String EXTRA = "edu.evralix.android.apps.traveler.extra.";

    private static BackendServer server;
    private static final JsonObject DATA = new JsonObject();

    private TestApp() {
    }

    public static synchronized BackendServer backend() {
        if (server == null) {
            try {
                server = new BackendServer(0, DATA).start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("traveler.server", "http://127.0.0.1:" + server.getPort());
        }
        return server;
    }

    /** The data file the shared server answers tours, places and weather from. */
    public static JsonObject data() {
        backend();
        return DATA;
    }

    /** Adds a row to one list of the server's data (once: the data lives as long as the JVM); the row. */
    public static JsonObject add(String list, JsonObject row) {
        JsonObject data = data();
        synchronized (data) {
            if (!data.has(list)) data.add(list, new JsonArray());
            if (!data.getAsJsonArray(list).contains(row)) data.getAsJsonArray(list).add(row);
        }
        return row;
    }

    /**
     * Runs the main looper, its clock moving on (view layout waits for frames), until the
     * condition holds: the app's loaders and tasks work on threads of their own and post back to it.
     */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 60_000;
        try {
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out waiting");
    }

    /** The list of the screen, laid out at 1080 x 1920, once it shows at least the rows given. */
    public static RecyclerView laidOut(Activity screen, int id, int rows) {
        RecyclerView[] list = new RecyclerView[1];
        waitUntil(() -> {
            list[0] = (RecyclerView) screen.findViewById(id);
            if (list[0] == null) return false;
            list[0].measure(1080, 1920);
            list[0].layout(0, 0, 1080, 1920);
            return list[0].getChildCount() >= rows;
        });
        return list[0];
    }

    /**
     * The state a successful sign-in leaves (AccountActivity): the login and person rows, the
     * saved Google account and login_done, and the login known to the backend. Tests of other
     * jobs start from it; the sign-in job itself is tested through AccountActivity.
     */
    public static Login signIn(Context context, String userGuid) {
        long now = System.currentTimeMillis();
        Login login = new Login();
        login.setLoginGuid(userGuid + "-login");
        login.setUserGuid(userGuid);
        login.setEnteredDate(now);
        login.setLoginDate(now);
        ContentQueries store = ContentQueries.ContentStoreProvider.get(context);
        store.insertLogin(login);
        Person person = new Person();
        person.setUserGuid(userGuid);
        person.setDisplayName("Test Traveler");
        person.setEmailAddress(userGuid + "@example.com");
        person.setGoogleAccountName(userGuid + "@example.com");
        person.setGoogleAccountId("g-" + userGuid);
        person.setEnteredDate(now);
        store.insertPerson(person);
        SettingsPrefs.setStringSetting(context, R.string.google_account_key, person.getGoogleAccountName());
        SettingsPrefs.setStringSetting(context, R.string.google_account_id_key, person.getGoogleAccountId());
        PreferenceUtils.setBooleanPreference(context, "login_done", true);
        backend().store().addLogin(login.getLoginGuid(), userGuid);
        return login;
    }
}
