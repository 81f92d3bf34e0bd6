package edu.evralix.android.apps.traveler.objects;

/**
 * When a table (AppConstants.RecordType value) was last synced for a user, and how many rows came.
 */
public class Sync {

	private long syncTableId;
	private long count;
	private long syncDate = -1;
	private String userGuid = "";

	public void setSyncTableId(long syncTableId) {
		this.syncTableId = syncTableId;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public long getSyncDate() {
		return syncDate;
	}

	public void setSyncDate(long syncDate) {
		this.syncDate = syncDate;
	}

	public void setUserGuid(String userGuid) {
		this.userGuid = userGuid == null ? "" : userGuid.trim();
	}

	public long getSyncTableId() {
		return syncTableId;
	}

	public long getCount() {
		return count;
	}

	public String getUserGuid() {
		return userGuid;
	}
}
