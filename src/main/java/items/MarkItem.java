/*
 * Holds a named point with coordinates, an online id and an optional reference given by index,
 * bearing and distance, plus a direct reference mark and UI flags. It can be built empty, from
 * fields, from a Bundle, by copy or from a name, and saved to a Bundle with the same keys the
 * Bundle constructor reads.
 */
package items;

import android.location.Location;
import android.os.Bundle;

public class MarkItem{
	
	private String name;
	private double latitude;
	private double longitude;
	private int onlineId = 0;
	/**
	 * -1 is the default when no reference index is given, both here and when reading a Bundle.
	 */
	private int referenceIndex = -1;
	private int referenceBearing = 0;
	private float referenceDistance = 0;

	/**
	 * Not kept in the Bundle or copied by the copy constructor, like the three flags below.
	 */
	private MarkItem referenceMark = null;

	public boolean isLeft = true;
	public boolean isFixed = false;
	public boolean isChecked = false;
	
	public MarkItem(){
		
	}
	
	public MarkItem(int onlineId, String name, double latitude, double longitude, int referenceIndex, int referenceBearing, float referenceDistance){
		this.onlineId = onlineId;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.referenceIndex = referenceIndex;
		this.referenceBearing = referenceBearing;
		this.referenceDistance = referenceDistance;

	}
	
	/**
	 * Missing keys fall back to the same defaults as the fields; a missing name gives null.
	 */
	public MarkItem(Bundle data){
		this.onlineId = data.getInt("onlineId", 0);
		this.name = data.getString("name");
		this.latitude = data.getDouble("latitude",0);
		this.longitude = data.getDouble("longitude",0);
		this.referenceIndex = data.getInt("referenceIndex",-1);
		this.referenceBearing = data.getInt("referenceBearing",0);
		this.referenceDistance = data.getFloat("referenceDistance",0);
	}
	
	/**
	 * Copies only the fields also kept in the Bundle; the flags start at their defaults and
	 * referenceMark stays null.
	 */
	public MarkItem(MarkItem item){
		this.onlineId = item.getOnlineId();
		this.name = item.getName();
		this.latitude = item.getLatitude();
		this.longitude = item.getLongitude();
		this.referenceIndex = item.getReferenceIndex();
		this.referenceBearing = item.getReferenceBearing();
		this.referenceDistance = item.getReferenceDistance();
	}
	
	/**
	 * Other fields keep defaults: id 0, coordinates 0, reference index -1.
	 */
	public MarkItem(String name){
		this.name = name;
	}
	
	public Bundle getBundle(){
		Bundle data = new Bundle();
		data.putInt      ("onlineId", this.onlineId);
		data.putString   ("name", this.name);
		data.putDouble   ("latitude", this.latitude);
		data.putDouble   ("longitude", this.longitude);
		data.putInt      ("referenceIndex", this.referenceIndex);
		data.putInt      ("referenceBearing", this.referenceBearing);
		data.putFloat    ("referenceDistance", this.referenceDistance);
		return data;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public double getLatitude() {
		return this.latitude;
	}
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	public double getLongitude() {
		return this.longitude;
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public int getOnlineId() {
		return this.onlineId;
	}
	
	public void setOnlineId(int onlineId) {
		this.onlineId = onlineId;
	}

	public int getReferenceIndex() {
		return this.referenceIndex;
	}

	public void setReferenceIndex(int referenceIndex) {
		this.referenceIndex = referenceIndex;
	}

	public int getReferenceBearing() {
		return this.referenceBearing;
	}

	public void setReferenceBearing(int referenceBearing) {
		this.referenceBearing = referenceBearing;
	}

	public float getReferenceDistance() {
		return this.referenceDistance;
	}

	public void setReferenceDistance(float referenceDistance) {
		this.referenceDistance = referenceDistance;
	}

	public MarkItem getReferenceMark() {
		return referenceMark;
	}

	public void setReferenceMark(MarkItem referenceMark) {
		this.referenceMark = referenceMark;
	}

	/**
	 * Returns 1 when latitude or longitude differ by exact comparison and 0 otherwise; name, id
	 * and reference fields are ignored.
	 */
	public int compare(MarkItem item){
		int ischanged = 0;
		if(this.latitude != item.latitude) ischanged = 1;
		if(this.longitude != item.longitude) ischanged = 1;
		return ischanged;
	}
	
	public Location getLocation(){
		// Empty provider name, altitude 0 and time 0: only the coordinates carry data.
		Location item = new Location("");
		item.setLatitude(this.latitude);
		item.setLongitude(this.longitude);
		item.setAltitude(0);
		item.setTime(0);
		return item;
	}
}
