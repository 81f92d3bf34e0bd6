/*
 * Holds one recorded track: its identifiers, dates, flags, map bounds, point list, activities and
 * linked media, person and statistics objects, with plain getters and setters. The object can pass
 * between Android components as a Parcel. writeToParcel emits the fields in a fixed order, and the
 * private Parcel constructor, reached through CREATOR, reads them back in that same order, so the
 * two must change together. The location list is framed by numPoints, which both sides use as the
 * entry count. Tracks sort by trackGuid in descending order.
 */
package edu.evralix.android.apps.traveler.objects;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a model for each track.
 */
public class Track implements Parcelable, Comparable<Track> {

    // -- Public class
    // ------------------------------------------------------------------------
    public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
        // Android finds CREATOR by name when unparceling. createFromParcel hands the stream to the
        // private constructor, which must read fields in writeToParcel's order.
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        // Sized array for bulk unparceling; every slot starts null.
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };
    /**
     * Both constructors create these public members as non-null objects, but the Parcel
     * constructor replaces them with whatever readParcelable returns.
     */
    public Media media;
    public Person person;
    // -- Data members
    // ----------------------------------------------------------------------------
    private String category = "";
    private boolean deleted = false;
    private String trackDesc = "";
    @Expose(serialize = false)
    private long enteredDate = -1;
    @Expose(serialize = false)
    private long id = -1;
    @Expose(serialize = false)
    private int isAlreadyImported = 0;
    @Expose(serialize = false)
    private int isRecording = 0;
    /**
     * maxLatitude through minLongitude, trackPointCount, tripName and activities are not written
     * to the parcel, so a Track rebuilt from one holds their initial values.
     */
    private int maxLatitude = 0;
    private int maxLongitude = 0;
    private int minLatitude = 0;
    private int minLongitude = 0;
    /**
     * Number of location entries framed in the parcel. It is kept apart from locations.size(); see
     * the loop in writeToParcel.
     */
    private int numPoints = 0;
    @Expose(serialize = false)
    private long passStartDate = -1;
    private long startId = -1;
    private long stopId = -1;
    /**
     * stepCount, syncToFit and typeId have no initializer, so they start at 0, false and 0.
     */
    private long stepCount;
    private boolean syncToFit;
    private String trackGuid = "";
    private String trackMediaGuid = "";
    @Expose(serialize = false)
    private String trackMediaPath = "";
    private String trackName = "";
    @Expose(serialize = false)
    private int trackPointCount = 0;
    @Expose(serialize = false)
    private String tripGuid = "";
    @Expose(serialize = false)
    private String tripName = "";
    private String tripToPersonGuid = "";
    private long typeId;
    private long updatedDate = -1;
    @Expose(serialize = false)
    private int uploadToSQL = 0;
    /**
     * setTripStatistics, setLocations and setTrackActivities replace these members wholesale. The
     * getters hand out these same references, so callers can change the Track's state through
     * them.
     */
    private TripStatistics tripStatistics;
    private List<Location> locations;
    private List<TrackActivity> activities;

    // -- Default constructor
    // ----------------------------------------------------------------

    /**
     * Default class constructor
     */
    public Track() {
        // Every reference member starts non-null here, so getters can be used before any setter
        // runs; a setter may still put null back.
        this.media = new Media();
        this.person = new Person();
        this.tripStatistics = new TripStatistics();
        this.locations = new ArrayList<>();
        this.activities = new ArrayList<>();
    }
    // -- Private constructor
    // -----------------------------------------------------------------

    /**
     * Constructor for creating or rebuilding a passed in Parcel.
     *
     * @param in The passed in parcel
     */
    private Track(Parcel in) {
        // Defaults come first so that locations is an empty list ready for the loop below; the
        // three objects are then overwritten by values from the parcel.
        this.media = new Media();
        this.person = new Person();
        this.tripStatistics = new TripStatistics();
        this.locations = new ArrayList<>();
        this.activities = new ArrayList<>();

        // Read order must match writeToParcel field for field. A single shift would read, for
        // example, part of a long as an int and misalign every later value.
        this.category = in.readString();
        // Booleans travel as one byte, 1 for true and 0 for false.
        this.deleted = in.readByte() == 1;
        this.trackDesc = in.readString();
        this.enteredDate = in.readLong();
        this.id = in.readLong();
        this.isAlreadyImported = in.readInt();
        this.isRecording = in.readInt();
        this.trackName = in.readString();
        this.numPoints = in.readInt();
        this.passStartDate = in.readLong();
        this.startId = in.readLong();
        // stepCount is read before stopId, unlike the declaration order, because writeToParcel
        // writes them in that order.
        this.stepCount = in.readLong();
        this.stopId = in.readLong();
        this.syncToFit = in.readByte() == 1;
        this.trackGuid = in.readString();
        this.trackMediaGuid = in.readString();
        this.trackMediaPath = in.readString();
        this.tripGuid = in.readString();
        this.tripToPersonGuid = in.readString();
        this.typeId = in.readLong();
        this.updatedDate = in.readLong();
        this.uploadToSQL = in.readInt();

        // This class loader lets readParcelable locate the CREATOR of each nested type.
        ClassLoader cl = this.getClass().getClassLoader();
        // A null written by the other side comes back as null and replaces the default object made
        // above.
        this.tripStatistics = in.readParcelable(cl);
        this.media = in.readParcelable(cl);
        this.person = in.readParcelable(cl);
        // Exactly numPoints entries are read, matching the count written earlier in the same
        // stream. Null entries stand for points that were not held and are not added.
        for (int i = 0; i < numPoints; i++) {
            Location temp = in.readParcelable(cl);
            if (temp != null) {
                this.locations.add(temp);
            }
        }
    }

    /**
     * Implement the describeContents() method as an empty implementation to
     * return 0.
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Call back method to write the data to the passed in supplied Parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the wire format shared with the Parcel constructor; add or move a
        // field in both places together.
        dest.writeString(this.category);
        dest.writeByte((byte) (this.deleted ? 1 : 0));
        dest.writeString(this.trackDesc);
        dest.writeLong(this.enteredDate);
        dest.writeLong(this.id);
        dest.writeInt(this.isAlreadyImported);
        dest.writeInt(this.isRecording);
        dest.writeString(this.trackName);
        dest.writeInt(this.numPoints);
        dest.writeLong(this.passStartDate);
        dest.writeLong(this.startId);
        dest.writeLong(this.stepCount);
        dest.writeLong(this.stopId);
        dest.writeByte((byte) (this.syncToFit ? 1 : 0));
        dest.writeString(this.trackGuid);
        dest.writeString(this.trackMediaGuid);
        dest.writeString(this.trackMediaPath);
        dest.writeString(this.tripGuid);
        dest.writeString(this.tripToPersonGuid);
        dest.writeLong(this.typeId);
        dest.writeLong(this.updatedDate);
        dest.writeInt(this.uploadToSQL);
        // writeParcelable also records each nested object's class, so the reader can find its
        // CREATOR, and then calls that object's own writeToParcel.
        dest.writeParcelable(this.tripStatistics, 0);
        dest.writeParcelable(this.media, 0);
        dest.writeParcelable(person, 0);

        // Exactly numPoints entries are written. A null entry stands in for each point that
        // locations does not hold, including when locations is null or empty.
        for (int i = 0; i < numPoints; i++) {
            // Example: with numPoints 3 and two locations, this writes location 0, location 1,
            // then null, and the reader adds two points. With five locations and numPoints 3, only
            // the first three are written.
            if (locations != null && i < locations.size()) {
                dest.writeParcelable(this.locations.get(i), 0);
            } else {
                dest.writeParcelable(null, 0);
            }
        }
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
    // -- Getter/Setter methods
    // ----------------------------------------------------------------------

    public boolean getDeleted() {
        return this.deleted;
    }

    public void setDeleted(boolean value) {
        this.deleted = value;
    }

    public String getTrackDesc() {
        return this.trackDesc;
    }

    public void setTrackDesc(String value) {
        this.trackDesc = value;
    }

    public long getEnteredDate() {
        return this.enteredDate;
    }

    public void setEnteredDate(long value) {
        this.enteredDate = value;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long value) {
        this.id = value;
    }

    /**
     * Stored as an int. Any non-zero value reads as true, and the setter stores 1 or 0.
     */
    public boolean getIsRecording() {
        return this.isRecording != 0;
    }

    public void setIsRecording(boolean value) {
        this.isRecording = (value ? 1 : 0);
    }

    public int getMaxLatitude() {
        return this.maxLatitude;
    }

    public void setMaxLatitude(int value) {
        this.maxLatitude = value;
    }

    public int getMaxLongitude() {
        return this.maxLongitude;
    }

    public void setMaxLongitude(int value) {
        this.maxLongitude = value;
    }

    public int getMinLatitude() {
        return this.minLatitude;
    }

    public void setMinLatitude(int value) {
        this.minLatitude = value;
    }

    public int getMinLongitude() {
        return this.minLongitude;
    }

    public void setMinLongitude(int value) {
        this.minLongitude = value;
    }

    public String getTrackName() {
        return this.trackName;
    }

    public void setTrackName(String value) {
        this.trackName = value;
    }

    public int getNumPoints() {
        return this.numPoints;
    }

    public void setNumPoints(int value) {
        this.numPoints = value;
    }

    public long getPassStartDate() {
        return this.passStartDate;
    }

    public void setPassStartDate(long value) {
        this.passStartDate = value;
    }

    public long getStartId() {
        return this.startId;
    }

    public void setStartId(long value) {
        this.startId = value;
    }

    public long getStepCount() {
        return this.stepCount;
    }

    public void setStepCount(long value) {
        this.stepCount = value;
    }

    public long getStopId() {
        return stopId;
    }

    public void setStopId(long value) {
        this.stopId = value;
    }

    public boolean getSyncToFit() {
        return this.syncToFit;
    }

    public void setSyncToFit(boolean value) {
        this.syncToFit = value;
    }

    public String getTrackGuid() {
        return this.trackGuid;
    }

    public void setTrackGuid(String value) {
        this.trackGuid = value;
    }

    public String getTrackMediaGuid() {
        return this.trackMediaGuid;
    }

    public void setTrackMediaGuid(String value) {
        this.trackMediaGuid = value;
    }

    public String getTrackMediaPath() {
        return this.trackMediaPath;
    }

    public void setTrackMediaPath(String value) {
        this.trackMediaPath = value;
    }

    public int getTrackPointCount() {
        return this.trackPointCount;
    }

    public void setTrackPointCount(int value) {
        this.trackPointCount = value;
    }

    public String getTripGuid() {
        return this.tripGuid;
    }

    public void setTripGuid(String value) {
        this.tripGuid = value;
    }

    public String getTripName() {
        return tripName;
    }

    public void setTripName(String value) {
        this.tripName = value;
    }

    public String getTripToPersonGuid() {
        return tripToPersonGuid;
    }

    public void setTripToPersonGuid(String value) {
        this.tripToPersonGuid = value;
    }

    public long getTypeId() {
        return typeId;
    }

    public void setTypeId(long value) {
        this.typeId = value;
    }

    public long getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(long value) {
        this.updatedDate = value;
    }

    /**
     * Uses the same int-to-boolean mapping as isRecording.
     */
    public boolean getUploadToSQL() {
        return this.uploadToSQL != 0;
    }

    public void setUploadToSQL(boolean value) {
        this.uploadToSQL = (value ? 1 : 0);
    }

    public TripStatistics getTripStatistics() {
        return tripStatistics;
    }

    public void setTripStatistics(TripStatistics statistics) {
        this.tripStatistics = statistics;
    }

    /**
     * Returns the live list, not a copy. After a parcel round trip it holds at most numPoints
     * entries.
     */
    public List<Location> getLocations() {
        return locations;
    }

    public void setLocations(List<Location> input) {
        this.locations = input;
    }

    public List<TrackActivity> getTrackActivities() {
        return activities;
    }

    public void setTrackActivities(List<TrackActivity> input) {
        this.activities = input;
    }

    /**
     * Overriding the compareTo() method to provide the comparison logic.
     */
    @Override
    public int compareTo(Track other) {
        // The arguments are swapped, giving descending order by trackGuid: with guids "a" and "b",
        // "b".compareTo("a") is positive, so "a" sorts after "b". Both trackGuid values must be
        // non-null, or a NullPointerException is thrown.
        return other.trackGuid.compareTo(this.trackGuid);
    }
}
