/*
 * Lets the user pick files from the import folder and hands the checked ones to ImportTask. show()
 * puts up a loading dialog, builds the list adapter, then scans the folder on a worker thread. The
 * scan always ends by posting onListLoaded to the UI thread, which swaps the loading dialog for
 * either the file list or an empty message. availableFiles is written by the worker and read only
 * after that post. selectedFiles is kept in step with the checkboxes by itemListener and passed
 * as-is to the task when OK is pressed.
 */
package edu.evralix.android.apps.traveler.io.file.importer;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.io.file.TrackFileFormat;
import edu.evralix.android.apps.traveler.objects.FileInfo;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.adapters.FileListAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Shows a dialog to select files for import.
 *
 */
public class ImportFileChooser {

  private AppCompatActivity activity;
  private MaterialDialog dialog;
  private Typeface typeface;
  private FileListAdapter fileAdapter;

  private List<FileInfo> availableFiles;
  private List<FileInfo> selectedFiles;

  private TrackFileFormat format;
  private String extension;

  private MaterialDialog loadingDialog = null;

  /**
   * Runs on the UI thread once the scan ends, even when it threw. A null list (no import
   * directory, or a failed first scan) counts as empty.
   */
  private final Runnable onListLoaded = new Runnable() {
    @Override
    public void run() {

      loadingDialog.dismiss();

      if (availableFiles == null || availableFiles.isEmpty()) {
        showEmptyMessage();
      } else {
        fileAdapter.replaceFiles(availableFiles);
        showImportDialog();
      }
    }
  };

  /**
   * Flips the row's checkbox on any tap in the row and mirrors the new state in selectedFiles.
   * Rows without a checkbox change nothing.
   */
  private FileListAdapter.OnFileClickListener itemListener = new FileListAdapter.OnFileClickListener() {
    @Override
    public void onItemClick(View v, int position) {
      FileInfo clicked = fileAdapter.getFile(position);
      CheckBox check = (CheckBox) v.findViewById(R.id.checkbox);
      if (check != null) {
        check.setChecked(!check.isChecked());
        if (check.isChecked()) selectedFiles.add(clicked);
        else selectedFiles.remove(clicked);
      }
    }
  };

  public void show(AppCompatActivity activity, TrackFileFormat format) {

    this.activity = activity;
    this.format = format;
    // The folder the files are read from (StorageDir.IMPORT), named in ImportTask's dialogs.
    extension = FileUtils.getRelativePath("import");

    // Stays up until onListLoaded dismisses it, or until the early return below.
    loadingDialog = DialogHelper.showConfirmDialog(this.activity, -1, R.string.dialog_loading, false);
    loadingDialog.show();

    setUpList();
    // On a new chooser, fileAdapter is still null only when setUpList found external storage
    // unreadable and already showed a toast. The loading dialog is closed here because no scan
    // will run to close it.
    if (fileAdapter == null) {
      loadingDialog.dismiss();
      return;
    }
    loadImportList();
  }


  private File getImportDirectory() {
    File importDir = FileUtils.getDirectory(AppConstants.ResourceType.IMPORT);
    // Returns null, not a file, when the path is missing or is not a directory. The scan then
    // leaves availableFiles unset.
    return !importDir.isDirectory() ? null : importDir;
  }

  /**
   * Load the tracks which are available for import.
   */
  private void loadImportList() {
    // Runs off the UI thread so a large folder does not block the loading dialog.
    Runnable r = new Runnable() {
      @Override
      public void run() {
        try {
          // Get each file in the import directory that has the format's extension
          File importDir = getImportDirectory();
          if (importDir != null) {
            File[] files = importDir.listFiles(new FilenameFilter() {
              @Override
              public boolean accept(File dir, String name) {
                // Only the file name is lowercased, so the format's extension must be lowercase
                // for anything to match.
                return name.toLowerCase().endsWith(format.getExtension());
              }
            });

            /* Sort by reverse filename. */
            Arrays.sort(files, new Comparator<File>() {
              @Override
              public int compare(File file1, File file2) {
                return file2.getName().compareTo(file1.getName());
              }
            });

            availableFiles = new ArrayList<>();
            for (File file : files) {
              FileInfo item = new FileInfo();
              item.setModifiedDat(file.lastModified());
              item.setName(file.getName());

              availableFiles.add(item);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          activity.runOnUiThread(onListLoaded);
        }
      }
    };
    new Thread(null, r, "loadImportList").start();
  }

  private void setUpList() {

    if (!FileUtils.isExternalStorageReadable()) {
      Toast.makeText(this.activity, R.string.content_external_storage_not_available, Toast.LENGTH_LONG).show();
      return;
    }

    // A fresh selection list per setup, so picks from an earlier show() are not carried over.
    selectedFiles = new ArrayList<>();
    typeface = ResourcesCompat.getFont(this.activity, R.font.local_source_sans_pro);
    fileAdapter = new FileListAdapter(this.activity, false);
    fileAdapter.setListener(itemListener);
  }


  private void showImportDialog() {

    dialog = new MaterialDialog.Builder(this.activity)
        .title(R.string.dialog_import_paths)
        .typeface(typeface, typeface)
        .negativeText(R.string.dialog_cancel)
        .adapter(fileAdapter, new LinearLayoutManager(this.activity))
        .onPositive(new MaterialDialog.SingleButtonCallback() {
          @Override
          public void onClick(MaterialDialog dialog, DialogAction which) {
            // An empty selection is still imported; ImportTask then reports that there were no
            // files.
            Logger.log("***> click", ""+selectedFiles.size());
            // The list object itself is passed, so the task sees exactly the files checked when OK
            // was pressed.
            ImportTask task = new ImportTask(activity, format, extension, selectedFiles);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          }
        })
        .positiveText(R.string.dialog_ok)
        .build();

    // Only the cancel or OK buttons close the list.
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }

  private void showEmptyMessage() {
    dialog = DialogHelper.showDialog(this.activity, R.string.dialog_import_paths, -1, R.layout.empty_import_list,
        R.string.dialog_cancel, -1, -1, false, false, null, null, null, new Object[0]);


    // The message is set only when the helper actually inflated the custom layout.
    if (dialog.getCustomView() != null) {
      ViewUtils.setTextById(dialog.getCustomView(), R.id.empty_import_list_message,this.activity.getString(R.string.empty_import_list));
    }

    dialog.show();
  }

}
