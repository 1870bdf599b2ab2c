/*
 * Wraps child views and watches each touch before passing it on, calling three hooks that are
 * meant to be overridden: one on press, one 200 ms after release, and one when a press lasted
 * longer than SCROLL_TIME.
 */
package items;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {
	
	private static final long SCROLL_TIME = 200L; //milliseconds
	private long lastTouched = 0;
	/**
	 * Created with no Looper argument, so it posts to the looper of the thread that built the
	 * view.
	 */
	private Handler delayHandler = new Handler();
	private Runnable delayTask = new Runnable() {
	  @Override
	  public void run() {
	    UpdateOnActionUp(); 
	  }
	};

	public TouchableWrapper(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

	    long now = 0L;
	    switch (ev.getAction()) {
	      case MotionEvent.ACTION_DOWN:
	    	UpdateOnActionDown();
	        // A new press cancels any pending release callback, so rapid taps give one release
	        // callback, after the last release.
	        delayHandler.removeCallbacks(delayTask);
	        lastTouched = SystemClock.uptimeMillis();
	        break;
	      case MotionEvent.ACTION_UP:
	        // Schedule the release callback; report interaction only for touches
	        // held longer than SCROLL_TIME
	    	  delayHandler.removeCallbacks(delayTask);
	    	  delayHandler.postDelayed(delayTask, SCROLL_TIME);
	        now = SystemClock.uptimeMillis();
	        if (now - lastTouched > SCROLL_TIME) {
	          UpdateMapAfterUserInterection();
	        }
	        break;
	    }

	    // Events are always handed on, so children still receive every touch.
	    return super.dispatchTouchEvent(ev);
	}
	
	public void UpdateOnActionDown() {
		//implements on activity
	}

	public void UpdateOnActionUp() {
		//implements on activity
	}


	public void UpdateMapAfterUserInterection() {
		//implements on activity
	}


}
