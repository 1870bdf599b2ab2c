package ralrevo.net;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Status icon of the main screen head (data, race timer, live tracker). Disabled it is dimmed,
 * enabled it is shown in full; blink() flashes it once; invert() shows an icon in inverted
 * colours for the light skins.
 */
public class StatusIcon extends ImageView {

	private static final float ALPHA_DISABLED = 0.25f;
	private static final long BLINK_TIME = 300;

	private boolean enabled = true;

	private Runnable blinkEnd = new Runnable() {
		public void run() {
			setAlpha(enabled ? 1f : ALPHA_DISABLED);
		}
	};

	public StatusIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void enable() {
		enabled = true;
		setAlpha(1f);
	}

	public void disable() {
		enabled = false;
		setAlpha(ALPHA_DISABLED);
	}

	public void blink() {
		removeCallbacks(blinkEnd);
		setAlpha(enabled ? ALPHA_DISABLED : 1f);
		postDelayed(blinkEnd, BLINK_TIME);
	}

	public void invert(int drawable) {
		setImageResource(drawable);
		setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[] {
				-1, 0, 0, 0, 255,
				0, -1, 0, 0, 255,
				0, 0, -1, 0, 255,
				0, 0, 0, 1, 0 })));
	}
}
