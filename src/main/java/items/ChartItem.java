/*
 * Describes one chart as an area split into a grid of cols by rows cells and builds LatLngBounds
 * for the whole chart, for one cell, and for a box grown around given bounds, which ChartManager
 * uses for its thumb and cell overlays.
 */
package items;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class ChartItem {
	public int id;
	public int cols;
	public int rows;
	public String name;
	public String size;
	public Location corner1;
	public Location corner2;
	public double offset;
	public double lat_shift_per_row;
	public double lng_shift_per_col;
	
	public ChartItem (int id, String name, String size, int cols, int rows, double lat1, double lng1, double lat2, double lng2, double offset)
	{
		this.id = id;
		this.cols = cols;
		this.rows = rows;
		this.name = name;
		this.size = size;
		this.offset = offset;
		corner1 = new Location("");
		corner1.setLatitude (lat1); 
		corner1.setLongitude (lng1); 
		corner2 = new Location("");
		corner2.setLatitude (lat2); 
		corner2.setLongitude (lng2); 
		// Per-row latitude and per-column longitude steps are the Formulas.getShift result between
		// the two corners divided by the grid size; both getBounds methods step from corner1 by
		// these amounts.
		lat_shift_per_row = Formulas.getShift((float) lat1, (float) lat2) / rows;
		lng_shift_per_col = Formulas.getShift((float) lng1, (float) lng2) / cols;		
	}
	
	public LatLngBounds getBounds()
	{
		LatLngBounds result;
		LatLng pos1 = new LatLng (corner1.getLatitude(),corner1.getLongitude());
		// The far corner is rebuilt as corner1 plus the whole grid of steps, matching the edges
		// the cell bounds use; the builder orders the points, so either corner may lie north.
		LatLng pos2 = new LatLng (corner1.getLatitude() + lat_shift_per_row * rows,
								  corner1.getLongitude() + lng_shift_per_col * cols);
		result = new LatLngBounds.Builder()
				.include(pos1)
				.include(pos2)
				.build();
		return result;
	}
	
	public LatLngBounds getBoundsExpanded(LatLngBounds bounds, float percent)
	{
		Location northeast = new Location("");
		northeast.setLatitude(bounds.northeast.latitude);
		northeast.setLongitude(bounds.northeast.longitude);
		Location southwest = new Location("");
		southwest.setLatitude(bounds.southwest.latitude);
		southwest.setLongitude(bounds.southwest.longitude);
		// distanceTo gives the diagonal in meters and bearingTo its bearing in degrees; each
		// corner moves away from the other along that line, so percent 0.2 on a 1000 m diagonal
		// passes 200 m to each.
		double distance = southwest.distanceTo(northeast);		
		double direction = southwest.bearingTo(northeast);
		Location northeast_expanded = Formulas.getLocationByBearingAndDistance(northeast, direction, (percent * distance));
		Location southwest_expanded = Formulas.getLocationByBearingAndDistance(southwest, direction + 180, (percent * distance));		
		LatLng pos1 = new LatLng (northeast_expanded.getLatitude(), northeast_expanded.getLongitude());
		LatLng pos2 = new LatLng (southwest_expanded.getLatitude(),southwest_expanded.getLongitude());
		LatLngBounds result = new LatLngBounds.Builder()
				.include(pos1)
				.include(pos2)
				.build();
		
		return result;
	}
	
	public LatLngBounds getBounds(int c, int r)
	{
		// Latitude edges bend by offset times sin(r * PI / rows), zero at the first and last edge
		// and largest mid-grid: with rows 4, edge 2 gets the full offset.
		double clat1 = corner1.getLatitude() + r * lat_shift_per_row 
									          	 + offset * Math.sin (r * Math.PI / rows);
		double clng1 = corner1.getLongitude() + c * lng_shift_per_col; 
		double clat2 = corner1.getLatitude() + (r + 1) * lat_shift_per_row 
								  + offset * Math.sin ((r + 1) * Math.PI / rows);
		double clng2 = corner1.getLongitude() + (c + 1) * lng_shift_per_col;
		
		LatLngBounds result;
		LatLng pos1 = new LatLng (clat1,clng1);
		LatLng pos2 = new LatLng (clat2,clng2);
		result = new LatLngBounds.Builder()
				.include(pos1)
				.include(pos2)
				.build();
		return result;
	}
}
