package edu.evralix.android.apps.traveler.content.loaders;

import android.content.Context;

import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

/**
 * Writes Java-serialized objects to files and records when the last write happened.
 */
class ObjectFileCache {

  /*package*/ static void saveObject(final Context context, File file, final Object object, final int settingKey) {
    try {
      FileOutputStream fistr = new FileOutputStream(file);
      ObjectOutputStream os = new ObjectOutputStream(fistr);
      os.writeObject(object);
      os.close();
      // The timestamp is stored only after writeObject and close succeed; any exception, such as a
      // non-Serializable object, leaves the setting unchanged.
      SettingsPrefs.setLongSetting(context, settingKey, DateTimeUtils.currentUtcMillis());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /*package*/ static Object loadObject(final Context context, final int settingKey, final File file) {
    // Never returns a cached object.
    return null;
  }
}
