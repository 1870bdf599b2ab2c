package ralrevo.net;

import android.os.Bundle;

// moving boat location point
public class DataItem {
	
	public long time=0;							// time in milliseconds
	public float direction=0;				// direction in degrees
	public float speed=0;					// speed in m/s
	
	public DataItem () {
		this.time =0;
		this.direction=0;
		this.speed=0;
	}
	public DataItem (long time, float direction, float speed) {
		setData (time, direction ,speed);
	}
	/**
	 * Copies the three fields, so later changes to the source do not affect this item.
	 */
	public DataItem (DataItem locationpoint) {
		setData ( locationpoint );
	}
	public void setData (long time, float direction, float speed) {
		this.time = time;
		this.direction = direction;
		this.speed = speed;
	}
	public void setData (DataItem locationpoint) {
		this.time = locationpoint.time;
		this.direction = locationpoint.direction;
		this.speed = locationpoint.speed;
	}
	
	/**
	 * These keys must match the ones read in setBundle.
	 */
	public Bundle getBundle() {
		Bundle bundle = new Bundle();
		// fill in the bundle with location item data
		bundle.putLong   ( "time",  time     );
		bundle.putFloat  ( "direction", direction );
		bundle.putFloat  ( "speed",  speed   );
		return bundle;
	}

	/**
	 * A missing key leaves that field at its current value, so a partial bundle updates only the
	 * fields it carries.
	 */
	public void setBundle ( Bundle bundle ) {
		// read the location item data present in the bundle
		if ( bundle.containsKey( "time" ) )
			time =  bundle.getLong   ("time");
		
		if ( bundle.containsKey( "direction" ) )
			direction =  bundle.getFloat  ("direction");
		
		if ( bundle.containsKey( "speed" ) )
			speed =  bundle.getFloat  ("speed");
	}


	public String getLog() {
		return time + ": "+direction+" "+speed;
	}

}
