/*
 * Describes one course leg: type 0 is a gate with left and right marks, 1 is a single mark on the
 * left, 2 a single mark on the right, and an index of -1 means no mark. The mark setters also
 * stamp the mark's own isLeft flag, which Navigator reads as the side, so a MarkItem shared by two
 * legs carries the side set last. getFavoriteMarkFromLocation picks which mark of the leg to aim
 * for, given a reference position.
 */
package items;

import android.location.Location;
import android.util.Log;

public class RouteItem
{
	
	private int type = 0;
	private int leftIndex = -1;
	private MarkItem leftMark = null;
	private int rightIndex = -1;
	private MarkItem rightMark = null;

	public RouteItem() {
	}
	
	public RouteItem(int type, int leftIndex, MarkItem leftMark, int rightIndex, MarkItem rightMark) {
		this.type = type;
		this.leftIndex = leftIndex;
		this.leftMark = leftMark;
		this.rightIndex = rightIndex;
		this.rightMark = rightMark;
	}
	
	//Get Type
	public int getType() {
		return type;
	}
	
	//Set Type
	public void setTypeByMarks() {
		// Only a left index gives 1 and only a right index gives 2; both or neither give a gate.
		if (leftIndex >= 0 && rightIndex == -1) {
			type = 1;
		} else if (leftIndex == -1 && rightIndex >= 0) {
			type = 2;
		} else {
			type = 0;
		}
	}
	
	//Set Type
	public void setType(int type) {
		this.type = type;
	}

	//Get Left Index
	public int getLeftIndex() {
		return leftIndex;
	}

	//Set Left Index
	public void setLeftIndex(int index) {
		this.leftIndex = index;
	}

	//Get Left Mark
	public MarkItem getLeftMark() {
		return this.leftMark;
	}

	//Get Left Location
	public Location getLeftLocation() {
		return (leftMark != null ? leftMark.getLocation() : null);
	}
	
	//Set Left Mark
	public void setLeftMark(MarkItem mark) {
		// The side is written into the MarkItem object itself.
		leftMark = mark;
		if (leftMark != null)
			leftMark.isLeft = true;
	}
	
	//Set Left Mark
	public void setLeftMark(int index, MarkItem mark) {
		leftIndex = index;
		leftMark = mark;
		if (leftMark != null)
			leftMark.isLeft = true;
	}

	//Get Right Index
	public int getRightIndex() {
		return rightIndex;
	}
	
	//Set Right Index
	public void setRightIndex(int index) {
		rightIndex = index;
	}

	//Get Right Mark
	public MarkItem getRightMark() {
		return rightMark;
	}

	//Get Right Location
	public Location getRightLocation() {
		return (rightMark != null ? rightMark.getLocation() : null);
	}

	//Set Right Mark
	public void setRightMark(MarkItem mark) {
		rightMark = mark;
		if (rightMark != null)
			rightMark.isLeft = false;
	}
	
	//Set Right Mark
	public void setRightMark(int index, MarkItem mark) {
		rightIndex = index;
		rightMark = mark;
		if (rightMark != null)
			rightMark.isLeft = false;
	}


	/**
	 * A gate with both marks returns the mark nearer to location, with ties going right, or the
	 * left mark when location is null; a gate with one mark returns that mark. Single-mark types
	 * return their mark, or null when it is missing.
	 */
	public MarkItem getFavoriteMarkFromLocation(Location location) {
		if (type == 0) {
			if (leftMark != null && rightMark != null) {
				
				if (location != null) {
					double leftdistance = Formulas.getDistance(location, leftMark.getLocation());
					double rightdistance = Formulas.getDistance(location, rightMark.getLocation());
					
					if (leftdistance < rightdistance) {
						return leftMark;
					} else {
						return rightMark; 
					}
				} else {
					return leftMark;
				}
				
			} else if (leftMark != null && rightMark == null) {
				return leftMark;
			} else if (leftMark == null && rightMark != null) {
				return rightMark;
			}
		} else if (type == 1) {
			if (leftMark != null) {
				return leftMark;
			}
		} else if (type == 2) {
			if (rightMark != null) {
				return rightMark;
			}
		}
				
		return null;
		
	}

	public void Debug(String msg) {
		Log.d("RouteItem", msg + " T" + String.valueOf(type) + " L" + String.valueOf(leftIndex) + " R" + String.valueOf(rightIndex));
	}

}
