/*
 * Holds one activity segment of a track: a detected activity id and confidence, start and end
 * times with zone strings, distance, duration, steps and sync flags, plus a reference to a Track.
 * It is parceled in a fixed field order shared by writeToParcel and the private Parcel
 * constructor, with the Track nested at the end. equals and hashCode cover the same fourteen
 * fields and leave out the three boolean flags and track. Natural ordering is by start time, and
 * the Comparators class offers more orders by start time, distance and duration. A static helper
 * turns an activity id into a Google Fit activity name.
 */
package edu.evralix.android.apps.traveler.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.Comparator;

/**
 * This class is the object for an TrackActivity.
 */
public class TrackActivity implements Parcelable, Comparable<TrackActivity> {


    // -- Public class
    // ----------------------------------------------------------------------------
    public static final Parcelable.Creator<TrackActivity> CREATOR = new Parcelable.Creator<TrackActivity>() {
        // Called by Android when unparceling; it delegates to the private constructor, which reads
        // in writeToParcel's order.
        public TrackActivity createFromParcel(Parcel in) {
            return new TrackActivity(in);
        }

        public TrackActivity[] newArray(int size) {
            return new TrackActivity[size];
        }
    };

    // -- Data members
    // --------------------------------------------------------------------------------
    private int activityId;
    /**
     * Numbers and booleans default to 0 and false. The String fields start null because the
     * default constructor sets nothing.
     */
    private int confidence;
    private boolean deleted;
    private double distance;
    @Expose(serialize = false)
    private double duration;
    private long endTime;
    private String endTimeTimeZone;
    private long enteredDate;
    @Expose(serialize = false)
    private long id;
    private String trackActivityGuid;
    private String trackGuid;
    @Expose(serialize = false)
    private boolean uploadToSQL;
    private long startTime;
    private String startTimeTimeZone;
    private long stepCount;
    private boolean syncToFit;
    private long updatedDate;
    /**
     * Each new TrackActivity allocates an empty Track, with its own media, person, statistics and
     * lists. The Parcel constructor replaces it with the nested value read from the stream, which
     * may be null.
     */
    public Track track = new Track();

    // -- Default constructor
    // ----------------------------------------------------------------
    public TrackActivity() {
    }

    // -- Private constructor
    // -----------------------------------------------------------------
    private TrackActivity(Parcel in) {
        // Reads in exactly writeToParcel's order. uploadToSQL comes last among the scalars, after
        // updatedDate, in both places.
        this.activityId = in.readInt();
        this.confidence = in.readInt();
        // Booleans are one byte each, with 1 meaning true.
        this.deleted = in.readByte() == 1;
        this.distance = in.readDouble();
        this.duration = in.readDouble();
        this.endTime = in.readLong();
        this.endTimeTimeZone = in.readString();
        this.enteredDate = in.readLong();
        this.id = in.readLong();
        this.trackActivityGuid = in.readString();
        this.trackGuid = in.readString();
        this.startTime = in.readLong();
        this.startTimeTimeZone = in.readString();
        this.stepCount = in.readLong();
        this.syncToFit = in.readByte() == 1;
        this.updatedDate = in.readLong();
        this.uploadToSQL = in.readByte() == 1;
        // The nested Track is rebuilt through its own CREATOR, which is located through this class
        // loader.
        this.track = in.readParcelable(getClass().getClassLoader());
    }


    /**
     * Implement the describeContents() method as an empty implementation to
     * return 0.
     */
    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    /**
     * Call back method to write the data to the passed in supplied Parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the format the Parcel constructor expects; change both together.
        dest.writeInt(this.activityId);
        dest.writeInt(this.confidence);
        dest.writeByte((byte) (this.deleted ? 1 : 0));
        dest.writeDouble(this.distance);
        dest.writeDouble(this.duration);
        dest.writeLong(this.endTime);
        dest.writeString(this.endTimeTimeZone);
        dest.writeLong(this.enteredDate);
        dest.writeLong(this.id);
        dest.writeString(this.trackActivityGuid);
        dest.writeString(this.trackGuid);
        dest.writeLong(this.startTime);
        dest.writeString(this.startTimeTimeZone);
        dest.writeLong(this.stepCount);
        dest.writeByte((byte) (this.syncToFit ? 1 : 0));
        dest.writeLong(this.updatedDate);
        dest.writeByte((byte) (this.uploadToSQL ? 1 : 0));
        // Track.writeToParcel does not write its activities, so writing this reference cannot loop
        // back into this activity.
        dest.writeParcelable(this.track, 0);
    }


    // -- Getter and setter methods
    // ----------------------------------------------------------------
    public int getActivityId() {
        return this.activityId;
    }

    public void setActivityId(int value) {
        this.activityId = value;
    }

    public int getConfidence() {
        return this.confidence;
    }

    public void setConfidence(int value) {
        this.confidence = value;
    }

    public boolean getDeleted() {
        return this.deleted;
    }

    public void setDeleted(boolean value) {
        this.deleted = value;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double value) {
        this.distance = value;
    }

    public double getDuration() {
        return this.duration;
    }

    public void setDuration(double value) {
        this.duration = value;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getEndTimeTimeZone() {
        return endTimeTimeZone;
    }

    public void setEndTimeTimeZone(String endTimeTimeZone) {
        // null becomes the empty string and surrounding whitespace is cut, so " UTC " is stored as
        // "UTC". Only the setters apply this rule; the Parcel constructor stores strings exactly
        // as read.
        this.endTimeTimeZone = (endTimeTimeZone == null)
                ? ""
                : endTimeTimeZone.trim();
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

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getStartTimeTimeZone() {
        return startTimeTimeZone;
    }

    public void setStartTimeTimeZone(String startTimeTimeZone) {
        // Same null-to-empty and trim rule as setEndTimeTimeZone.
        this.startTimeTimeZone = (startTimeTimeZone == null)
                ? ""
                : startTimeTimeZone.trim();
    }

    public long getStepCount() {
        return this.stepCount;
    }

    public void setStepCount(long value) {
        this.stepCount = value;
    }

    public boolean getSyncToFit() {
        return this.syncToFit;
    }

    public void setSyncToFit(boolean value) {
        this.syncToFit = value;
    }

    public String getTrackActivityGuid() {
        return this.trackActivityGuid;
    }

    public void setTrackActivityGuid(String value) {
        // A null guid becomes "", so equals and hashCode then treat it as a value rather than as
        // null.
        this.trackActivityGuid = (value == null)
                ? ""
                : value.trim();
    }

    public String getTrackGuid() {
        return this.trackGuid;
    }

    public void setTrackGuid(String value) {
        // Same null-to-empty and trim rule as setTrackActivityGuid.
        this.trackGuid = (value == null)
                ? ""
                : value.trim();
    }

    public long getUpdatedDate() {
        return this.updatedDate;
    }

    public void setUpdatedDate(long value) {
        this.updatedDate = value;
    }

    public boolean getUploadToSQL() {
        return this.uploadToSQL;
    }

    public void setUploadToSQL(boolean value) {
        this.uploadToSQL = value;
    }

    // -- Overriding methods
    // -------------------------------------------------------------------------------------
    @Override
    public int hashCode() {
        // Each number is hashed through its decimal string, so equal primitive values give equal
        // hashes. Strings add 0 for null, which matches the null checks in equals. For example,
        // activityId 7 contributes "7".hashCode(), which is 55.
        final int prime = 31;
        int result = 1;
        // Each step computes 31 * result + part, starting from 1, so the order of the fields
        // changes the final value.
        result = (prime * result) + Integer.toString(this.activityId).hashCode();
        result = (prime * result) + Integer.toString(this.confidence).hashCode();
        result = (prime * result) + Double.toString(this.distance).hashCode();
        result = (prime * result) + Double.toString(this.duration).hashCode();
        result = (prime * result) + (Long.toString(this.endTime).hashCode());
        result = (prime * result) + ((this.endTimeTimeZone == null) ? 0 : this.endTimeTimeZone.hashCode());
        result = (prime * result) + (Long.toString(this.enteredDate).hashCode());
        result = (prime * result) + (Long.toString(this.id).hashCode());
        result = (prime * result) + (Long.toString(this.startTime).hashCode());
        result = (prime * result) + ((this.startTimeTimeZone == null) ? 0 : this.startTimeTimeZone.hashCode());
        result = (prime * result) + (Long.toString(this.stepCount).hashCode());
        result = (prime * result) + ((this.trackActivityGuid == null) ? 0 : this.trackActivityGuid.hashCode());
        result = (prime * result) + ((this.trackGuid == null) ? 0 : this.trackGuid.hashCode());
        result = (prime * result) + (Long.toString(this.updatedDate).hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance returns true at once. Objects of any other class, subclasses included,
        // are unequal because getClass values are compared.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        // Primitives are compared with != and strings with equals. Two nulls match, but a null and
        // a string do not.
        TrackActivity other = (TrackActivity) obj;
        if (this.activityId != other.activityId) {
            return false;
        }
        if (this.confidence != other.confidence) {
            return false;
        } else if (this.distance != other.distance) {
            return false;
        } else if (this.duration != other.duration) {
            return false;
        } else if (this.endTime != other.endTime) {
            return false;
        } else if (this.endTimeTimeZone == null) {
            if (other.endTimeTimeZone != null) {
                return false;
            }
        } else if (!this.endTimeTimeZone.equals(other.endTimeTimeZone)) {
            return false;
        }
        if (this.enteredDate != other.enteredDate) {
            return false;
        }
        if (this.id != other.id) {
            return false;
        }
        if (this.startTime != other.startTime) {
            return false;
        }
        if (this.startTimeTimeZone == null) {
            if (other.startTimeTimeZone != null) {
                return false;
            }
        } else if (!this.startTimeTimeZone.equals(other.startTimeTimeZone)) {
            return false;
        }
        if (this.stepCount != other.stepCount) {
            return false;
        }
        if (this.trackActivityGuid == null) {
            if (other.trackActivityGuid != null) {
                return false;
            }
        } else if (!this.trackActivityGuid.equals(other.trackActivityGuid)) {
            return false;
        }
        if (this.trackGuid == null) {
            if (other.trackGuid != null) {
                return false;
            }
        } else if (!this.trackGuid.equals(other.trackGuid)) {
            return false;
        }
        if (this.updatedDate != other.updatedDate) {
            return false;
        }

        return true;
    }

    /**
     * Compares activities by their start time.
     */
    @Override
    public int compareTo(TrackActivity other) {
        // Delegates to STARTTIME, so sorting activities without a comparator orders them by
        // ascending start time.
        return TrackActivity.Comparators.STARTTIME.compare(this, other);
    }

    /**
     * Holds ready-made orderings for Collections.sort and similar calls.
     */
    public static class Comparators {

        /**
         * A three-way comparison of the two longs that gives the same result as Long.compare, with
         * no subtraction that could overflow when cast to int. For example, start times 100 and
         * 200 give -1.
         */
        public static Comparator<TrackActivity> STARTTIME = new Comparator<TrackActivity>() {
            @Override
            public int compare(TrackActivity o1, TrackActivity o2) {
                // Compares the start times as numbers, in ascending order.
                return (o1.startTime < o2.startTime) ? -1 : ((o1.startTime == o2.startTime) ? 0 : 1);
            }
        };

        public static Comparator<TrackActivity> DISTANCE_ASC = new Comparator<TrackActivity>() {
            @Override
            public int compare(TrackActivity o1, TrackActivity o2) {
                // Ascending order: distances 2.0 and 5.0 put 2.0 first.
                return Double.compare(o1.distance, o2.distance);
            }
        };

        public static Comparator<TrackActivity> DISTANCE = new Comparator<TrackActivity>() {
            @Override
            public int compare(TrackActivity o1, TrackActivity o2) {
                // The arguments are swapped for descending order: distances 2.0 and 5.0 put 5.0
                // first.
                return Double.compare(o2.distance, o1.distance);
            }
        };

        public static Comparator<TrackActivity> DURATION = new Comparator<TrackActivity>() {
            @Override
            public int compare(TrackActivity o1, TrackActivity o2) {
                // Ascending duration via Double.compare, which orders NaN after every other value.
                return Double.compare(o1.duration, o2.duration);
            }
        };
    }

    /**
     * Maps a detected activity type id to its Google Fit activity name.
     */
    public static String getFitActivityType(int activityId) {
        // Only ids 0, 1, 3, 7 and 8 have names. 4 and every other value, negatives included, fall
        // through to "unknown".
        switch (activityId) {
            case 0:
                return "in_vehicle";
            case 1:
                return "biking";
            case 7:
                return "walking";
            case 8:
                return "running";
            case 3:
                return "still";
            case 4:
            default:
                return "unknown";
        }
    }
}
