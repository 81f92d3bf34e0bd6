package edu.evralix.android.apps.traveler.io.file.exporter;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.io.file.TrackFileFormat;
import edu.evralix.android.apps.traveler.util.DialogHelper;

/**
 * Asks for the file format of a path's export (R.array.file_types, in TrackFileFormat order) and
 * hands the choice to the host activity, which starts SaveActivity.
 */
public class TrackExporter {

  /** Implemented by the activities that export paths. */
  public interface Callback {
    void exportTrack(TrackFileFormat trackFileFormat, long trackId);
  }

  public void exportTrack(Activity activity, long trackId) {
    ExportResultListener listener = new ExportResultListener(activity, trackId);
    MaterialDialog dialog = DialogHelper.showChoiceDialog(activity, R.string.dialog_export_paths,
        R.array.file_types, listener, listener);
    dialog.setOnCancelListener(listener);
    dialog.show();
  }
}
