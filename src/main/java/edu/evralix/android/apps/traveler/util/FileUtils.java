package edu.evralix.android.apps.traveler.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import edu.evralix.android.apps.traveler.util.AppConstants.FileExtension;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;

public class FileUtils {

    public static final String TAG = "g";

    /**
     * Builds external storage path with supplied parameters
     * @param paths names of subdirectories with relation to the app root path
     * @return full path to the storage resource
     */
    public static String buildStoragePath(String... paths) {
        // Example: buildStoragePath("photo", "a") gives "<external storage>/traveler/photo/a".
        // With no arguments the path ends at ".../traveler". Arguments are appended as given, so
        // separators inside them are kept.
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.getExternalStorageDirectory());
        sb.append(File.separatorChar);
        sb.append("traveler");
        for (String path : paths) {
            sb.append(File.separatorChar);
            sb.append(path);
        }
        return sb.toString();
    }

    /**
     * Synchronized so that computing a name and deleting any file already holding it happen as one
     * step. Index 0 is always passed, so the result carries no "(n)" marker.
     */
    public static synchronized String uniqueFileName(File path, String name, String suffix) {
        return indexedFileName(path, name, suffix, 0);
    }

    /**
     * Ensures the application has all the required directory paths.
     */
    public static void createDefaultDirectories() {
        // Any runtime failure below is printed, and the directories after it are not checked.
        try {

            // define file paths to verify and create if missing
            final File filePath1 = FileUtils.getDirectory(ResourceType.AUDIO);
            final File filePath2 = FileUtils.getDirectory(ResourceType.AUDIO_NOTE);
            final File filePath3 = FileUtils.getDirectory(ResourceType.BACKUP);
            final File filePath4 = FileUtils.getDirectory(ResourceType.DOWNLOAD);
            final File filePath5 = FileUtils.getDirectory(ResourceType.LOG);
            final File filePath6 = FileUtils.getDirectory(ResourceType.IMPORT);
            final File filePath7 = FileUtils.getDirectory(ResourceType.TEXT_NOTE);
            final File filePath8 = FileUtils.getDirectory(ResourceType.PHOTO);
            final File filePath9 = FileUtils.getDirectory(ResourceType.RESOURCE);
            final File filePath10 = FileUtils.getDirectory(ResourceType.SKETCH);
            final File filePath11 = FileUtils.getDirectory(ResourceType.SYNC);
            final File filePath12 = FileUtils.getDirectory(ResourceType.THUMBNAIL);
            final File filePath13 = FileUtils.getDirectory(ResourceType.TRACK);
            final File filePath14 = FileUtils.getDirectory(ResourceType.VIDEO);

            // create each missing directory, adding a .nomedia file to the non-media ones
            if (!filePath1.exists() && !filePath1.mkdirs()) {
                Log.e(FileUtils.TAG + ": " + filePath1, "Default Save Path Creation Error");
            }
            if (!filePath2.exists() && !filePath2.mkdirs()) {
                Log.e(FileUtils.TAG + ": " + filePath2, "Default Save Path Creation Error");
            }
            // A .nomedia file tells the Android media scanner to skip the folder. It is written
            // only right after mkdirs succeeds, so a folder that already existed never gets one
            // here.
            if (!filePath3.exists()) {
                if (!filePath3.mkdirs()) {
                    Log.e(FileUtils.TAG + ": " + filePath3, "Default Save Path Creation Error");
                } else {
                    // The folder was just made, so writeFile with empty data only creates the
                    // empty marker file.
                    FileUtils.writeFile(ResourceType.BACKUP, ".nomedia", "", true);
                }
            }
            if (!filePath4.exists()) {
                if (!filePath4.mkdirs()) {
                    Log.e(FileUtils.TAG + ": " + filePath4, "Default Save Path Creation Error");
                } else {
                    FileUtils.writeFile(ResourceType.DOWNLOAD, ".nomedia", "", true);
                }
            }
            if (!filePath5.exists()) {
                if (!filePath5.mkdirs()) {
                    Log.e(FileUtils.TAG + ": " + filePath5, "Default Save Path Creation Error");
                } else {
                    FileUtils.writeFile(ResourceType.LOG, ".nomedia", "", true);
                }
            }
            if (!filePath6.exists()) {
                if (!filePath6.mkdirs()) {
                    Log.e(FileUtils.TAG + ": " + filePath6, "Default Save Path Creation Error");
                } else {
                    FileUtils.writeFile(ResourceType.IMPORT, ".nomedia", "", true);
                }
            }
            if (!filePath7.exists()) {
                if (!filePath7.mkdirs()) {
                    Log.e(FileUtils.TAG + ": " + filePath7, "Default Save Path Creation Error");
                } else {
                    FileUtils.writeFile(ResourceType.TEXT_NOTE, ".nomedia", "", true);
                }
            }
            // The audio, audio note, photo, sketch, sync and video folders get no .nomedia, so
            // their files stay visible to media apps.
            if (!filePath8.exists() && !filePath8.mkdirs()) {
                Log.e(FileUtils.TAG + ": " + filePath8, "Default Save Path Creation Error");
            }
            if (!filePath9.exists()) {
                if (!filePath9.mkdirs()) {
                    Log.e(FileUtils.TAG + ": " + filePath9, "Default Save Path Creation Error");
                } else {
                    FileUtils.writeFile(ResourceType.RESOURCE, ".nomedia", "", true);
                }
            }
            if (!filePath10.exists() && !filePath10.mkdirs()) {
                Log.e(FileUtils.TAG + ": " + filePath10, "Default Save Path Creation Error");
            }
            if (!filePath11.exists() && !filePath11.mkdirs()) {
                Log.e(FileUtils.TAG + ": " + filePath11, "Default Save Path Creation Error");
            }
            if (!filePath12.exists()) {
                if (!filePath12.mkdirs()) {
                    Log.e(FileUtils.TAG + ": " + filePath12, "Default Save Path Creation Error");
                } else {
                    FileUtils.writeFile(ResourceType.THUMBNAIL, ".nomedia", "", true);
                }
            }
            if (!filePath13.exists()) {
                if (!filePath13.mkdirs()) {
                    Log.e(FileUtils.TAG + ": " + filePath13, "Default Save Path Creation Error");
                } else {
                    FileUtils.writeFile(ResourceType.TRACK, ".nomedia", "", true);
                }
            }
            if (!filePath14.exists() && !filePath14.mkdirs()) {
                Log.e(FileUtils.TAG + ": " + filePath14, "Default Save Path Creation Error");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true if the directory exists or could be created, else false.
     *
     * @param directory File directory to check for
     * @return true if the specified directory is valid, else false
     */
    public static boolean ensureDirectory(File directory) {
        // A regular file at the path makes mkdirs fail, so the result is then false.
        boolean isReady = directory.exists() && directory.isDirectory();
        if (!isReady) {
            isReady = directory.mkdirs();
        }
        return isReady;
    }

    /**
     * Returns the complete file path using the given object id and file type parameters.
     *
     * @param resourceType ResourceType enumerated type identifier
     * @param name original file name
     * @param extension file extension enumerated type
     * @return full file path
     */
    public static String getFilePath(ResourceType resourceType, String name, FileExtension extension) {
        // fetch directory or sub-directory
        final File directory = getDirectory(resourceType);

        // fetch file name with suffix
        final String fileName = getNameWithSuffix(name, extension);

        // return full file path
        return directory.getPath() + "/" + fileName;
    }

    /**
     * Returns the text after the last dot. "photo.jpg" gives "jpg", "a.tar.gz" gives "gz", a
     * trailing dot gives "" and no dot gives null. A dot in a folder name counts too, so pass a
     * bare name.
     */
    public static String getFileExtension(String value) {
        int index = value.lastIndexOf('.');
        if (index == -1) {
            return null;
        }
        return value.substring(index + 1);
    }

    /**
     * Returns the file path for the specified file in the user data directory,
     * with the specified file extension. This method doesn't perform the file IO.
     *
     * @param fileType
     * @param fileName
     * @param fileExtension the file identifier suffix
     * @return the file path as a String
     */
    public static String getNormalizedPath(ResourceType fileType, String fileName, FileExtension fileExtension) {
        // fetch directory or sub-directory
        final File fileDirectory = getDirectory(fileType);

        // fetch file name with suffix
        final String fileNameWithSuffix = getNameWithSuffix(fileName, fileExtension);

        // return full file path
        File file = new File(fileDirectory.getPath() + "/" + fileNameWithSuffix);
        // Unlike getFilePath, the result passes through File, which drops repeated and trailing
        // separators.
        return file.getPath();
    }

    /**
     * Returns the file for the specified file name in the directory of the given
     * resource type. This method doesn't perform the file IO.
     *
     * @param fileType
     * @param fileName
     * @return the file object
     */
    public static File getFile(ResourceType fileType, String fileName) {

        // fetch directory or sub-directory
        final File fileDirectory = getDirectory(fileType);

        // The directory and name are joined with "/" directly; the file need not exist.
        return new File(fileDirectory + "/" + fileName);
    }

    /**
     * Returns the directory or subdirectory based on the resource type,
     * or null when the type has no directory.
     * @param type {@link ResourceType} enumerated object identifier value
     * @return {@link File} directory or sub-directory based on the object type
     */
    public static File getDirectory(ResourceType type) {
        // A null type throws NullPointerException at the switch. A type with no case returns null,
        // so callers that dereference the result need a mapped type.
        File directory;

        // get the parent directory when value of object type is valid
        switch (type) {

            // set the parent directory for audio recordings
            case AUDIO: {
                directory = new File(AppConstants.StorageDir.AUDIO.getValue());
                break;
            }
            // set the parent directory for audio notes
            case AUDIO_NOTE: {
                directory = new File(AppConstants.StorageDir.AUDIO_NOTE.getValue());
                break;
            }
            // store application backups to the backup directory
            case BACKUP: {
                directory = new File(AppConstants.StorageDir.BACKUP.getValue());
                break;
            }
            // fetch internet downloads here
            case DOWNLOAD: {
                directory = new File(AppConstants.StorageDir.DOWNLOAD.getValue());
                break;
            }
            // store application log files to the log directory
            case LOG: {
                directory = new File(AppConstants.StorageDir.LOG.getValue());
                break;
            }
            // fetch import resources here
            case IMPORT: {
                directory = new File(AppConstants.StorageDir.IMPORT.getValue());
                break;
            }
            // fetch photo resources here
            case PHOTO:
            // TEMP_TOUR_MARKER shares the photo folder.
            case TEMP_TOUR_MARKER: {
                directory = new File(AppConstants.StorageDir.PHOTO.getValue());
                break;
            }
            // fetch program resources here
            case PATH_PHOTO:
            // These three types share the RESOURCEDATA folder, so equal file names across them
            // refer to the same file.
            case RESOURCE:
            case TRIP_PHOTO: {
                directory = new File(AppConstants.StorageDir.RESOURCEDATA.getValue());
                break;
            }
            // fetch sketch resources here
            case SKETCH: {
                directory = new File(AppConstants.StorageDir.SKETCH.getValue());
                break;
            }
            // fetch synced resources here
            case SYNC: {
                directory = new File(AppConstants.StorageDir.SYNC.getValue());
                break;
            }
            // fetch note resources here
            case TEXT_NOTE: {
                directory = new File(AppConstants.StorageDir.TEXT_NOTE.getValue());
                break;
            }
            // fetch cached thumbnail resources here
            case THUMBNAIL: {
                directory = new File(AppConstants.StorageDir.THUMBNAIL.getValue());
                break;
            }
            // fetch track resources here
            case TRACK: {
                directory = new File(AppConstants.StorageDir.TRACK.getValue());
                break;
            }
            // fetch video resources here
            case VIDEO: {
                directory = new File(AppConstants.StorageDir.VIDEO.getValue());
                break;
            }
            // no directory for any other type
            default: {
                // writeFile passes this straight to new File(root, name). With a null root, the
                // name resolves as a bare relative path.
                directory = null;
            }
        }
        return directory;
    }

    public static Uri getUriForPath(Context context, String path) {
        // The authority must match the FileProvider declared for the app. FileProvider throws
        // IllegalArgumentException for files outside its configured paths.
        return FileProvider.getUriForFile(context, "edu.evralix.android.apps.traveler.provider", new File(path));
    }

    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, "edu.evralix.android.apps.traveler.provider", file);
    }

    public static String getExternalPath(String... names) {
        // getRelativePath starts with a separator, so plain concatenation yields
        // "<external>/traveler/...".
        return Environment.getExternalStorageDirectory() + getRelativePath(names);
    }

    public static String getRelativePath(String... names) {
        StringBuilder sb = new StringBuilder();
        sb.append(File.separatorChar);
        sb.append("traveler");
        for (String name : names) {
            sb.append(File.separatorChar);
            sb.append(name);
        }
        return sb.toString();
    }

    public static File getTourDirectory(long tourId) {
        // Example: tour 42 maps to "<external>/traveler/pictures/traveler42".
        return new File(getExternalPath("pictures", "traveler" + Long.toString(tourId)));
    }

    /**
     * Returns true if the directory exists, else false.
     *
     * @param directory File directory to check for
     * @return true if the specified directory is valid, else false
     */
    public static boolean isExistingDirectory(File directory) {
        return directory.exists() && directory.isDirectory();
    }

    public static boolean isExternalStorageMounted() {
        // This needs a read-write mount; isExternalStorageReadable also accepts read-only.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isExternalStorageReadable() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static String sanitizeFileName(String override) {
        // Only ASCII characters that are not letters, digits or listed in isReservedChar become
        // "_". Non-ASCII text and the listed punctuation pass through, and case is kept. Example:
        // "My Trip.jpg" gives "My_Trip_jpg".
        StringBuilder sb = new StringBuilder(override.toLowerCase().length());
        for (int i = 0; i < override.length(); i += Character.charCount(override.codePointAt(i))) {
            int cp = override.codePointAt(i);
            char ch = override.charAt(i);
            if (!Character.isLetterOrDigit(ch) && cp <= 0x7F && !FileUtils.isReservedChar(ch)) {
                sb.append("_");
            } else {
                sb.appendCodePoint(cp);
            }
        }
        // Runs of underscores, including ones already in the input, collapse to one. Example: "a__
        // b" gives "a_b".
        return sb.toString().replaceAll("_+", "_");
    }

    /**
     * Attempts to write the specified information to a text file with the given name and file type
     * identifier.
     *
     * @param resourceType ResourceType enumerated type identifier
     * @param fileName original file name
     * @param data text information to store to the file
     * @param overwrite true to delete an existing file first, else false to append
     * @return true if writing the data failed, else false
     */
    public static boolean writeFile(ResourceType resourceType, String fileName, String data, boolean overwrite) {

        // get directory path and generate file object
        final File root = getDirectory(resourceType);
        // With overwrite, the old file is deleted and the append writer below recreates it. With
        // empty data nothing recreates it, so the file is left deleted. Without overwrite, new
        // data goes after the existing content.
        final File file = new File(root, fileName);

        // overwrite file when specified, else confirm existence
        if (file.exists() && overwrite) {
            // delete any existing associated files
            if (!file.delete()) {
                Logger.log(TAG, "cannot delete file: " + file);
            }
        }
        else if (!file.exists()) {
            // confirm file with path exists
            try {
                if (!file.createNewFile()) {
                    Logger.log(TAG, "cannot delete file: " + file);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // check for new data to write
        if (!TextUtils.isEmpty(data)) {
            // initialize the writer buffer and add any supplied entries
            BufferedWriter bufferedWriter = null;
            try {
                // The file is always opened in append mode; overwriting comes only from the
                // earlier delete.
                bufferedWriter = new BufferedWriter(new FileWriter(file, true));

                // prefix the written information with date and time for logs
                if (resourceType == ResourceType.LOG) {
                    // Only LOG entries get a "MM/dd/yyyy HH:mm:ss: " prefix. Every entry ends with
                    // a line separator.
                    bufferedWriter.append(DateTimeUtils.formatDate(DateTimeUtils.currentLocalMillis(), "MM/dd/yyyy HH:mm:ss"));
                    bufferedWriter.append(": ");
                }
                bufferedWriter.append(data);
                bufferedWriter.newLine();
                bufferedWriter.close();
            } catch (IOException e) {
                if (bufferedWriter != null) {
                    try {
                        bufferedWriter.close();
                    } catch (IOException ignored) {
                    }
                }
                // The result is inverted: true means the write failed, false means success or
                // nothing to write.
                return true;
            }
        }
        return false;
    }

    private static String indexedFileName(File folder, String name, String suffix, int index) {
        // Example: index 2 and suffix "jpg" give "(2).jpg"; index 0 gives ".jpg".
        final String indexedSuffix = (index > 0 ? "(" + Integer.toString(index) + ")" : "") + "." + suffix;
        // The name is lower-cased before sanitizing, so ASCII letters in the result are always
        // lower case.
        String safeFsName = sanitizeFileName(name.toLowerCase());
        safeFsName = truncatePath(folder, safeFsName, indexedSuffix) + indexedSuffix;
        File file = new File(folder, safeFsName);
        // Any file already holding the computed name is deleted, so the caller can write to that
        // name without a clash.
        if (file.exists()) {
            if (!file.delete()) {
                Logger.log(TAG, "cannot delete file: " + file);
            }
        }
        return safeFsName;
    }

    private static String getNameWithSuffix(String fileName, FileExtension fileExtension) {
        String fileNameWithSuffix = null;
        if (!TextUtils.isEmpty(fileName)) {
            switch (fileExtension) {
                // return the shortened name without extension when none is specified
                case EMPTY:
                    // Both branches keep at most the first eight characters; a shorter name is
                    // kept whole. Null or empty names return
                    // null. The extension value is appended unchanged.
                    fileNameWithSuffix = fileName.substring(0, Math.min(8, fileName.length()));
                    break;
                // return name with extension suffix when found
                default:
                    fileNameWithSuffix = fileName.substring(0, Math.min(8, fileName.length())) + fileExtension.getValue();
                    break;
            }
        }
        return fileNameWithSuffix;
    }

    private static String truncatePath(File folder, String name, String suffix) {
        // The extra 1 counts the separator between folder and name. Example: a 40-character folder
        // and ".jpg" give 45, so names over 215 characters are cut to 215.
        int pathLen = folder.getPath().length() + suffix.length() + 1;
        if (name.length() + pathLen > 260) {
            return name.substring(0, 260 - pathLen);
        }
        return name;
    }

    /**
     * Punctuation listed here is kept by sanitizeFileName, and all other ASCII punctuation and
     * spaces become "_". '_' is listed so that existing underscores survive until the collapse
     * step.
     */
    private static boolean isReservedChar(char ch) {
        switch (ch) {
            case '!':   // 0x21
            case '#':   // 0x23
            case '$':   // 0x24
            case '%':   // 0x25
            case '&':   // 0x26
            case '+':   // 0x2B
            case ',':   // 0x2C
            case '-':   // 0x2D
            case ';':   // 0x3B
            case '=':   // 0x3D
            case '@':   // 0x40
            case '[':   // 0x5B
            case ']':   // 0x5D
            case '^':   // 0x5E
            case '_':   // 0x5F
            case '`':   // 0x60
            case '{':   // 0x7B
            case '}':   // 0x7D
            case '\'':  // 0x27
            case '(' :  // 0x28
            case ')' :  // 0x29
            case '~' :  // 0x7E
                return true;
            default:
                return false;
        }
    }
}
