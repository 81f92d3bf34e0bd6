/*
 * Shows a single-choice list of track file formats and reports the chosen format to the calling
 * activity, which must implement FormatListener. showFormatPicker builds one row per enum
 * constant, in the same order as TrackFileFormat.values(). The selection callback records the
 * tapped row in selectedIndex. The OK callback maps that index back to a constant and passes it on
 * with the caller's dialogId.
 */
package edu.evralix.android.apps.traveler.ui.dialog;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.io.file.TrackFileFormat;
import edu.evralix.android.apps.traveler.util.FileUtils;

public class FormatPickerDialog {

  public interface FormatListener {
    /**
     * dialogId is the value given to showFormatPicker, so one activity can tell several pickers
     * apart.
     */
    void onFormatSelected(int dialogId, TrackFileFormat fileFormat);
  }

  private FormatListener listener;
  /**
   * Row position of the last tap; it stays at its default 0 until the user taps a row.
   */
  private int selectedIndex;

  public void showFormatPicker(
      Activity activity, final int dialogId, int titleId, int messageId, int formatCount) {

    // Throws ClassCastException if the activity does not implement FormatListener.
    listener = (FormatListener) activity;
    String[] formats = new String[formatCount];

    TrackFileFormat[] values = TrackFileFormat.values();
    Typeface typeface = android.support.v4.content.res.ResourcesCompat.getFont(activity, R.font.local_source_sans_pro);
    // Row i is built from values[i], so formatCount must not exceed the number of constants;
    // formatCount 2 lists only the first two.
    for (int i = 0; i < formats.length; i++) {
      formats[i] =
          activity.getString(messageId, values[i].name(), FileUtils.getRelativePath("import"));
    }

    MaterialDialog dialog =
        new MaterialDialog.Builder(activity)
            .title(titleId)
            .typeface(typeface, typeface)
            .positiveText(R.string.dialog_ok)
            .negativeText(R.string.dialog_cancel)
            .items(formats)
            .alwaysCallSingleChoiceCallback()
            .itemsCallbackSingleChoice(
                -1,
                new MaterialDialog.ListCallbackSingleChoice() {

                  @Override
                  public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {

                    selectedIndex = i;
                    // Returning true accepts the tap as the current choice.
                    return true;
                  }
                })
            .onPositive(
                new MaterialDialog.SingleButtonCallback() {

                  @Override
                  public void onClick(MaterialDialog dialog, DialogAction which) {

                    // This indexing works because rows were built in values() order.
                    listener.onFormatSelected(dialogId, TrackFileFormat.values()[selectedIndex]);
                  }
                })
            .build();

    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }
}
