package edu.evralix.android.apps.traveler.io.backup;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Registered on the settings file by every settings screen: a changed setting tells Android's
 * backup service that the app's data changed, so the settings are included in its next backup.
 */
public class BackupPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {

  private final BackupManager backupManager;

  public BackupPreferenceListener(Context context) {
    backupManager = new BackupManager(context);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    backupManager.dataChanged();
  }
}
