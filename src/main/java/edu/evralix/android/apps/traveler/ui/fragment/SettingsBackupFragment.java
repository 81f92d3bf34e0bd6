/*
 * Settings screen for backing up, restoring and exporting all recorded paths. Each of three
 * preference clicks leads to startBackup, startRestore or showExportDialog; on SDK 23 and later it
 * first passes through runForRequestCode, which runs the action at once when storage permissions
 * are held and otherwise requests them. onRequestPermissionsResult then maps the same request code
 * back to the action. A backup runs in a BackupTask whose callback shows a toast and, on success,
 * offers to share the written file. Preferences use the private "SettingsActivity" store, watched
 * by a BackupPreferenceListener from onCreate until onDestroy.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.io.backup.BackupPreferenceListener;
import edu.evralix.android.apps.traveler.io.backup.BackupTask;
import edu.evralix.android.apps.traveler.io.backup.RestoreDialog;
import edu.evralix.android.apps.traveler.io.file.TrackFileFormat;
import edu.evralix.android.apps.traveler.io.file.exporter.SaveActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.Permissions;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

import java.util.List;

/**
 * Allows the user to backup and restore all
 * their data.
 *
 */
public class SettingsBackupFragment extends PreferenceFragment {

  /**
   * Host activity captured in onCreate; every toast, dialog and intent in this class is built from
   * it.
   */
  private Activity activity;
  /**
   * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
   */
  private BackupPreferenceListener backupListener;
  /**
   * Last share dialog shown after a successful backup, kept so onDestroy can dismiss it; stays
   * null until a backup succeeds.
   */
  private MaterialDialog dialog;

  /**
   * Receives the BackupTask outcome. When error is true only the failure toast appears; otherwise
   * path and name describe the written backup file, which the share prompt uses.
   */
  BackupTask.BackupCallback backupCallback = new BackupTask.BackupCallback() {
    @Override
    public void onBackupComplete(boolean error, String path, String name){
      if(error) {
        Toast.makeText(
                activity,
                activity.getString(R.string.toast_error_backup),
                Toast.LENGTH_LONG).show();
      }else{
        Toast.makeText(
                activity,
                activity.getString(R.string.toast_status_backup),
                Toast.LENGTH_LONG).show();

        // prompt the user to share the backup db file of all their data
        MaterialDialog.SingleButtonCallback positive = new MaterialDialog.SingleButtonCallback() {
          @Override
          public void onClick(MaterialDialog materialDialog, DialogAction action) {
            // Turns the filesystem path into a content Uri and tags it with the database MIME type
            // so receiving apps can open the file.
            final Intent intent = TravelerIntents.createShareFileIntent(
                    activity,
                    FileUtils.getUriForPath(activity, path),
                    name,
                    AppConstants.MimeType.DATABASE.getValue());

            // Wrapping the intent in a chooser shows the app picker with this title instead of
            // going straight to a default handler.
            activity.startActivity(Intent.createChooser(intent,
                    activity.getString(R.string.dialog_select_application)));
          }
        };

        // Assigned to the field so onDestroy can close it; no callback is given for the negative
        // button.
        dialog = DialogHelper.showDialog(
                activity,
                R.string.dialog_share_file,
                R.string.dialog_share_file_message,
                R.string.dialog_share_file,
                R.string.dialog_no_thanks,
                false,
                positive,
                null);

        dialog.show();
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    activity = this.getActivity();

    backupListener = new BackupPreferenceListener(activity);

    // The store name and mode are set before the XML is inflated, so the preferences added below
    // read and write the private "SettingsActivity" file rather than the default one; the other
    // settings fragments use the same name.
    PreferenceManager prefMgr = getPreferenceManager();
    prefMgr.setSharedPreferencesName("SettingsActivity");
    prefMgr.setSharedPreferencesMode(Activity.MODE_PRIVATE);
    prefMgr.getSharedPreferences().registerOnSharedPreferenceChangeListener(
        backupListener);

    addPreferencesFromResource(R.xml.settings_fragment_backup);

    // On SDK 23 and later the storage permission check runs first, with 151 identifying backup;
    // returning true marks the click as handled.
    findPreference(getString(R.string.settings_backup_now_key))
        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            if (SystemUtils.isSdkAtLeast23()) {
              runForRequestCode(151);
            } else {
              startBackup();
            }
            return true;
          }
        });

    // Same pattern as backup, with 153 identifying restore.
    findPreference(getString(R.string.settings_backup_restore_key))
        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            if (SystemUtils.isSdkAtLeast23()) {
              runForRequestCode(153);
            } else {
              startRestore();
            }
            return true;
          }
        });

    // Same pattern again, with 152 identifying the export of all paths.
    findPreference(getString(R.string.settings_export_all_paths_key))
        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            if (SystemUtils.isSdkAtLeast23()) {
              runForRequestCode(152);
            } else {
              showExportDialog();
            }
            return true;
          }
        });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Matches the registration in onCreate, so the listener stops reacting once the fragment is
    // gone.
    getPreferenceManager().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(backupListener);

    // Closes a share prompt that is still open so it does not outlive the fragment.
    if(dialog != null && dialog.isShowing())
      dialog.dismiss();
  }

  /**
   * Each code leads to the same action as in runForRequestCode. When Permissions.allGranted
   * rejects grantResults, only the storage-permission toast is shown; codes other than 151, 152
   * and 153 are ignored.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    // Verify all permissions are all granted and handle accordingly
    switch (requestCode) {
      case 151:
        if (Permissions.allGranted(grantResults)) {
          startBackup();
        } else {
          Toast.makeText(activity,
              R.string.toast_error_permission_storage,
              Toast.LENGTH_LONG).show();
        }
        break;
      case 152:
        if (Permissions.allGranted(grantResults)) {
          showExportDialog();
        } else {
          Toast.makeText(activity,
              R.string.toast_error_permission_storage,
              Toast.LENGTH_LONG).show();
        }
        break;
      case 153:
        if (Permissions.allGranted(grantResults)) {
          startRestore();
        } else {
          Toast.makeText(activity,
              R.string.toast_error_permission_storage,
              Toast.LENGTH_LONG).show();
        }
        break;
    } 
  }

  /**
   * When the permissions are missing, the request carries the same code, so the answer comes back
   * through onRequestPermissionsResult. Example: restore without permission calls
   * requestPermissions with 153, and a full grant later reaches case 153 and startRestore.
   */
  @TargetApi(Build.VERSION_CODES.M)
  private void runForRequestCode(int requestCode) {
    List<String> permissions = Permissions.getStoragePermissions();
    if (Permissions.hasPermissions(activity, permissions)) {
      switch (requestCode) {
        case 151:
          startBackup();
          break;
        case 152:
          showExportDialog();
          break;
        case 153:
          startRestore();
          break;
      }
    } else {
      requestPermissions(
          permissions.toArray(new String[permissions.size()]), requestCode);
    }
  }

  /**
   * A new task is created for each backup, and its outcome comes back through backupCallback.
   */
  private void startBackup() {
    new BackupTask().execute(activity, backupCallback);
  }

  /**
   * The list position in R.array.file_types selects the format: 0 GPX, 1 KML, 2 CSV, 3 TCX. Any
   * other position does nothing, so the array order has to match these cases.
   */
  private void showExportDialog() {
      // choose the file format for exporting all paths
      MaterialDialog.ListCallback itemCallback = new MaterialDialog.ListCallback() {
        @Override
      public void onSelection(MaterialDialog dialog, View view,
          int which, CharSequence text) {
        switch (which) {
          case 0:
            startSaveActivity(activity, TrackFileFormat.GPX);
            break;
          case 1:
            startSaveActivity(activity, TrackFileFormat.KML);
            break;
          case 2:
            startSaveActivity(activity, TrackFileFormat.CSV);
            break;
          case 3:
            startSaveActivity(activity, TrackFileFormat.TCX);
            break;
        }
      }
    };

    DialogHelper
        .showChoiceDialog(
            activity,
            R.string.dialog_export_paths,
            R.array.file_types,
            itemCallback, null)
        .show();
  }

  /**
   * A stored path id other than -1 means a recording is in progress; restore is then refused with
   * a toast instead of opening the restore dialog.
   */
  private void startRestore() {
    // make sure the user is not recording
    boolean isRecording = SettingsPrefs.getLongSetting(activity,
        R.string.recording_path_id_key) != -1L;

    if(isRecording){
      Toast.makeText(
              activity,
              R.string.toast_status_recording_path,
              Toast.LENGTH_LONG).show();
    }else {
      new RestoreDialog().start(activity);
    }
  }

  /**
   * SaveActivity receives the one-element id array and the chosen format as extras.
   */
  private void startSaveActivity(Activity context, TrackFileFormat format) {
    Intent intent = TravelerIntents.createActivityIntent(context,
        SaveActivity.class);

    intent.putExtra("track_ids", new long []{ -1L });
    // The cast selects the Parcelable overload of putExtra, so the receiver has to read the format
    // back with the matching Parcelable getter.
    intent.putExtra("track_file_format", (Parcelable) format);

    context.startActivity(intent);
  }
}
