package edu.evralix.android.apps.traveler.services;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import edu.evralix.android.apps.traveler.util.Logger;

import java.io.File;

/**
 * Job scheduled by TravelerIntents.scheduleRemoveTempFiles: deletes the app's temporary files,
 * the contents of the cache folder "temp" (the folder TravelerContentProvider.openFile also
 * empties once a file has been handed out).
 */
public class RemoveTempFilesService extends JobService {

    private static final String TAG = Logger.makeLogTag(RemoveTempFilesService.class);

    @Override
    public boolean onStartJob(JobParameters job) {
        // Few small files: the work is done here, so the job is finished when this returns.
        deleteContents(new File(getCacheDir(), "temp"));
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }

    /** Deletes everything inside the folder (sub-folders too) and keeps the folder itself. */
    static void deleteContents(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            if (!file.delete()) {
                Logger.debug(TAG, "temp file delete error: " + file.getName());
            }
        }
    }
}
