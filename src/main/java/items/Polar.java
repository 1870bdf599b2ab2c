/*
 * Parses a tab-separated polar table. Its first line holds true wind speeds in knots after a
 * leading label cell, and each later line starts with a true wind angle followed by one boat speed
 * per wind speed; all speeds are converted to m/s. The constructor interpolates each wind-speed
 * column to every whole degree 0–180 into vmgfull. From the largest and the most negative
 * speed·cos(angle) it finds beat and jibe angles for each column. getValue and the angle getters
 * interpolate between neighbouring wind-speed columns, setValue nudges the table toward an
 * observed speed, and Print writes the table back in knots.
 */
package items;

import java.util.ArrayList;

public class Polar {
	
	private ArrayList<Float> tws;
	private	ArrayList<Integer> twa;
	private	ArrayList<ArrayList<Float>> vmg;
	/**
	 * One list per wind-speed column, each holding 181 entries indexed by degree.
	 */
	private	ArrayList<ArrayList<Float>> vmgfull; //calculated full table
	private	ArrayList<Integer> beatAngle;
	private	ArrayList<Integer> jibeAngle;

	
	public Polar(String polardata) {
		this.tws = new ArrayList<Float>();
		this.twa = new ArrayList<Integer>();
		this.vmg = new ArrayList<ArrayList<Float>>();
		this.vmgfull = new ArrayList<ArrayList<Float>>();
		this.beatAngle = new ArrayList<Integer>();
		this.jibeAngle = new ArrayList<Integer>();

		
		//full table create
		if (polardata.compareTo("") != 0) {
			// An empty string leaves every list empty, so the interpolation loop below does
			// nothing.
			String[] polardataline = polardata.trim().split("\n");
			
			String[] polardatatws = polardataline[0].split("\t");
			
			//numbers in first line
			for (int i = 1; i < polardatatws.length; i++) {
				tws.add(Converter.speedKN2MS(Converter.stringToInt(polardatatws[i])));
			}
			
			//lines for end
			for (int i = 1; i < polardataline.length; i++) {
				String[] rowLine = polardataline[i].split("\t");
				
				//first cell in line (twa)
				twa.add(Converter.stringToInt(rowLine[0]));
				
				//rest cells (for each TWS)
				ArrayList<Float> rowNumbers = new ArrayList<Float>();
				for (int j = 1; j < rowLine.length; j++) {
					rowNumbers.add(Converter.speedKN2MS(Converter.stringToFloat(rowLine[j])));
				}
				vmg.add(rowNumbers);
			}
		}
		
		
		//Interpolated table for each 0-180, 0-tws
		for (int tw = 0; tw < tws.size(); tw++) {
			
			ArrayList<Integer> vertical_angle = new ArrayList<Integer>();
			ArrayList<Float> vertical_speed = new ArrayList<Float>();
			
			//read vertical polar vertical array
			for (int a = 0; a < twa.size(); a++) {
				vertical_angle.add(twa.get(a));
				// Column tw of each row is the boat speed at that angle for wind speed tw.
				vertical_speed.add(vmg.get(a).get(tw));
			}
			
			//interpolate to all angles
			ArrayList<Float> interpolated = interpolate(vertical_angle, vertical_speed);
			
			//calculate beat and jibe
			int linebeatAngle = 0;
			float linebeatSpeed = 0;
			int linejibeAngle = 180;
			float linejibeSpeed = 0;
			
			for (int a = 0; a <= 180; a++) {
				// Products are rounded to 0.1 and compared strictly, so among equal rounded values
				// the lowest angle wins for beat, and jibe stays 180 if no product is negative.
				// Example: 3.0 m/s at 45° gives 2.12, kept as 2.1.
				float co = (float)Math.round(interpolated.get(a) * Formulas.cos(a) * 10) / 10;
				if (co > linebeatSpeed) {
					linebeatSpeed = co;
					linebeatAngle = a;
				}
				if (co < linejibeSpeed) {
					linejibeSpeed = co;
					linejibeAngle = a;
				}
			}
			this.beatAngle.add(linebeatAngle);
			this.jibeAngle.add(linejibeAngle);
			
			
			
			this.vmgfull.add(interpolated);
		}
		
	
	}
	
	
	
	public ArrayList<Float> interpolate(ArrayList<Integer> vertical_angle, ArrayList<Float> vertical_speed) {
		ArrayList<Float> result = new ArrayList<Float>();
		for (int i = 0; i <= 180; i++) {
			result.add(aproximate(vertical_angle, vertical_speed, i));
		}
		return result;
	}
	
	
	
	
	
	/**
	 * Needs angles in ascending order. previndex ends at the last tabulated angle not above the
	 * target, or 0 when the target is below all of them. The sign-flipped slope still gives linear
	 * interpolation: angles 40 and 60 with speeds 4 and 6 at 50° give coefficient -0.1 and 4 +
	 * (-10)(-0.1) = 5. Below the first angle it extrapolates and clamps at 0 (the same data at 0°
	 * gives 0); past the last angle both indexes match and the value stays flat.
	 */
	public float aproximate(ArrayList<Integer> vertical_angle, ArrayList<Float> vertical_speed, int aproximated_angle) {
		float result = 0;
		
		//search near values
		int previndex = 0;
		for (int i = 0; i < vertical_angle.size() && vertical_angle.get(i) <= aproximated_angle; i++) {
			previndex = i;
		}
		int currprevindex = previndex;
		int currnextindex = previndex;
		if (previndex < vertical_angle.size() - 1) 
			currnextindex = previndex + 1;
		
		int prevangle = vertical_angle.get(currprevindex);
		int nextangle = vertical_angle.get(currnextindex);
		
		float current_coeficient = 0;
		if (nextangle - prevangle != 0)
			current_coeficient =  (vertical_speed.get(currprevindex) - vertical_speed.get(currnextindex)) / (float)(nextangle - prevangle);
		
		result = vertical_speed.get(currprevindex) + (prevangle - aproximated_angle) * current_coeficient;
		if (result < 0) result = 0;
		
		return result;
	}
	

	
	//todo pridat checku preteceni rozsahu tabulky
	//return boat speed (mps)
	public float getValue(float angle, float speed) {
		return getValue(Math.round(angle), speed);
	}
	
	public float getValue(int angle, float speed) {
		
		// The absolute rounded shift serves as the index into the 0–180 column.
		int iangle = Math.abs(Math.round(Formulas.getShift(0, Formulas.angleToDirection(angle))));
		
		float result = 0;
		
		//search near values
		int previndex = 0;
		// Picks the last wind speed below speed, then interpolates toward the next column: columns
		// at 6 and 8 m/s holding 5 and 6 give 5.5 at 7 m/s. Above the last column that column's
		// value is used as is; below the first the result is extrapolated and clamped at 0.
		for (int i = 0; i < tws.size() && tws.get(i) < speed; i++) {
			previndex = i;
		}
		
		result = vmgfull.get(previndex).get(iangle);
		
		if (previndex < tws.size() - 1) {
			
			float stepvalue = vmgfull.get(previndex + 1).get(iangle); 
			float stepwidth = tws.get(previndex + 1) - tws.get(previndex); 
			float currentstep = speed - tws.get(previndex); 
			
			if (stepwidth != 0)
				result = result + (stepvalue - result) * currentstep / stepwidth;
		}
		
		if (result < 0) result = 0;
		
		return result;
	}
	

	/**
	 * Weight is 1 at x = 0, about 0.61 at x = c, and falls toward 0 further out.
	 */
	private double gausian(double x, double c) {
		return Math.exp(-(x * x / (2.0 * c * c)));
	}
	

	//todo pridat checku preteceni rozsahu tabulky
	public void setValue(int angle, float tws, float speed) {

		//in some distance
		for (int t = 0; t < this.tws.size(); t++) {
			// Wind-speed columns within a few m/s of tws receive most of the update.
			double kt = gausian(tws - this.tws.get(t), 3.0);
			
			ArrayList<Float> linedata = vmgfull.get(t);
			int linebeatAngle = 0;
			float linebeatSpeed = 0;
			int linejibeAngle = 180;
			float linejibeSpeed = 0;
			int beatangle = beatAngle.get(t);
			
			
			//recalculate all values
			for (int a = 1; a <= 180; a++) {
				
				//gausian distance
				double ka = gausian(angle - a, 10.0) * (1.0 - gausian(a, beatangle * 1.5));
			
				double oldvalue = (double)linedata.get(a);
				// The angle weight peaks at the observed angle with a 10° width and is damped near
				// 0° by a factor based on 1.5 times the beat angle. A call moves a cell by at most
				// 5% of the gap: old 5, observed 6 and full weights give 5.05. Angle 0 is never
				// changed.
				double newvalue = oldvalue + (speed - oldvalue) * ka * kt * 0.05; 
				
				linedata.set(a, (float)newvalue);
				float co = (float)Math.round(newvalue * Formulas.cos(a) * 10) / 10;
				if (co > linebeatSpeed) {
					linebeatSpeed = co;
					linebeatAngle = a;
				}
				if (co < linejibeSpeed) {
					linejibeSpeed = co;
					linejibeAngle = a;
				}
			}
			this.vmgfull.set(t, linedata);
			this.beatAngle.set(t, linebeatAngle);
			this.jibeAngle.set(t, linejibeAngle);
		}
	}
	

	//return beat angle (degrees)
	public int getBeatAngle(float tws) {
		// Uses the same bracketing as getValue on the beat angles, rounded; a table with no
		// columns returns 0.
		int result = 0;
		
		//search near values
		int previndex = 0;
		for (int i = 0; i < this.tws.size() && this.tws.get(i) < tws; i++) {
			previndex = i;
		}
		if (previndex < beatAngle.size()) {
			
			result = beatAngle.get(previndex);
			
			if (previndex < this.tws.size() - 1) {
				
				float stepvalue = beatAngle.get(previndex + 1); 
				float stepwidth = this.tws.get(previndex + 1) - this.tws.get(previndex); 
				float currentstep = tws - this.tws.get(previndex); 
				
				if (stepwidth != 0)
					result = Math.round(result + (stepvalue - result) * currentstep / stepwidth);
			}
			
		}

		return result;
	}
	

	//return jibe angle (degrees)
	public int getJibeAngle(float tws) {
		// Mirrors getBeatAngle, using the jibe angles.
		int result = 0;
		
		//search near values
		int previndex = 0;
		for (int i = 0; i < this.tws.size() && this.tws.get(i) < tws; i++) {
			previndex = i;
		}
		if (previndex < jibeAngle.size()) {
			
			result = jibeAngle.get(previndex);
			
			if (previndex < this.tws.size() - 1) {
				
				float stepvalue = jibeAngle.get(previndex + 1); 
				float stepwidth = this.tws.get(previndex + 1) - this.tws.get(previndex); 
				float currentstep = tws - this.tws.get(previndex); 
				
				if (stepwidth != 0)
					result = Math.round(result + (stepvalue - result) * currentstep / stepwidth);
			}
			
		}

		return result;
	}
	



	public String Print(Formatter format) {
		// A header label followed by the wind speeds converted back to knots.
		String result = "TWA\\TVS";
		
		//read first tws 
		for (int i = 0; i < tws.size(); i++) {
			result += "\t" + format.formatDouble0(Converter.speedMS2KN(tws.get(i)));
		}
		result += "\n";
		
		//all rows
		for (int a = 0; a <= 180; a += 5) {
			//read twa 
			result += a;
			
			//read all colls for each twa
			for (int t = 0; t < tws.size(); t++) {
				// Only every fifth degree from 0 to 180 is printed, so the output has 37 data
				// rows.
				result += "\t" + format.formatDouble4(Converter.speedMS2KN(vmgfull.get(t).get(a)));
			}
			result += "\n";
		}
		
		return result.trim();
		
	}

}
