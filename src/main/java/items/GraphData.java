/*
 * Keeps a fixed-step series of float samples, newest first, fed by timestamped readings in Add and
 * saved or restored through Bundles. Subclasses call Add, then derive gausiandata, scale and base
 * with getGausian; path is rebuilt only in setBundle. time marks the head slot, so it must move
 * with the list.
 */
package items;

import android.graphics.Path;
import android.os.Bundle;

import java.util.ArrayList;

public class GraphData {

	public ArrayList<Float> list = new ArrayList<Float>(); //List
	public int length=60*5; //Length of list
	public float step = 1f; //Step in seconds for list
	public long time = 0; //Time of last item in list
	public float base = 0; //Base value for current list
	public float scale = 0; //Scale for current list
	public float last = 0; //Last value in list
	private int gaussRadius = 25; //Radius of gaussian filter
	private float[] gaussFilter = new float[gaussRadius*2+1]; //Gaussian filter weights
	public float[] gausiandata = null; //Filtered data for graphic
	public Path path = new Path(); //Path for draw
	public boolean isEmpty = true;
	
	//Constructor
	public GraphData(float step){
		this.step = step;
		makeGaussianFilter();
	}
	
	//Make Gaussian filter
	private void makeGaussianFilter(){
	    // Sigma 3 leaves weights past about nine steps near zero; dividing by the sum makes them
	    // add to 1.
	    float sigma=3, sum=0;
	    for(int i=-gaussRadius;i<=gaussRadius;i++){
	        gaussFilter[gaussRadius+i]=(float) Math.exp(0-(i*i)/(2*(sigma*sigma)));
	        sum+=gaussFilter[gaussRadius+i];
	    }
	    for(int i=-gaussRadius;i<=gaussRadius;i++){
	    	gaussFilter[gaussRadius+i]/=sum;
	    }
	}
	
	//Return values as Bundle
	public Bundle getBundle(){
	    	Bundle b = new Bundle();
	    	b.putLong("time", this.time);
	    	b.putInt("length", this.length);
	    	b.putFloat("step", this.step);
	    	b.putFloat("base", this.base);
	    	b.putFloat("scale", this.scale);
	    	b.putFloat("last", this.last);
	    	b.putBoolean("isEmpty", this.isEmpty);
	    	b.putFloatArray("gausiandata", this.gausiandata);
	    	return b;
	    }

	//Set values from Bundle
	public void setBundle(Bundle b){
    	// Only keys present overwrite fields, so a partial bundle leaves the rest unchanged.
    	if(b.containsKey("time"    )) this.time     = b.getLong("time");
    	if(b.containsKey("length"  )) this.length   = b.getInt("length");
    	if(b.containsKey("step"    )) this.step     = b.getFloat("step");
    	if(b.containsKey("base"    )) this.base     = b.getFloat("base");
    	if(b.containsKey("scale"   )) this.scale    = b.getFloat("scale");
    	if(b.containsKey("last"    )) this.last     = b.getFloat("last");
    	if(b.containsKey("isEmpty" )) this.isEmpty  = b.getBoolean("isEmpty");
    	if(b.containsKey("gausiandata" )) this.gausiandata=b.getFloatArray("gausiandata");
		MakePath();
	}
	
	//Get sharable bundle with compressed data
	public Bundle getSharableBundle() {
		Bundle b = new Bundle();
		b.putLong("0", this.time);
		b.putInt("1", this.length);
		b.putFloat("2", this.step);
		b.putFloat("3", this.base);
		b.putFloat("4", this.scale);
		b.putFloat("5", this.last);
		b.putBoolean("6", this.isEmpty);
		float[] d=new float[this.list.size()];
		int j=0;
		for(Float f : this.list) {
			// E.g. 12.34 gives round(123.4)=123, then 12.3; a null entry becomes NaN.
			d[j++] = f != null ? Math.round(f*10)/10f : Float.NaN;  // 1 decimal place
		}
		b.putFloatArray("d", d);
		return b;
	}
	
	//Reset values
	public void Reset(){
		this.list.clear();
		this.time = 0;
    	this.base = 0;
		this.scale = 0;
		this.last = 0;
		this.isEmpty = true;
	}
	
	//Set initial value
	public void Set(long newtime, float value){
		this.time = newtime;
		this.base = value;
		this.scale = 0;
		this.last = value;
	}
	
	//Add value
	public void Add(long newtime, float value){
		this.isEmpty = false;
		this.last = value;
		if(this.list.size() == 0){
			// With no time yet, the first reading only anchors time via Set, so sec is 0 and
			// nothing is stored.
			if(this.time == 0) if(newtime>0) this.Set(newtime, value);
			// The first entry needs more than two steps past the anchor: with step 1, 2001 ms
			// gives ceil 3 and is stored, while 2000 ms gives 2 and is skipped.
			int sec = (int)Math.ceil((newtime - this.time)/1000f / this.step);
			if(sec>2){
				this.list.add(0,value);
				this.time = newtime;
			}
			
		}else{
			if(this.time < newtime){
				// With step 1, 3200 ms rounds to 3, 1400 ms to 1 and 400 ms to 0.
				int sec = Math.round((newtime - this.time)/1000f / this.step);
				if(sec==1){
					this.list.add(0,value);
					this.time = this.time + (long)(this.step*1000);
				}
				// For sec above 1, sec-1 copies are pushed and time moves sec-1 steps (3200 ms
				// adds two, leaving about 1200 ms); otherwise the head slot takes the newest
				// value.
				if(sec>1){
					float timeinc = 0;
					for(int i=1; i<sec; i++){
						this.list.add(0,value);
						timeinc = timeinc + this.step; 
					}
					this.time = this.time + (long)(timeinc*1000);
				}else{
					this.list.set(0, value);
				}
				for (int i = this.list.size()-1; i>=this.length;i--){
					this.list.remove(i);
				}
			}
		}
	}

	//Do Gaussian Filter
	public float[] getGausian(float[] Vx){
		// Vx must hold at least list.size() values; near the ends the window is cut off and the
		// remaining weights are not rescaled.
		float[] Vy = new float[Vx.length];

		for(int i =0; i<this.list.size();i++){
			float F = 0;
			 for(int j=-gaussRadius;j<=gaussRadius;j++){
			     if((i+j)>=0 && (i+j)<this.list.size()) {
			    	 F = F + (gaussFilter[j+gaussRadius]*Vx[(i+j)]);
				 }
			 }
			Vy[i] = F;
		}
		return Vy;
	}
	
	//Calculate simple average
	public float getSimpleAverage(int startFrom, int averageLength){
		float answ = 0;
		double mean = 0;
		// Clamps the window to the list end; an empty or negative window returns 0.
		if((averageLength + startFrom)> this.list.size()) averageLength =  this.list.size() - startFrom;
		if(averageLength > 0){
			mean = this.list.get(startFrom);
			for(int i = startFrom + 1; i< startFrom + averageLength; i++){
				// Running mean: 2, 4, 6 give 2, then 3, then 3+(6-3)/3=4.
				mean = mean + (this.list.get(i) - mean) / (i-startFrom+1);
			}
			answ = (float) mean;
		}
		return answ;
	}
	
	//Make path for draw
	 private void MakePath(){
	   	Path graphPath = new Path();
	   	if(gausiandata != null){
		   	if(gausiandata.length > 0){
		   		for(int i=0;i<gausiandata.length;i++){
		   			// The newest value sits at x=length and older ones go left; the outline starts
		   			// and ends on y=0 and is closed.
		   			float x = this.length - i;
		   			float y = gausiandata[i];
		   			if(i==0){
		   				graphPath.moveTo(x,0);
			   			graphPath.lineTo(x,y);
		   			}else{
		   				graphPath.lineTo(x,y);
		   				if(i == gausiandata.length-1){
		   					graphPath.lineTo(x,0);
		   					graphPath.close();
		   				}
		   			}
		   		}
		   	}
	   	}
	   	this.path = new Path(graphPath);
	 }
	 
}
