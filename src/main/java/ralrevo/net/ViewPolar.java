/*
 * Draws a polar diagram on a translucent SurfaceView: speeds from a Polar object are plotted
 * against angle for wind speeds 2 to 30 in steps of 2, over a radial grid. The view owns a
 * CanvasThread. Surface callbacks start and stop it, and setPolar, redraw and forceUpdate ask it
 * to paint a frame. The flags surfaceChanged and redrawRequired belong to the view, but the thread
 * reads and resets them while drawing. Coordinates use a 320-unit design space, scaled to the
 * shorter canvas side and centred on the canvas.
 */
package ralrevo.net;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import items.Converter;
import items.Formulas;
import items.Polar;

public class ViewPolar extends SurfaceView implements SurfaceHolder.Callback {

	private CanvasThread thread;
	
	private boolean surfaceChanged = true;
	private boolean redrawRequired = true;
	
	private Polar polar;
	
	public ViewPolar(Context context,AttributeSet attrs) 
	{
		super(context, attrs);
		// Together with the TRANSLUCENT format, this lets the surface draw over the views beneath
		// it, which show through wherever nothing is drawn.
		setZOrderOnTop(true);
		
	    SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSLUCENT);
         
        // The thread is only built here; surfaceCreated starts it.
        thread = new CanvasThread(holder);
	}
	
	public CanvasThread getThread() {
   		return thread;
   	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceChanged = true;
    }

    public void surfaceCreated(SurfaceHolder holder) {
    	// A Thread can be started only once, so after surfaceDestroyed has joined it, a new
    	// surface needs a new thread.
    	if (thread.getState().compareTo(Thread.State.TERMINATED) == 0) {
        	thread = new CanvasThread(holder);
        }
        thread.setRunning(true);
        thread.start();
        
        thread.update();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // setRunning(false) comes first so the run loop can exit; the join is retried after each
        // interruption until the thread has ended.
        boolean retry = true;
        thread.setRunning(false);
        while (retry) 
        {
                try {
                    thread.join();
                    retry = false;
                } 
                catch (InterruptedException e) {/* do nothing */}
        }
    }
    
    public void setPolar(Polar polar)
    {
    	this.polar = polar;
    	
		// If the thread is not running, update returns at once; a polar set before the surface
		// exists is drawn when surfaceCreated calls update.
		thread.update();
    }
    
    public void redraw() {
    	redrawRequired = true;
    	forceUpdate();
    }
    
    public void forceUpdate() {
    	thread.update();
    }
    
    class CanvasThread extends Thread {
        private SurfaceHolder mSurfaceHolder;
        /**
         * These defaults are replaced by setCanvasSize on the first draw, because surfaceChanged
         * is true.
         */
        private float drawingScale = 1.0f;
        private int canvasHeight = 320;
        private int canvasWidth = 430;
        private int canvasCenterX = 160;
        private int canvasCenterY =  215;
        
    	// paint objects
        private Paint cLineGrid;
    	private Paint cLineSingle;
    	private Paint cLineDouble;
    	
        private boolean mRun = false;
        private boolean updated = false;

        public CanvasThread(SurfaceHolder surfaceHolder) 
        {
            mSurfaceHolder = surfaceHolder;
            // This sets the view's flag, so every new thread resizes and rebuilds its paints on
            // its first frame.
            surfaceChanged = true;
        }
        
        /**
         * Stroke widths go through getS, so drawingScale must already be set; draw calls
         * setCanvasSize before this.
         */
        public void setCanvasSkin(int skin_id) {       
            cLineGrid = new Paint();
            
            cLineGrid.setAntiAlias(true);
            cLineGrid.setColor(Color.argb(255,150,150,150));
            cLineGrid.setStrokeWidth(getS(0.5f));
            
            cLineSingle = new Paint();
            
            cLineSingle.setAntiAlias(true);
            cLineSingle.setColor(Color.argb(100,255,255,255));
            cLineSingle.setStrokeWidth(getS(0.5f));
            
            cLineDouble = new Paint();
            
            cLineDouble.setAntiAlias(true);
            cLineDouble.setColor(Color.argb(255,255,0,0));
            cLineDouble.setStrokeWidth(getS(2.0f));
            
            redrawRequired = true;
        }
        
        private void draw(Canvas canvas) 
        {
            if (surfaceChanged) {
            	// resize canvas
            	setCanvasSize(canvas.getWidth(),canvas.getHeight());
            	
            	// set skin
            	setCanvasSkin(0);
            	
            	surfaceChanged = false;
            }

            if (redrawRequired) {
            	// reset cache
            	redrawRequired = false;
            }
            
            // draw grid
            drawGrid(canvas);
            
            // draw polar
            drawPolar(canvas);
        }
        
        public void drawGrid(Canvas canvas) {
        	int increment = 5;
        	
        	// draw grid angle	   
        	for (int angle = 0; angle < 360; angle += increment) {       		
        		if ((angle == 0) || (angle == 90) || (angle == 180) || (angle == 270)) continue;
        		if ((angle % 30) == 0) continue;
        		
        		// draw angle
        		float x = Formulas.cos(angle);
        		float y = Formulas.sin(angle);
            	// Ticks every 5 degrees between radius 148 and 157, e.g. at 5, 10, 15, 20 and 25,
            	// skipping multiples of 30 where a spoke is drawn instead.
            	canvas.drawLine(getX(148*x),getY(148*y),getX(157*x),getY(157*y),cLineGrid);
        	}
        	    	
        	// grid water line
        	for (int angle = 0; angle < 360; angle += 30) {
        		float x = Formulas.cos(angle);
        		float y = Formulas.sin(angle);
        		// Twelve spokes from the centre out to radius 160, one every 30 degrees.
        		canvas.drawLine(getX(0),getY(0),getX(160*x),getY(160*y),cLineGrid);
        	}
        }
        
        public void drawPolar(Canvas canvas) {
        	float v;
        	if (polar != null) {
        		// calculate scaling factor
        		int step = 1;
        		float threshhold = 0;
        		float ws = Converter.speedKN2MS(30);
        		for (int angle = 0; angle < 180; angle += 30) {
        			v = polar.getValue(angle, ws);
        			if (threshhold < v) threshhold = v;
        		}
        		// The largest value at wind speed 30, sampled at 0, 30 … 150, is mapped to radius
        		// 140; e.g. a maximum of 10 gives a factor of 14.
        		float factor = 140/threshhold;
        		
        		// draw single polar lines
        		for (int w = 2; w <= 30; w+=2) {
	        		ws = Converter.speedKN2MS(w);
	               	// Each segment joins the values at angle-step and angle, rotated by -90. The
	               	// second drawLine uses the negated angle, which mirrors the curve onto the
	               	// other side.
	               	for (int angle = step; angle <= 180; angle+=step) {
	                	float v1 = polar.getValue(angle - step, ws);
	                	float v2 = polar.getValue(angle, ws);
	                	float x1 = factor * v1 * Formulas.cos(angle-90-step);
	                	float y1 = factor * v1 * Formulas.sin(angle-90-step);
	                	float x2 = factor * v2 * Formulas.cos(angle-90);
	                	float y2 = factor * v2 * Formulas.sin(angle-90);
	                	canvas.drawLine(getX(x1),getY(y1),getX(x2),getY(y2),cLineSingle);
	                	x1 = factor * v1 * Formulas.cos(0-angle-90+step);
	                	y1 = factor * v1 * Formulas.sin(0-angle-90+step);
	                	x2 = factor * v2 * Formulas.cos(0-angle-90);
	                	y2 = factor * v2 * Formulas.sin(0-angle-90);
	                	canvas.drawLine(getX(x1),getY(y1),getX(x2),getY(y2),cLineSingle);
	                }
        		}
        		
        		// draw double polar lines
        		ws = Converter.speedKN2MS(20);
               	// The thick red curve for wind speed 20 is drawn last, on top of the translucent
               	// curves.
               	for (int angle = step; angle <= 180; angle+=step) {
                	float v1 = polar.getValue(angle - step, ws);
                	float v2 = polar.getValue(angle, ws);
                	float x1 = factor * v1 * Formulas.cos(angle-90-step);
                	float y1 = factor * v1 * Formulas.sin(angle-90-step);
                	float x2 = factor * v2 * Formulas.cos(angle-90);
                	float y2 = factor * v2 * Formulas.sin(angle-90);
                	canvas.drawLine(getX(x1),getY(y1),getX(x2),getY(y2),cLineDouble);
                	x1 = factor * v1 * Formulas.cos(0-angle-90+step);
                	y1 = factor * v1 * Formulas.sin(0-angle-90+step);
                	x2 = factor * v2 * Formulas.cos(0-angle-90);
                	y2 = factor * v2 * Formulas.sin(0-angle-90);
                	canvas.drawLine(getX(x1),getY(y1),getX(x2),getY(y2),cLineDouble);
                }
        	}        	
        }
       
        public void setCanvasSize(int width,int height) {
        	canvasWidth = width;
        	canvasHeight = height;
        	
        	// set scale factor
        	if (canvasWidth > canvasHeight) drawingScale = (float) height/320.0f;
        	else drawingScale = (float) width/320.0f;
        	
        	// set center
        	canvasCenterX = (width/2);
        	canvasCenterY = (height/2);
        }
        
        public void update()
        {
        	// Frames are skipped until the thread is running and the surface has finished being
        	// created.
        	if (!mRun || mSurfaceHolder.isCreating()) return;
        	Canvas c = null;
        	if (mSurfaceHolder.getSurface().isValid()) {
	            try {
	            	// lock for access
	                c = mSurfaceHolder.lockCanvas(null);
	                if (c != null) {
	                    synchronized (mSurfaceHolder) {
	                        draw(c);
	                    }
	                }
	            } 
	            catch (Exception e) {
	            	// The canvas is posted here and c is cleared so that finally doesn't post it a
	            	// second time. updated stays false, so run tries again.
	            	if (c != null)
	            		mSurfaceHolder.unlockCanvasAndPost(c);
	            	c = null;
	            }
	            finally 
	            {
	                if (c != null) {
	                    mSurfaceHolder.unlockCanvasAndPost(c);
	                    updated = true;
	                }
	            }
        	}
        	else
        		setRunning(false);	
        }

        @Override
        public void run() {
            updated = false;
            // The loop calls update until one frame is posted or running is switched off, and then
            // the thread ends. Later frames are drawn by update, which the view's methods call on
            // the caller's thread.
            while(!updated && mRun) {
            	update();
            }
        }
        
        public void setRunning(boolean run) 
        {
            mRun = run;
        }
        
        public boolean isRunning() {
        	return mRun;
        }
        
        /**
         * Calculates the screen x for a screen independend polar x coordinate
         */
        private float getX(float x) {
        	return (float)this.canvasCenterX + getS(x);
        }
        
        /**
         * Calculates the screen y for a screen independend polar y coordinate
         */
        private float getY(float y) {
        	// Canvas y grows downward, so negative y values land above the centre.
        	return (float)this.canvasCenterY + getS(y);
        }
        
        /**
         * Scales a given value according to the currently used scaling factor (value x scale factor)
         */
        private float getS(float value) {
        	return drawingScale * value;
        }
        
    }
    
}
