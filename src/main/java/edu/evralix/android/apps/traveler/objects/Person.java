/*
 * Holds one person's profile and account data and lets Android pass it through a Parcel, with a
 * nested Redirect object written last. Every field starts with a non-null default, empty strings
 * and -1 for the two dates, and the string setters keep strings non-null by trimming input and
 * turning null into an empty string. writeToParcel and the private Parcel constructor must list
 * the fields in the same order. equals and hashCode compare the same text and date fields, and
 * compareTo orders people by user guid, descending.
 */
package edu.evralix.android.apps.traveler.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * equals and hashCode leave out deleted, isBSUUser, personIsPublic, uploadToSQL and redirect. Two
 * people who differ only in those fields are equal and hash alike.
 */
public class Person implements Parcelable, Comparable<Person> {
    private boolean deleted = false;
    private String displayName = "";
    private String emailAddress = "";
    /**
     * Both dates start at -1 rather than 0, so an unset date differs from a zero timestamp.
     */
    private long enteredDate = -1;
    /**
     * When Gson is built with excludeFieldsWithoutExposeAnnotation, serialize = false keeps
     * firstName out of written JSON but still lets it be read from JSON.
     */
    @Expose(serialize = false)
    private String firstName = "";
    private String googleAccountId = "";
    private String googleAccountName = "";
    private boolean isBSUUser = false;
    private boolean personIsPublic = false;
    /**
     * Same Gson rule as firstName: lastName is read from JSON but not written to it.
     */
    @Expose(serialize = false)
    private String lastName = "";
    private String plusProfileId = "";
    private String profileCoverUrl = "";
    private String profilePhotoUrl = "";
    private String syncUserGuid = "";
    private long updatedDate = -1;
    /**
     * Same Gson rule: this flag is accepted from JSON and left out of JSON output.
     */
    @Expose(serialize = false)
    private boolean uploadToSQL = false;
    private String userGuid = "";

    /**
     * Starts as an empty Redirect, so a new person never has a null redirect. A Parcel round trip
     * restores whatever was written.
     */
    public Redirect redirect = new Redirect();

    public Person() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no names, so
     * any change to one side must be mirrored on the other.
     */
    private Person(Parcel in) {
        // Booleans arrive as one byte, where only 1 means true.
        deleted = (in.readByte() == 1);
        displayName = in.readString();
        emailAddress = in.readString();
        enteredDate = in.readLong();
        firstName = in.readString();
        googleAccountId = in.readString();
        googleAccountName = in.readString();
        // isBSUUser comes before personIsPublic on both sides. Swapping only one side would
        // exchange the two flags with no error.
        isBSUUser = (in.readByte() == 1);
        personIsPublic = (in.readByte() == 1);
        lastName = in.readString();
        plusProfileId = in.readString();
        profileCoverUrl = in.readString();
        profilePhotoUrl = in.readString();
        syncUserGuid = in.readString();
        updatedDate = in.readLong();
        uploadToSQL = (in.readByte() == 1);
        userGuid = in.readString();

        // Redirect is read with this class's loader so that readParcelable can locate the Redirect
        // class in this package.
        redirect = in.readParcelable(getClass().getClassLoader());
    }

    /**
     * Android reads this static CREATOR to turn Parcel data back into Person objects and to size
     * typed arrays.
     */
    public static final Creator<Person> CREATOR = new Creator<Person>() {
        @Override
        public Person createFromParcel(Parcel in) {
            return new Person(in);
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };

    /**
     * Zero states that the flattened data contains no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the format the Parcel constructor expects; new fields must be added
        // at the same position in both methods.
        dest.writeByte((byte) (deleted ? 1 : 0));
        dest.writeString(displayName);
        dest.writeString(emailAddress);
        dest.writeLong(enteredDate);
        dest.writeString(firstName);
        dest.writeString(googleAccountId);
        dest.writeString(googleAccountName);
        dest.writeByte((byte) (isBSUUser ? 1 : 0));
        dest.writeByte((byte) (personIsPublic ? 1 : 0));
        dest.writeString(lastName);
        dest.writeString(plusProfileId);
        dest.writeString(profileCoverUrl);
        dest.writeString(profilePhotoUrl);
        dest.writeString(syncUserGuid);
        dest.writeLong(updatedDate);
        dest.writeByte((byte) (uploadToSQL ? 1 : 0));
        dest.writeString(userGuid);
        // Written last with flags 0; Redirect must itself be Parcelable for this call to work.
        dest.writeParcelable(redirect, 0);
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        // Example: " Ann " is stored as "Ann", and null becomes "", so the strings stay non-null.
        // Every string setter here follows the same rule.
        this.displayName = (displayName == null) ? "" : displayName.trim();
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = (emailAddress == null) ? "" : emailAddress.trim();
    }

    public long getEnteredDate() {
        return enteredDate;
    }

    public void setEnteredDate(long enteredDate) {
        this.enteredDate = enteredDate;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = (firstName == null) ? "" : firstName.trim();
    }

    public String getGoogleAccountId() {
        return googleAccountId;
    }

    public void setGoogleAccountId(String googleAccountId) {
        this.googleAccountId = (googleAccountId == null) ? "" : googleAccountId.trim();
    }

    public String getGoogleAccountName() {
        return googleAccountName;
    }

    public void setGoogleAccountName(String googleAccountName) {
        this.googleAccountName = (googleAccountName == null) ? "" : googleAccountName.trim();
    }

    public boolean getIsBSUUser() {
        return isBSUUser;
    }

    public void setIsBSUUser(boolean isBSUUser) {
        this.isBSUUser = isBSUUser;
    }

    public boolean getPersonIsPublic() {
        return personIsPublic;
    }

    public void setPersonIsPublic(boolean personIsPublic) {
        this.personIsPublic = personIsPublic;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = (lastName == null) ? "" : lastName.trim();
    }

    public String getPlusProfileId() {
        return plusProfileId;
    }

    public void setPlusProfileId(String plusProfileId) {
        this.plusProfileId = (plusProfileId == null) ? "" : plusProfileId.trim();
    }

    public String getProfileCoverUrl() {
        return profileCoverUrl;
    }

    public void setProfileCoverUrl(String profileCoverUrl) {
        this.profileCoverUrl = (profileCoverUrl == null) ? "" : profileCoverUrl.trim();
    }

    public String getProfilePhotoUrl() {
        return profilePhotoUrl;
    }

    public void setProfilePhotoUrl(String profilePhotoUrl) {
        this.profilePhotoUrl = (profilePhotoUrl == null) ? "" : profilePhotoUrl.trim();
    }

    public String getSyncUserGuid() {
        return syncUserGuid;
    }

    public void setSyncUserGuid(String syncUserGuid) {
        this.syncUserGuid = (syncUserGuid == null) ? "" : syncUserGuid.trim();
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
        // Starts at 1, then for each included field multiplies by 31 and adds that field's hash,
        // with null strings adding 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
        result = prime * result + ((emailAddress == null) ? 0 : emailAddress.hashCode());
        // Dates are hashed through their decimal text. The default -1 becomes "-1", whose hash is
        // '-'*31 + '1' = 45*31 + 49 = 1444.
        result = prime * result + Long.toString(enteredDate).hashCode();
        result = prime * result + ((firstName == null) ? 0 : firstName.hashCode());
        result = prime * result + ((googleAccountId == null) ? 0 : googleAccountId.hashCode());
        result = prime * result + ((googleAccountName == null) ? 0 : googleAccountName.hashCode());
        result = prime * result + ((lastName == null) ? 0 : lastName.hashCode());
        result = prime * result + ((plusProfileId == null) ? 0 : plusProfileId.hashCode());
        result = prime * result + ((profileCoverUrl == null) ? 0 : profileCoverUrl.hashCode());
        result = prime * result + ((profilePhotoUrl == null) ? 0 : profilePhotoUrl.hashCode());
        result = prime * result + ((syncUserGuid == null) ? 0 : syncUserGuid.hashCode());
        result = prime * result + Long.toString(updatedDate).hashCode();
        result = prime * result + ((userGuid == null) ? 0 : userGuid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Same instance returns true at once. Null or any other runtime class, including
        // subclasses, returns false.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Person other = (Person) obj;
        // Null on both sides matches, and null on one side does not; otherwise String.equals
        // decides. The first differing field ends the check.
        if (displayName == null) {
            if (other.displayName != null)
                return false;
        } else if (!displayName.equals(other.displayName))
            return false;
        if (emailAddress == null) {
            if (other.emailAddress != null)
                return false;
        } else if (!emailAddress.equals(other.emailAddress))
            return false;
        if (enteredDate != other.enteredDate)
            return false;
        if (firstName == null) {
            if (other.firstName != null)
                return false;
        } else if (!firstName.equals(other.firstName))
            return false;
        if (googleAccountId == null) {
            if (other.googleAccountId != null)
                return false;
        } else if (!googleAccountId.equals(other.googleAccountId))
            return false;
        if (googleAccountName == null) {
            if (other.googleAccountName != null)
                return false;
        } else if (!googleAccountName.equals(other.googleAccountName))
            return false;
        if (lastName == null) {
            if (other.lastName != null)
                return false;
        } else if (!lastName.equals(other.lastName))
            return false;
        if (plusProfileId == null) {
            if (other.plusProfileId != null)
                return false;
        } else if (!plusProfileId.equals(other.plusProfileId))
            return false;
        if (profileCoverUrl == null) {
            if (other.profileCoverUrl != null)
                return false;
        } else if (!profileCoverUrl.equals(other.profileCoverUrl))
            return false;
        if (profilePhotoUrl == null) {
            if (other.profilePhotoUrl != null)
                return false;
        } else if (!profilePhotoUrl.equals(other.profilePhotoUrl))
            return false;
        if (syncUserGuid == null) {
            if (other.syncUserGuid != null)
                return false;
        } else if (!syncUserGuid.equals(other.syncUserGuid))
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
    public int compareTo(Person person) {
        // The argument's guid is compared to this one's, giving descending order: with guids "a"
        // and "b", "a" sorts after "b". Unlike Notification there is no null guard, so both
        // userGuid values must be non-null. The field initializer and setter keep them that way.
        return person.userGuid.compareTo(this.userGuid);
    }
}
