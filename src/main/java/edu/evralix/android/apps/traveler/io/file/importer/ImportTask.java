/*
 * Imports a list of files from the import folder on a background thread while a cancelable
 * progress dialog shows how many are done. Each file is read through an importer picked from the
 * track format and, for KML, the file's own extension. Successes are counted when an importer
 * returns an id other than -1L. Whether the task finishes or is cancelled, setResult closes the
 * progress dialog and shows a summary. The activity is held weakly, and each step checks it before
 * using it.
 */
package edu.evralix.android.apps.traveler.io.file.importer;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.io.file.TrackFileFormat;
import edu.evralix.android.apps.traveler.objects.FileInfo;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Import multiple files in the background .
 */
class ImportTask extends AsyncTask<Void, Integer, Boolean> {
	private static final String TAG = "c";

	private final TrackFileFormat format;

	/**
	 * The activity we are calling back to when done.
	 */
	private WeakReference<Activity> activityRef;
	private MaterialDialog progressDialog;
	private int successCount;
	private int totalCount;
	/**
	 * Id returned by the most recent importTrack call, -1L until one returns.
	 */
	private long lastTrackId;
  private PowerManager.WakeLock wakeLock;
  private List<FileInfo> files;
  private String importDirName;

  /**
   * Lets the anonymous cancel listener reach the task, since this inside it means the listener.
   */
  private ImportTask self = this;

	/**
	 * Constructor
	 * 
	 * @param activity the parent activity
	 */
	ImportTask(Activity activity, TrackFileFormat format, String importDirName, List<FileInfo> files) {
		activityRef = new WeakReference<Activity>(activity);
		this.files = files;
		this.format = format;
		this.importDirName = importDirName;
		successCount = 0;
		totalCount = 0;
		lastTrackId = -1L;
	}

	@Override
	protected void onPreExecute() {
		// Without an activity no dialog is made; later steps guard against progressDialog being
		// null.
		if (activityRef.get() == null) {
			return;
		}

		progressDialog = DialogHelper
				.showCancelableDialog(activityRef.get(), -1, R.string.dialog_import_progress, true, 0, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
	                    // Cancels the task; the loop notices this between files, and onCancelled
	                    // then shows the summary.
	                    self.cancel(true);
	                    dialog.dismiss();
					}
				}, importDirName);
		progressDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (activityRef.get() == null) {
			return false;
		}
		try {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

			// Determine if we need a wake lock
			long recordingTrackId = SettingsPrefs.getLongSetting(activityRef.get(), R.string.recording_path_id_key);
			boolean recordingTrackPaused = SettingsPrefs.getBooleanSetting(activityRef.get(), R.string.recording_path_paused_key, true);

			// Get a wake lock if we are not recording or the recording is
			// paused
			boolean acquireWakeLock = (recordingTrackId == -1L) || recordingTrackPaused;

			// Use a wake lock so the device won't sleep
			if (acquireWakeLock) {
				wakeLock = SystemUtils.acquireWakeLock(activityRef.get(), wakeLock);
			}

      totalCount = files.size();
			// An empty list skips the loop and leads to the "no files" summary.
			if (totalCount == 0)
				return true;

			for (int i = 0; i < totalCount; i++) {
				if (isCancelled()) {
					return true;
				}
				if (importFile(files.get(i))) {
					successCount++;
				}
				// Reports done and total, e.g. 1 and 3 after the first of three files.
				publishProgress(i + 1, totalCount);
			}
			return true;
		} finally {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (progressDialog != null) {
			progressDialog.setMaxProgress(values[1]);
			// Clamps the progress so it never shows more than the maximum.
			progressDialog.setProgress(Math.min(values[0], values[1]));
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		setResult(successCount, totalCount, lastTrackId);
	}

	@Override
	protected void onCancelled() {
		// Called instead of onPostExecute after cancel, so a partial count is still reported.
		setResult(successCount, totalCount, lastTrackId);
	}

	/**
	 * Shows an alert dialog with a summary of the import.
	 */
	private void showResultDialog() {
		if (activityRef.get() == null) {
			return;
		}
		// The plural is chosen by the total, not by the success count.
		String filesStr = activityRef.get().getResources().getQuantityString(R.plurals.numberOfFiles, totalCount, totalCount);
		int titleId;
		int messageStringId;
		Object messageArgs[];
		// Three outcomes: zero files, all imported, or some failed. For example, 2 of 3 gives the
		// error message with args 2, the plural text for 3, and the folder name.
		if (successCount == totalCount) {
			// Success
			if (totalCount == 0) {
				// There were no files to import
				titleId = R.string.dialog_import_paths;
				messageStringId = R.string.dialog_import_paths_no_files;
				messageArgs = new Object[] { importDirName };
			} else {
				// There were files imported successfully
				titleId = R.string.dialog_success;
				messageStringId = R.string.dialog_import_success;
				messageArgs = new Object[] { filesStr, importDirName };
			}
		} else {
			// Some or all of the files failed to import
			titleId = R.string.dialog_error;
			messageStringId = R.string.dialog_import_error;
			messageArgs = new Object[] { successCount, filesStr, importDirName };
		}
    MaterialDialog.SingleButtonCallback callback = new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
      }
    };
    DialogHelper.showDialog(activityRef.get(), titleId, messageStringId, R.string.dialog_ok, -1, true, callback, null, messageArgs).show();
	}

	/**
	 * Dismisses progress before showing the summary, so both dialogs never overlap.
	 */
	private void setResult(int successCount, int totalCount, long lastTrackId) {
		this.successCount = successCount;
		this.totalCount = totalCount;
		this.lastTrackId = lastTrackId;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		showResultDialog();
	}

	private boolean importFile(FileInfo file) {
		if (activityRef.get() == null)
			return false;
		long trackId = -1L;
		FileInputStream inputStream = null;
		try {
      File importDir = FileUtils.getDirectory(AppConstants.ResourceType.IMPORT);
      File file2 = new File(importDir, file.getName());

			TrackImporter trackImporter = null;
			if (format == TrackFileFormat.KML) {
				String fileExtension = FileUtils.getFileExtension(file.getName());
				// A KML-format file whose name does not carry the KML extension gets a new empty
				// track row first. Its id, taken from the returned URI's last segment, is given to
				// TrackIdImporter. A real .kml file is parsed by KmlImporter with -1L.
				if (TextUtils.isEmpty(fileExtension) || !TrackFileFormat.KML.getExtension().equals(fileExtension.toLowerCase())) {
					Uri uri = ContentQueries.ContentStoreProvider.get(activityRef.get()).insertTrack(new Track());
					long newTrackId = Long.parseLong(uri.getLastPathSegment());
					trackImporter = new TrackIdImporter(activityRef.get(), newTrackId);
				} else {
					trackImporter = new KmlImporter(activityRef.get(), -1L);
				}
			} else {
				trackImporter = new GpxImporter(activityRef.get());
			}

			inputStream = new FileInputStream(file2);
			lastTrackId = trackImporter.importTrack(inputStream);
			trackId = lastTrackId;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Unable to import file", e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "Unable to close file input stream", e);
				}
			}
		}
		// A file succeeds only when the importer returned an id other than -1L.
		return trackId != -1L;
	}
}
