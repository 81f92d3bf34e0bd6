/*
 * Lists the path file formats, each with its extension and mime type. A format travels in an
 * Intent or Bundle as a Parcelable by its constant name.
 */
package edu.evralix.android.apps.traveler.io.file;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The path file formats the app imports and exports, with their file extension and mime type.
 */
public enum TrackFileFormat implements Parcelable {
    /**
     * Declaration order matters: ExportResultListener picks a format by its position in the dialog
     * list through values().
     */
    GPX("gpx", "application/gpx+xml"),
    KML("kml", "application/vnd.google-earth.kml+xml"),
    CSV("csv", "text/csv"),
    TCX("tcx", "application/vnd.garmin.tcx+xml");

    private final String extension;
    private final String mimeType;

    TrackFileFormat(String extension, String mimeType) {
        this.extension = extension;
        this.mimeType = mimeType;
    }

    public String getExtension() {
        return extension;
    }

    public String getMimeType() {
        return mimeType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the constant's name is written, and valueOf reads it back. valueOf throws on a name
        // no constant has, so renaming a constant breaks reading parcels that carry the old name.
        dest.writeString(name());
    }

    public static final Creator<TrackFileFormat> CREATOR = new Creator<TrackFileFormat>() {
        @Override
        public TrackFileFormat createFromParcel(Parcel source) {
            return TrackFileFormat.valueOf(source.readString());
        }

        @Override
        public TrackFileFormat[] newArray(int size) {
            return new TrackFileFormat[size];
        }
    };
}
