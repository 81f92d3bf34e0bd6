/*
 * A preference screen for the account connection, stored in the private "SettingsActivity"
 * preferences file. A BackupPreferenceListener watches that file from onCreate until onDestroy.
 * When pref_is_bsu_user is set, the connect preference shows the connected state and clicking it
 * asks to disconnect. Otherwise, clicking it opens ExternalLoginActivity. Disconnecting clears the
 * flags on a worker thread, updates the local and server Person, then reopens SettingsActivity
 * with a toast.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.api.PersonService;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.io.backup.BackupPreferenceListener;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.objects.Person;
import edu.evralix.android.apps.traveler.ui.SettingsActivity;
import edu.evralix.android.apps.traveler.ui.external.ExternalLoginActivity;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.LoginProvider;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

import okhttp3.OkHttpClient;

public class SettingsAccountFragment
		extends PreferenceFragment
{

    /**
     * Captured in onCreate and used by the worker thread and the UI runnables.
     */
    private Activity activity;
    /**
     * Registered in onCreate and unregistered in onDestroy on the same SharedPreferences instance.
     */
    private BackupPreferenceListener prefChangeListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        prefChangeListener = new BackupPreferenceListener(activity);

        final PreferenceManager preferenceManager = getPreferenceManager();
        // The name and mode are set before addPreferencesFromResource, so the preferences added
        // afterwards, and the listener, use this file.
        preferenceManager.setSharedPreferencesName("SettingsActivity");
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        preferenceManager.getSharedPreferences().registerOnSharedPreferenceChangeListener(prefChangeListener);

        addPreferencesFromResource(R.xml.settings_fragment_account);

        // Connected accounts can be disconnected; otherwise the login screen is offered
        if (PreferenceUtils.getBooleanPreference(activity, "pref_is_bsu_user", false))
        {
            Preference connectState = findPreference(getString(R.string.settings_account_connect_ball_state_key));
            connectState.setTitle(R.string.settings_account_connect_ball_state_connected);
            connectState.setSummary(R.string.settings_account_connect_ball_state_connected_summary);
            connectState.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    confirmDisconnect();
                    return true;
                }
            });
        } else
        {
			// When no account is connected, a click opens the external login screen instead of the
			// disconnect dialog.
			findPreference(getString(R.string.settings_account_connect_ball_state_key))
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
					activity.startActivity(TravelerIntents.createActivityIntent(activity, ExternalLoginActivity.class));
                    return true;
                }
            });
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

		final PreferenceManager preferenceManager = getPreferenceManager();
		preferenceManager.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefChangeListener);
	}

    private void disconnectAccount()
    {
        Runnable disconnectCallback = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
					OkHttpClient client = new OkHttpClient();

					// The preference flags are cleared before the store and network steps, so the
					// local state reads as disconnected even if those steps throw.
					Login login = LoginProvider.getLogin(activity);
					PreferenceUtils.setStringPreference(activity, "pref_sync_user_guid", "");
					PreferenceUtils.setBooleanPreference(activity, "pref_is_bsu_user", false);
					
					ContentQueries store = ContentQueries.ContentStoreProvider.get(activity);
					Person person = store.getPerson(login.getUserGuid(), true);
					// When no person is stored for the user guid, the store and server updates are
					// skipped.
					if (person != null)
					{
						person.setSyncUserGuid("");
						person.setIsBSUUser(false);
						person.setUpdatedDate(DateTimeUtils.currentUtcMillis());
						
						store.updatePerson(person);
						
						// The result of putPerson is not checked, and disconnectedRunnable runs
						// from finally either way.
						PersonService.putPerson(client, login.getLoginGuid(),
								person);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				} finally
				{
					activity.runOnUiThread(disconnectedRunnable);
				}
			}
		};
		new Thread(null, disconnectCallback, "disconnectSchoolAccount").start();
	}

    private Runnable disconnectedRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Reopening SettingsActivity and finishing this one rebuilds the screen, so the
            // connect preference now reads the cleared flag.
            Intent intent = TravelerIntents.createActivityIntent(activity, SettingsActivity.class);
            Toast.makeText(activity, R.string.toast_status_disconnect_bsu_account, Toast.LENGTH_LONG).show();
            activity.startActivity(intent);

            activity.finish();
        }
    };

    //region:Dialogs

    private void confirmDisconnect()
    {
		MaterialDialog.SingleButtonCallback onConfirm = new MaterialDialog.SingleButtonCallback()
		{
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which)
			{
				// The worker starts only from the OK button; cancel passes a null callback.
				disconnectAccount();
			}
		};
		MaterialDialog dialog = DialogHelper.showDialog(activity, -1, R.string.dialog_confirm_disconnect_bsu_account,
				R.string.dialog_ok, R.string.dialog_cancel, false, onConfirm, null);
		dialog.show();
	}

    //endregion
}
