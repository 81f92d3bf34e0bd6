package edu.evralix.android.apps.traveler.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.ui.AccountActivity;

/**
 * The signed-in state: the login row last stored in the content store, and the Google account
 * name that AccountActivity saves at sign-in.
 */
public class LoginProvider {

    /**
     * The last stored login, or null when nobody has signed in on this device.
     */
    public static Login getLogin(Context context) {
        return ContentQueries.ContentStoreProvider.get(context).getLastLogin();
    }

    /**
     * True when a Google account is saved and a login with a GUID is stored.
     */
    public static boolean isSignedIn(Context context) {
        if (TextUtils.isEmpty(SettingsPrefs.getStringSetting(context, R.string.google_account_key, ""))) {
            return false;
        }
        Login login = getLogin(context);
        return login != null && !TextUtils.isEmpty(login.getLoginGuid());
    }

    /**
     * Opens the sign-in screen. After a successful sign-in it starts finishIntent (may be null).
     */
    public static void startLogin(Activity activity, Intent finishIntent) {
        Intent intent = TravelerIntents.createActivityIntent(activity, AccountActivity.class);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", AppConstants.Action.LOGIN);
        if (finishIntent != null) {
            intent.putExtra("edu.evralix.android.apps.traveler.extra.FINISH_INTENT", finishIntent);
        }
        activity.startActivity(intent);
    }

    /**
     * Clears the saved account name, the login_done flag and the time of the last trip download
     * (so the next sign-in downloads the trips again), as AccountActivity's local logout does. The
     * login rows themselves are deleted by the callers.
     */
    public static void clear(Context context) {
        SettingsPrefs.setStringSetting(context, R.string.google_account_key, "");
        PreferenceUtils.setBooleanPreference(context, "login_done", false);
        PreferenceUtils.setLongPreference(context, "pref_sql_check", 0L);
    }
}
