package items;

import android.os.Bundle;

/**
 * Holds one time, direction and speed sample, copied from another item or carried through an
 * Android Bundle under the keys time, direction and speed.
 */
public class DataItem {
	 
	 //direction and speed items
	public long time = 0;
	public float direction = 0;
	public float speed = 0;
	
	public DataItem ()
	{
		time = 0;
		direction = 0;
		speed = 0;
	}
	
	public DataItem (long atime, float adirection, float aspeed)
	{
		setData(atime, adirection, aspeed);
	}
	
	public DataItem (DataItem copy)
	{
		setData(copy);
	}
	
	public void setData (long atime, float adirection, float aspeed)
	{
		time = atime;
		direction = adirection;
		speed = aspeed;
	}
	
	public void setData (DataItem copy)
	{
		time = copy.time;
		direction = copy.direction;
		speed = copy.speed;
	}
	
	public Bundle getBundle()
	{
		Bundle result = new Bundle();
		result.putLong("time", time);
		result.putFloat("direction", direction);
		result.putFloat("speed", speed);
		return result;
	}
	
	/**
	 * Only keys present in the Bundle are read; missing ones keep their current values.
	 */
	public void setBundle(Bundle result)
	{
		if (result.containsKey("time")) time = result.getLong("time");
		if (result.containsKey("direction")) direction = result.getFloat("direction");
		if (result.containsKey("speed")) speed = result.getFloat("speed");
	}	
	
	/**
	 * Formats time, then direction and speed, for logging.
	 */
	public String getLog()
	{
		String log = time + ": " + 
				     direction +  " " + speed;
		return log;
	}
}
