package items;

/**
 * Speed series. The filtered data is each sample's difference from the newest value, minus the
 * mean difference, and then smoothed.
 */
public class GraphDataSpeed extends GraphData {

	public GraphDataSpeed(float step){
		super(step);
	}
	
	@Override
	public void Add(long newtime, float value){
		super.Add(newtime, value);
		//Get data to float array
		float[] rawdata = new float[this.list.size()];
		for(int i=0;i<this.list.size();i++){
			rawdata[i] = value-this.list.get(i);
		}
		//Calculate simple average value (for flat data)
		float rawsum = 0;
		for(int i=0;i<this.list.size();i++){
			rawsum = rawsum + rawdata[i];
		}
        float rawavg = rawsum/this.list.size();
        //Subtract simple average from data for separate oscillating component
        this.gausiandata = new float[this.list.size()];
		for(int i=0;i<this.list.size();i++){
			this.gausiandata[i] = rawdata[i]-rawavg;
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
            // The newest value minus the mean difference equals the mean of the stored values.
            this.base = value - rawavg;
        }
	}
	
}
