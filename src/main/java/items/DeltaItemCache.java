/*
 * Turns successive Location fixes into bearing, turn, speed and acceleration, measured from the
 * last accepted fix, and flags whether the latest reading looks steady. The first fix only seeds
 * the state. A later fix is accepted and becomes the new base unless its implied acceleration
 * exceeds 5. The measured values are stored even for rejected fixes, so the next acceleration is
 * taken against a rejected fix's speed.
 */
package items;

import android.location.Location;
import android.util.Log;

public class DeltaItemCache {

	private float minimum_degrees = 45;
	private long minimum_elapsed = 5000;
	private float minimum_speed = 0.1f;
	
	private Location previousLocation = null;
	private float direction = 0;
	public float shift = 0;
	public float speed = 0;
	public float acceleration = 0;
	public float runningShiftAverage = 0;
	public String debugger = "";
	public boolean isAdded = false;
	public boolean isValid = false;
	
	public DeltaItemCache(){
		previousLocation = null;
		direction = 0;
		shift = 0;
		speed = 0;
		acceleration = 0;
		runningShiftAverage = 0;
	}
	
	public boolean Add(Location location){
		
		if (previousLocation == null){
			previousLocation = location;
			direction = 0;
			shift = 0;
			speed = 0;
			acceleration = 0;
			runningShiftAverage = 0;
			Log.d("rmc delta time exit 1", ""+location.getTime() );
			isAdded = false;
			return false;
		}
		
		// Equal or older timestamps are ignored without touching any state, which also keeps
		// loc_elapsed positive for the divisions below.
		if (location.getTime() <= previousLocation.getTime()){
			Log.d("delta delta time exit 2", location.getTime() + "<=" + previousLocation.getTime());
			isAdded = false;
			return false;
		}
		
		
		long loc_elapsed = location.getTime() - previousLocation.getTime();
		// Adding 360 before % 360 maps a negative bearing into 0..360. The turn below is then
		// folded to 0..180: 350 against 10 gives 340, which folds to 20.
		float loc_direction = (previousLocation.bearingTo(location) + 360) % 360;
		float loc_shift = Math.abs(direction - loc_direction);
		if (loc_shift > 180) loc_shift = 360 - loc_shift;
		float loc_distance = Formulas.getDistance(previousLocation, location);
		float loc_speed = 1000 * loc_distance / loc_elapsed;
		float loc_acceleration = Math.abs( 1000 * ( loc_speed - speed ) / loc_elapsed );  
		float loc_runningShiftAverage = ( runningShiftAverage * 10 + loc_shift ) / 11 ;
		
		isAdded = true;
		// Speed rising from 2 to 10 over 1000 ms gives acceleration 8, so that fix is skipped and
		// previousLocation stays put.
		if ( loc_acceleration > 5 ){
			isAdded = false;
		}

		direction = loc_direction;
		shift = loc_shift;
		speed = loc_speed;
		acceleration = loc_acceleration;  
		runningShiftAverage = loc_runningShiftAverage;
		
		if (isAdded){
			previousLocation = location;
		}
		
		isValid = true;
		// A reading is not valid when the running turn average exceeds 45 degrees, when the gap
		// exceeds 5000 ms, or when speed is below 0.1.
		if ( loc_runningShiftAverage > minimum_degrees || loc_elapsed > minimum_elapsed || loc_speed < minimum_speed ){
			isValid = false;
		}
		
		if (isAdded){
			debugger = "Add ";
		}else{
			debugger = "Skip ";
		}
		
		if (isValid){
			debugger += "Valid ";
		}else{
			debugger += "NOT Valid ";
		}
		
		debugger +=  location.getLatitude() + " " + location.getLongitude();
		debugger += " dst " + loc_distance + " spd " + loc_speed + " acs " + loc_acceleration;
		debugger += " dir " + loc_direction + " shi " + loc_shift + " avg " + loc_runningShiftAverage;
		
		Log.d("delta", debugger);

		return isAdded;
				
	}
	
}
