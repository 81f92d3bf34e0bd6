/*
 * Builds the sync settings screen from a preference XML bound to the private "SettingsActivity"
 * preferences file, and keeps each option's summary and enabled state current as values change. A
 * BackupPreferenceListener watches that file, and a battery broadcast receiver keeps the shared
 * syncAllowed flag current for the fragment's lifetime. Turning sync on asks TravelerIntents for
 * an immediate sync. Tapping the manual sync entry does the same, but only when the
 * recording-path, network, data-setting, battery and service-status checks all pass. onDestroy
 * undoes both registrations made in onCreate.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.Toast;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.io.backup.BackupPreferenceListener;
import edu.evralix.android.apps.traveler.services.SyncDataService;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;

public class SettingsSyncFragment extends PreferenceFragment {
  private Activity activity;
  private ListPreference frequencyPreference;
  private ListPreference dataPreference;
  /**
   * Written only by BatteryReceiver and read only by the manual sync click; it stays true until
   * the first battery broadcast arrives.
   */
  private boolean syncAllowed = true;
  private BackupPreferenceListener syncSettingsListener;
  private CheckBoxPreference powerPreference;
  private BatteryReceiver batteryReceiver;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    activity = getActivity();

    // setup listener to maintain sync settings
    syncSettingsListener = new BackupPreferenceListener(activity);

    PreferenceManager prefMgr = getPreferenceManager();
    // The file name and mode are set before getSharedPreferences and addPreferencesFromResource,
    // so the listener and the inflated preferences use the same "SettingsActivity" file instead of
    // the default one.
    prefMgr.setSharedPreferencesName("SettingsActivity");
    prefMgr.setSharedPreferencesMode(Context.MODE_PRIVATE);

    prefMgr.getSharedPreferences().registerOnSharedPreferenceChangeListener(syncSettingsListener);

    // set up battery check for sync
    IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    batteryReceiver = new BatteryReceiver();
    // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery state
    // soon after registering, not only at the next change; it stays registered until onDestroy.
    activity.registerReceiver(batteryReceiver, batteryFilter);

    // set up preference handling
    addPreferencesFromResource(R.xml.settings_fragment_sync);

    // get the sync enabled preference
    SwitchPreference syncEnabled =
        (SwitchPreference) findPreference(getString(R.string.settings_sync_enabled_key));

    syncEnabled.setDefaultValue(syncEnabled.isChecked());
    syncEnabled.setChecked(syncEnabled.isChecked());

    // set up a listener for if this checkbox changes
    syncEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {

        // only do anything if we're actually changing the value
        if (((SwitchPreference) preference).isChecked() != (Boolean) newValue) {

          // only schedule a sync if sync is being turned on
          if ((Boolean) newValue) {
            // request a sync now
            TravelerIntents.scheduleSyncData(activity.getApplicationContext(),
                AppConstants.Action.SYNC_NOW);
          }

          // Mobile data, frequency and power options follow the new switch value, so they can only
          // be edited while sync is on.
          dataPreference.setEnabled((Boolean) newValue);
          frequencyPreference.setEnabled((Boolean) newValue);
          powerPreference.setEnabled((Boolean) newValue);
          dataPreference.setEnabled((Boolean) newValue);
        }

        // Accepting every change lets the switch store the new value whether or not it differed.
        return true;
      }
    });

    // get a handle on the mobile data preference
    dataPreference =
        (ListPreference) findPreference(getString(R.string.settings_sync_data_key));
    // Refreshes the label for the newly chosen value before the framework stores it; the change is
    // always accepted.
    dataPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {

        updateDataSummary((String) newValue);

        return true;
      }
    });

    // get a handle on the frequency preference
    frequencyPreference =
        (ListPreference) findPreference(getString(R.string.settings_sync_frequency_key));
    // Handled the same way as the data preference, using the frequency arrays and their fallback
    // entry.
    frequencyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {

        updateFrequencySummary((String) newValue);

        return true;
      }
    });

    powerPreference =
        (CheckBoxPreference) findPreference(getString(R.string.settings_sync_power_key));
    // Accepts every change with no extra handling; BatteryReceiver reads the same key through
    // SettingsPrefs on each broadcast.
    powerPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        return true;
      }
    });

    // get a handle on the manual sync preference
    Preference manualSync =
        findPreference(getString(R.string.settings_sync_now_key));

    // set up a listener for if this checkbox changes
    manualSync
        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

          @Override
          public boolean onPreferenceClick(Preference preference) {

            // Cannot sync recording path so block it from going any further
            final boolean recordingPathShouldBeSynced =
                SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key) != -1;

            // A stored recording path id other than -1 stops the manual sync here, and only a
            // toast is shown.
            if (recordingPathShouldBeSynced) {
              Toast.makeText(activity, R.string.toast_status_recording_path, Toast.LENGTH_LONG)
                  .show();
            } else {

              // get data status
              ConnectivityManager conMgr =
                  (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

              // Stays null if the service is unavailable or no network is active, which makes
              // connected false below.
              NetworkInfo activeNetwork = null;

              if (conMgr != null) {
                activeNetwork = conMgr.getActiveNetworkInfo();
              }

              String SYNC_DATA_WIFI = getString(R.string.settings_value_sync_data_wifi);
              String SYNC_DATA_ANY = getString(R.string.settings_value_sync_data_any);

              // With no stored choice, the Wi-Fi-only value is assumed.
              String syncWithData =
                  SettingsPrefs.getStringSetting(activity, R.string.settings_sync_data_key,
                      getString(R.string.settings_value_sync_data_wifi));

              boolean connected =
                  (activeNetwork != null)
                      && activeNetwork.isConnected()
                      && (activeNetwork.getState() == NetworkInfo.State.CONNECTED);

              // A sync may start only when SyncDataService reports its task FINISHED; any other
              // status leads to the in-progress toast.
              boolean syncStatus = SyncDataService.getSyncStatus() == AsyncTask.Status.FINISHED;

              // start a sync when connected over wifi with sync allowed, or when any
              // network may be used; otherwise display toast and do not sync.
              if (syncStatus) {
                // Both settings need a live connection and the battery rule. The Wi-Fi-only
                // setting also needs that connection to be Wi-Fi. getType
                // is reached only when connected is true, so activeNetwork is non-null there.
                if (connected && syncAllowed && ((SYNC_DATA_WIFI.equals(syncWithData)
                    && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)) || (SYNC_DATA_ANY
                    .equals(syncWithData)))) {

                  // Example: over mobile data, the any-network setting reaches here when the
                  // battery rule allows it, while the Wi-Fi-only setting falls through to the
                  // not-started toast.
                  TravelerIntents.scheduleSyncData(activity, AppConstants.Action.SYNC_NOW);
                  Toast.makeText(activity,
                      activity.getString(R.string.toast_status_start_sync),
                      Toast.LENGTH_LONG).show();
                } else {
                  Toast.makeText(activity,
                      activity.getString(R.string.toast_status_sync_not_started),
                      Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(activity,
                    activity.getString(R.string.toast_status_sync_in_progress),
                    Toast.LENGTH_LONG).show();
              }
            }
            // Every branch returns false after showing its toast.
            return false;
          }
        });

    CheckBoxPreference notificationsEnabled =
        (CheckBoxPreference) findPreference(getString(R.string.settings_sync_notifications_enabled_key));

    // set up a listener for if this checkbox changes
    notificationsEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {

        Logger.debug("***> pref", "here");
        return true;
      }
    });

    // default to false
    notificationsEnabled.setDefaultValue(false);

    // set up the enabled state
    dataPreference.setEnabled(syncEnabled.isChecked());
    // The dependent options start enabled only if sync is already on, matching what the switch
    // listener does on later changes.
    frequencyPreference.setEnabled(syncEnabled.isChecked());
    powerPreference.setEnabled(syncEnabled.isChecked());

    // set up the summary fields
    updateDataSummary(dataPreference.getValue());
    // Both summaries are filled from the stored values, so they are correct before the user
    // changes anything.
    updateFrequencySummary(frequencyPreference.getValue());

  }

  @Override
  public void onDestroy() {
    PreferenceManager prefMgr = getPreferenceManager();
    // Paired with the registrations in onCreate, as in the other settings fragments.
    prefMgr.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(syncSettingsListener);

    try {
      if (batteryReceiver != null) {
        activity.unregisterReceiver(batteryReceiver);
      }
    } catch (Exception e) {
      // do nothing, receiver is not registered
    }

    super.onDestroy();
  }

  /**
   * Shows the label for prefValue and selects its index, assuming the entries and values arrays
   * line up by index. Index 0 is set first as the fallback, so a null or unknown value ends on
   * entry 0. The loop runs from the end, so if a value appears twice, the lowest matching index is
   * the one left selected.
   */
  private void updateDataSummary(String prefValue) {
    final CharSequence[] entries =
        activity.getResources().getTextArray(R.array.settings_sync_data_options);

    final CharSequence[] values =
        activity.getResources().getTextArray(R.array.settings_sync_data_values);

    dataPreference.setSummary(getString(R.string.settings_sync_data_summary, entries[0]));
    dataPreference.setValueIndex(0);

    // update network entries
    for (int i = values.length - 1; i >= 0; --i) {
      if (values[i].equals(prefValue)) {
        dataPreference.setSummary(getString(R.string.settings_sync_data_summary, entries[i]));
        dataPreference.setValueIndex(i);
      }
    }
  }

  /**
   * Works like updateDataSummary but falls back to index 1, so the frequency arrays need at least
   * two items; an unmatched value such as null leaves entry 1 selected.
   */
  private void updateFrequencySummary(String prefValue) {
    final CharSequence[] entries =
        activity.getResources().getTextArray(R.array.settings_sync_frequency_options);

    final CharSequence[] values =
        activity.getResources().getTextArray(R.array.settings_sync_frequency_values);

    // default
    frequencyPreference.setSummary(getString(R.string.settings_sync_frequency_summary,
        entries[1]));
    frequencyPreference.setValueIndex(1);

    // checked
    for (int i = values.length - 1; i >= 0; --i) {
      if (values[i].equals(prefValue)) {
        frequencyPreference.setSummary(getString(R.string.settings_sync_frequency_summary,
            entries[i]));
        frequencyPreference.setValueIndex(i);
      }
    }
  }

  /**
   * Sets syncAllowed on each battery broadcast. With the power preference on, sync needs USB or AC
   * power, and being unplugged or any other plug type blocks it. Otherwise it needs a level of at
   * least 30, compared directly with the raw EXTRA_LEVEL value. Example: unplugged at level 25
   * with the power preference off blocks sync, while level 30 allows it.
   */
  public class BatteryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Reset first, so each broadcast decides afresh instead of keeping an earlier block.
      syncAllowed = true;
      // A missing plug extra gives -1, which matches neither USB nor AC; a missing level gives 0,
      // which counts as below 30.
      int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
      int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

      boolean pluggedUSB = (plugged == BatteryManager.BATTERY_PLUGGED_USB);
      boolean pluggedAC = (plugged == BatteryManager.BATTERY_PLUGGED_AC);

      if (SettingsPrefs.getBooleanSetting(context, R.string.settings_sync_power_key, false)) {
        if (!(pluggedUSB || pluggedAC)) {
          syncAllowed = false;
        }
      } else {
        if (level < 30) {
          syncAllowed = false;
        }
      }
    }
  }
}
