package edu.evralix.android.apps.traveler.util;

import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts the first database file (.db) of a zip archive in the folder of a resource type into
 * that same folder, as RestoreDialog does with a zipped backup.
 */
public class ZipExtractor {

  private final String fileName;
  private final ResourceType resourceType;

  public ZipExtractor(String fileName, ResourceType resourceType) {
    this.fileName = fileName;
    this.resourceType = resourceType;
  }

  /**
   * Returns the name of the extracted file: a new file (restore_*.db) in the same folder as the
   * archive, so no backup there is overwritten.
   *
   * @throws IOException when the archive cannot be read or holds no .db file
   */
  public String extract() throws IOException {
    File directory = FileUtils.getDirectory(resourceType);
    try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(directory, fileName)))) {
      for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
        if (!entry.isDirectory() && entry.getName().toLowerCase().endsWith(AppConstants.FileExtension.DB.getValue())) {
          File target = File.createTempFile("restore_", AppConstants.FileExtension.DB.getValue(), directory);
          copy(zip, target);
          return target.getName();
        }
      }
    }
    throw new IOException("no database file in " + fileName);
  }

  private static void copy(InputStream in, File target) throws IOException {
    try (OutputStream out = new FileOutputStream(target)) {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
    }
  }
}
