/*
 * Checks that a refreshed push token is registered with the backend. The Firebase singletons are
 * reset and a user is signed in. A token is then requested, and the instance id service that the
 * request started is run. The test waits on the sent-to-server preference, then reads the
 * registration the backend store keeps under the token.
 */
package edu.evralix.android.apps.traveler.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;

/** J27: a new push token is registered with the backend (PUT v1/registration). */
@RunWith(RobolectricTestRunner.class)
public class AppInstanceIDListenerServiceTest {

    @Test
    public void tokenRefreshReachesTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The Firebase stand-ins keep the application of the test that first used them.
        ReflectionHelpers.setStaticField(FirebaseApp.class, "defaultApp", null);
        ReflectionHelpers.setStaticField(FirebaseInstanceId.class, "instance", null);
        TestApp.signIn(app, "iid-u1");

        // A new token is made and the instance id service is started, as Firebase does.
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token request leaves a started service in the queue; resolving it confirms it
        // reaches AppInstanceIDListenerService.
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals(AppInstanceIDListenerService.class.getName(),
                app.getPackageManager().resolveService(refresh, 0).serviceInfo.name);
        // startCommand runs the service with flags 0 and start id 1, as the system would deliver
        // the intent.
        Robolectric.buildService(AppInstanceIDListenerService.class, refresh).create().startCommand(0, 1);

        // The preference turning true is taken as the end of the registration work, so the backend
        // is read only after it.
        TestApp.waitUntil(() -> SettingsPrefs.getBooleanSetting(app, R.string.gcm_sent_to_server_key, false));
        JsonObject registration = TestApp.backend().store().get("registration", token);
        assertEquals("iid-u1", registration.get("userGuid").getAsString());
        assertEquals("1", registration.get("deviceTypeID").getAsString());
        // The token is also expected on the last login record in the local store.
        assertEquals(token, PathFixture.store().getLastLogin().getGCMRegistrationId());
    }
}
