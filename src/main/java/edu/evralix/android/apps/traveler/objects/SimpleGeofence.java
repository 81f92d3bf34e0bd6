/*
 * SimpleGeofence stores a circular area (centre latitude and longitude plus a radius), its
 * transition types, expiry and loitering delay, along with ownership and sync data. toGeofence
 * turns that geometry into a Play Services Geofence. The row id becomes the Geofence request id,
 * and geofencing events carry that id back, so ids must differ for events to be told apart. The
 * string setters turn null into "" without trimming. Equality and hashing cover every field except
 * deleted and uploadToSQL, and compareTo orders by simpleGeofenceGuid.
 */
package edu.evralix.android.apps.traveler.objects;

import com.google.android.gms.location.Geofence;

public class SimpleGeofence {
	// One day, in milliseconds
	public static final long ONE_DAY_MILLISECONDS = 86400000;
	public static final long ONE_CITY_BLOCK = 100;
	/**
	 * 5 × 60 × 1000 = 300000 milliseconds. toGeofence uses this value as the loitering delay
	 * whenever loiteringDelay is 0.
	 */
	public static final int FIVE_MINUTES = 300000;
	
	private boolean deleted;
	private long enteredDate;
	/**
	 * Passed unchanged to Geofence.Builder.setExpirationDuration, which takes milliseconds. The
	 * field starts at 0 unless a setter runs.
	 */
	private long expirationDuration;
	private long id;
	private double latitude;
	/**
	 * A value of 0 means "not set": toGeofence replaces it with FIVE_MINUTES, so a zero delay
	 * never reaches the Geofence.
	 */
	private int loiteringDelay = 0;
	private double longitude;
	private String name;
	private String placeReference;
	/**
	 * Radius of the circular region, which Geofence.Builder reads in metres.
	 */
	private float radius;
	private String simpleGeofenceGuid;
	/**
	 * Bit mask of Geofence.GEOFENCE_TRANSITION_* values; for example, ENTER | EXIT = 1 | 2 = 3.
	 */
	private int transitionType;
	private String tripToPersonGuid;
	private long typeId;
	private long updatedDate;
	private boolean uploadToSQL;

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

	public long getExpirationDuration() {
		return expirationDuration;
	}

	public void setExpirationDuration(long expirationDuration) {
		this.expirationDuration = expirationDuration;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * Returns loiteringDelay and is the counterpart of setLoiteringDelay.
	 */
	public int get() {
		return loiteringDelay;
	}

	public void setLoiteringDelay(int loiteringDelay) {
		this.loiteringDelay = loiteringDelay;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = (name == null) ? "" : name;
	}

	public String getPlaceReference() {
		return placeReference;
	}

	public void setPlaceReference(String placeReference) {
		this.placeReference = (placeReference == null) ? "" : placeReference;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public String getSimpleGeofenceGuid() {
		return simpleGeofenceGuid;
	}

	public void setSimpleGeofenceGuid(String simpleGeofenceGuid) {
		this.simpleGeofenceGuid = (simpleGeofenceGuid == null) ? "" : simpleGeofenceGuid;
	}

	public int getTransitionType() {
		return transitionType;
	}

	public void setTransitionType(int transitionType) {
		this.transitionType = transitionType;
	}

	public String getTripToPersonGuid() {
		return tripToPersonGuid;
	}

	public void setTripToPersonGuid(String tripToPersonGuid) {
		this.tripToPersonGuid = (tripToPersonGuid == null) ? "" : tripToPersonGuid;
	}

	public long getTypeId() {
		return typeId;
	}

	public void setTypeId(long typeId) {
		this.typeId = typeId;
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

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Long.toString(enteredDate).hashCode();
		result = prime * result + Long.toString(expirationDuration).hashCode();
		result = prime * result + Long.toString(id).hashCode();
		result = prime * result + Double.toString(latitude).hashCode();
		result = prime * result + Integer.toString(loiteringDelay).hashCode();
		result = prime * result + Double.toString(longitude).hashCode();
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((placeReference == null) ? 0 : placeReference.hashCode());
		// radius is a float widened to double before formatting, so 1.5f contributes
		// "1.5".hashCode().
		result = prime * result + Double.toString(radius).hashCode();
		result = prime * result + ((simpleGeofenceGuid == null) ? 0 : simpleGeofenceGuid.hashCode());
		result = prime * result + Integer.toString(transitionType).hashCode();
		result = prime * result + ((tripToPersonGuid != null) ? tripToPersonGuid.hashCode() : 0);
		result = prime * result + Long.toString(typeId).hashCode();
		result = prime * result + Long.toString(updatedDate).hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} if (obj == null) {
			return false;
		} if (this.getClass() != obj.getClass()) {
			return false;
		}
		
		SimpleGeofence other = (SimpleGeofence) obj;
		if(this.enteredDate != other.enteredDate) {
			return false;
		}
		if(this.expirationDuration != other.expirationDuration) {
			return false;
		}
		if(this.id != other.id) {
			return false;
		}
		// Compares the doubles exactly, so two coordinates that differ only in the last digit make
		// the objects unequal.
		if(this.latitude != other.latitude) {
			return false;
		}
		if(this.loiteringDelay != other.loiteringDelay) {
			return false;
		}
		if(this.longitude != other.longitude) {
			return false;
		}
		if(this.name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!this.name.equals(other.name)) {
			return false;
		}
		if(this.placeReference == null) {
			if (other.placeReference != null) {
				return false;
			}
		} else if (!this.placeReference.equals(other.placeReference)) {
			return false;
		}
		if(this.radius != other.radius) {
			return false;
		}
		if(this.simpleGeofenceGuid == null) {
			if (other.simpleGeofenceGuid != null) {
				return false;
			}
		} else if (!this.simpleGeofenceGuid.equals(other.simpleGeofenceGuid)) {
			return false;
		}
		if(this.transitionType != other.transitionType) {
			return false;
		}
		if(this.tripToPersonGuid == null) {
			if (other.tripToPersonGuid != null) {
				return false;
			}
		} else if (!this.tripToPersonGuid.equals(other.tripToPersonGuid)) {
			return false;
		}
		if(this.typeId != other.typeId) {
			return false;
		}
		if(this.updatedDate != other.updatedDate) {
			return false;
		}
		return true;
	}

	public int compareTo(SimpleGeofence another) {
		if (another == null) {
			return 1;
		}
		
		// Sorts by simpleGeofenceGuid in descending order. A null argument returns 1, and a null
		// GUID on either object throws NullPointerException.
		return another.simpleGeofenceGuid.compareTo(this.simpleGeofenceGuid);
	}
	
	public Geofence toGeofence() {
		// The request id is the decimal form of id, so 42 becomes "42" and events can be matched
		// back to this row. A loiteringDelay of 0 becomes 300000 ms, while any other value, such
		// as 60000, passes through unchanged. Each call builds a new Geofence from the current
		// field values.
		return new Geofence.Builder()
				.setRequestId(Long.toString(id))
				.setTransitionTypes(transitionType)
				.setCircularRegion(
						latitude,
						longitude,
						radius)
				.setExpirationDuration(expirationDuration)
				.setLoiteringDelay(
						(loiteringDelay == 0)
						? FIVE_MINUTES : loiteringDelay)
				.build();
	}
}
