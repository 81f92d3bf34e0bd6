package edu.evralix.android.apps.traveler.ui;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import edu.evralix.android.apps.traveler.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void showsItsHeadersUnderTheSettingsToolbar() {
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        ShadowLooper.idleMainLooper();

        TextView title = (TextView) activity.findViewById(R.id.toolbar_title);
        assertEquals("Settings", title.getText().toString());

        List<PreferenceActivity.Header> headers = new ArrayList<>();
        activity.onBuildHeaders(headers);
        assertEquals(6, headers.size());
        assertEquals(true, activity.isValidFragment(headers.get(0).fragment));
        assertEquals(false, activity.isValidFragment("some.other.Fragment"));
    }
}
