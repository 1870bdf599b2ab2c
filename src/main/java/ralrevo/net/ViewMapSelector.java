/*
 * A transparent overlay drawn on top of other views shows a crosshair at its centre, latitude and
 * longitude text beside it, and a square button in the lower-left corner holding the layer count.
 * Drawing happens on demand. When the surface is created, an inner thread starts and its run loop
 * calls update until one frame has been posted. Later calls to redraw or forceUpdate draw again on
 * the caller's thread. The outer flags surfaceChanged and redrawRequired are shared with the inner
 * thread. While surfaceChanged is set, the next draw recomputes size and scale and rebuilds the
 * paints and the button bitmap first.
 */
package ralrevo.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ViewMapSelector extends SurfaceView implements SurfaceHolder.Callback {

	// a regular SurfaceView, just implement the Callback interface
	private CanvasThread thread;
	
	/**
	 * Starts true so the first draw builds the paints, textBounds and bitmap, which stay null
	 * until setCanvasSkin runs.
	 */
	private boolean surfaceChanged = true;
	private boolean redrawRequired = true;
	
	/**
	 * These three fields are read on every draw, so a change shows only after redraw or
	 * forceUpdate.
	 */
	public int showLayers = 0;
	public String latitude = "";
	public String longitude = "";

	public ViewMapSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		setZOrderOnTop(true);		
		setBackgroundColor(Color.TRANSPARENT);
		SurfaceHolder holder = getHolder();
		holder.setFormat(PixelFormat.TRANSLUCENT);
		// translucent surface so the map below stays visible
		holder.addCallback(this);
		thread = new CanvasThread(holder);
	}

	public CanvasThread getThread() {
		return thread;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {
		surfaceChanged = true;
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		// a terminated thread cannot be restarted, so create a new one
		if (thread.getState().compareTo(Thread.State.TERMINATED) == 0) {
			thread = new CanvasThread(holder);
		}
		// setRunning must come before start, because run exits at once while mRun is false; the
		// update call after start also draws from this thread.
		thread.setRunning(true);
		thread.start();		
		thread.update();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		thread.setRunning(false);
		// Waits until the thread has ended, retrying after each interruption, before the destroyed
		// surface is left behind.
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {}
		}
	}

	public void setPause() {
		Log.d("compass", "paused");
	}

	public void setResume() {
		Log.d("compass", "resumed");
	}

	public void redraw() {
		Log.d("compass", "redraw");
		// draw only clears this flag, and every frame is drawn in full either way.
		redrawRequired = true;
		forceUpdate();
	}
	
	public int getButtonIndex(float x, float y) {
		return thread.getButtonIndex(x, y);
	}
	
	public void forceUpdate(){
		thread.update();
	}

	class CanvasThread extends Thread {

		private Rect textBounds;
		
		private Paint cCompassLine;
		private Paint cButtonBorder;
		private Paint cButtonBackground;
		private Paint cLayerText;
		private Paint cCoordinateText;	
		private int colorCompassText;
		private int colorButtonBackground;
		private int colorButtonBorder;
		private int colorLayerText;
		
		private Bitmap btnLayers;		

		// frame drawing vars

		private SurfaceHolder mSurfaceHolder;
		private int canvasWidth, canvasHeight, canvasCenterX, canvasCenterY;
		private float drawingScale = 1f;
		private boolean mRun = false;
		private boolean updated = false;

		public CanvasThread(SurfaceHolder surfaceHolder) {
			
			// internal parameters
			canvasHeight = 320;
			// These placeholder sizes hold only until the first draw replaces them through
			// setCanvasSize.
			canvasWidth = 430;
			canvasCenterX = 160;
			canvasCenterY = 215;
			
			mSurfaceHolder = surfaceHolder;
			surfaceChanged = true;
		}
		
		public int getButtonIndex(float x, float y) {
			Log.d("getButtonIndex",x+" "+y);
			int res =0;
			// Returns 6 inside the lower-left button square and 0 elsewhere; with scale 1.5 and
			// height 480, x must be 9 to 105 and y 375 to 471.
			if (x>=getS(6)&&x<=getS(70)&&y>=canvasHeight-getS(70)&&y<=canvasHeight-getS(6))
				res = 6;

			return res;
		}

		public void setCanvasSkin() {
			
			colorCompassText = Color.argb(255, 50, 50, 50);
			colorButtonBorder = Color.argb(100, 0, 0, 0);
			colorButtonBackground = Color.argb(150, 255, 255, 255);
			colorLayerText = Color.argb(255, 255, 255, 255);
			
			cCompassLine = new Paint();
			cCompassLine.setAntiAlias(true);
			cCompassLine.setColor(colorCompassText);
			cCompassLine.setStrokeWidth(getS(0.5f));
			cCompassLine.setStyle(Paint.Style.STROKE);

			cButtonBorder = new Paint();
			cButtonBorder.setAntiAlias(true);
			cButtonBorder.setColor(colorButtonBorder);
			cButtonBorder.setStrokeWidth(getS(0.5f));
			cButtonBorder.setStyle(Paint.Style.STROKE);

			cLayerText = new Paint();
			cLayerText.setAntiAlias(true);
			cLayerText.setColor(colorLayerText);
			cLayerText.setTextSize(getS(9f));
			cLayerText.setTextAlign(Paint.Align.CENTER);
			textBounds = new Rect();
			// Measures the first three characters; the resulting height stacks the coordinate
			// lines and centres the count digit vertically.
			cLayerText.getTextBounds("0(Xg", 0, 3, textBounds);

			cCoordinateText = new Paint();
			cCoordinateText.setAntiAlias(true);
			cCoordinateText.setColor(colorCompassText);
			cCoordinateText.setTextSize(getS(9f));
			cCoordinateText.setTextAlign(Paint.Align.LEFT);
			
			cButtonBackground = new Paint();
			cButtonBackground.setAntiAlias(true);
			cButtonBackground.setColor(colorButtonBackground);		
			
			// Scaled to 64 base units so it fills the button rect, which spans 6 to 70.
			btnLayers = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.white_layers), (int)getS(64), (int)getS(64), true);

			redrawRequired = true;
		}

		private void draw(Canvas canvas) {
			Log.d("compass", "draw");
			// check canvas size change and redraw required
			if (surfaceChanged) {
				// Must run before setCanvasSkin, since every getS call there depends on the new
				// drawingScale.
				setCanvasSize(canvas.getWidth(), canvas.getHeight());
				setCanvasSkin();
				surfaceChanged = false;
			}
			if (redrawRequired) {
				redrawRequired = false;
			}
			
			//clear canvas
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			//draw selector cursor
			canvas.drawLine(getX(-20), getY(0), getX(20), getY(0), cCompassLine);
			canvas.drawLine(getX(0), getY(-20), getX(0), getY(20), cCompassLine);
			
			//draw coordinates
			
			canvas.drawText(latitude, 
					getX(5),
					getY(5)-(textBounds.bottom - textBounds.top)*2, cCoordinateText);
			
			// Latitude sits two text heights above getY(5) and longitude one, so both lines end
			// just below and right of the crosshair.
			canvas.drawText(longitude, 
					getX(5),
					getY(5)-(textBounds.bottom - textBounds.top)*1, cCoordinateText);
			
			//draws menu button
			
			canvas.drawRect(getS(6), canvasHeight-getS(70), getS(70), canvasHeight-getS(6), cButtonBorder);
			// The background is painted over the border rect, then the bitmap, then the count
			// centred at getS(38), midway between 6 and 70.
			canvas.drawRect(getS(6), canvasHeight-getS(70), getS(70), canvasHeight-getS(6), cButtonBackground);
			canvas.drawBitmap(btnLayers, getS(6), canvasHeight-getS(70), null);
			canvas.drawText(""+showLayers, getS(38), canvasHeight-getS(48)+(textBounds.bottom-textBounds.top)/2, cLayerText);
		}

		public void setCanvasSize(int width, int height) {

			canvasWidth = width;
			canvasHeight = height;
			if (canvasWidth > canvasHeight) {
				// Scales by the shorter side over 320 base units; an 800 by 480 canvas gives 1.5.
				drawingScale = (float) height / 320;
			} else {
				drawingScale = (float) width / 320;
			}

			canvasCenterX = width / 2;
			canvasCenterY = height / 2;
		}

		public void update() {
			Canvas c = null;
			if (mRun && !mSurfaceHolder.isCreating()) { 
				if (mSurfaceHolder.getSurface().isValid()) {
					try {
						// A null canvas skips drawing, and updated stays false so run tries again.
						c = mSurfaceHolder.lockCanvas(null);
						if (c != null) {
							synchronized (mSurfaceHolder) {
								draw(c);
							}
						}
					} catch (Exception e) {
						Log.e("compass update error", String.valueOf(e.getMessage()));
					} finally {
						if (c != null) {
							mSurfaceHolder.unlockCanvasAndPost(c);
							updated = true;
						}
					}
				}
				else {
					// An invalid surface stops the run loop and makes later update calls do
					// nothing until setRunning(true).
					setRunning(false);
				}
			}
		}

		public void run() {
			// keep trying until one frame has been posted
			updated = false;
			// Spins on update until one frame has been posted or mRun is cleared.
			while (!updated && mRun) {
				update();
			}
		}

		public void setRunning(boolean run) {
			mRun = run;
		}

		private float getX(float x) {
			return canvasCenterX + getS(x);
		}

		private float getY(float y) {
			return canvasCenterY + getS(y);
		}

		/**
		 * Converts base units to pixels; getX and getY add this scaled offset to the canvas
		 * centre.
		 */
		private float getS(float value) {
			return value * drawingScale;
		}
	}
}
