/*
 * A transparent overlay view that draws two square buttons (a map icon, and a layers icon with a
 * count) near the lower left and, when showStart is set, translucent bands of title/value text
 * pairs. Frames are produced by CanvasThread.update(), which locks the surface, runs draw and
 * posts the result. It is called from the CanvasThread's own run loop, from the Timer thread every
 * 500 ms after setResume, and from whoever calls redraw or forceUpdate. draw reads the view's
 * public flags and strings directly, so setting them takes effect on the next frame.
 * getButtonIndex tests touches against the same rectangles draw paints and returns 5 for map, 6
 * for layers and 0 otherwise.
 */
package ralrevo.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Timer;
import java.util.TimerTask;

public class ViewCountdown extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * Enables the text band. In landscape, with both left and right values non-empty, it also
	 * lifts both buttons so they sit above the band.
	 */
	public boolean showStart = false;
	public String titleStartLeft = "";
	public String valueStartLeft = "";
	public String titleStartCenter = "";
	public String valueStartCenter = "";
	public String titleStartRight = "";
	public String valueStartRight = "";
	
	/**
	 * Drawn as decimal text centred on the layers button.
	 */
	public int showLayers = 0;
	
	/**
	 * While set, neither button is drawn and getButtonIndex returns 0.
	 */
	public boolean locked = false;
	
	/**
	 * Flipped on every timer tick.
	 */
	private boolean blink = false;
	
	/**
	 * 1 selects the dark skin and any other value the light one. It is read only when draw sees
	 * surfaceChanged, so setSkin alone does not repaint.
	 */
	private int defaultSkin = 0;
	
	/**
	 * Set by the constructor's thread creation and by the surfaceChanged callback, and consumed by
	 * draw to re-measure the canvas and rebuild paints.
	 */
	private boolean surfaceChanged = true;
	/**
	 * draw clears this flag, but each update repaints the whole frame either way.
	 */
	private boolean redrawRequired = true;

	private CanvasThread thread;
	Timer updateTimer = new Timer();
	
	public ViewCountdown(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Keeping the view on top with a translucent format lets views underneath show through
		// wherever nothing is drawn.
		setZOrderOnTop(true); 
		setBackgroundColor(Color.TRANSPARENT);
		
		SurfaceHolder holder = getHolder();
		holder.setFormat(PixelFormat.TRANSLUCENT);
		holder.addCallback(this);		
		// The thread is only created here; it starts in surfaceCreated once a surface exists.
		thread = new CanvasThread(holder);
	}
	
	public CanvasThread getThread() {
		return thread;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		surfaceChanged = true;
	}

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // We've now got a surface, so we can start a thread to run the animation
        if (thread.getState().compareTo(Thread.State.TERMINATED) == 0) {
        	thread = new CanvasThread(holder);
        }
        // mRun must be true before start, or run's loop exits at once. The update() call after it
        // draws one frame on the UI thread as well.
        thread.setRunning(true);
        thread.start();
        thread.update();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // We have to tell the animation thread to stop running, and wait for it
        // to complete before we can allow the surface to be destroyed.
        boolean retry = true;
        // Clearing mRun ends the run loop. join is retried until it returns without interruption,
        // so the thread is finished before the surface goes away.
        thread.setRunning(false);
        while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }
    
    public void setSkin(int skin) { 
    	defaultSkin = skin;
    }
    
    public void setPause() {
    	// The timer is discarded after cancel because a cancelled Timer cannot schedule again;
    	// setResume builds a new one.
    	updateTimer.cancel();
    	updateTimer.purge();
		updateTimer = null;
    }

	public void setResume() {
		// One frame is drawn immediately, then ticks start with no delay and repeat every 500 ms.
		// Any existing timer is cancelled first so two never run together.
		redrawRequired = true;
		forceUpdate();
		if (updateTimer != null)
			updateTimer.cancel();
		updateTimer = new Timer();
		updateTimer.scheduleAtFixedRate(new UpdateTimerTask(), 0, 500);
	}
	
	public void redraw() {
		redrawRequired = true;
		forceUpdate();
	}
	
	/**
	 * Owns the drawing geometry, paints and bitmaps. Its fields keep the defaults below until the
	 * first draw calls setCanvasSize.
	 */
	class CanvasThread extends Thread {
		private float drawingScale = 1.0f;
		private int canvasHeight = 320;
		private int canvasWidth = 430;
		private int canvasCenterX = 160;
		private int canvasCenterY = 215;
		
		/**
		 * One quarter of the height plus one. With the default 320, 320 / 4 = 80 and boxHeight is
		 * 81, so the band spans y 243 to 324.
		 */
		private float boxHeight = Math.round(canvasHeight / 4) + 1.0f;
		
		/**
		 * Recycled and cleared when the thread is told to stop.
		 */
		private Bitmap imgBackground = null;

		private Bitmap btnMap;
		private Bitmap btnLayers;
		
		// Definition of paints		
		private int colorWipe;
		private int colorButtonBackground;
		private int colorButtonBorder;
		private int colorLayerText;
		private int colorStartText;
		private int colorStartBackground;
		private int colorStartBorder;
		
		private Paint cWipe;
		private Paint cButtonBackground;
		private Paint cButtonBorder;
		private Paint cLayerText;
		private Paint cStartBackground;
		private Paint cStartBorder;
		private Paint cButtonTextStartTitle;
		private Paint cButtonTextStartValue;

		private SurfaceHolder mSurfaceHolder;
        private boolean mRun = false;
        private boolean updated = false;
        
        /**
         * Bounds of the first three characters of the sample at the layer-text size, used to
         * centre the layer count vertically.
         */
        private Rect textBounds;
		
        public CanvasThread(SurfaceHolder surfaceHolder) {
            mSurfaceHolder = surfaceHolder;
            surfaceChanged = true;
        }
        
        /**
         * Mirrors the button rectangles in draw. Example, scale 1, height 320, buttons at the
         * bottom: x 6..70 with y 250..314 gives 5, and y 176..240 gives 6. In landscape with both
         * values set, the base is 3 * 81 = 243, so map is y 173..237 and layers y 99..163.
         */
        public int getButtonIndex(float x, float y) {
        	// Do not click when the compass is locked
        	if (locked) return 0;
        	// Check if clicking the map or layers button
    		if (showStart && canvasWidth > canvasHeight && valueStartLeft.compareTo("") != 0 && valueStartRight.compareTo("") != 0) {
				if (x >= getS(6) && x <= getS(70)) {
	    			if (y >= 3 * boxHeight - getS(70) && y <= 3 * boxHeight - getS(6)) return 5;
	    			if (y >= 3 * boxHeight - getS(144) && y <= 3 * boxHeight - getS(80)) return 6;
				}
			}
			else {
				if (x >= getS(6) && x <= getS(70)) {
	    			if (y >= canvasHeight - getS(70) && y <= canvasHeight - getS(6)) return 5;
	    			if (y >= canvasHeight - getS(144) && y <= canvasHeight - getS(80)) return 6;
				}
			}
    		return 0;
        }
        
        public void setCanvasSkin(int skinIndex) {
    		if (skinIndex == 1) {
    			// Icons are scaled to 64 units so each fills its 6..70 button square. Both skins
    			// load the same images.
    			btnMap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.white_compass), (int)getS(64), (int)getS(64), true);
    			btnLayers = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.white_layers), (int)getS(64), (int)getS(64), true);

    			// The dark skin lays a translucent black wipe over the whole surface; the light
    			// skin's wipe has zero alpha and so draws nothing visible.
    			colorWipe = Color.argb(150, 0, 0, 0);
            	colorStartBorder = Color.argb(255, 150, 0, 0);
                colorStartBackground = Color.argb(120, 0, 0, 0);
                colorStartText = Color.argb(255, 150, 0, 0);
                colorButtonBorder = Color.argb(50, 0, 0, 0);
                colorButtonBackground = Color.argb(100, 100, 100, 100);
                colorLayerText = Color.argb(100, 255, 255, 255);
    		} else {
    			btnMap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.white_compass), (int)getS(64), (int)getS(64), true);
    			btnLayers = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.white_layers), (int)getS(64), (int)getS(64), true);
    			
    			colorWipe = Color.argb(0, 0, 0, 0);
    			colorStartBorder = Color.argb(255, 0, 0, 0);
            	colorStartBackground = Color.argb(150, 255, 255, 255);
                colorStartText = Color.argb(255, 0, 0, 0);
                colorButtonBorder = Color.argb(100, 0, 0, 0);
                colorButtonBackground = Color.argb(150, 255, 255, 255);
                colorLayerText = Color.argb(255, 255, 255, 255);                
    		}
            
            // All paints are rebuilt on each call, so sizes follow the current drawingScale.
            cStartBackground = new Paint();
            cStartBackground.setAntiAlias(true);
            cStartBackground.setColor(colorStartBackground);

            cStartBorder = new Paint();
            cStartBorder.setAntiAlias(true);
            cStartBorder.setColor(colorStartBorder);
            cStartBorder.setStrokeWidth(getS(1.0f));

        	cButtonBorder = new Paint();
            cButtonBorder.setAntiAlias(true);
            cButtonBorder.setColor(colorButtonBorder);
            cButtonBorder.setStrokeWidth(getS(0.5f));
            cButtonBorder.setStyle(Paint.Style.STROKE);

            cButtonBackground = new Paint();
            cButtonBackground.setAntiAlias(true);
            cButtonBackground.setColor(colorButtonBackground);

        	cButtonTextStartTitle = new Paint();
            cButtonTextStartTitle.setAntiAlias(true);
            cButtonTextStartTitle.setColor(colorStartText);
            cButtonTextStartTitle.setTextSize(getS(16.0f));
            cButtonTextStartTitle.setTextAlign(Align.CENTER);
            
            cButtonTextStartValue = new Paint();
            cButtonTextStartValue.setAntiAlias(true);
            cButtonTextStartValue.setColor(colorStartText);
            cButtonTextStartValue.setTextSize(getS(48.0f));
            cButtonTextStartValue.setTextAlign(Align.CENTER);

            // In portrait, titles are left-aligned and text is sized from the height rather than
            // the width-based scale. Example, height 640: title 32 and value 84.
            if (canvasWidth < canvasHeight) {
	            cButtonTextStartTitle.setTextAlign(Align.LEFT);
	            cButtonTextStartTitle.setTextSize(16.0f * canvasHeight / 320.0f);
	            cButtonTextStartValue.setTextSize(42.0f * canvasHeight / 320.0f);
            }
            
        	cLayerText = new Paint();
            cLayerText.setAntiAlias(true);
            cLayerText.setColor(colorLayerText);
            cLayerText.setTextSize(getS(9.0f));
            cLayerText.setTextAlign(Align.CENTER);
            
            textBounds = new Rect();
            cLayerText.getTextBounds("0(Xg", 0, 3, textBounds);
            
        	cWipe = new Paint();
            cWipe.setAntiAlias(true);
            cWipe.setColor(colorWipe);

        	// Marks a repaint after new colours are applied.
        	redrawRequired = true;
        }
				
        private void draw(Canvas canvas) {
   			// Size and skin are reapplied when the surface changes
    		if (surfaceChanged) {
    			// Size must be set before the skin, since bitmap and text sizes use drawingScale
    			// and the orientation test.
    			setCanvasSize(canvas.getWidth(), canvas.getHeight());
    			setCanvasSkin(defaultSkin);
    			surfaceChanged = false;
    		}
    		
    		if (redrawRequired) {
    			redrawRequired = false;
    		}
    
    		// Clear canvas and add background
		    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);       
		    RectF rect = new RectF(0, 0, canvasWidth, canvasHeight);
		    canvas.drawRect(rect, cWipe);
		   
		    if (!locked) {
	    		if ((showStart && canvasWidth > canvasHeight) && (valueStartLeft.compareTo("") != 0 && valueStartRight.compareTo("") != 0)) {
				    // The stroke border goes first and the fill over it. The same pair and icon
				    // are repeated for each button.
				    canvas.drawRect(getS(6), 3 * boxHeight - getS(70), getS(70), 3 * boxHeight - getS(6), cButtonBorder);	    
				    canvas.drawRect(getS(6), 3 * boxHeight - getS(70), getS(70), 3 * boxHeight - getS(6), cButtonBackground);	    
				    canvas.drawBitmap(btnMap, getS(6), 3 * boxHeight - getS(70), null);

				    canvas.drawRect(getS(6), 3 * boxHeight - getS(144), getS(70), 3 * boxHeight - getS(80), cButtonBorder);	    
				    canvas.drawRect(getS(6), 3 * boxHeight - getS(144), getS(70), 3 * boxHeight - getS(80), cButtonBackground);	    
				    canvas.drawBitmap(btnLayers, getS(6), 3 * boxHeight - getS(144), null);
					// x 38 is the middle of the 6..70 button. Adding half the text height centres
					// the digits vertically around 122 units above the base.
					canvas.drawText("" + showLayers, getS(38), 3 * boxHeight - getS(122) + (textBounds.bottom - textBounds.top) / 2, cLayerText);	    				    
	    		} else {
				    canvas.drawRect(getS(6), canvasHeight - getS(70), getS(70), canvasHeight - getS(6), cButtonBorder);	    
				    canvas.drawRect(getS(6), canvasHeight - getS(70), getS(70), canvasHeight - getS(6), cButtonBackground);
				    canvas.drawBitmap(btnMap, getS(6), canvasHeight - getS(70), null);
	
				    canvas.drawRect(getS(6), canvasHeight - getS(144), getS(70), canvasHeight - getS(80), cButtonBorder);	    
				    canvas.drawRect(getS(6), canvasHeight - getS(144), getS(70), canvasHeight - getS(80), cButtonBackground);	    				    
				    canvas.drawBitmap(btnLayers, getS(6), canvasHeight - getS(144), null);					    
					canvas.drawText("" + showLayers, getS(38), canvasHeight - getS(122) + (textBounds.bottom - textBounds.top) / 2, cLayerText);
	    		}	    	
		    } 
		    if (showStart) {
		    	if (canvasWidth < canvasHeight) { // Show values on top and bottom
		    		// With both side values empty, only the centre pair is shown in the bottom
		    		// band.
		    		if (valueStartLeft.compareTo("") == 0 && valueStartRight.compareTo("") == 0) {
				        RectF background = new RectF(0, (int)(3 * boxHeight), canvasWidth, (int)(4 * boxHeight));
					    canvas.drawRect(background, cStartBackground);
					    canvas.drawLine(0, 3 * boxHeight, canvasWidth, 3 * boxHeight, cStartBorder);					    
					    drawText(canvas, titleStartCenter, getS(5), 3 * boxHeight + getS(12), cButtonTextStartTitle);				    
					    drawText(canvas, valueStartCenter, canvasWidth / 2, 3.5f * boxHeight, cButtonTextStartValue);
		    		} else {
				        // Bands at top and bottom: the left pair goes in the bottom band, the
				        // right pair in the top. The centre value is drawn twice in the top band,
				        // 20 units in from each edge.
				        canvas.drawRect(new RectF(0, 0, canvasWidth, (int)(1 * boxHeight)), cStartBackground);
				        canvas.drawRect(new RectF(0, (int)(3 * boxHeight), canvasWidth, (int)(4 * boxHeight)), cStartBackground);
					    canvas.drawLine(0, 1 * boxHeight, canvasWidth, 1 * boxHeight, cStartBorder);
					    canvas.drawLine(0, 3 * boxHeight, canvasWidth, 3 * boxHeight, cStartBorder);	
					    drawText(canvas, titleStartLeft, getS(5), 3 * boxHeight + getS(12), cButtonTextStartTitle);				    
					    drawText(canvas, valueStartLeft, canvasWidth / 2, 3.5f * boxHeight, cButtonTextStartValue);
					    drawText(canvas, valueStartCenter, getS(20), boxHeight / 2.0f, cButtonTextStartValue);
					    drawText(canvas, valueStartCenter, canvasWidth - getS(20), boxHeight / 2.0f, cButtonTextStartValue);					    
					    drawText(canvas, titleStartRight, getS(5), getS(12), cButtonTextStartTitle);				    
					    drawText(canvas, valueStartRight, canvasWidth / 2, boxHeight / 2.0f, cButtonTextStartValue);				    
					    
		    		}
		    	} else { // Show all values at the bottom
			        // Three columns centred at a quarter, a half and three quarters of the width.
			        // Integer division applies, so width 430 gives x 107, 215 and 321.
			        RectF background = new RectF(0, (int)(3 * boxHeight), canvasWidth, (int)(4 * boxHeight));
				    canvas.drawRect(background, cStartBackground);
				    canvas.drawLine(0, 3 * boxHeight, canvasWidth, 3 * boxHeight, cStartBorder);
				    drawText(canvas, titleStartLeft, canvasWidth / 4, 3 * boxHeight + getS(12), cButtonTextStartTitle);				    
				    drawText(canvas, valueStartLeft, canvasWidth / 4, 3.5f * boxHeight, cButtonTextStartValue);
				    drawText(canvas, titleStartCenter, canvasWidth / 2, 3 * boxHeight + getS(12), cButtonTextStartTitle);
				    drawText(canvas, valueStartCenter, canvasWidth / 2, 3.5f * boxHeight, cButtonTextStartValue);
				    drawText(canvas, titleStartRight, canvasWidth / 4 * 3, 3 * boxHeight + getS(12), cButtonTextStartTitle);
				    drawText(canvas, valueStartRight, canvasWidth / 4 * 3, 3.5f * boxHeight, cButtonTextStartValue);
		    	}
		    }
        }
        
        /**
         * Shifts y down by half the sample glyph height so y acts as the vertical middle of the
         * text rather than its baseline. The bounds are measured on every call with the given
         * paint.
         */
        public void drawText(Canvas canvas, String text, float x, float y, Paint c) {
        	Rect bounds = new Rect();
			c.getTextBounds("0(Xg", 0, 3, bounds);
			canvas.drawText(text, (int)x, (int)(y + (bounds.bottom - bounds.top) / 2), c);
        }
        
        public void setCanvasSize(int canvasWidth, int canvasHeight) {
        	this.canvasWidth = canvasWidth;
            this.canvasHeight = canvasHeight;
            
            // Derived from the new height. Example: 1080x1920 gives 1920 / 4 + 1 = 481.
            boxHeight = Math.round(canvasHeight / 4) + 1.0f;
           
            // The scale comes from the shorter side over 320. 1080x1920 gives 3.375, and a
            // 320-high landscape canvas gives 1.0.
            if (canvasWidth > canvasHeight) {
            	drawingScale = canvasHeight / 320.0f;
            } else {
            	drawingScale = canvasWidth / 320.0f;	
            }
          
            // Used as the origin by getX and getY.
            canvasCenterX = canvasWidth / 2;
            canvasCenterY = canvasHeight / 2;
        }
        
        /**
         * Draws on whichever thread calls it. Nothing is drawn while the thread is stopped or the
         * surface is still being created, and an invalid surface stops the thread.
         */
        public void update() {
        	if (!mRun) return;
    		if (mSurfaceHolder.isCreating()) return;
        	// If canvas disappeared stop thread
    		if (!mSurfaceHolder.getSurface().isValid()) {
        		setRunning(false);
        		return;
        	}
        	// Lock canvas for drawing
            Canvas canvas = null;
        	try {
    			// A null canvas means nothing is drawn and updated stays false, so run will try
    			// again.
    			canvas = mSurfaceHolder.lockCanvas(null);
    			if (canvas != null) {
    				synchronized (mSurfaceHolder) {
    					draw(canvas);
    				}
    			}
    		} catch (Exception e) {
    			// String.valueOf keeps a null message from failing the log call.
    			Log.e("compass update error", String.valueOf(e.getMessage()));
    			// After a drawing error the locked canvas is released, but updated stays false
    			if (canvas != null) {
    				mSurfaceHolder.unlockCanvasAndPost(canvas);
    			}
    			// Nulling the canvas after unlocking keeps finally from unlocking it a second
    			// time.
    			canvas = null;
    		} finally {
        		if (canvas != null) {
        			mSurfaceHolder.unlockCanvasAndPost(canvas);
        			// A posted frame ends the run loop.
        			updated = true;
        		}
            }	        	
        }
        
        @Override
        public void run() {
        	// Only update canvas
            updated = false;
           	// Loops until one frame has been posted or the thread is stopped, so the thread ends
           	// after its first successful draw. Later frames come from the timer or forceUpdate.
           	while (!updated && mRun) {
           		update();
           	}
        }


        /**
         * Stopping also frees the background bitmap; starting leaves it alone.
         */
        public void setRunning(boolean run) {
        	mRun = run;
        	if (!run && imgBackground != null) {
        		imgBackground.recycle();
        		imgBackground = null;
        	}
        }
        
        public boolean isRunning() {
        	return mRun;
        }
        
        /**
         * Offsets from the canvas centre by a scaled amount, so layout values are in 320-unit
         * coordinates.
         */
        private float getX(float value) {
        	
        	return canvasCenterX + getS(value);
        }
        
        private float getY(float value) {
        	
        	return canvasCenterY + getS(value);
        }
        
        /**
         * Converts 320-unit layout values to pixels using the scale set in setCanvasSize.
         */
        private float getS(float value) {
        	
        	return drawingScale * value;
        }
        
    }
	
    /**
     * Runs on the Timer's own thread, so the frame it draws goes through update from there.
     */
    class UpdateTimerTask extends TimerTask {

		@Override
		public void run() {
			blink = !blink;
			thread.update();
		}
	
    }

	/**
	 * Draws one frame synchronously on the calling thread; it does nothing unless the thread is
	 * marked running.
	 */
	public void forceUpdate() {
		thread.update();
	}

	/**
	 * Coordinates must be in this view's pixel space, the same as the canvas.
	 */
	public int getButtonIndex(float x, float y) {
		return thread.getButtonIndex(x, y);
	}

}
