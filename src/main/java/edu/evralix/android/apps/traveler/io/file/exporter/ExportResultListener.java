package edu.evralix.android.apps.traveler.io.file.exporter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.io.file.TrackFileFormat;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

/**
 * Receives the answer of TrackExporter's format dialog: a format goes to the host's exportTrack
 * (or straight to SaveActivity when the host exports nothing itself); cancelling is reported to an
 * ExportResultCallback host.
 */
public class ExportResultListener implements MaterialDialog.ListCallback, MaterialDialog.SingleButtonCallback,
    DialogInterface.OnCancelListener {

  /** A host that also hears how the format dialog ended. */
  public interface ExportResultCallback extends TrackExporter.Callback {
    void onExportFinished();

    void onExportCanceled();
  }

  private final Activity activity;
  private final long trackId;

  ExportResultListener(Activity activity, long trackId) {
    this.activity = activity;
    this.trackId = trackId;
  }

  @Override
  public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
    TrackFileFormat format = TrackFileFormat.values()[position];
    if (activity instanceof TrackExporter.Callback) {
      ((TrackExporter.Callback) activity).exportTrack(format, trackId);
    } else {
      Intent intent = TravelerIntents.createActivityIntent(activity, SaveActivity.class);
      intent.putExtra("track_ids", new long[] {trackId});
      intent.putExtra("track_file_format", (Parcelable) format);
      activity.startActivity(intent);
    }
    if (activity instanceof ExportResultCallback) {
      ((ExportResultCallback) activity).onExportFinished();
    }
  }

  /** The dialog's cancel button. */
  @Override
  public void onClick(MaterialDialog dialog, DialogAction which) {
    onCancel(dialog);
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    if (activity instanceof ExportResultCallback) {
      ((ExportResultCallback) activity).onExportCanceled();
    }
  }
}
