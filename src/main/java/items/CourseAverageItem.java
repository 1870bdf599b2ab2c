/*
 * Smooths a course angle: each Average call moves the stored precise value toward the new reading,
 * keeping rounded raw and averaged values.
 */
package items;

public class CourseAverageItem {
	public int actual = 0;
	public int averaged = 0;
	private float averagedPrecise = 0.0f;
	
	public CourseAverageItem ()
	{
		actual = 0;
		averaged = 0;
		averagedPrecise = 0.0f; 
	}
	
	public void Init (float initvalue)
	{
		averagedPrecise = initvalue;
		actual = (int)initvalue;
		averaged = (int)initvalue;
	}
	
	public double Average (int inputvalue, int smoothness)
	{
		float newvalue = Formulas.angleToDirection((float)inputvalue);
		// Smoothness 3 gives multiplier 0.5 and smoothness 11 gives 1.0, scaling the
		// Formulas.getShift result.
		float multiplier = (smoothness + 5.0f) / 16.0f;
		float delta = multiplier * Formulas.getShift(newvalue,averagedPrecise);		
		averagedPrecise = Formulas.angleToDirection(newvalue + delta);
		actual = Math.round(newvalue);
		averaged = Math.round(averagedPrecise);
		return averaged;
	}
	
	
}
