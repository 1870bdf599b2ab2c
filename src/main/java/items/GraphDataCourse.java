/*
 * Treats the GraphData series as angles: after each Add it centres the stored values on their
 * mean, wraps them into -180..180, smooths them and sets scale and base; averaging goes through
 * sine and cosine.
 */
package items;

public class GraphDataCourse extends GraphData {
	
	public GraphDataCourse(float step){
		super(step);
	}
	
	@Override
	public void Add(long newtime, float value){
		super.Add(newtime, value);
		//Get data to float array
		float[] rawdata = new float[this.list.size()];
		for(int i=0;i<this.list.size();i++){
			// Each stored value is paired with the newest one through Formulas.getShift.
			rawdata[i] = Formulas.getShift(this.list.get(i),value);
		}
		//Calculate simple average value (for flat data)
		float rawsum = 0;
		for(int i=0;i<this.list.size();i++){
			rawsum = rawsum + rawdata[i];
		}
        // An empty list gives 0/0, NaN, but the arrays are then empty and scale and base keep
        // their values.
        float rawavg = rawsum/this.list.size();
        //Subtract simple average from data for separate oscillating component
        this.gausiandata = new float[this.list.size()];
		for(int i=0;i<this.list.size();i++){
			float temp = rawdata[i]-rawavg;
			// One wrap of 360 turns 200 into -160.
			if(temp > 180) temp = temp-360;
			if(temp < -180) temp = 360 + temp;
			this.gausiandata[i] = temp;
		}
		//Apply gaussian filter for smooth data
		gausiandata = this.getGausian(gausiandata);
		//Find maximum value for scale
		float max = 0;
		for(int i=0;i<this.list.size();i++){
			if(Math.abs(gausiandata[i]) > max){ 
				max = Math.abs(gausiandata[i]);
			}
		}
		//Save scale and base
        if(gausiandata.length > 0) {
            this.scale = max;
            this.base = Formulas.angleToDirection(value-rawavg);
        }
	}
	
	@Override
	public float getSimpleAverage(int startFrom, int averageLength){
		float answ = 0;
		double mean = 0;
		if((averageLength + startFrom)> this.list.size()) averageLength =  this.list.size() - startFrom;
		if(averageLength > 0){
			mean = this.list.get(startFrom);
			for(int i = startFrom + 1; i< startFrom + averageLength; i++){
				// The mean is kept as an angle and made a unit vector again each step; 350 then 10
				// average to (0, 0.985), and atan2 gives 0.
				double x1 = Math.sin(Math.toRadians(mean));
				double y1 = Math.cos(Math.toRadians(mean));
				double x2 = Math.sin(Math.toRadians(this.list.get(i)));
				double y2 = Math.cos(Math.toRadians(this.list.get(i)));
				x1 = x1 + (x2-x1)/(i-startFrom+1);
				y1 = y1 + (y2-y1)/(i-startFrom+1);
				mean = Formulas.angleToDirection((float)Math.toDegrees(Math.atan2(x1, y1)));
			}
			answ = (float) mean;
		}
		return answ;
	}
	
}
