/*
 * Keeps a time window of DataItem samples, newest first, and reports a smoothed speed and
 * direction for it. Add copies each sample, passes it through running averages and evicts entries
 * whose time is at or before the newest time minus length*1000. getAveraged then applies the
 * one-sided Gaussian weights built by setSmoothing. A change of state empties the cache.
 * getAveraged returns null until enough entries have been evicted to mark the window filled.
 */
package items;

import java.util.ArrayList;

public class DataItemCache {
	private int length = 2;
	private int state = 0;
	private boolean filled = false;
	private int removed = 0;
	public ArrayList<DataItem> list = new ArrayList<DataItem>();;
	private int gaussRadius = 5;
	private float[] gaussFilter = new float[gaussRadius * 2 + 1];
	private float runningDirectionAverage = 0;
	private float runningSpeedAverage = 0;

	public DataItemCache(){
		list.clear();
		filled = false;
		removed = 0;
		setSmoothing(length);
	}

	/**
	 * Sets both the eviction window and the kernel radius to length. Only the centre and right
	 * half of gaussFilter are filled, with sigma 5 and normalised to sum 1; the left half stays
	 * zero. For length 2 the weights are about 0.344, 0.338 and 0.318.
	 */
	public void setSmoothing(int length){
		this.length = length;
		gaussRadius = length;
		gaussFilter = new float[gaussRadius * 2 + 1];
		float sum = 0;

		float sigma = (float) 5.0;
		for (int i = 0; i <= gaussRadius; i++) {
			gaussFilter[gaussRadius + i] = (float) Math.exp(0 - (i * i) / (2 * sigma * sigma));
			sum += gaussFilter[gaussRadius + i];
		}
		for (int i = -gaussRadius; i <= gaussRadius; i++) {
			gaussFilter[gaussRadius + i] = (gaussFilter[gaussRadius + i]) / sum;
		}
	}
	
	public boolean Add(DataItem input, int state){
		if (input == null){
			return false;
		}
		
		DataItem item = new DataItem(input);
		
		if (item.time <= 0 ){
			return filled;
		}

		if (list.size() > 0){
			// A new state drops every entry and this sample as well; the next Add then starts a
			// fresh window under the new state.
			if (this.state != state){
				list.clear();
				filled = false;
				removed = 0;
				return false;
			}

			if (item.time - list.get(0).time <= 0 ){
				return filled;
			}

			item.direction = smoothDirection(item.direction);
			item.speed = smoothSpeed(item.speed);
			list.add(0, item);
			
			// Eviction walks from the oldest end and stops at the first entry inside the window,
			// and index 0 is never removed. Until filled, removals are counted across calls, and
			// filled latches once they exceed half the list size.
			long limit = item.time - (length * 1000);
			for (int i = list.size() -1; i > 0; i--){
				if (list.get(i).time <= limit){
					if (!filled){
						removed++;
						if (removed > list.size() / 2){
							filled = true;
						}
					}
					list.remove(i);
					continue;
				}
				break;
			}
		}else{
			this.state = state;
			list.add(item);
			runningDirectionAverage = item.direction;
			runningSpeedAverage = item.speed;
		}
		return filled;
	}
	
	private float[] getGausian(float[] data){
		float[] smoothed = new float[data.length];
		// Each output mixes entry i with the next gaussRadius older entries, repeating the last
		// entry past the end: with two entries and radius 2, smoothed[0] = w0*d0 + w1*d1 + w2*d1.
		for (int i = 0; i < list.size(); i++) {
			float value = 0;
			for (int j = 0; j <= gaussRadius; j++) {
				if (i + j < 0 ) {
					value += (gaussFilter[gaussRadius + j] * data[0]);
				}else if (i + j < list.size()) {
					value += (gaussFilter[gaussRadius + j] * data[i + j]);
				}else {
					value += (gaussFilter[gaussRadius + j] * data[list.size() - 1]);
				}
			}
			smoothed[i] = value;
		}
		return smoothed;
	}


	public DataItem getAveraged(){
		if (!filled){
			return null;
		}

		DataItem avg = new DataItem();
		if (list.size() > 0){
			avg.time = list.get(0).time;
			avg.speed = getSpeedAverage();
			avg.direction = getDirectionAverage();
		}
		return avg;
	}

	public DataItem getAveragedRaw(){
		DataItem avg = new DataItem();
		if (list.size() > 0){
			avg.time = list.get(0).time;
			avg.speed = getSpeedAverage();
			avg.direction = getDirectionAverage();
		}
		return avg;
	}

	
	private float getDirectionAverage() {
		float value = 0;
		if (list.size() > 0){
			float[] rawdata = new float[list.size()];
			for (int i = 0; i < list.size(); i++) {
				// Directions are averaged as Formulas.getShift values against the newest one. That
				// mean and the smoothed residual are then taken off the newest direction.
				rawdata[i] = Formulas.getShift(list.get(i).direction, list.get(0).direction);
			}

			float rawsum = 0;
			for (int i = 0; i < list.size(); i++) {
				rawsum += rawdata[i];
			}
			float rawavg = rawsum / list.size();

			float[] gausiandata = new float[list.size()];
			for (int i = 0; i < list.size(); i++) {
				gausiandata[i] = rawdata[i] - rawavg;
			}

			gausiandata = getGausian(gausiandata);
			value = Formulas.angleToDirection(list.get(0).direction - rawavg - gausiandata[0]);
		}
		return Formulas.angleToDirection(value);
	}
	
	private float getSpeedAverage() {
		float value = 0;
		if (list.size() > 0){
			float[] gausiandata = new float[list.size()];
			for (int i = 0; i < list.size(); i++) {
				gausiandata[i] = list.get(i).speed;
			}

			gausiandata = getGausian(gausiandata);
			value = gausiandata[0];
		}
		return value;
	}

	private float smoothDirection(float value){
		float direction = Formulas.angleToDirection(value);
		float shift = Formulas.getShift(direction, runningDirectionAverage);
		runningDirectionAverage = Formulas.angleToDirection( direction + ( shift * length ) / ( length + 1 ) );
		return runningDirectionAverage;
	}
	
	public float smoothSpeed(float value){
		// Weights the old average length to 1: with length 2, average 3 and input 6, it becomes 4.
		runningSpeedAverage = ( (length * runningSpeedAverage) + value) / (length + 1);
		return runningSpeedAverage;
	}
}
