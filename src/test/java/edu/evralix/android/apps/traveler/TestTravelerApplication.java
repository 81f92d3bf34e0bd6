package edu.evralix.android.apps.traveler;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.ProviderInfo;

import org.robolectric.shadows.ShadowContentResolver;

import edu.evralix.android.apps.traveler.content.TravelerContentProvider;

/**
 * Each test's application (robolectric.properties). Robolectric makes a manifest provider on its
 * first use, bound to the application of that moment: a background thread left over from the test
 * before could so bind the app's provider, and its database, to that test, and this test would read
 * and write there. The provider is bound to this test's application at its start instead.
 */
public class TestTravelerApplication extends Application {

    private static final String AUTHORITY = "edu.evralix.android.apps.traveler";

    @Override
    public void onCreate() {
        super.onCreate();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.name = TravelerContentProvider.class.getName();
        info.packageName = getPackageName();
        ContentProvider provider = new TravelerContentProvider();
        provider.attachInfo(this, info);
        ShadowContentResolver.registerProviderInternal(AUTHORITY, provider);
    }
}
