/*
 * Holds one notification record and lets Android pass it between components by flattening it into
 * a Parcel. writeToParcel and the private Parcel constructor handle the same fields in the same
 * order, ending with the nested Media, Person and Trip objects, so the two must always change
 * together. String setters trim their input and turn null into an empty string, but the string
 * fields start out null, which is why equals and hashCode guard every string against null. Sorting
 * through compareTo looks only at the notification guid, in descending order.
 */
package edu.evralix.android.apps.traveler.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * equals and hashCode use the same fields: every long and string field. They leave out deleted,
 * uploadToSQL and the nested media, person and trip objects, so two notifications that differ only
 * there are equal and hash alike.
 */
public class Notification implements Parcelable, Comparable<Notification> {
    private boolean deleted;
    private long enteredDate;
    @Expose(serialize = false)
    private long id;
    private String mediaGuid;
    private long mediaTypeId;
    private String messageBody;
    private long notificationCount;
    private String notificationGroupGuid;
    private String notificationGuid;
    private long notificationTypeId;
    private long readDate;
    private String readDateTimeZone;
    private long sentDate;
    private String sentDateTimeZone;
    private String tripGuid;
    private String tripToPersonGuid;
    private long updatedDate;
    /**
     * Under the same Gson setting as id, this flag is read from JSON but never written to it.
     */
    @Expose(serialize = false)
    private boolean uploadToSQL;
    private String userGuid;

    /**
     * These three start as fresh empty objects, so a newly built notification never holds null
     * here. After a Parcel round trip they hold whatever was written, which is null if null was
     * written.
     */
    public Media media = new Media();
    public Person person = new Person();
    public Trip trip = new Trip();

    public Notification() {

    }

    /**
     * A Parcel stores no field names, so values must be read back in exactly the order
     * writeToParcel wrote them. Swapping two reads would assign values to the wrong fields, or
     * shift every later read when a long and a string trade places.
     */
    private Notification(Parcel in) {
        // Booleans travel as one byte, 1 for true and 0 for false; any other byte reads back as
        // false.
        deleted = (in.readByte() == 1);
        enteredDate = in.readLong();
        id = in.readLong();
        mediaGuid = in.readString();
        mediaTypeId = in.readLong();
        messageBody = in.readString();
        notificationCount = in.readLong();
        notificationGroupGuid = in.readString();
        notificationGuid = in.readString();
        notificationTypeId = in.readLong();
        readDate = in.readLong();
        readDateTimeZone = in.readString();
        sentDate = in.readLong();
        sentDateTimeZone = in.readString();
        tripGuid = in.readString();
        tripToPersonGuid = in.readString();
        updatedDate = in.readLong();
        uploadToSQL = (in.readByte() == 1);
        userGuid = in.readString();

        // readParcelable needs a class loader that can find Media, Person and Trip. This class's
        // own loader is used because those types sit in the same package.
        ClassLoader classLoader = getClass().getClassLoader();
        media = in.readParcelable(classLoader);
        person = in.readParcelable(classLoader);
        trip = in.readParcelable(classLoader);
    }

    /**
     * Android looks up this static CREATOR field to rebuild notifications from a Parcel, and calls
     * newArray when it unpacks a typed array of them.
     */
    public static final Creator<Notification> CREATOR = new Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel in) {
            return new Notification(in);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };

    /**
     * Zero states that the flattened data holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the wire format that the Parcel constructor reads back. A
        // field added here must be read at the same position there.
        dest.writeByte((byte) (deleted ? 1 : 0));
        dest.writeLong(enteredDate);
        dest.writeLong(id);
        dest.writeString(mediaGuid);
        dest.writeLong(mediaTypeId);
        dest.writeString(messageBody);
        dest.writeLong(notificationCount);
        dest.writeString(notificationGroupGuid);
        dest.writeString(notificationGuid);
        dest.writeLong(notificationTypeId);
        dest.writeLong(readDate);
        dest.writeString(readDateTimeZone);
        dest.writeLong(sentDate);
        dest.writeString(sentDateTimeZone);
        dest.writeString(tripGuid);
        dest.writeString(tripToPersonGuid);
        dest.writeLong(updatedDate);
        dest.writeByte((byte) (uploadToSQL ? 1 : 0));
        dest.writeString(userGuid);
        // The nested objects go last and use flags 0. Each one writes its class name and then its
        // own fields, so it must be Parcelable itself.
        dest.writeParcelable(media, 0);
        dest.writeParcelable(person, 0);
        dest.writeParcelable(trip, 0);
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public long getEnteredDate() {
        return enteredDate;
    }

    public void setEnteredDate(long enteredDate) {
        this.enteredDate = enteredDate;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMediaGuid() {
        return mediaGuid;
    }

    public void setMediaGuid(String mediaGuid) {
        // Example: "  abc  " is stored as "abc", and null is stored as "". All the string setters
        // below follow this rule.
        this.mediaGuid = (mediaGuid == null) ? "" : mediaGuid.trim();
    }

    public long getMediaTypeId() {
        return mediaTypeId;
    }

    public void setMediaTypeId(long mediaTypeId) {
        this.mediaTypeId = mediaTypeId;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = (messageBody == null) ? "" : messageBody.trim();
    }

    public long getNotificationCount() {
        return notificationCount;
    }

    public void setNotificationCount(long notificationCount) {
        this.notificationCount = notificationCount;
    }

    public String getNotificationGroupGuid() {
        return notificationGroupGuid;
    }

    public void setNotificationGroupGuid(String notificationGroupGuid) {
        this.notificationGroupGuid = (notificationGroupGuid == null) ? "" : notificationGroupGuid.trim();
    }

    public String getNotificationGuid() {
        return notificationGuid;
    }

    public void setNotificationGuid(String notificationGuid) {
        this.notificationGuid = (notificationGuid == null) ? "" : notificationGuid.trim();
    }

    public long getNotificationTypeId() {
        return notificationTypeId;
    }

    public void setNotificationTypeId(long notificationTypeId) {
        this.notificationTypeId = notificationTypeId;
    }

    public long getReadDate() {
        return readDate;
    }

    public void setReadDate(long readDate) {
        this.readDate = readDate;
    }

    public String getReadDateTimeZone() {
        return readDateTimeZone;
    }

    public void setReadDateTimeZone(String readDateTimeZone) {
        this.readDateTimeZone = (readDateTimeZone == null) ? "" : readDateTimeZone.trim();
    }

    public long getSentDate() {
        return sentDate;
    }

    public void setSentDate(long sentDate) {
        this.sentDate = sentDate;
    }

    public String getSentDateTimeZone() {
        return sentDateTimeZone;
    }

    public void setSentDateTimeZone(String sentDateTimeZone) {
        this.sentDateTimeZone = (sentDateTimeZone == null) ? "" : sentDateTimeZone.trim();
    }

    public String getTripGuid() {
        return tripGuid;
    }

    public void setTripGuid(String tripGuid) {
        this.tripGuid = (tripGuid == null) ? "" : tripGuid.trim();
    }

    public String getTripToPersonGuid() {
        return tripToPersonGuid;
    }

    public void setTripToPersonGuid(String tripToPersonGuid) {
        this.tripToPersonGuid = (tripToPersonGuid == null) ? "" : tripToPersonGuid.trim();
    }

    public long getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(long updatedDate) {
        this.updatedDate = updatedDate;
    }

    public boolean getUploadToSQL() {
        return uploadToSQL;
    }

    public void setUploadToSQL(boolean uploadToSQL) {
        this.uploadToSQL = uploadToSQL;
    }

    public String getUserGuid() {
        return userGuid;
    }

    public void setUserGuid(String userGuid) {
        this.userGuid = (userGuid == null) ? "" : userGuid.trim();
    }

    @Override
    public int hashCode() {
        // The hash starts at 1; for each field in turn it multiplies by 31 and adds that field's
        // hash. A null string adds 0, so hashing never throws on unset fields.
        final int prime = 31;
        int result = 1;
        // Longs are hashed through their decimal text. For example, 42 becomes "42", whose String
        // hash is '4'*31 + '2' = 52*31 + 50 = 1662.
        result = prime * result + Long.toString(enteredDate).hashCode();
        result = prime * result + Long.toString(id).hashCode();
        result = prime * result + ((mediaGuid == null) ? 0 : mediaGuid.hashCode());
        result = prime * result + Long.toString(mediaTypeId).hashCode();
        result = prime * result + ((messageBody == null) ? 0 : messageBody.hashCode());
        result = prime * result + Long.toString(notificationCount).hashCode();
        result = prime * result + ((notificationGroupGuid == null) ? 0 : notificationGroupGuid.hashCode());
        result = prime * result + ((notificationGuid == null) ? 0 : notificationGuid.hashCode());
        result = prime * result + Long.toString(notificationTypeId).hashCode();
        result = prime * result + Long.toString(readDate).hashCode();
        result = prime * result + ((readDateTimeZone == null) ? 0 : readDateTimeZone.hashCode());
        result = prime * result + Long.toString(sentDate).hashCode();
        result = prime * result + ((sentDateTimeZone == null) ? 0 : sentDateTimeZone.hashCode());
        result = prime * result + ((tripGuid == null) ? 0 : tripGuid.hashCode());
        result = prime * result + ((tripToPersonGuid == null) ? 0 : tripToPersonGuid.hashCode());
        result = prime * result + Long.toString(updatedDate).hashCode();
        result = prime * result + ((userGuid == null) ? 0 : userGuid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance is equal at once. A null argument or a subclass instance is never
        // equal, because getClass must match exactly.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Notification other = (Notification) obj;
        // Primitive longs are compared directly, and the first mismatch returns false without
        // checking later fields.
        if (enteredDate != other.enteredDate)
            return false;
        if (id != other.id)
            return false;
        // Null on both sides counts as a match; null on one side only is a mismatch. Otherwise
        // String.equals decides. Every string field below follows this pattern.
        if (mediaGuid == null) {
            if (other.mediaGuid != null)
                return false;
        } else if (!mediaGuid.equals(other.mediaGuid))
            return false;
        if (mediaTypeId != other.mediaTypeId)
            return false;
        if (messageBody == null) {
            if (other.messageBody != null)
                return false;
        } else if (!messageBody.equals(other.messageBody))
            return false;
        if (notificationCount != other.notificationCount)
            return false;
        if (notificationGroupGuid == null) {
            if (other.notificationGroupGuid != null)
                return false;
        } else if (!notificationGroupGuid.equals(other.notificationGroupGuid))
            return false;
        if (notificationGuid == null) {
            if (other.notificationGuid != null)
                return false;
        } else if (!notificationGuid.equals(other.notificationGuid))
            return false;
        if (notificationTypeId != other.notificationTypeId)
            return false;
        if (readDate != other.readDate)
            return false;
        if (readDateTimeZone == null) {
            if (other.readDateTimeZone != null)
                return false;
        } else if (!readDateTimeZone.equals(other.readDateTimeZone))
            return false;
        if (sentDate != other.sentDate)
            return false;
        if (sentDateTimeZone == null) {
            if (other.sentDateTimeZone != null)
                return false;
        } else if (!sentDateTimeZone.equals(other.sentDateTimeZone))
            return false;
        if (tripGuid == null) {
            if (other.tripGuid != null)
                return false;
        } else if (!tripGuid.equals(other.tripGuid))
            return false;
        if (tripToPersonGuid == null) {
            if (other.tripToPersonGuid != null)
                return false;
        } else if (!tripToPersonGuid.equals(other.tripToPersonGuid))
            return false;
        if (updatedDate != other.updatedDate)
            return false;
        if (userGuid == null) {
            if (other.userGuid != null)
                return false;
        } else if (!userGuid.equals(other.userGuid))
            return false;
        return true;
    }

    @Override
    public int compareTo(Notification notification) {
        // A null guid is treated as an empty string, so sorting never throws on notifications
        // whose guid was never set.
        String mine = (this.notificationGuid == null) ? "" : this.notificationGuid;
        String theirs = (notification.notificationGuid == null) ? "" : notification.notificationGuid;
        // The argument's guid is compared against this one's, which reverses natural order. For
        // "a" and "b", this = "a" gives "b".compareTo("a") > 0, so "a" sorts after "b". Only the
        // guid decides order, so two notifications with the same guid sort as equal.
        return theirs.compareTo(mine);
    }
}
