/*
 * Exports paths to files on a background thread while a loading dialog shows. onCreate checks the
 * extras and starts the thread, and export gathers the paths, splits each into point segments and
 * writes them through TrackFileWriter. onExported, posted back to the UI thread, then reports no
 * paths, opens a share chooser or shows a result dialog. The dialog field is shared with
 * onDestroy.
 */
package edu.evralix.android.apps.traveler.io.file.exporter;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.io.file.TrackFileFormat;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.LoginProvider;
import edu.evralix.android.apps.traveler.util.PathUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.geo.LocationUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Writes the paths of extra "track_ids" (long[]; a single -1 means all the user's paths) as files
 * of the format in extra "track_file_format" into the app's tracks folder. One path is then
 * offered for sharing with its report; several end with a summary of the files written.
 */
public class SaveActivity extends AppCompatActivity {

  private static final String TAG = "SaveActivity";

  private MaterialDialog dialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final long[] trackIds = getIntent().getLongArrayExtra("track_ids");
    final TrackFileFormat format = getIntent().getParcelableExtra("track_file_format");
    // Without paths or a format the activity closes at once, and dialog stays null, which
    // onDestroy checks.
    if (trackIds == null || trackIds.length == 0 || format == null) {
      finish();
      return;
    }
    dialog = DialogHelper.showConfirmDialog(this, -1, R.string.dialog_loading, false);
    dialog.show();
    // The queries and writes run on this plain thread, which is not tied to the activity's life.
    new Thread(new Runnable() {
      @Override
      public void run() {
        export(trackIds, format);
      }
    }, "saveTracks").start();
  }

  @Override
  protected void onDestroy() {
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
    super.onDestroy();
  }

  private void export(long[] trackIds, TrackFileFormat format) {
    ContentQueries store = ContentQueries.ContentStoreProvider.get(this);
    final List<Track> tracks = new ArrayList<>();
    // A single -1 selects all of the logged-in user's paths; with no login the list stays empty
    // and the user is told there are no paths. Other ids that match no path are dropped, so total
    // counts only the paths found.
    if (trackIds.length == 1 && trackIds[0] == -1L) {
      Login login = LoginProvider.getLogin(this);
      if (login != null) {
        tracks.addAll(store.getTracksForUser(login.getUserGuid(), false));
      }
    } else {
      for (long trackId : trackIds) {
        Track track = store.findTrackById(trackId);
        if (track != null) {
          tracks.add(track);
        }
      }
    }

    File directory = FileUtils.getDirectory(AppConstants.ResourceType.TRACK);
    Set<String> names = new HashSet<>();
    int saved = 0;
    Intent share = null;
    for (Track track : tracks) {
      // This is checked before each file, so if the tracks folder cannot be made, the loop stops
      // and the remaining paths count as not saved.
      if (!FileUtils.ensureDirectory(directory)) {
        break;
      }
      String name = TextUtils.isEmpty(track.getTrackName()) ? "path" : FileUtils.sanitizeFileName(track.getTrackName());
      // Names are unique within one export: a second path named Hike with id 42 becomes Hike_42. A
      // file left from an earlier export under the same name is overwritten.
      if (!names.add(name)) {
        name += "_" + track.getId();
      }
      File file = new File(directory, name + "." + format.getExtension());
      try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
        new TrackFileWriter(out, getString(R.string.app_name)).write(format, track, segments(store, track));
        saved++;
        share = TravelerIntents.createShareTrackFileIntent(this, track.getId(), file.getPath(), format)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      } catch (IOException | RuntimeException e) {
        // A failing path is logged and skipped so the others are still written. A partly written
        // file stays in place.
        Logger.warn(TAG, "cannot write " + file + ": " + e);
      }
    }

    final int savedCount = saved;
    // A share chooser opens only when exactly one path was found and written. One path that failed
    // gives a result dialog reporting 0 saved.
    final Intent shareIntent = saved == 1 && tracks.size() == 1 ? share : null;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        onExported(tracks.size(), savedCount, shareIntent);
      }
    });
  }

  /** The valid points of the path (its rows, else its geo file), split at the gaps. */
  private static List<List<Location>> segments(ContentQueries store, Track track) {
    List<List<Location>> segments = new ArrayList<>();
    // Points come from the database rows first. A path with no rows falls back to its geo file,
    // and with neither the result is empty.
    ContentQueries.LocationIterator points =
        store.iterateTrackPoints(track.getId(), -1L, false, ContentQueries.locationFactory);
    if (!points.hasNext()) {
      points.close();
      File geoFile = PathUtils.getGeoFile(track.getTrackGuid());
      points = geoFile != null && geoFile.exists() ? store.openLocationIterator(geoFile) : null;
    }
    List<Location> segment = null;
    try {
      while (points != null && points.hasNext()) {
        Location location = points.next();
        // An invalid point ends the current segment and is not kept. A, X, B, C with X invalid
        // gives [A] and [B, C], and several invalid points in a row add no empty segment.
        if (!LocationUtils.isValidLocation(location)) {
          segment = null;
        } else {
          if (segment == null) {
            segment = new ArrayList<>();
            segments.add(segment);
          }
          segment.add(location);
        }
      }
    } finally {
      if (points != null) {
        points.close();
      }
    }
    return segments;
  }

  private void onExported(int total, int saved, Intent shareIntent) {
    // The thread may finish after the activity has closed, and then nothing is shown.
    if (isFinishing() || isDestroyed()) {
      return;
    }
    dialog.dismiss();
    if (total == 0) {
      Toast.makeText(this, R.string.toast_error_no_paths, Toast.LENGTH_LONG).show();
      finish();
    } else if (shareIntent != null) {
      startActivity(Intent.createChooser(shareIntent, getString(R.string.content_share_path_picker_title)));
      finish();
    } else {
      // The text counts all paths found: 3 found with 2 written shows 2 saved of a 3-file text
      // under the error title.
      String files = getResources().getQuantityString(R.plurals.numberOfFiles, total, total);
      dialog = DialogHelper.showDialog(this, saved == total ? R.string.dialog_success : R.string.dialog_error,
          R.string.dialog_export_result, R.string.dialog_ok, -1, true, (MaterialDialog.SingleButtonCallback) null, null,
          saved, files, FileUtils.getRelativePath("tracks"));
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
          finish();
        }
      });
      dialog.show();
    }
  }
}
