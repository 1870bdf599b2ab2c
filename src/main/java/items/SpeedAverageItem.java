/*
 * Smooths a stream of speed readings exponentially, keeping each smoothed value as the forecast
 * for the next call; a reading of exactly zero reports 0 but still updates the forecast.
 */
package items;

public class SpeedAverageItem {
	public float actual;
	public float averaged;
	private float forecast;
	
	public SpeedAverageItem() {
		this.actual = 0;
		this.averaged = 0;
		this.forecast = 0;
	}
	
	public float Average(float newvalue, int smooth) {
		
		this.actual = newvalue;
		
		// Weight of the previous forecast: smooth 3 gives 0.5, and smooth 11 gives 1, which
		// ignores new readings.
		float fparam = ((float)smooth + 5.0F) / 16.0F;
		float smoothedvalue = (1.0F - fparam) * actual + fparam * forecast;

		if (Float.isNaN(smoothedvalue))
			smoothedvalue = newvalue;
		
		float gRate = 1.0F;
		if (smoothedvalue > 0)
			gRate = newvalue / smoothedvalue;
		if (gRate < 0)
			gRate *= -1F;
		if (gRate > 1.0F)
			smoothedvalue = 1.0F / gRate * smoothedvalue + (1.0F - 1.0F / gRate) * forecast;
		
		if (newvalue == 0F) {
			averaged = 0F;
		} else {
			averaged = smoothedvalue;
		}
		
		forecast = smoothedvalue;

		return averaged;
	}

}
