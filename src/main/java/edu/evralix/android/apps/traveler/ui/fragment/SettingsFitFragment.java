/*
 * Settings screen that ties activity recognition to a fitness-app connection and a manual sync.
 * The recognition switch gates the interval list, the Fit switch and the sync entry. The Fit
 * switch gates sync and, depending on the new value and whether the fitness app package is
 * installed, leads to a disconnect confirmation, an install prompt or simply enabling sync. The
 * preference fields are looked up in onCreate and shared by the listeners and dialog callbacks,
 * which keep enabled and checked states in step. As in the sibling fragments, preferences use the
 * private "SettingsActivity" store with a BackupPreferenceListener attached until onDestroy.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.io.backup.BackupPreferenceListener;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

/**
 * @description Allows the user to manage their associated Google Fit account.
 *
 */
public class SettingsFitFragment extends PreferenceFragment {

  private Activity activity;
  /**
   * The interval, Fit and sync preferences are fields because the recognition listener and the
   * dialog callbacks change their state after onCreate has returned.
   */
  private ListPreference intervalPreference;
  private BackupPreferenceListener backupListener;
  private SwitchPreference fitPreference;
  private Preference syncPreference;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    activity = this.getActivity();

    backupListener = new BackupPreferenceListener(activity);

    PreferenceManager prefMgr = getPreferenceManager();
    prefMgr.setSharedPreferencesName("SettingsActivity");
    prefMgr.setSharedPreferencesMode(Activity.MODE_PRIVATE);
    prefMgr.getSharedPreferences().registerOnSharedPreferenceChangeListener(
        backupListener);

    addPreferencesFromResource(R.xml.settings_fragment_fit);

    final SwitchPreference acitivityRecognitionPreference = (SwitchPreference) findPreference(getString(R.string.settings_activity_recognition_enabled_key));
    acitivityRecognitionPreference
        .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference,
              Object newValue) {
            // Only an actual change has an effect. Turning recognition off disables the interval,
            // Fit and sync options and unchecks Fit; turning it on enables them and checks Fit
            // again, but Fit stays off and sync disabled while the Fit app is not installed.
            // The fields used here are assigned further down in onCreate, which works
            // because this only runs on a later user change.
            boolean current = ((SwitchPreference) preference).isChecked();
            boolean newPref = (Boolean) newValue;

            if (current != newPref) {
              boolean fitOn = newPref && SystemUtils.isPackageInstalled(activity,
                  "com.google.android.apps.fitness");
              intervalPreference.setEnabled(newPref);
              fitPreference.setEnabled(newPref);
              fitPreference.setChecked(fitOn);
              syncPreference.setEnabled(fitOn);
            }
            return true;
          }
        });

    // A new interval first updates the summary, then an informational dialog is shown.
    intervalPreference = (ListPreference) findPreference(getString(R.string.settings_activity_recognition_interval_key));
    intervalPreference
        .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference,
              Object newValue) {
            updateIntervalSummary((String) newValue);
            showIntervalDialog();
            return true;
          }
        });

    fitPreference = (SwitchPreference) findPreference(getString(R.string.settings_fit_enabled_key));
    // Without the fitness app, the switch is forced off both as its default and as its current
    // state, so the screen opens with Fit unchecked.
    if (!SystemUtils.isPackageInstalled(activity, "com.google.android.apps.fitness")) {
      fitPreference.setDefaultValue(false);
      fitPreference.setChecked(false);
    }
    fitPreference
        .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference,
              Object newValue) {
            // There are three outcomes: off opens the disconnect confirmation, on without the app
            // opens the install prompt, and on with the app enables sync at once. In every case
            // true is returned, so the new value is stored first and the dialog callbacks may
            // change it again later.
            boolean connect = (Boolean) newValue;
            if (!connect) {
              confirmDisconnect();
            } else if (!SystemUtils.isPackageInstalled(activity,
                "com.google.android.apps.fitness")) {
              promptInstallFit();
            } else {
              syncPreference.setEnabled(true);
            }

            return true;
          }
        });

    syncPreference = findPreference(getString(R.string.settings_fit_sync_now_key));
    syncPreference
        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            // make sure the user is not recording
            boolean isRecording = SettingsPrefs.getLongSetting(activity,
                R.string.recording_path_id_key) != -1L;

            if(isRecording){
              Toast.makeText(
                      activity,
                      R.string.toast_status_recording_path,
                      Toast.LENGTH_LONG).show();
            }
            else if (SystemUtils.isNetworkConnected(activity)) {
              TravelerIntents.scheduleFitSync(activity, AppConstants.Action.SYNC_NOW);

              Toast.makeText(
                      activity,
                      activity.getString(R.string.toast_status_start_sync),
                      Toast.LENGTH_LONG).show();
            }

            // Returning false leaves the click to the preference's default handling.
            return false;
          }
        });

    findPreference(getString(R.string.settings_fit_terms_conditions_key))
        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            showTerms();
            return true;
          }
        });

    // At startup all three follow the recognition switch alone; the Fit and sync states are
    // refined only on later changes through the listeners.
    intervalPreference.setEnabled(acitivityRecognitionPreference.isChecked());
    fitPreference.setEnabled(acitivityRecognitionPreference.isChecked());
    syncPreference.setEnabled(acitivityRecognitionPreference.isChecked());

    // A null or unknown stored value falls back to index 1 inside updateIntervalSummary.
    updateIntervalSummary(intervalPreference.getValue());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    getPreferenceManager().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(backupListener);
  }

  /**
   * No button callbacks are attached, so this dialog changes no state.
   */
  private void showIntervalDialog() {
    MaterialDialog dialog = DialogHelper.showDialog(
        activity,
        -1,
        R.string.dialog_activity_recognition_interval_message,
        R.string.dialog_ok,
        R.string.dialog_cancel,
        false,
        null,
        null);

    dialog.show();
  }

  /**
   * Confirming disables sync and writes false for the Fit setting through SettingsPrefs.
   * Cancelling turns the switch back on and re-enables sync, undoing the false value already
   * stored when the change listener returned true.
   */
  private void confirmDisconnect() {
    MaterialDialog.SingleButtonCallback positive = new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(MaterialDialog materialDialog, DialogAction action) {
        syncPreference.setEnabled(false);
        SettingsPrefs.setBooleanSetting(activity, R.string.settings_fit_enabled_key,
            false);
      }
    };

    MaterialDialog.SingleButtonCallback negative = new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(MaterialDialog materialDialog, DialogAction action) {
        syncPreference.setEnabled(true);
        fitPreference.setDefaultValue(true);
        fitPreference.setChecked(true);
      }
    };

    final MaterialDialog dialog = DialogHelper.showDialog(
        activity,
        R.string.dialog_google_fit_disconnect_title,
        R.string.dialog_google_fit_disconnect_message,
        R.string.dialog_confirm,
        R.string.dialog_cancel,
        false,
        positive,
        negative);

    dialog.show();
  }

  /**
   * The positive button opens the app's market details link, and a toast covers the case where no
   * installed app can handle it. The negative button turns the switch off again, because the
   * listener had already accepted true, and disables sync.
   */
  private void promptInstallFit() {
    MaterialDialog.SingleButtonCallback positive = new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(MaterialDialog materialDialog, DialogAction action) {
        final Intent download = new Intent().setData(Uri
            .parse("market://details?id=com.google.android.apps.fitness"));
        try {
          // Uses the fragment's startActivity, so the fragment must still be attached when the
          // button is pressed.
          startActivity(download);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(activity,
              R.string.dialog_install_google_fit_error,
              Toast.LENGTH_LONG).show();
        }
      }
    };

    MaterialDialog.SingleButtonCallback negative = new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(MaterialDialog materialDialog, DialogAction action) {
        fitPreference.setDefaultValue(false);
        fitPreference.setChecked(false);
        syncPreference.setEnabled(false);
      }
    };

    final MaterialDialog dialog = DialogHelper.showDialog(
        activity,
        -1,
        R.string.dialog_install_google_fit,
        R.string.dialog_install,
        R.string.dialog_no_thanks,
        false,
        positive,
        negative);

    dialog.show();
  }

  /**
   * Shows the terms text with a single close button and no callbacks.
   */
  private void showTerms() {
    final MaterialDialog dialog = DialogHelper.showDialog(
        activity,
        R.string.content_google_fit,
        R.string.dialog_google_fit_terms_conditions,
        R.string.dialog_close,
        -1,
        false,
        null,
        null);

    dialog.show();
  }

  /**
   * Index 1 is applied first as the fallback, then the loop runs from the end and overwrites on
   * every match, so the lowest matching index wins. Example: with values {"x","y","z"} and value
   * "z", the summary uses entries[2] and index 2; a null or unknown value keeps entries[1] and
   * index 1. setValueIndex also stores the value, so a fallback overwrites an unknown stored
   * value.
   */
  private void updateIntervalSummary(String value) {
    CharSequence[] entries = activity.getResources().getTextArray(
        R.array.settings_activity_recognition_interval_options);
    CharSequence[] values = activity.getResources().getTextArray(
        R.array.settings_activity_recognition_interval_values);

    intervalPreference.setSummary(getString(
        R.string.settings_activity_recognition_interval_summary, entries[1]));
    intervalPreference.setValueIndex(1);

    for (int i = values.length - 1; i >= 0; i--) {
      if (values[i].equals(value)) {
        intervalPreference
            .setSummary(getString(
                R.string.settings_activity_recognition_interval_summary,
                entries[i]));
        intervalPreference.setValueIndex(i);
      }
    }
  }
}
