/*
 * Carries one organization-to-item link: five scalar fields plus nested place, event and tour
 * objects, passed between Android components through Parcel or serialized through Java or Gson.
 * The private Parcel constructor is reached only through CREATOR and must read values in exactly
 * the order writeToParcel writes them. The event is never written, so a parceled copy always gets
 * a fresh empty TourEvent. hashCode draws only on the scalar fields, and compareTo sorts links by
 * organizationToItemGuid in descending order.
 */
package edu.evralix.android.apps.traveler.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * TourOrganizationToItem links an organization to an item, such as a place or a tour.
 *
 * @see edu.evralix.android.apps.traveler.objects
 *
 */
public class TourOrganizationToItem implements Parcelable, Serializable, Comparable<TourOrganizationToItem> {

    private String itemGuid = "";
    private String itemTypeGuid = "";
    private int orderBy;
    private String organizationGuid = "";
    private String organizationToItemGuid = "";
    @Expose(serialize = false) public TourPlace place;
    public TourEvent event; // not written to the Parcel
    public Tour tour;

    // constructor
    public TourOrganizationToItem(){

        // non-primitive types
        place = new TourPlace();
        // The nested objects start non-null so callers can reach into them before any data is set;
        // the string fields already default to empty.
        event = new TourEvent();
        tour = new Tour();

    }

    // constructor - when requesting data from the Parcel
    private TourOrganizationToItem(Parcel p){

        // primitive types and strings
        this.itemGuid = p.readString();
        // The reads after itemGuid follow writeToParcel's sequence exactly; shifting one read
        // misaligns every value after it.
        this.itemTypeGuid = p.readString();
        this.orderBy = p.readInt();
        this.organizationGuid = p.readString();
        this.organizationToItemGuid = p.readString();

        // non-primitive types
        this.event = new TourEvent();
        // event is not in the Parcel, so it is rebuilt empty. The class loader lets readParcelable
        // find the nested types' CREATORs, and a null written there comes back as null.
        ClassLoader loader = getClass().getClassLoader();
        this.place = p.readParcelable(loader);
        this.tour = p.readParcelable(loader);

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
        dest.writeString(this.itemGuid);
        dest.writeString(this.itemTypeGuid);
        dest.writeInt(this.orderBy);
        dest.writeString(this.organizationGuid);
        dest.writeString(this.organizationToItemGuid);

        // non-primitive types
        dest.writeParcelable(this.place, 0);
        dest.writeParcelable(this.tour, 0);

    }

    // required by Parcelable
    public static final Parcelable.Creator<TourOrganizationToItem> CREATOR = new Parcelable.Creator<TourOrganizationToItem>() {

        // required by Parcelable
        @Override
        public TourOrganizationToItem createFromParcel(Parcel source) {
            return new TourOrganizationToItem(source);
        }

        // required by Parcelable
        @Override
        public TourOrganizationToItem[] newArray(int size) {
            return new TourOrganizationToItem[size];
        }
    };

    public String getItemGuid() {
        return itemGuid;
    }

    public void setItemGuid(String itemGuid) {
        // Null becomes empty and surrounding whitespace is dropped, so " a1 " and "a1" store the
        // same guid.
        this.itemGuid = itemGuid == null ? "" : itemGuid.trim();
    }

    public String getItemTypeGuid() {
        return itemTypeGuid;
    }

    public void setItemTypeGuid(String itemTypeGuid) {
        this.itemTypeGuid = itemTypeGuid == null ? "" : itemTypeGuid.trim();
    }

    public String getOrganizationGuid() {
        return organizationGuid;
    }

    public void setOrganizationGuid(String organizationGuid) {
        // Unlike the other guid setters, this stores the value as given, null and whitespace
        // included.
        this.organizationGuid = organizationGuid;
    }

    public String getOrganizationToItemGuid() {
        return organizationToItemGuid;
    }

    public void setOrganizationToItemGuid(String organizationToItemGuid) {
        this.organizationToItemGuid = organizationToItemGuid == null ? "" : organizationToItemGuid.trim();
    }

    public int getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(int orderBy) {
        this.orderBy = orderBy;
    }

    public int hashCode(){

        // The 31-multiplier hash covers the five scalar fields only, so two links that differ just
        // in place, event or tour hash alike. orderBy is hashed through its decimal text, so 7
        // contributes "7".hashCode(), which is 55.
        int result = 1;
        result = ( result * 31 ) + ( this.itemGuid == null ? 0 : this.itemGuid.hashCode() );
        result = ( result * 31 ) + ( this.itemTypeGuid == null ? 0 : this.itemTypeGuid.hashCode() );
        result = ( result * 31 ) + ( Integer.toString( this.orderBy ).hashCode() );
        result = ( result * 31 ) + ( this.organizationGuid == null ? 0 : this.organizationGuid.hashCode() );
        result = ( result * 31 ) + ( this.organizationToItemGuid == null ? 0 : this.organizationToItemGuid.hashCode() );
        return result;

    }

    // required by Comparable
    @Override
    public int compareTo(TourOrganizationToItem other) {
        // The operands are swapped, which gives descending order: with this guid "a" and other
        // "b", "b".compareTo("a") is positive, so this sorts after other. Both guids must be
        // non-null, or String.compareTo throws.
        return other.organizationToItemGuid.compareTo(this.organizationToItemGuid);
    }

}
