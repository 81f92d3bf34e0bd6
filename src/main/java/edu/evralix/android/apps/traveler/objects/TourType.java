/*
 * Moves a type through Parcel: orderBy is written first as a long, then the guid and name strings,
 * then the nested media, and the private constructor, reached only through CREATOR, reads them
 * back in that same order. hashCode uses the three scalar fields, and compareTo sorts types by
 * typeGuid in descending order.
 */
package edu.evralix.android.apps.traveler.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * TourType holds a type's guid, name, sort order and media.
 *
 * @see edu.evralix.android.apps.traveler.objects
 *
 */
public class TourType implements Parcelable, Serializable, Comparable<TourType> {

    private String typeGuid = "";
    private String typeName = "";
    @Expose(serialize = false) public TourMedia media;
    private long orderBy;

    // constructor
    public TourType(){

        // non-primitive types
        media = new TourMedia();

    }

    // constructor - when requesting data from the Parcel
    private TourType(Parcel p){

        // primitive types and strings
        this.orderBy = p.readLong();
        // orderBy is read before the strings because writeToParcel writes it first, which differs
        // from the field declaration order.
        this.typeGuid = p.readString();
        this.typeName = p.readString();

        // non-primitive types
        ClassLoader loader = getClass().getClassLoader();
        // Returns null if a null media was written, even though the public constructor never
        // leaves media null.
        this.media = p.readParcelable(loader);

    }

    // required by Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    // required by Parcelable
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // primitive types and strings
        dest.writeLong(this.orderBy);
        dest.writeString(this.typeGuid);
        dest.writeString(this.typeName);

        // non-primitive types
        dest.writeParcelable(this.media, 0);

    }

    // required by Parcelable
    public static final Parcelable.Creator<TourType> CREATOR = new Parcelable.Creator<TourType>() {

        // required by Parcelable
        @Override
        public TourType createFromParcel(Parcel source) {
            return new TourType(source);
        }

        // required by Parcelable
        @Override
        public TourType[] newArray(int size) {
            return new TourType[size];
        }
    };

    public long getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(long orderBy) {
        this.orderBy = orderBy;
    }

    public String getTypeGuid() {
        return typeGuid;
    }

    public void setTypeGuid(String typeGuid) {
        this.typeGuid = typeGuid == null ? "" : typeGuid.trim();
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName == null ? "" : typeName.trim();
    }

    public int hashCode(){

        int result = 1;
        // orderBy is hashed through its decimal text, so 5 contributes "5".hashCode(), which is
        // 53; media is left out of the hash.
        result = ( result * 31 ) + ( Long.toString( this.orderBy ).hashCode() );
        result = ( result * 31 ) + ( this.typeGuid == null ? 0 : this.typeGuid.hashCode() );
        result = ( result * 31 ) + ( this.typeName == null ? 0 : this.typeName.hashCode() );
        return result;

    }

    // required by Comparable
    @Override
    public int compareTo(TourType other) {
        // The operands are swapped, so types sort by typeGuid in descending order, with "b" before
        // "a". Both guids must be non-null, or String.compareTo throws.
        return other.typeGuid.compareTo(this.typeGuid);
    }

}
