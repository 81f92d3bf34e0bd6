package edu.evralix.android.apps.traveler.ui.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.provider.FontsContractCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Device;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.ui.TripListActivity;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.iab.IabHelper;
import edu.evralix.android.apps.traveler.util.iab.IabResult;

/**
 * Base of the app's activities. onCreate fills the shared fields (activity, context, login,
 * device, contentStore, ...), so a subclass can use them right after super.onCreate.
 * isFloatingWindow and setDialogSize are called by subclasses before super.onCreate, so they only
 * use the theme and the window, which exist from attach on.
 */
@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {

    private static final String TAG = Logger.makeLogTag(BaseActivity.class);

    /** Key under which bundleFromIntent stores the intent's data URI. */
    private static final String EXTRA_URI = "_uri";

    protected AppCompatActivity activity;
    protected Context context;
    /** The current login; null when nobody has signed in yet. */
    protected Login login;
    /** Phone or 7-/10-inch tablet, from ViewUtils.getDevice. */
    protected Device device;
    protected ContentQueries contentStore;
    protected FirebaseAnalytics analytics;
    /** Typeface for dialogs; null when the bundled font cannot be loaded. */
    protected Typeface typeface;
    /** Set by subclasses from isFloatingWindow() before super.onCreate. */
    protected boolean floatingWindow;
    /** This device's person-device GUID (setting person_device_guid_key); "" when none. */
    protected String deviceGuid;
    /** The BSU flag (preference pref_is_bsu_user). */
    protected boolean isBsuUser;
    /** Written by subclasses; false until one finds purchases. */
    protected boolean hasPurchases;
    /** Created by setupPurchase; null before that and after onDestroy. */
    protected IabHelper iabHelper;

    private Toolbar actionBarToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Filled before super.onCreate, which may already re-attach saved fragments.
        activity = this;
        context = this;
        device = ViewUtils.getDevice(this);
        contentStore = ContentQueries.ContentStoreProvider.get(this);
        login = contentStore.getLastLogin();
        analytics = FirebaseAnalytics.getInstance(this);
        typeface = loadTypeface(this);
        deviceGuid = SettingsPrefs.getStringSetting(this, R.string.person_device_guid_key, "");
        isBsuUser = PreferenceUtils.getBooleanPreference(this, "pref_is_bsu_user", false);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase flows started with iabHelper report back here.
        if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    /**
     * True when the activity's theme makes it a floating (dialog-like) window. Works before
     * super.onCreate.
     */
    protected boolean isFloatingWindow() {
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsFloating});
        try {
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    /**
     * Sets the window width to the given dimension resource. Works before super.onCreate.
     */
    protected void setDialogSize(int dimenRes) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = getResources().getDimensionPixelSize(dimenRes);
        window.setAttributes(params);
    }

    /**
     * Finds the layout's toolbar (R.id.toolbar_actionbar) and makes it the action bar. The layout
     * must hold one: callers use the result unchecked.
     */
    protected Toolbar initToolbar() {
        actionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        if (actionBarToolbar != null) {
            setSupportActionBar(actionBarToolbar);
        }
        return actionBarToolbar;
    }

    /**
     * The toolbar set up by initToolbar; sets it up first if that has not happened yet.
     */
    public Toolbar getToolbar() {
        if (actionBarToolbar == null) {
            initToolbar();
        }
        return actionBarToolbar;
    }

    /**
     * Delivers the typeface for a font family and weight. No downloadable-font provider is
     * available, so the callback always gets onTypefaceRequestFailed (posted to the main thread,
     * as the provider would) and callers use their bundled copy of the font.
     */
    protected void requestFont(String family, int weight, FontsContractCompat.FontRequestCallback callback) {
        postFontRequestFailed(callback);
    }

    static void postFontRequestFailed(final FontsContractCompat.FontRequestCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onTypefaceRequestFailed(
                        FontsContractCompat.FontRequestCallback.FAIL_REASON_PROVIDER_NOT_FOUND);
            }
        });
    }

    /**
     * The bundled dialog font, or null (dialogs then use the system font).
     */
    static Typeface loadTypeface(Context context) {
        try {
            return ResourcesCompat.getFont(context, R.font.local_source_sans_pro);
        } catch (Resources.NotFoundException e) {
            Logger.debug(TAG, "bundled font not found: " + e.getMessage());
            return null;
        }
    }

    /**
     * Creates iabHelper for the trip's purchases and starts its setup.
     */
    protected void setupPurchase(String tripGuid) {
        if (iabHelper != null) {
            return;
        }
        iabHelper = new IabHelper(activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Logger.debug(TAG, "iab setup failed: " + result);
                }
            }
        });
    }

    /**
     * Shows an error message (string resource) in a dialog with a close button.
     */
    protected void showErrorMessage(int messageId) {
        DialogHelper.showDialog(activity, -1, messageId, R.string.dialog_close, -1, true).show();
    }

    /**
     * Opens the trip list. Subclasses override it to add their own steps.
     */
    protected void returnToTripList() {
        startActivity(TravelerIntents.createActivityIntent(activity, TripListActivity.class));
    }

    /**
     * Clears the current trip from the preferences, unless a path is being recorded, which stays
     * tied to its trip.
     */
    protected void clearTripPrefs() {
        boolean recording = SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key) != -1L;
        if (!recording) {
            PreferenceUtils.setStringPreference(activity, "pref_trip_guid", "");
            PreferenceUtils.setStringPreference(activity, "pref_trip_to_person_guid", "");
            PreferenceUtils.setLongPreference(activity, "pref_track_id", -1L);
            PreferenceUtils.setLongPreference(activity, "pref_track_position", 0L);
            PreferenceUtils.setBooleanPreference(activity, "pref_is_preview", false);
        }
    }

    /**
     * Fragment arguments from an intent: its extras, plus its data URI if it has one.
     */
    public static Bundle bundleFromIntent(Intent intent) {
        Bundle arguments = new Bundle();
        if (intent == null) {
            return arguments;
        }
        Uri data = intent.getData();
        if (data != null) {
            arguments.putParcelable(EXTRA_URI, data);
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            arguments.putAll(extras);
        }
        return arguments;
    }

    /**
     * The reverse of bundleFromIntent: an intent carrying the arguments as extras. A null bundle
     * gives an intent without extras.
     */
    public static Intent intentFromBundle(Bundle arguments) {
        Intent intent = new Intent();
        if (arguments == null) {
            return intent;
        }
        Uri data = arguments.getParcelable(EXTRA_URI);
        if (data != null) {
            intent.setData(data);
        }
        intent.putExtras(arguments);
        intent.removeExtra(EXTRA_URI);
        return intent;
    }
}
