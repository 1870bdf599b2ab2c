/*
 * Renders a live graph on a SurfaceView: a CanvasThread paints one frame when the surface is
 * created, and after setResume a Timer task repaints every 500 ms. Callers set the public graph,
 * extra and title fields and the license flag, and the drawing code reads them on whichever thread
 * calls update, with drawing serialized by synchronizing on the SurfaceHolder. The surfaceChanged
 * flag, raised by the surface callback, by setLicense and by each new CanvasThread, makes the next
 * draw re-measure the canvas and rebuild colors and paints for the current skin. Without a license
 * only a lock image and a hint are drawn; with one, the graph appears as a vertical trace split
 * into red and green fills at the center line, with an optional lighter extra trace, grid lines
 * and a rounded angle label.
 */
package ralrevo.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import items.Formulas;
import items.GraphData;

import java.util.Timer;
import java.util.TimerTask;

public class ViewGraph extends SurfaceView implements SurfaceHolder.Callback {

	public String title = "";
	public String value = "";
	public GraphData graph = null;
	/**
	 * Secondary trace, drawn as a thin line whose horizontal spread is narrower when graph is also
	 * present.
	 */
	public GraphData extra = null;
	private int defaultSkin = 0;
	/**
	 * Starts true so the first frame sizes the canvas and builds the paints before anything is
	 * drawn with them.
	 */
	private boolean surfaceChanged = true;
	private boolean hasLicense = false;
	
	/**
	 * Created here but only scheduled by setResume, which replaces it; setPause cancels it and
	 * leaves the field null.
	 */
	Timer updateTimer = new Timer();
	
	private CanvasThread thread;

	public ViewGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.setZOrderOnTop(true);
		
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		// Built here but started only in surfaceCreated, once a surface exists to draw on.
		thread = new CanvasThread(holder);		
	}
	
	public void setLicense(boolean _license) {
		hasLicense = _license;
		surfaceChanged = true;
	}

	public CanvasThread getThread() {
		return thread;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {
		// Only raises the flag; the new width and height are read from the canvas in the next
		// draw, not from these arguments.
		surfaceChanged = true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        // A Thread can be started only once, so after an earlier thread has finished a fresh one
        // is built on the new holder.
        if(thread.getState() == Thread.State.TERMINATED) {
            thread = new CanvasThread(holder);
        }
        thread.setRunning(true);
        // run paints until one frame is posted and then ends; the direct update call below draws
        // too, both synchronized on the holder.
        thread.start();
		thread.update();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		// Clearing mRun makes run's loop and any later timer-driven update return without touching
		// the surface.
		thread.setRunning(false);
		// Keeps joining until the thread has ended, so no drawing continues once the surface is
		// gone; an interrupt just repeats the wait.
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}		
	}
	
	public void setSkin(int value) {
		// Stored only; draw applies defaultSkin the next time surfaceChanged is true, not
		// immediately.
		defaultSkin = value;
	}

	public void setPause() {
		updateTimer.cancel();
		updateTimer.purge();
		updateTimer = null;
	}

	public void setResume() {
		if (updateTimer != null)
			updateTimer.cancel();
		updateTimer = new Timer();
		// First tick runs at once, then every 500 ms, each calling update on the timer's own
		// thread.
		updateTimer.scheduleAtFixedRate(new UpdateTimerTask(), 0, 500);
	}

	class CanvasThread extends Thread {
		private SurfaceHolder mSurfaceHolder;
		private float drawingScale = 1.0f;
		/**
		 * The first draw overwrites these with the real canvas size.
		 */
		private int canvasHeight = 320, canvasWidth = 430;

		private int colorWipe, colorDefault, colorTransparent, colorBorder, colorText, colorBackground, colorGraph, colorGraphRed, colorGraphGreen, colorGraphLight;
		
		private Bitmap btnLock;
		
		private Paint cTransparent, cBackground, cBorder, cLine, cButtonTextValue, cButtonTextTitle, cInfoText, cWipe;
		private Paint cGraph, cGraphRed, cGraphGreen, cGraphLight;

		private boolean mRun = false;
		
		Paint red;		
		int blinkCounter = 0;
		
		/**
		 * Set once a frame has been posted, which ends the loop in run.
		 */
		private boolean updated = false;
		
		public CanvasThread(SurfaceHolder surfaceHolder) {
			mSurfaceHolder = surfaceHolder;
			// The surface has no alpha channel, so translucent graph colors only blend with what
			// was drawn earlier in the same frame.
			mSurfaceHolder.setFormat(PixelFormat.RGB_565);
			
			surfaceChanged = true;
		}
		
		/**
		 * Any skin other than 0, 1 or 2 takes the last branch. Must run after setCanvasSize,
		 * because the lock bitmap size and the stroke and text sizes come from getS; each call
		 * replaces all paints used by draw.
		 */
		public void setCanvasSkin(int skin) {

			if (skin == 0) {
				colorWipe = Color.argb(0xFF, 0x32, 0x32, 0x32);
				colorDefault = Color.argb(0xFF, 0xAA, 0xAA, 0xAA);
				colorTransparent = Color.argb(0xFF, 0x32, 0x32, 0x32);
				colorBackground = Color.argb(0xFF, 0x32, 0x32, 0x32);
				colorBorder = Color.argb(0xFF, 0xAA, 0xAA, 0xAA);
				
				colorGraph = Color.argb(0x96, 0xAA, 0xAA, 0xAA);
				colorGraphRed = Color.argb(0xC8, 0x7B, 0x1C, 0x19);
				colorGraphGreen = Color.argb(0xC8, 0x19, 0x7D, 0x19);
				colorGraphLight = Color.argb(0x64, 0xAA, 0xAA, 0xAA);

				colorText = Color.argb(0xFF, 0xC8, 0xC8, 0xC8);
				// Scaled to 64 units square, e.g. 128 px on a 480-px-wide canvas.
				btnLock = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.black_lock), (int)getS(64), (int)getS(64), true);
			} else if (skin == 1) {
				colorWipe = Color.argb(0xFF, 0x00, 0x00, 0x00);
				colorDefault = Color.argb(0xFF, 0x96, 0x00, 0x00);
				colorTransparent = Color.argb(0xFF, 0x00, 0x00, 0x00);
				colorBackground = Color.argb(0xFF, 0x00, 0x00, 0x00);
				colorBorder = Color.argb(0x96, 0x96, 0x00, 0x00);
				
				colorGraph = Color.argb(0x32, 0xFF, 0xFF, 0xFF);
				colorGraphRed = Color.argb(0x32, 0xFF, 0x00, 0x00);
				colorGraphGreen = Color.argb(0x32, 0x00, 0xC8, 0x00);
				colorGraphLight = Color.argb(0x64, 0xC8, 0x00, 0x00);

				colorText = Color.argb(0xFF, 0x96, 0x00, 0x00);
				btnLock = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.night_lock), (int)getS(64), (int)getS(64), true);
			} else if (skin == 2) {
				colorWipe = Color.argb(0xFF, 0x00, 0x00, 0x00);
				colorDefault = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
				colorTransparent = Color.argb(0xFF, 0x00, 0x00, 0x00);
				colorBackground = Color.argb(0xFF, 0x00, 0x00, 0x00);
				colorBorder = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
				
				colorGraph = Color.argb(0xC8, 0xFF, 0xFF, 0xFF);
				colorGraphRed = Color.argb(0xC8, 0x7B, 0x1C, 0x19);
				colorGraphGreen = Color.argb(0xC8, 0x19, 0x7D, 0x19);
				colorGraphLight = Color.argb(0xC8, 0x96, 0x96, 0x96);

				colorText = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
				btnLock = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.black_lock), (int)getS(64), (int)getS(64), true);
			} else {
				colorWipe = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
				colorDefault = Color.argb(0xFF, 0x00, 0x00, 0x00);
				colorTransparent = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
				colorBackground = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
				colorBorder = Color.argb(0xFF, 0x00, 0x00, 0x00);
				
				colorGraph = Color.argb(0xFF, 0x00, 0x00, 0x00);
				colorGraphRed = Color.argb(0xAF, 0xFA, 0xAF, 0xAF);
				colorGraphGreen = Color.argb(0xAF, 0xC3, 0xFA, 0xC3);
				colorGraphLight = Color.argb(0x50, 0x00, 0x00, 0x00);

				colorText = Color.argb(0xFF, 0x00, 0x00, 0x00);
				btnLock = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.white_lock), (int)getS(64), (int)getS(64), true);
			}
			
			cTransparent = new Paint();
			cTransparent.setAntiAlias(true);
			cTransparent.setColor(colorTransparent);
			
			cBackground = new Paint();
			cBackground.setAntiAlias(true);
			cBackground.setColor(colorBackground);
			
			cBorder = new Paint();
			cBorder.setAntiAlias(true);
			cBorder.setColor(colorBorder);
			cBorder.setStrokeWidth(getS(1));
			
			cLine = new Paint();
			cLine.setAntiAlias(true);
			cLine.setColor(colorBorder);
			cLine.setStrokeWidth(getS(.2f));

			cGraph = new Paint();
			cGraph.setAntiAlias(true);
			cGraph.setColor(colorGraph);
			cGraph.setStyle(Style.STROKE);
			cGraph.setStrokeJoin(Join.ROUND);
			cGraph.setStrokeWidth(getS(1));
			
			cGraphRed = new Paint();
			cGraphRed.setAntiAlias(true);
			cGraphRed.setColor(colorGraphRed);
			cGraphRed.setStyle(Style.FILL);
			
			cGraphGreen = new Paint();
			cGraphGreen.setAntiAlias(true);
			cGraphGreen.setColor(colorGraphGreen);
			cGraphGreen.setStyle(Style.FILL);
			
			cGraphLight = new Paint();
			cGraphLight.setAntiAlias(true);
			cGraphLight.setColor(colorGraphLight);
			cGraphLight.setStyle(Style.STROKE);
			cGraphLight.setStrokeJoin(Join.ROUND);
			cGraphLight.setStrokeWidth(getS(1));
			
			cButtonTextTitle = new Paint();
			cButtonTextTitle.setAntiAlias(true);
			cButtonTextTitle.setColor(colorText);
			cButtonTextTitle.setTextSize(getS(16));
			cButtonTextTitle.setTextAlign(Align.CENTER);
			
			cButtonTextValue = new Paint();
			cButtonTextValue.setAntiAlias(true);
			cButtonTextValue.setColor(colorText);
			cButtonTextValue.setTextSize(getS(80));
			cButtonTextValue.setTextAlign(Align.CENTER);

			cInfoText = new Paint();
			cInfoText.setAntiAlias(true);
			cInfoText.setColor(colorDefault);
			cInfoText.setTextSize(getS(16));
			cInfoText.setTextAlign(Align.CENTER);

			cWipe = new Paint();
			cWipe.setAntiAlias(true);
			cWipe.setColor(colorWipe);
		}
		
		private void draw(Canvas canvas) {
			// Order matters: setCanvasSize sets drawingScale before setCanvasSkin reads it through
			// getS.
			if (surfaceChanged) {
				setCanvasSize(canvas.getWidth(), canvas.getHeight());
				setCanvasSkin(defaultSkin);
				surfaceChanged = false;
			}

			// Fills the whole frame every time, so nothing from the previous frame remains.
			canvas.drawColor(colorWipe);

			if (!hasLicense) {
				// The 64-unit bitmap is centered horizontally (half width minus 32) with its
				// bottom edge at the vertical center, leaving the middle free for the hint text.
				canvas.drawBitmap(btnLock, canvasWidth/2 - getS(32), canvasHeight/2 - getS(64), new Paint());
				drawTextAbs(canvas, "press & hold", 0, 0, cInfoText);
			} else {
				RectF box = new RectF(0, 0, canvasWidth, canvasHeight);
				
				if (graph != null) {
					canvas.drawLine(canvasWidth/2.0f, 0, canvasWidth/2.0f, canvasHeight, cGraph);
					if (graph.scale > 0) {
						// One vertical line per 30 units of scale on each side; e.g. width 480 and
						// scale 90 give _s = 80 and lines at 80, 160, 320 and 400.
						float _s = ((canvasWidth/2.0f)*30.0f)/graph.scale;
						for (int i = 1; i < graph.scale / 30.0f; i++) {
							canvas.drawLine(canvasWidth/2.0f - _s*i, 0, canvasWidth/2.0f - _s*i, canvasHeight, cGraph);
							canvas.drawLine(canvasWidth/2.0f + _s*i, 0, canvasWidth/2.0f + _s*i, canvasHeight, cGraph);
						}
					}

					// Horizontal grid spacing: one line per 60 units of length times step, or per
					// 600 once that would give more than 10 parts; e.g. 1200 gives 20, so 2 parts
					// and a single line at mid-height.
					float lPart = graph.length*graph.step/60.0f;
					if (lPart > 10.0f)
						lPart = graph.length*graph.step/600.0f;
					
					for (int i = 1; i < lPart; i++) {
						// Measured up from the bottom edge, where the trace starts.
						int x = (int)(canvasHeight - ((canvasHeight*1.0f*i)/lPart));
						canvas.drawLine(0, x, canvasWidth, x, cLine);
					}

					if (!graph.path.isEmpty()) {
						Path path = new Path(graph.path);
						// setScale and setTranslate replace the matrix rather than append, so each
						// step is applied to the path before the next is set; a point (x, y) ends
						// at (w/2 - y*w/(2*scale), h - x*h/length), e.g. w 480, h 320, scale 90,
						// length 100 maps (50, 45) to (120, 160).
						Matrix m = new Matrix();
						m.postRotate(90);
						path.transform(m);
						m.setScale(canvasWidth*1.0f/(graph.scale*2), -canvasHeight*1.0f/graph.length, 0, 0);
						path.transform(m);
						m.setTranslate(canvasWidth/2.0f, canvasHeight);
						path.transform(m);
	
						// split the graph area at the center line: left half is filled red, right half green
						Region clipLeft = new Region();
						clipLeft.set(0, 0, (int)(canvasWidth/2.0f), canvasHeight);
						Region rLeft = new Region();
						// The area the path encloses, limited to the left half, where positive
						// path values land.
						rLeft.setPath(path, clipLeft);
						clipLeft.op(rLeft, Region.Op.UNION);
						Path rl = rLeft.getBoundaryPath();
						
						Region clipRight = new Region();
						clipRight.set((int)(canvasWidth/2.0f), 0, canvasWidth, canvasHeight);
						Region rRight = new Region();
						rRight.setPath(path, clipRight);
						clipRight.op(rRight, Region.Op.UNION);
						// Outlining the clipped regions makes each fill stop exactly at the center
						// line.
						Path rr = rRight.getBoundaryPath();
						
						canvas.drawPath(rl, cGraphRed);
						canvas.drawPath(rr, cGraphGreen);
						
						// Drawn last so the outline stays on top of both fills.
						canvas.drawPath(path, cGraph);
					}

				}

				if (extra != null) {
					// Without a main graph, the extra set supplies the center line and horizontal
					// grid, though no vertical scale lines.
					if (graph == null) {
						canvas.drawLine(canvasWidth/2.0f, 0, canvasWidth/2.0f, canvasHeight, cGraph);

						float lPart = extra.length*extra.step/60.0f;
						if (lPart > 10.0f)
							lPart = extra.length*extra.step/600.0f;
						
						for (int i = 1; i < lPart; i++) {
							int x = (int)(canvasHeight - ((canvasHeight*1.0f*i)/lPart));
							canvas.drawLine(0, x, canvasWidth, x, cLine);
						}
					}

					if (!extra.path.isEmpty()) {
						Path path = new Path(extra.path);
						Matrix m = new Matrix();
						m.postRotate(90);
						path.transform(m);
						// A value equal to extra.scale lands an eighth of the width from center
						// with graph shown and a third without it, e.g. 60 or 160 px at width 480.
						if (graph != null)
							m.setScale(canvasWidth*1.0f/(extra.scale*8.0f), -canvasHeight*1.0f/extra.length, 0, 0);
						else
							m.setScale(canvasWidth*1.0f/(extra.scale*3.0f), -canvasHeight*1.0f/extra.length, 0, 0);
						path.transform(m);
						m.setTranslate(canvasWidth/2.0f, canvasHeight);
						path.transform(m);
						
						canvas.drawPath(path, cGraphLight);
					}
				}

				if (graph != null) {
					// Negative results keep their own minus sign, positive ones get a plus and
					// zero none; e.g. 12.6 rounds to 13 and shows as +13°.
					int shift = Math.round(Formulas.getShift(graph.base, graph.last));
					String dir = shift+"°";
					if (shift > 0)
						dir = "+"+dir;

					// drawText centers each string vertically on the given y: title near the
					// bottom, angle in large text just above the middle.
					drawText(canvas, title, canvasWidth/2, (canvasHeight - getS(24)), cButtonTextTitle);
					drawText(canvas, dir, canvasWidth/2, (canvasHeight/2 - getS(8)), cButtonTextValue);
				}
			}
		}
		
		private void drawBoxLine(Canvas canvas, int at, float h) {
			// h is truncated to int before multiplying by at, so rows fall on whole-pixel
			// multiples.
			canvas.drawLine(0, ((int)h)*(at), canvasWidth, ((int)h)*(at), cBorder);
		}
		
		public void drawText(Canvas canvas, String text, float x, float y, Paint paint) {
		    Rect bounds = new Rect();
		    // Measures only the first three characters, "0(X" (the end index is exclusive), and
		    // shifts the baseline down by half their height so the text sits centered on y.
		    paint.getTextBounds("0(Xg", 0, 3, bounds);		    
			canvas.drawText(text, (int)x, (int)(y + (bounds.bottom - bounds.top)/2), paint);
		}

		/**
		 * The first position argument picks x and text alignment (-1 left plus 10 units, 0 center,
		 * 1 right minus 10 units), the second picks y (-1 top, 0 middle, 1 bottom); other values
		 * leave that coordinate at 0, and the alignment stays set on paint afterwards.
		 */
		private void drawTextAbs(Canvas canvas, String text, int vCenter, int hCenter, Paint paint) {
			Rect bounds = new Rect();
		    paint.getTextBounds("0(Xg", 0, 3, bounds);		    

		    float x = 0;
		    float y = 0;
		    
		    if (vCenter == -1) { //left
		    	x = getS(10);
		    } else if (vCenter == 0) { //center
		    	x = (canvasWidth/2);
		    } else if (vCenter == 1) { //right
		    	x = canvasWidth - getS(10);
		    }

		    if (hCenter == -1) { //top
		    	y = getS(5) + (bounds.bottom - bounds.top);
		    } else if (hCenter == 0) { //center
		    	y = (canvasHeight/2) + (bounds.bottom - bounds.top)/2;
		    } else if (hCenter == 1) { //bottom
		    	y = canvasHeight - getS(10);
		    }

		    if (vCenter == -1) { //left
		    	paint.setTextAlign(Align.LEFT);
		    } else if (vCenter == 0) { //center
				paint.setTextAlign(Align.CENTER);
		    } else if (vCenter == 1) { //right
		    	paint.setTextAlign(Align.RIGHT);
		    }
		    
			canvas.drawText(text, (int)x, (int)y, paint);
		}

		private void setCanvasSize(int width, int height) {
			canvasWidth = width;
			canvasHeight = height;
			// Sizes are laid out for a 240-px width; e.g. width 480 gives scale 2, so getS(16) is
			// 32.
			drawingScale = width / 240.0f;
		}
		
		private void clearCanvas(Canvas canvas) {
			RectF rf = new RectF(0, 0, canvasWidth, canvasHeight);
			canvas.drawRect(rf, cWipe);
		}
		
		public void update() {
			// While stopped or while the holder is still being created, a call such as a timer
			// tick draws nothing.
			if (mRun && !mSurfaceHolder.isCreating())  {
				Canvas c = null;
				// An invalid surface also stops the thread, so later ticks draw nothing until
				// surfaceCreated runs again.
				if (mSurfaceHolder.getSurface().isValid()) {
					try {
						c = mSurfaceHolder.lockCanvas(null);
						if (c != null) {
							// Keeps the timer thread, the UI thread and run from drawing into the
							// surface at the same time.
							synchronized (mSurfaceHolder) {
								draw(c);
							}
						}
					} catch (Exception e) {
						Log.e("param update error", String.valueOf(e.getMessage()));
						// On failure the canvas is still posted, then c is cleared so finally
						// neither posts it twice nor marks the frame as updated.
						if (c != null)
							mSurfaceHolder.unlockCanvasAndPost(c);
						c = null;
					} finally {
						if (c != null) {
							mSurfaceHolder.unlockCanvasAndPost(c);
							updated = true;
						}
					}
				} else {
					setRunning(false);
				}
			}
		}
		
		@Override
		public void run() {
			updated = false;
			// Retries until one frame is posted or running stops, then the thread ends; later
			// frames come from timer ticks calling update directly.
			while (!updated && mRun) {
				update();
			}
		}
		
		public void setRunning(boolean b) {
			mRun = b;
		}
		
		public boolean isRunning() {
			return mRun;
		}
		
		private float getS(double size) {
			return (float)(drawingScale * size);
		}
	}

	class UpdateTimerTask extends TimerTask {

		public void run() {
			// Goes through the outer field, so after surfaceCreated replaces the thread, ticks
			// reach the new one.
			thread.update();
		}
	}
}
