/*
 * Settings screen for display options: preferred units, automatic camera import and clearing the
 * search history. Like the other settings fragments, it binds to the private "SettingsActivity"
 * preferences and keeps a BackupPreferenceListener registered from onCreate until onDestroy. A new
 * camera option first rewrites the summary and stored index through updateCameraSummary, then
 * schedules a camera import run. Clearing the history only happens after the user confirms a
 * dialog.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.io.backup.BackupPreferenceListener;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

/**
 * @description Allows the user to control various display settings.
 *
 */
public class SettingsDisplayFragment extends PreferenceFragment {

  private Activity activity;
  /**
   * Kept in a field so updateCameraSummary can change its summary and selection from inside the
   * change listener.
   */
  private ListPreference cameraImportPreference;
  private BackupPreferenceListener backupListener;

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

    addPreferencesFromResource(R.xml.settings_fragment_display);

    // The listener accepts every value; returning false instead would reject the change and keep
    // the stored value.
    final CheckBoxPreference preferredUnits = (CheckBoxPreference) findPreference(getString(R.string.settings_preferred_units_key));
    preferredUnits
        .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference,
              Object newValue) {
            // return true so changed value will be stored
            return true;
          }
        });

    cameraImportPreference = (ListPreference) findPreference(getString(R.string.settings_camera_import_key));
    cameraImportPreference
        .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference,
              Object newValue) {
            // The change listener runs before the new value is stored, so the summary and
            // selection are set here and an import run is scheduled for each accepted change.
            updateCameraSummary((String) newValue);
            TravelerIntents.scheduleImportCamera(activity, AppConstants.Action.SYNC_NOW, false, true, -1L);
            return true;
          }
        });

    findPreference(getString(R.string.settings_search_history_clear_key))
    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        showClearHistoryDialog();
        return true;
      }
    });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Matches the registration in onCreate so the listener does not outlive the fragment.
    getPreferenceManager().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(backupListener);
  }
  
  /**
   * The history is only cleared from the positive button. The authority and mode passed to
   * SearchRecentSuggestions have to match the suggestions provider, or clearHistory would address
   * a different store.
   */
  private void showClearHistoryDialog(){
    MaterialDialog.SingleButtonCallback positive = new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(MaterialDialog materialDialog, DialogAction action) {
        final SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
            activity,
            "edu.evralix.android.apps.traveler.SearchRecentProvider",
            1);

        suggestions.clearHistory();
      }
    };

    final MaterialDialog dialog = DialogHelper.showDialog(
        activity,
        R.string.dialog_search_clear_history_title,
        R.string.dialog_search_clear_history_message,
        R.string.dialog_confirm,
        R.string.dialog_cancel,
        false,
        positive,
        null);

    dialog.show();
  }

  /**
   * Entries and values are parallel arrays. Index 0 is applied first as the fallback, then the
   * loop runs from the end and overwrites on every match, so with duplicate values the lowest
   * matching index wins. Example: with values {"a","b"} and value "b", the summary uses entries[1]
   * and index 1; an unknown or null value keeps index 0. setValueIndex also stores the value.
   */
  private void updateCameraSummary(String value) {
    CharSequence[] entries = activity.getResources().getTextArray(
        R.array.settings_camera_options);
    CharSequence[] values = activity.getResources().getTextArray(
        R.array.settings_camera_values);

    cameraImportPreference.setSummary(getString(
        R.string.settings_camera_auto_import_enabled, entries[0]));
    cameraImportPreference.setValueIndex(0);

    for (int i = values.length - 1; i >= 0; i--) {
      if (values[i].equals(value)) {
        cameraImportPreference.setSummary(getString(
            R.string.settings_camera_auto_import_enabled, entries[i]));
        cameraImportPreference.setValueIndex(i);
      }
    }
  }
}
