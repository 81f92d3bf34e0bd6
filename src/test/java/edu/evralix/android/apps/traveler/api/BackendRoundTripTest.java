package edu.evralix.android.apps.traveler.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.objects.Person;
import okhttp3.OkHttpClient;

/** The app's API clients against the local replacement backend, one round trip per family. */
@RunWith(RobolectricTestRunner.class)
public class BackendRoundTripTest {

    private final OkHttpClient client = new OkHttpClient();

    @Before
    public void setUp() {
        TestApp.backend();
    }

    @Test
    public void personLoginRoundTrip() {
        Login login = new Login();
        login.setLoginGuid("login-p1");
        login.setUserGuid("user-p1");
        assertFalse(LoginRegistry.postLogin(login));

        Person person = new Person();
        person.setUserGuid("user-p1");
        person.setDisplayName("Ada");
        person.setGoogleAccountId("g-p1");
        assertFalse(PersonService.putPerson(client, "login-p1", person));

        Person back = PersonService.getPerson(client, "g-p1");
        assertNotNull(back);
        assertEquals("Ada", back.getDisplayName());
        assertEquals("user-p1", back.getUserGuid());
    }
}
