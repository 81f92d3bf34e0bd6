/*
 * Carries a waypoint's name and description between processes as a Parcelable. writeToParcel
 * writes the name, then the description, and CREATOR reads them back in that order to rebuild the
 * request.
 */
package edu.evralix.android.apps.traveler.content;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What ITrackRecordingService.addWaypoint is asked to mark at the current position of the
 * recording path: a name and a description.
 */
public class WaypointCreationRequest implements Parcelable {

    private final String name;
    private final String description;

    public WaypointCreationRequest(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
    }

    public static final Parcelable.Creator<WaypointCreationRequest> CREATOR = new Parcelable.Creator<WaypointCreationRequest>() {
        @Override
        public WaypointCreationRequest createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readString is the name and the
            // second the description, as writeToParcel wrote them. Swapping the two writes would
            // swap the fields.
            return new WaypointCreationRequest(in.readString(), in.readString());
        }

        @Override
        public WaypointCreationRequest[] newArray(int size) {
            return new WaypointCreationRequest[size];
        }
    };
}
