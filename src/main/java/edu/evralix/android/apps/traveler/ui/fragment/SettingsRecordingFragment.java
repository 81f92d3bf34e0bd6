/*
 * Settings screen for how paths are recorded: the distance interval and the GPS accuracy lists.
 * Each list shows its current choice in its summary, set once from the stored values at the end of
 * onCreate and again on each change. The labels come from the metric or non-metric arrays
 * according to the preferred-units setting, while the stored values come from a single array.
 * Preferences use the private "SettingsActivity" store with a BackupPreferenceListener attached
 * until onDestroy.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.io.backup.BackupPreferenceListener;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;

/**
 * @description Allows the user to modify how paths are recorded.
 *
 */
public class SettingsRecordingFragment extends PreferenceFragment {

  private Activity activity;
  /**
   * Both lists are fields so the summary helpers can update them from inside their change
   * listeners.
   */
  private ListPreference distancePreference;
  private ListPreference accuracyPreference;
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

    addPreferencesFromResource(R.xml.settings_fragment_recording);

    distancePreference = (ListPreference) findPreference(getString(R.string.settings_recording_distance_interval_key));
    distancePreference
        .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference,
              Object newValue) {
            // Runs before the new value is stored; the helper's setValueIndex already writes it.
            updateDistanceSummary((String) newValue);
            return true;
          }
        });

    accuracyPreference = (ListPreference) findPreference(getString(R.string.settings_recording_gps_accuracy_key));
    accuracyPreference
        .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference,
              Object newValue) {
            updateAccuracySummary((String) newValue);
            return true;
          }
        });

    // Fills the summaries from the stored values; a null value falls back to index 1.
    updateDistanceSummary(distancePreference.getValue());
    updateAccuracySummary(accuracyPreference.getValue());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Matches the registration in onCreate so the listener stops reacting after destruction.
    getPreferenceManager().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(backupListener);
  }

  /**
   * The units setting is read on each call, and it defaults to false, which selects the non-metric
   * labels. The label array changes with the units while the values array does not, so both label
   * arrays have to line up by index with the values. Index 1 is the fallback; the loop from the
   * end lets the lowest match win. Example: with values {"p","q","r"} and value "q", the summary
   * uses entries[1] and index 1.
   */
  private void updateDistanceSummary(String value) {
    boolean reportMetric = SettingsPrefs.getBooleanSetting(activity,
        R.string.settings_preferred_units_key, false);
    CharSequence[] entries = activity.getResources()
        .getTextArray(
            reportMetric ? R.array.settings_recording_distance_interval_options_metric
                : R.array.settings_recording_distance_interval_options);
    CharSequence[] values = activity.getResources().getTextArray(
        R.array.settings_recording_distance_interval_values);

    distancePreference.setSummary(getString(
        R.string.settings_recording_distance_interval_summary, entries[1]));
    distancePreference.setValueIndex(1);

    for (int i = values.length - 1; i >= 0; i--) {
      if (values[i].equals(value)) {
        distancePreference
            .setSummary(getString(
                R.string.settings_recording_distance_interval_summary,
                entries[i]));
        distancePreference.setValueIndex(i);
      }
    }
  }

  /**
   * Works the same way as updateDistanceSummary for accuracy: the units setting picks the label
   * array, index 1 is the fallback for an unknown or null value, and the lowest matching index is
   * stored through setValueIndex.
   */
  private void updateAccuracySummary(String value) {
    boolean reportMetric = SettingsPrefs.getBooleanSetting(activity,
        R.string.settings_preferred_units_key, false);
    CharSequence[] entries = activity.getResources()
        .getTextArray(
            reportMetric ? R.array.settings_recording_gps_accuracy_options_metric
                : R.array.settings_recording_gps_accuracy_options);
    CharSequence[] values = activity.getResources().getTextArray(
        R.array.settings_recording_gps_accuracy_values);

    accuracyPreference.setSummary(getString(
        R.string.settings_recording_gps_accuracy_summary, entries[1]));
    accuracyPreference.setValueIndex(1);

    for (int i = values.length - 1; i >= 0; i--) {
      if (values[i].equals(value)) {
        accuracyPreference.setSummary(getString(
            R.string.settings_recording_gps_accuracy_summary, entries[i]));
        accuracyPreference.setValueIndex(i);
      }
    }
  }
}
