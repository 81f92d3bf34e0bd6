/*
 * Holds one device record as plain fields with getters and setters, read from and written to JSON
 * by Gson. The string setters trim and turn null into an empty string. Gson fills fields directly,
 * so values it reads skip that step. Strings start empty and dates start at -1 until they are set.
 */
package edu.evralix.android.apps.traveler.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A device a person syncs from: model, serial number and where its files are kept. The backend
 * names the guid personDeviceGuid.
 */
public class PersonDevice {

	/**
	 * Gson reads and writes this field under the JSON key personDeviceGuid, not guid.
	 */
	@SerializedName("personDeviceGuid")
	private String guid = "";
	private String modelName = "";
	private String serialNumber = "";
	private String storageLocation = "";
	private String userGuid = "";
	private boolean deleted = false;
	private long enteredDate = -1;
	private long updatedDate = -1;
	/**
	 * Gson leaves this field out of the JSON it writes only when it is built to honor Expose
	 * annotations; otherwise the annotation has no effect.
	 */
	@Expose(serialize = false)
	private boolean uploadToSQL = false;

	public PersonDevice() {
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		// Example: " ABC " is stored as "ABC", and null is stored as "".
		this.guid = guid == null ? "" : guid.trim();
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName == null ? "" : modelName.trim();
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber == null ? "" : serialNumber.trim();
	}

	public String getStorageLocation() {
		return storageLocation;
	}

	public void setStorageLocation(String storageLocation) {
		this.storageLocation = storageLocation == null ? "" : storageLocation.trim();
	}

	public String getUserGuid() {
		return userGuid;
	}

	public void setUserGuid(String userGuid) {
		this.userGuid = userGuid == null ? "" : userGuid.trim();
	}

	public boolean getDeleted() {
		return deleted;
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

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean getUploadToSQL() {
		return uploadToSQL;
	}
}
