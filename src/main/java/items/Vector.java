package items;

public class Vector {

	// always converts to range 0..360
	public float angle = 0;

	// always converts to >0
	public float speed = 0;

	/**
	 * setAngle must run first, because a negative speed rotates the stored angle by 180.
	 */
	public Vector(float _angle, float _speed) {
		setAngle(_angle);
		setSpeed(_speed);
	}
	
	/**
	 * The int cast truncates toward zero: 725.5 gives 5.5, -90 gives 270, 360 gives 0.
	 */
	public void setAngle(float _angle) {
		// simplest modulo operand for 360
		float newAngle = _angle - (((int) _angle / 360) * 360);
		// if negative 
		if (newAngle < 0) { 
			newAngle += 360;
		}
		angle = newAngle;
	}

	public void setSpeed(float _speed) {
		if (_speed < 0) { 
			// revert direction
			setAngle(angle-180f);
			speed = 0f - _speed;
		} else {
			speed = _speed;
		}
	}

}
