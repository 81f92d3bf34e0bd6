package edu.evralix.android.apps.traveler.io.backup;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Copies the app's database (traveler.db) into the backup folder as traveler_&lt;date&gt;.db, the
 * files RestoreDialog lists, off the UI thread.
 */
public class BackupTask {

  public interface BackupCallback {
    /** On the UI thread; path and name are those of the backup file (null on error). */
    void onBackupComplete(boolean error, String path, String name);
  }

  /** Runs the backup and reports to the callback. */
  public void execute(Activity activity, BackupCallback callback) {
    start(activity, callback);
  }

  /** Runs the backup; with a null callback the result is shown as a toast. */
  public void start(final Activity activity, final BackupCallback callback) {
    final File database = activity.getDatabasePath("traveler.db");
    new AsyncTask<Void, Void, File>() {
      @Override
      protected File doInBackground(Void... params) {
        return backup(database);
      }

      @Override
      protected void onPostExecute(File backup) {
        if (callback != null) {
          callback.onBackupComplete(backup == null, backup == null ? null : backup.getPath(),
              backup == null ? null : backup.getName());
        } else {
          Toast.makeText(activity, backup == null ? R.string.toast_error_backup : R.string.toast_status_backup,
              Toast.LENGTH_LONG).show();
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  private static File backup(File database) {
    File directory = FileUtils.getDirectory(AppConstants.ResourceType.BACKUP);
    if (!database.exists() || !FileUtils.ensureDirectory(directory)) {
      return null;
    }
    String name = "traveler_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
        + AppConstants.FileExtension.DB.getValue();
    File backup = new File(directory, name);
    try {
      checkpoint(database);
      try (FileChannel src = new FileInputStream(database).getChannel();
           FileChannel dst = new FileOutputStream(backup).getChannel()) {
        dst.transferFrom(src, 0, src.size());
      }
      return backup;
    } catch (Exception e) {
      Logger.warn("BackupTask", "backup failed: " + e);
      backup.delete();
      return null;
    }
  }

  /** Moves what a write-ahead log still holds into the database file, so the copy has all of it. */
  private static void checkpoint(File database) {
    try {
      SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
      try (Cursor c = db.rawQuery("PRAGMA wal_checkpoint(FULL)", null)) {
        c.moveToFirst();
      } finally {
        db.close();
      }
    } catch (RuntimeException e) {
      Logger.warn("BackupTask", "checkpoint failed: " + e);
    }
  }
}
