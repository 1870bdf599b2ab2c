/*
 * Tracks a race course as a list of RouteItem legs plus the index of the current leg. From these
 * it builds three parallel lists, rebuilt by recalculate: a chosen mark location, a display name
 * and a type label for each leg. Every leg change made through loadRoute, setNextLeg or setPrevLeg
 * goes through setLeg, which stores the index and recalculates, so the favorite getters show the
 * last recalculation. Mark choice chains forward: each leg takes its mark nearest the previous
 * leg's chosen mark, and the current leg uses the live position instead. Labels stay empty strings
 * until setResources is called.
 */
package items;

import android.content.res.Resources;
import android.location.Location;

import java.util.ArrayList;

import ralrevo.net.R;

public class Navigator {
	
	/**
	 * Static, so calling setResources on any instance replaces it for all instances.
	 */
	private static Resources res = null;
	private ArrayList<RouteItem> route;
    private ArrayList<Location> favorite;
    private ArrayList<String> name;
    private ArrayList<String> type;
    private int routeindex;

	private String stringLeft = "";
	private String stringRight = "";
	private String stringGate = "";
	private String stringStart = "";
	private String stringFinish = "";
	private String stringUndefined = "";


	public Navigator() {
		this.route = new ArrayList<RouteItem>();
		this.favorite = new ArrayList<Location>();
		this.name = new ArrayList<String>();
		this.type = new ArrayList<String>();
		this.routeindex = 0;

		stringLeft = "";
		stringRight = "";
		stringGate = "";
		stringStart = "";
		stringFinish = "";
		stringUndefined = "";

	}
	
	public void setResources(Resources iResources) {
		res = iResources;
		stringLeft = res.getString(R.string.left_mark_short);
		stringRight = res.getString(R.string.right_mark_short);
		stringGate = res.getString(R.string.gate_mark_short);
		stringStart = res.getString(R.string.start_mark_short);
		stringFinish = res.getString(R.string.finish_mark_short);
		stringUndefined = res.getString(R.string.undefined_mark);
	}

	/**
	 * Keeps the current leg if it still lies in 1..size-1 of the new route, otherwise starts at 0;
	 * in both cases the derived lists are rebuilt.
	 */
	public void loadRoute(ArrayList<RouteItem> newroute, Location currentLocation) {
		this.route = newroute;
		if (routeindex > 0 && routeindex < route.size()) {
			setLeg(routeindex, currentLocation);
		} else {
			setLeg(0, currentLocation);
		}
	}


	public Location getLeftMarkLocation() {
		return (routeindex < route.size() ? route.get(routeindex).getLeftLocation() : null);
	}

	public Location getRightMarkLocation() {
		return (routeindex < route.size() ? route.get(routeindex).getRightLocation() : null);
	}

	/**
	 * Null at the first leg, so the start has no previous mark.
	 */
	public Location getPreviousFavoriteMarkLocation() {
		return (routeindex > 0 && routeindex < favorite.size() ? favorite.get(routeindex - 1) : null);
	}

	public Location getFavoriteMarkLocation() {
		return (routeindex < favorite.size() ? favorite.get(routeindex) : null);
	}

	/**
	 * Example: with 4 favorites and index 3 this returns null, since 3 < 3 fails.
	 */
	public Location getNextFavoriteMarkLocation() {
		return (routeindex < favorite.size() - 1 ? favorite.get(routeindex + 1) : null);
	}

	/**
	 * The first leg is the start line; its right mark is used as the boat end and its left mark as
	 * the pin end.
	 */
	public Location getStartBoatLocation() {
		return route.size() > 0 ? route.get(0).getRightLocation() : null;
	}

	public Location getStartPinLocation() {
		return route.size() > 0 ? route.get(0).getLeftLocation() : null;
	}

	/**
	 * Wraps from the last leg back to 0; with fewer than two legs nothing changes.
	 */
	public void setNextLeg(Location currentLocation) {
		if (route.size() > 1) {
			if (routeindex < route.size() - 1)
				setLeg(routeindex + 1, currentLocation);
			else
				setLeg(0, currentLocation);
		}
	}

	public void setPrevLeg(Location currentLocation) {
		if (route.size() > 1) {
			if (routeindex > 0) {
				// Wraps from leg 0 to the last leg.
				setLeg(routeindex - 1, currentLocation);
			} else {
				setLeg(route.size() - 1, currentLocation);
			}
		}
	}

	public void setLeg(int index, Location currentLocation) {
		// Negative indexes are ignored; indexes past the end are accepted here and left to the
		// bounds-checked getters.
		if (index >= 0) {
			routeindex = index;
			recalculate(currentLocation);
		}
	}

	public Location getFavoriteLocation(int index) {
		return (index < favorite.size() ? favorite.get(index) : null);
	}

	public String getLegType(int index) {
		return (index < type.size() ? type.get(index) : "");
	}

	public String getLegFullName(int index) {
		return getLegType(index) + ": " + getLegName(index);
	}

	public String getLegName(int index) {
		return (index < name.size() ? name.get(index) : "");
	}

	public String getLegName() {
		return getLegName(routeindex);
	}

	public int getLegIndex() {
		return routeindex;
	}

	public int getMarkIndex() {
		return routeindex;
	}

	public boolean isLastLeg() {
		// Also true for an empty route, since 0 >= -1.
		return (routeindex >= route.size() - 1);
	}



	public void recalculate(Location currentlocation) {

		double boatDistance;
		double pinDistance;

		// Cleared together so the three lists stay index-aligned with route.
		this.favorite.clear();
		this.name.clear();
		this.type.clear();

		Location mark = null;
		boolean left = true;
		if (route.size() > 1) {

			Location boatlocation = getStartBoatLocation();
			Location pinlocation = getStartPinLocation();

			Location boatmark = null;
			// Which leg-1 mark lies nearest each start end decides which end of the line the
			// course starts from.
			MarkItem mm1 = route.get(1).getFavoriteMarkFromLocation(boatlocation);
			if (mm1 != null) {
				boatmark = mm1.getLocation();
			}

			Location pinmark = null;
			MarkItem mm2 = route.get(1).getFavoriteMarkFromLocation(pinlocation);
			if (mm2 != null) {
				pinmark = mm2.getLocation();
			}

			boolean isBoatOK = (boatlocation != null && boatmark != null);
			boolean isPinOK = (pinlocation != null && pinmark != null);

			// The start end whose nearest leg-1 mark is closer wins, and a tie goes to the pin;
			// failing that, it uses whichever end has a leg-1 mark, then whichever end exists.
			if (isBoatOK && isPinOK) {
				boatDistance = Formulas.getDistance(boatlocation, boatmark);
				pinDistance = Formulas.getDistance(pinlocation, pinmark);
				if (boatDistance < pinDistance) {
					mark = boatlocation;
					left = false; 
				} else {
					mark = pinlocation;
					left = true; 
				} 
			} else if (isBoatOK) {
				mark = boatlocation;
				left = false;
			} else if (isPinOK) {
				mark = pinlocation;
				left = true; 
			} else if (boatlocation != null) {
				mark = boatlocation;
				left = false;
			} else if (pinlocation != null) {
				mark = pinlocation;
				left = true; 
			}
			
 
			// Added even when null so that index 0 of favorite matches leg 0.
			this.favorite.add(mark);
			this.name.add(makeName(0, left));
			this.type.add(stringStart);
		
			for (int index = 1; index < this.route.size(); index++) {

				// From the current leg on, the chain is rebuilt from the live position: at leg 2,
				// for example, the gate mark nearest the boat is chosen and later legs follow from
				// it.
				if (routeindex == index && currentlocation != null) mark = currentlocation;

				RouteItem thisroute = this.route.get(index);
				MarkItem mm = thisroute.getFavoriteMarkFromLocation(mark);
				if (mm != null) {
					mark = mm.getLocation();
					left = mm.isLeft;
				} else {
					// The null mark is passed on to the next leg; a gate with both marks then
					// falls back to its left mark, so the chain can recover.
					mark = null;
					left = true; 
				} 
				
				this.favorite.add(mark);
				this.name.add(makeName(index, left));

				// Type 0 is labelled a gate except on the last leg, where it is the finish; types
				// outside 0–2 get no label.
				if (thisroute.getType() == 0) {
					if (index == this.route.size() - 1) {
						this.type.add(stringFinish);
					} else {
						this.type.add(stringGate);
					}
				} else if (thisroute.getType() == 1) {
					this.type.add(stringLeft);
				} else if (thisroute.getType() == 2) {
					this.type.add(stringRight);
				}

			}
			
			
		} else {
			
			// With zero or one leg only a start entry is made, preferring the boat end; an empty
			// route leaves all lists empty.
			Location boatlocation = getStartBoatLocation();
			Location pinlocation = getStartPinLocation();
			
			if (boatlocation != null) {
				this.favorite.add(boatlocation);
				this.name.add(makeName(0, false));
				this.type.add(stringStart);
			} else if (pinlocation != null) {
				this.favorite.add(pinlocation);
				this.name.add(makeName(0, true));
				this.type.add(stringStart);
			}
			

		}

	}
	




	/**
	 * Gate names list the left then the right mark, with the chosen side in brackets: left A,
	 * right B and left=false give "A - (B)". A missing mark shows the undefined label, a
	 * single-mark leg shows just that mark's name, and an index past the route gives "".
	 */
	public String makeName(int index, boolean left) {


		String fullname = "";

		if (index < this.route.size()) {
			RouteItem routeitem = this.route.get(index);

			//get marknames
			MarkItem markitemleft = routeitem.getLeftMark();
			MarkItem markitemright = routeitem.getRightMark();

			if (routeitem.getType() == 0) {
				if (markitemleft == null && markitemright == null) {
					fullname = fullname + stringUndefined;
				} else {
					if (markitemleft != null) {
						if (left)
							fullname = fullname + "(" + markitemleft.getName() + ")";
						else
							fullname = fullname + markitemleft.getName();
					} else {
						fullname = fullname + stringUndefined;
					}
					
					fullname = fullname + " - ";

					if (markitemright != null) {
						if (!left)
							fullname = fullname + "(" + markitemright.getName() + ")";
						else
							fullname = fullname + markitemright.getName();
					} else {
						fullname = fullname + stringUndefined;
					}
				}
			} else if (routeitem.getType() == 1) {
				if (markitemleft != null) {
					fullname = fullname + markitemleft.getName();
				} else {
					fullname = fullname + stringUndefined;
				}
			} else if (routeitem.getType() == 2) {
				if (markitemright != null) {
					fullname = fullname + markitemright.getName();
				} else {
					fullname = fullname + stringUndefined;
				}
			}


		}


		return fullname;
	}
}
