package edu.evralix.android.apps.traveler.content.loaders;

import android.content.Context;

import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Writes Java-serialized objects to files, records when the last write happened, and reads them
 * back while they are fresh.
 */
class ObjectFileCache {

  /** How long a saved file is read back instead of asking the backend again: one day. */
  private static final long MAX_AGE_MILLIS = 86400000L;

  /*package*/ static void saveObject(final Context context, File file, final Object object, final int settingKey) {
    try {
      try (FileOutputStream fistr = new FileOutputStream(file);
          ObjectOutputStream os = new ObjectOutputStream(fistr)) {
        os.writeObject(object);
        os.close();
      }
      // The timestamp is stored only after writeObject and close succeed; any exception, such as a
      // non-Serializable object, leaves the setting unchanged.
      SettingsPrefs.setLongSetting(context, settingKey, DateTimeUtils.currentUtcMillis());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /*package*/ static Object loadObject(final Context context, final int settingKey, final File file) {
    // A file, and the last completed save of its kind, must both be younger than MAX_AGE_MILLIS.
    // A missing, stale or unreadable file is a miss (null), and the caller asks the backend.
    long now = DateTimeUtils.currentUtcMillis();
    if (!file.isFile() || now - file.lastModified() > MAX_AGE_MILLIS
        || now - SettingsPrefs.getLongSetting(context, settingKey) > MAX_AGE_MILLIS) {
      return null;
    }
    try (ObjectInputStream is = new ObjectInputStream(new FileInputStream(file))) {
      return is.readObject();
    } catch (Exception e) {
      return null;
    }
  }
}
