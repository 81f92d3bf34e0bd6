/*
 * Holds one purchase row as plain fields for Gson, and attaches in memory the trip the purchase is
 * for. Four fields go under other JSON keys through SerializedName. skuName, the pass dates,
 * uploadToSQL and trip carry Expose(serialize = false), which Gson applies only when it is built
 * to look at Expose annotations. Most string setters trim and turn null into "", while the long
 * fields start at -1 until set. Gson writes fields directly and does not call these setters.
 */
package edu.evralix.android.apps.traveler.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A purchase (a traveler pass) bought by a person for an item (a trip): the store's order id and
 * token, the sku, its status (AppConstants.ResponseCode value) and the pass dates. The backend
 * names the guid, token, sku guid and status personToIapGuid, iapToken, iapSkuGuid and
 * iapStatusId. The trip is filled by local joins.
 */
public class PersonToPurchase {

	/**
	 * Renaming this Java field does not change the JSON key, because SerializedName fixes it;
	 * removing the annotation would change the key.
	 */
	@SerializedName("personToIapGuid")
	private String personToPurchaseGuid = "";
	private String itemGuid = "";
	private String itemName = "";
	private String orderId = "";
	@SerializedName("iapToken")
	private String purchaseToken = "";
	@SerializedName("iapSkuGuid")
	private String skuGuid = "";
	/**
	 * skuName is not written to JSON but can still be read in, because serialize = false leaves
	 * deserialization on.
	 */
	@Expose(serialize = false)
	private String skuName = "";
	/**
	 * statusId holds -1 until a status is set; any real code replaces it through setStatusId or
	 * through Gson under iapStatusId.
	 */
	@SerializedName("iapStatusId")
	private long statusId = -1;
	private String syncUserGuid = "";
	private String userGuid = "";
	/**
	 * passStartDate and passEndDate start at -1 and stay there unless a setter fills them.
	 */
	@Expose(serialize = false)
	private long passStartDate = -1;
	@Expose(serialize = false)
	private long passEndDate = -1;
	private boolean deleted = false;
	private long enteredDate = -1;
	private long updatedDate = -1;
	@Expose(serialize = false)
	private boolean uploadToSQL = false;
	/**
	 * Each new instance gets its own empty Trip, so code that reads trip before a join fills it
	 * sees an empty trip, not null. Since the field is public, callers can replace it, including
	 * with null.
	 */
	@Expose(serialize = false)
	public Trip trip = new Trip();

	public PersonToPurchase() {
	}

	public String getPersonToPurchaseGuid() {
		return personToPurchaseGuid;
	}

	public void setPersonToPurchaseGuid(String personToPurchaseGuid) {
		// Example: " 12ab " is stored as "12ab", and null is stored as "".
		this.personToPurchaseGuid = personToPurchaseGuid == null ? "" : personToPurchaseGuid.trim();
	}

	public String getItemGuid() {
		return itemGuid;
	}

	public void setItemGuid(String itemGuid) {
		this.itemGuid = itemGuid == null ? "" : itemGuid.trim();
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName == null ? "" : itemName.trim();
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId == null ? "" : orderId.trim();
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public void setPurchaseToken(String purchaseToken) {
		this.purchaseToken = purchaseToken == null ? "" : purchaseToken.trim();
	}

	public String getSkuGuid() {
		return skuGuid;
	}

	public void setSkuGuid(String skuGuid) {
		this.skuGuid = skuGuid == null ? "" : skuGuid.trim();
	}

	public String getSkuName() {
		return skuName;
	}

	public void setSkuName(String skuName) {
		this.skuName = skuName == null ? "" : skuName.trim();
	}

	public long getStatusId() {
		return statusId;
	}

	public void setStatusId(long statusId) {
		this.statusId = statusId;
	}

	public String getSyncUserGuid() {
		return syncUserGuid;
	}

	public String getUserGuid() {
		return userGuid;
	}

	public void setUserGuid(String userGuid) {
		this.userGuid = userGuid == null ? "" : userGuid.trim();
	}

	public long getPassStartDate() {
		return passStartDate;
	}

	public void setPassStartDate(long passStartDate) {
		this.passStartDate = passStartDate;
	}

	public void setPassEndDate(long passEndDate) {
		this.passEndDate = passEndDate;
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

	public long getUpdatedDate() {
		return updatedDate;
	}

	public void setUpdatedDate(long updatedDate) {
		this.updatedDate = updatedDate;
	}

	public void setUploadToSQL(boolean uploadToSQL) {
		this.uploadToSQL = uploadToSQL;
	}

	public void setSyncUserGuid(String syncUserGuid) {
		// syncUserGuid is stored exactly as passed, with no trim and no null check, unlike the
		// other string setters here.
		this.syncUserGuid = syncUserGuid;
	}

	public boolean getUploadToSQL() {
		return uploadToSQL;
	}
}
