/*
 * Lets the user pick a backup file from the backup directory, copies it over the app's database,
 * and then signs out and restarts. start shows a loading dialog, builds the adapter and lists .db
 * files on a worker thread, newest first. refreshRunnable then runs on the UI thread and swaps the
 * loading dialog for either the file list or an empty-state dialog that offers a backup. Tapping a
 * file asks for confirmation and runs RestoreTask, which reports 0 for success or 1 for an
 * exception through restoreListener. A result of 0 makes logout clear the last login and its
 * tracks on another thread, then relaunch HomeActivity and end the process.
 */
package edu.evralix.android.apps.traveler.io.backup;

import android.Manifest;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.api.LoginRegistry;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.FileInfo;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.ui.HomeActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.LoginProvider;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.ZipExtractor;
import edu.evralix.android.apps.traveler.util.adapters.FileListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * <p>
 * Dialog used to handle the restore process. This class uses {@link RestoreTask#restoreDatabase} for the actual
 * process.
 * </p>
 *
 */
public class RestoreDialog {

    /**
     * Loaded in setUp and applied to the confirmation dialog.
     */
    private Typeface typeface;
    /**
     * Holds whichever of the list dialog or the empty dialog was shown last; an item click and the
     * backup button both dismiss it.
     */
    private MaterialDialog dialog;
    /**
     * First the loading dialog from start, later replaced by the restore progress dialog in
     * onRestoreStarted; refreshRunnable and both result callbacks dismiss it, so it must be set
     * before they run.
     */
    private MaterialDialog progressDialog = null;

    private FileListAdapter adapter;

    /**
     * Filled by the loading thread and read by refreshRunnable only after that thread posts it to
     * the UI thread.
     */
    private List<FileInfo> fileList;

    /**
     * Set in start; every callback reads it, so start must run before any of them.
     */
    private Activity activity;

    /**
     * Posted once logout's work ends, whether or not it threw; it opens HomeActivity, finishes
     * this activity and then ends the whole process with System.exit(0).
     */
    private final Runnable logoutRunnable = new Runnable() {
        @Override
        public void run() {
            activity.startActivity(TravelerIntents.createActivityIntent(activity, HomeActivity.class));
            activity.finish();
            System.exit(0);
        }
    };

    /**
     * A null or empty list shows the empty dialog; otherwise the adapter receives the files before
     * the list dialog is shown, so the list is never drawn with stale contents.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            progressDialog.dismiss();
            if (fileList == null || fileList.isEmpty()) {
                showEmptyDialog();
            } else {
                adapter.replaceFiles(fileList);
                showRestoreDialog();
            }
        }
    };

    /**
     * position is final so the confirm callback restores the file the user tapped; the list dialog
     * is dismissed first so only the confirmation stays on screen.
     */
    private FileListAdapter.OnFileClickListener itemClickListener = new FileListAdapter.OnFileClickListener() {
        @Override
        public void onItemClick(View view, final int position) {
            dialog.dismiss();
            new MaterialDialog.Builder(activity)
                    .content(R.string.dialog_restore_file_confirm_message)
                    .typeface(typeface, typeface)
                    .positiveText(R.string.dialog_ok)
                    .negativeText(R.string.dialog_cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction which) {
                            // The target is the live database path; THREAD_POOL_EXECUTOR lets the
                            // task run without queuing behind other tasks on AsyncTask's default
                            // serial executor.
                            new RestoreTask(restoreListener, adapter.getFile(position),
                                    activity.getDatabasePath("traveler.db"))
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    })
                    .show();
        }
    };

    /**
     * Both result callbacks act alike: 0 starts logout, 1 shows an error toast, and any other
     * value only closes the progress dialog.
     */
    private RestoreTask.RestoreListener restoreListener = new RestoreTask.RestoreListener() {
        // Reached from onPostExecute on the UI thread after a normal finish.
        @Override
        public void onRestorePosted(int result) {
            progressDialog.dismiss();

            switch (result) {
                case 0:
                    logout();
                    break;
                case 1:
                    Toast.makeText(activity, R.string.toast_error_restoring_database,
                            Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }

        // Reached from onCancelled instead of onPostExecute.
        @Override
        public void onRestoreDone(int result) {
            progressDialog.dismiss();

            switch (result) {
                case 0:
                    logout();
                    break;
                case 1:
                    Toast.makeText(activity, R.string.toast_error_restoring_database,
                            Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onRestoreStarted() {
            // Called from onPreExecute, so this progress dialog is on screen before the copy
            // starts on the pool thread.
            progressDialog = DialogHelper.showConfirmDialog(activity, -1,
                    R.string.dialog_restore_database, false);
            progressDialog.show();
        }
    };

    /**
     * setUp must come before loadFileList, because refreshRunnable uses the adapter that setUp
     * creates.
     */
    public void start(Activity activity){
        this.activity = activity;

        progressDialog = DialogHelper.showConfirmDialog(activity, -1,
                R.string.dialog_loading, false);
        progressDialog.show();

        setUp();
        loadFileList();
    }

    /**
     * Holds only the listener, the chosen file and the target path, and hands every outcome back
     * through the listener.
     */
    private static class RestoreTask extends AsyncTask<Void, Void, Integer> {

        RestoreTask.RestoreListener listener;
        private FileInfo file;
        private File currentDBs;

        RestoreTask(RestoreTask.RestoreListener listener, FileInfo file, File currentDBs) {
            this.listener = listener;
            this.file = file;
            this.currentDBs = currentDBs;
        }

        @Override
        protected void onPreExecute() {
            listener.onRestoreStarted();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return restoreDatabase(params);
        }

        /**
         * Returns 0 whenever nothing throws, which also covers the cases where no source file is
         * found and nothing is copied; any exception gives 1.
         */
        protected Integer restoreDatabase(Void... arg0) {
            try {
                File albumStorageDir = FileUtils.getDirectory(AppConstants.ResourceType.BACKUP);

                if (albumStorageDir.canWrite()) {
                    // Overwrites the live database file (the app's getDatabasePath, where BackupTask
                    // reads it) in place; the restored copy is only picked up once the process
                    // restarts, which a result of 0 leads to through logout.
                    String backupDB;
                    // Extensions are matched ignoring case, as the list was filtered.
                    String name = file.getName().toLowerCase();
                    File backupDBs = null;

                    // A .db backup is read straight from the backup directory by its name; for a
                    // .zip, ZipExtractor unpacks the archive and the name it returns is resolved
                    // in that same directory.
                    if (name.endsWith(AppConstants.FileExtension.DB.getValue())) {
                        backupDBs = new File(albumStorageDir, file.getName());
                    } else if (name.endsWith(AppConstants.FileExtension.ZIP.getValue())) {
                        ZipExtractor zipExtractor = new ZipExtractor(file.getName(),
                                AppConstants.ResourceType.BACKUP);
                        backupDB = zipExtractor.extract();

                        backupDBs = new File(albumStorageDir, backupDB);
                    }

                    // Opening the FileOutputStream empties the current database file, then
                    // transferFrom copies src.size() bytes from position 0, so the target ends up
                    // as an exact copy of the backup.
                    if (backupDBs != null && backupDBs.exists()) {
                        FileInputStream fis = new FileInputStream(backupDBs);
                        try {
                            FileOutputStream fos = new FileOutputStream(currentDBs);
                            try {
                                FileChannel src = fis.getChannel();
                                FileChannel dst = fos.getChannel();
                                dst.transferFrom(src, 0, src.size());
                                src.close();
                                dst.close();
                            } finally {
                                fos.close();
                            }
                        } finally {
                            fis.close();
                        }

                        // Only a file extracted from a zip is deleted; a chosen .db backup stays.
                        // A failed delete only logs a warning and the result is still 0.
                        if (name.endsWith(AppConstants.FileExtension.ZIP.getValue())) {
                            if (!backupDBs.delete()) {
                                Logger.warn("***> RestoreDialog",
                                        "delete failed");
                            }
                        }
                    }
                }
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }
        }

        @Override
        protected void onCancelled(Integer result) {
            notifyCancelled(result);
        }

        protected void notifyCancelled(Integer result) {
            listener.onRestoreDone(result);
        }

        @Override
        protected void onPostExecute(Integer result) {
            notifyResult(result);
        }

        protected void notifyResult(Integer result) {
            listener.onRestorePosted(result);
        }

        public interface RestoreListener {
            void onRestorePosted(int result);

            void onRestoreDone(int result);

            void onRestoreStarted();
        }
    }

    /**
     * Returns null when the path is not an existing directory.
     */
    private File getBackupDirectory() {
        File backupDir = FileUtils.getDirectory(AppConstants.ResourceType.BACKUP);
        return !backupDir.isDirectory() ? null : backupDir;
    }

    /**
     * Does nothing when there is no last login, so in that case the app stays open after a restore
     * with only the progress dialog dismissed.
     */
    private void logout() {
        final ContentQueries queries = ContentQueries.ContentStoreProvider.get(this.activity);
        final Login login = queries.getLastLogin();

        if (login != null) {
            Runnable logoutTask = new Runnable() {
                @Override
                public void run() {
                    // Runs in order: delete by the login's GUID, delete the local login row,
                    // delete all tracks, clear the stored login. An exception skips the remaining
                    // steps, but finally still posts logoutRunnable.
                    try {
                        LoginRegistry.deleteLogin(login.getLoginGuid());
                        queries.deleteLogin(login);
                        queries.deleteAllTracks();
                        LoginProvider.clear(activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        activity.runOnUiThread(logoutRunnable);
                    }
                }
            };
            Thread thread = new Thread(null, logoutTask, "handleLogout");
            thread.start();
        }
    }

    private void loadFileList() {
        Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // A fresh list on each load, so a failed listing leaves it empty rather than
                    // null.
                    fileList = new ArrayList<>();

                    // If this is null, listFiles throws a NullPointerException; the catch logs it
                    // and finally still shows the empty dialog.
                    File backupDir = getBackupDirectory();
                    File[] backupFiles = null;

                    FilenameFilter filter = new FilenameFilter() {
                        public boolean accept(File dir, String name
                        ) {
                            // The name is lowercased, so .DB files are listed too.
                            return name.toLowerCase(
                            ).endsWith(AppConstants.FileExtension.DB.getValue());
                        }
                    }
                            ;

                    // On API 23 and above, files are listed only when READ_EXTERNAL_STORAGE is
                    // granted (0 is PERMISSION_GRANTED); otherwise backupFiles stays null and the
                    // empty dialog appears.
                    if (SystemUtils.isSdkAtLeast23()) {
                        if (android.support.v4.content.ContextCompat.checkSelfPermission(activity,
                                Manifest.permission.READ_EXTERNAL_STORAGE) == 0) {
                            backupFiles = backupDir.listFiles(filter);
                        }
                    } else {
                        backupFiles = backupDir.listFiles(filter);
                    }

                    if (backupFiles != null) {
                        // Sorts newest first: with file1 modified at 200 and file2 at 100,
                        // Long(100).compareTo(200) is negative, so file1 comes first.
                        Arrays.sort(backupFiles, new Comparator() {
                            public int compare
                                    (Object o1,
                                     Object o2) {

                                File file1 = (File) o1;
                                File file2 = (File) o2;

                                return compareModified(file1, file2);
                            }

                            public int compareModified(File file1, File file2) {
                                return Long.valueOf(file2.lastModified()).compareTo(file1.lastModified());
                            }
                        });

                        // Only the name and the modified time are kept; RestoreTask later resolves
                        // the name against the backup directory.
                        for (File file : backupFiles) {
                            FileInfo fileInfo = new FileInfo();
                            fileInfo.setModifiedDat(file.lastModified());
                            fileInfo.setName(file.getName());

                            fileList.add(fileInfo);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Posted in every case, even after an exception, so the loading dialog is
                    // always dismissed.
                    activity.runOnUiThread(refreshRunnable);
                }
            }
        };
        Thread thread = new Thread(null, loadTask, "loadFileList");
        thread.start();
    }

    private void setUp() {
        typeface = ResourcesCompat.getFont(activity, R.font.local_source_sans_pro);

        // The adapter is created once per start; refreshRunnable fills it through replaceFiles.
        adapter = new FileListAdapter(activity, false);
        adapter.setListener(itemClickListener);
    }

    private void showRestoreDialog() {
        dialog = DialogHelper.showDialog(
                activity,
                R.string.dialog_restore,
                -1,
                R.layout.dialog_restore,
                R.string.dialog_cancel,
                -1,
                -1,
                true,
                null, null, null
        );

        // The RecyclerView is wired up only when the layout inflated; otherwise the dialog still
        // opens, just without a list.
        if (dialog.getCustomView() != null) {
            RecyclerView fileListView = (RecyclerView) dialog.getCustomView().findViewById(R.id.file_list);
            fileListView.setHasFixedSize(true);

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
            fileListView.setLayoutManager(layoutManager);
            fileListView.setAdapter(adapter);
        }

        dialog.show();
    }

    private void showEmptyDialog() {
        dialog = DialogHelper.showDialog(
                activity,
                R.layout.empty_backup_list,
                R.string.dialog_cancel,
                -1,
                false,
                null, null
        );

        // The message and the button are set only when the custom layout is present.
        if (dialog.getCustomView() != null) {
            View view = dialog.getCustomView();

            ViewUtils.setTextById(view, R.id.empty_backup_list_message,
                    activity.getString(R.string.empty_backup_list));

            final ImageButton backupButton = (ImageButton) view.findViewById(R.id.button_backup_now);
            // Starts BackupTask with this activity and null, then closes the empty dialog.
            backupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new BackupTask().start(activity, null);
                    dialog.dismiss();
                }
            });
        }

        dialog.show();
    }
}
