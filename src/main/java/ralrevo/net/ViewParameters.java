/*
 * Shows four stacked readouts on a SurfaceView, each with a title, units, a large value whose text
 * is sized to fit its box, and optional scrolling graphs behind the value. Callers write the
 * public title, value, units and graph fields. A Timer then calls CanvasThread.update() every 500
 * ms, and each call locks the surface, runs draw() and posts the frame. The shared surfaceChanged
 * flag makes the next draw() re-read the canvas size and rebuild the skin's colours, paints and
 * lock bitmap before painting. Without a license, a lock image and a prompt are shown instead of
 * the boxes. Touch coordinates map to a box index with the same box height used for drawing.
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
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import items.GraphData;

import java.util.Timer;
import java.util.TimerTask;

public class ViewParameters extends SurfaceView	implements SurfaceHolder.Callback {
     
	/**
	 * The four sets of title, value and units strings feed boxes 1 to 4 from top to bottom, and
	 * draw() reads them on every frame.
	 */
	public String title1 = ""; 
	public String title2 = "";
	public String title3 = "";
	public String title4 = "";
	public String value1 = ""; 
	public String value2 = ""; 
	public String value3 = ""; 
	public String value4 = ""; 
	public String units1 = ""; 
	public String units2 = ""; 
	public String units3 = ""; 
	public String units4 = ""; 
	
	/**
	 * graphN is the main filled graph in box N, and extraN is a thin overlay line in the same box;
	 * either may be null and is then not drawn.
	 */
	public GraphData graph1 = null;
	public GraphData graph2 = null;
	public GraphData graph3 = null;
	public GraphData graph4 = null;
	public GraphData extra1 = null;
	public GraphData extra2 = null;
	public GraphData extra3 = null;
	public GraphData extra4 = null;

	/**
	 * Skin index passed to setCanvasSkin. draw() only reads it while surfaceChanged is set, as it
	 * is after setLicense or a surface change.
	 */
	private int defaultSkin = 0;
	/**
	 * Shared by the view and CanvasThread: when true, the next draw() recomputes the canvas size
	 * and skin and then clears it.
	 */
	private boolean surfaceChanged = true;
	private boolean hasLicense = false;

	/**
	 * Drives periodic redraws: setResume creates and schedules it, and setPause cancels it and
	 * sets it to null.
	 */
	Timer updateTimer = new Timer();
	
	/** The thread that actually draws the animation */
	private CanvasThread thread;

	public ViewParameters(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Puts this surface above the window that holds it.
		setZOrderOnTop(true);
		// register our interest in hearing about changes to our surface
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// create the thread
		thread = new CanvasThread(holder);
	}
	
	public void setLicense( boolean bVal ) {
		hasLicense = bVal;
		// Forces the next frame to rebuild size and skin while it switches between the boxes and
		// the lock screen.
		surfaceChanged = true;
	}
	
	public CanvasThread getThread() {
		return thread;
	}

	/* Callback invoked when the surface dimensions change. */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Only flags the change; the new width and height are read from the canvas in draw(), not
		// from these arguments.
		surfaceChanged = true;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// start the thread here so that we don't busy-wait in run()
		// waiting for the surface to be created
		if(thread.getState().compareTo(Thread.State.TERMINATED) == 0)
			thread = new CanvasThread( holder );
		
		thread.setRunning( true );
		thread.start();
		// Draws one frame at once from the calling thread, in addition to the frame that run()
		// posts.
		thread.update();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// we have to tell thread to shut down & wait for it to finish, or else
		// it might touch the Surface after we return and explode
		boolean retry = true;
		// Clearing mRun makes run() and update() stop drawing; the join loop repeats if
		// interrupted until the thread has ended.
		thread.setRunning( false );
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}

	public void setSkin( int skin ) {
		defaultSkin = skin;
	}
	
	public void setPause() {
		// Stops the periodic redraws; setting the field to null tells setResume there is no timer
		// left to cancel.
		updateTimer.cancel();
		updateTimer.purge();
		updateTimer = null;
	}
	
	public void setResume() {
		// Draws immediately, then the new timer redraws every 500 ms starting without delay.
		forceUpdate();
		if (updateTimer != null)
			updateTimer.cancel();
		updateTimer = new Timer();
		updateTimer.scheduleAtFixedRate( new UpdateTimerTask() , 0, 500);
	}

	public void forceUpdate() {
		thread.update();
	}
	
	public int getButtonIndex( float x, float y ) {
		return thread.getButtonIndex(x, y);
	}
	
	/**
	 * Runs on the Timer's own thread, so frames are drawn there rather than in CanvasThread.run().
	 */
	class UpdateTimerTask extends TimerTask {
		@Override
		public void run() {
			thread.update();
		}
	}
	
	/**
	 * Thread that views parameters on screen
	 */
	class CanvasThread extends Thread {
		/** Handle to the surface manager object we interact with */
		private SurfaceHolder mSurfaceHolder;
		
		/**
		 * Ratio of canvas width to a 240-pixel reference width, applied to every size through
		 * getS.
		 */
		private float drawingScale = 1.0f;
		/**
		 * Placeholder size, replaced by setCanvasSize on the first draw because the constructor
		 * sets surfaceChanged.
		 */
		private int canvasHeight = 320;
		private int canvasWidth = 430;

		private Paint cTransparent;
		private Paint cBackground;
		private Paint cBorder;
		private Paint cGraph;
		private Paint cGraphRed;
		private Paint cGraphGreen;
		private Paint cGraphLight;
		private Paint cGraphTextRight;
		private Paint cLine;
		private Paint cTitle;
		private Paint cUnits;	
		private Paint cValue1;
	    private Paint cValue2;
	    private Paint cValue3;
	    private Paint cValue4;
	    private Paint cInfoText;

	    private Paint cWipe;

		private int colorBackground;
		private int colorBorder;
		private int colorDefault;
		private int colorGraph;
		private int colorGraphRed;
		private int colorGraphGreen;
		private int colorGraphLight;
		private int colorText;
		private int colorTransparent;
		private int colorWipe;
		
		private Bitmap btnLock;

		/** Indicate whether the surface has been created & is ready to draw */
		private boolean mRun = false;
		
		int blinkCounter = 0;
		private boolean updated = false;

		public CanvasThread( SurfaceHolder surfaceHolder ) {
			mSurfaceHolder = surfaceHolder;
			// Asks for a 16-bit surface format and flags surfaceChanged so the first draw() sizes
			// the canvas and builds the paints.
			mSurfaceHolder.setFormat( PixelFormat.RGB_565 );
			surfaceChanged = true;
		}

		public int getButtonIndex( float x, float y ) {
			// Only y matters, so the whole width of a box acts as one button.
			int idx = 0;
			// Same box height as draw(), e.g. 320 gives 81. A y exactly on a boundary (81, 162,
			// 243) belongs to the lower box.
			float boxheight = Math.round( (canvasHeight)/4 )+1 ;
			
			// Any y below zero gives box 0 and any y past the last boundary gives box 3, so the
			// result is always between 0 and 3.
			if( y < boxheight )
				idx = 0;
			else if( y >= boxheight  && y < boxheight*2 )
				idx = 1;
			else if( y >= boxheight*2 && y < boxheight*3 )
				idx = 2;
			else if( y >= boxheight*3 )
				idx = 3;
			
			return idx;
		}
		
		/**
		 * Skins 0, 1 and 2 each set their own colours, and any other value falls to the last
		 * branch. The lock bitmap and every text size and stroke width go through getS, so
		 * setCanvasSize must already have run, as draw() ensures.
		 */
		public void setCanvasSkin( int skin ) {
			if (skin == 0) {

				colorWipe = Color
						.argb( 255, 50, 50, 50);
				colorDefault = Color
						.argb( 255, 170, 170, 170);
				colorTransparent = Color
						.argb( 255, 50, 50, 50);
				colorBackground = Color
						.argb( 255, 50, 50, 50);
				colorBorder = Color
						.argb( 255, 170, 170, 170 );
				colorGraph = Color
						.argb( 150, 170, 170, 170 );
				colorGraphRed = Color
						.argb( 200, 123, 28, 25 );
				colorGraphGreen = Color
						.argb( 200, 25, 125, 25 );
				colorGraphLight = Color
						.argb( 100, 170, 170, 170 );
				colorText = Color
						.argb( 255, 200, 200, 200);

				// Decodes the resource and scales it to 64 reference pixels square, for example
				// 128 by 128 at drawingScale 2.0.
				btnLock = Bitmap.createScaledBitmap(
							BitmapFactory.decodeResource(getResources(), R.drawable.black_lock),
							(int)getS(64), 
							(int)getS( 64), 
							true);
			} else if (skin == 1) {

				colorWipe = Color
						.argb( 255, 0, 0, 0);
				colorDefault = Color
						.argb( 255, 150, 0, 0);
				colorTransparent = Color
						.argb( 255, 0, 0, 0);
				colorBackground = Color
						.argb( 255, 0, 0, 0);
				colorBorder = Color
						.argb( 150, 150, 0, 0 );
				colorGraph = Color
						.argb( 50, 255, 255, 255 );
				colorGraphRed = Color
						.argb( 50, 255, 0, 0 );
				colorGraphGreen = Color
						.argb( 50, 0, 200, 0 );
				colorGraphLight = Color
						.argb( 100, 200, 0, 0 );
				colorText = Color
						.argb( 255, 150, 0, 0);
				
				btnLock = Bitmap.createScaledBitmap(
						BitmapFactory.decodeResource(getResources(), R.drawable.night_lock), 
						(int)getS(64),
						(int)getS( 64), 
						true);
			} else if (skin == 2) {

				colorWipe = Color
						.argb( 255, 0, 0, 0);
				colorDefault = Color
						.argb( 255, 255, 255, 255);
				colorTransparent = Color
						.argb( 255, 0, 0, 0);
				colorBackground = Color
						.argb( 255, 0, 0, 0);
				colorBorder = Color
						.argb( 255, 255, 255, 255);
				colorGraph = Color
						.argb( 200, 255, 255, 255);
				colorGraphRed = Color
						.argb( 200, 123, 28, 25 );
				colorGraphGreen = Color
						.argb( 200, 25, 125, 25 );
				colorGraphLight = Color
						.argb( 200, 150, 150, 150 );
				colorText = Color
						.argb( 255, 255, 255, 255);

				btnLock = Bitmap.createScaledBitmap(
						BitmapFactory.decodeResource(getResources(), R.drawable.black_lock), 
						(int)getS(64),
						(int)getS( 64), 
						true);
			} else {
				
				colorWipe = Color
						.argb( 255, 255, 255, 255);
				colorDefault = Color
						.argb( 255, 0, 0, 0);
				colorTransparent = Color
						.argb( 255, 255, 255, 255);
				colorBackground = Color
						.argb( 255, 255, 255, 255);
				colorBorder = Color
						.argb( 255, 0, 0, 0);
				colorGraph = Color
						.argb( 255, 0, 0, 0);
				colorGraphRed = Color
						.argb( 175, 250, 175, 175 );
				colorGraphGreen = Color
						.argb( 175, 195, 250, 195 );
				colorGraphLight = Color
						.argb( 80, 0, 0, 0 );
				colorText = Color
						.argb( 255, 0, 0, 0);

				btnLock = Bitmap.createScaledBitmap(
						BitmapFactory.decodeResource(getResources(), R.drawable.white_lock), 
						(int)getS(64),
						(int)getS( 64), 
						true);
			}

			// Paints are rebuilt on every skin change, so fresh objects pick up the colours chosen
			// above.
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
			cLine.setStrokeWidth(getS(0.5));

			cGraph = new Paint();
			cGraph.setAntiAlias(true);
			cGraph.setColor(colorGraph);
			cGraph.setStyle(Paint.Style.STROKE);
			cGraph.setStrokeJoin(Paint.Join.ROUND);
			cGraph.setStrokeWidth( getS(1) );

			cGraphRed = new Paint();
			cGraphRed.setAntiAlias(true);
			cGraphRed.setColor(colorGraphRed);
			cGraphRed.setStyle(Paint.Style.FILL);
			
			cGraphGreen = new Paint();
			cGraphGreen.setAntiAlias(true);
			cGraphGreen.setColor(colorGraphGreen);
			cGraphGreen.setStyle(Paint.Style.FILL);
			
			cGraphLight = new Paint();
			cGraphLight.setAntiAlias(true);
			cGraphLight.setColor(colorGraphLight);
			cGraphLight.setStyle(Paint.Style.STROKE);
			cGraphLight.setStrokeJoin(Paint.Join.ROUND);
			cGraphLight.setStrokeWidth( getS(1) );

			cTitle = new Paint();
			cTitle.setAntiAlias(true);
			cTitle.setColor(colorText);
			cTitle.setTextSize(getS(16));
			cTitle.setTextAlign(Align.LEFT);
			
			cUnits = new Paint();
			cUnits.setAntiAlias(true);
			cUnits.setColor(colorText);
			cUnits.setTextSize(getS(16));
			cUnits.setTextAlign(Align.RIGHT);

			// Each box has its own value paint because drawTextFullSize changes the paint's text
			// size and starts the next frame from the size left there.
			cValue1 = new Paint();
			cValue1.setAntiAlias(true);
			cValue1.setColor(colorText);
			cValue1.setTextSize( getS(48) );
			cValue1.setTextAlign(Align.CENTER);
			
			cValue2 = new Paint();
			cValue2.setAntiAlias(true);
			cValue2.setColor(colorText);
			cValue2.setTextSize( getS(48) );
			cValue2.setTextAlign(Align.CENTER);
			
			cValue3 = new Paint();
			cValue3.setAntiAlias(true);
			cValue3.setColor(colorText);
			cValue3.setTextSize( getS(48) );
			cValue3.setTextAlign(Align.CENTER);
			
			cValue4 = new Paint();
			cValue4.setAntiAlias(true);
			cValue4.setColor(colorText);
			cValue4.setTextSize( getS(48) );
			cValue4.setTextAlign(Align.CENTER);
			
			cGraphTextRight = new Paint();
			cGraphTextRight.setAntiAlias(true);
			cGraphTextRight.setColor(colorText);
			cGraphTextRight.setTextSize(getS(16));
			cGraphTextRight.setTextAlign(Align.RIGHT);
			
			cInfoText = new Paint();
			cInfoText.setAntiAlias(true);
			cInfoText.setColor(colorDefault);
			cInfoText.setTextSize(getS(16));
			cInfoText.setTextAlign(Align.CENTER);

			cWipe = new Paint();
			cWipe.setAntiAlias(true);
			cWipe.setColor(colorWipe);

		}
		
		private void draw( Canvas canvas ) {
			// when moving to different canvas/screen
			if( surfaceChanged ) {
				// Size is set before the skin because the skin's paint sizes depend on
				// drawingScale.
				setCanvasSize( canvas.getWidth(), canvas.getHeight() );
				setCanvasSkin( defaultSkin );			
				surfaceChanged = false;
			}

			canvas.drawColor( colorWipe );

			if( hasLicense ) {
				// Integer division before rounding: a height of 320 gives 80 + 1 = 81, so the
				// boxes start at 0, 81, 162 and 243.
				float boxheight = Math.round( (canvasHeight)/4 )+1 ;
			
				// top
				drawBox( canvas, (boxheight*0) , boxheight , title1, value1, units1, graph1, extra1, cValue1);
				// top-center
				drawBox( canvas, (boxheight*1) , boxheight , title2, value2, units2, graph2, extra2, cValue2);
				// down-center
				drawBox( canvas, (boxheight*2) , boxheight , title3, value3, units3, graph3, extra3, cValue3 );
				// down
				drawBox( canvas, (boxheight*3) , boxheight , title4, value4, units4, graph4, extra4, cValue4);
	
				// Separator lines are drawn after all boxes so that no graph fill covers them.
				drawBoxLine(canvas, 1, boxheight);
				drawBoxLine(canvas, 2, boxheight);
				drawBoxLine(canvas, 3, boxheight);
			} else {
				// Centres the 64-unit bitmap horizontally and puts its top 64 units above the
				// vertical centre, so it sits just above the centred prompt text.
				canvas.drawBitmap(btnLock, (canvasWidth/2)-getS(32), (canvasHeight/2)-getS(64), new Paint());
				// hAlign 0 and vAlign 0 centre the text on the canvas both ways.
				drawTextAbs(canvas, "press & hold", 0, 0, cInfoText);
			}

		}
	
		/**
		 * Draws the graphs first, then the tick marks, then the text, so the text stays on top.
		 */
		private void drawBox( Canvas canvas, float box_y, float box_h, String title, String value, String units, GraphData graphData, GraphData extraData, Paint pVal ) {

			if( graphData != null ) {
				if( !graphData.path.isEmpty() ) {
					// scale the path...
					Path p = new Path( graphData.path );
					Matrix m = new Matrix();
					// X is scaled so graphData.length samples span the full width; y is scaled so
					// a value of ±scale reaches half the box height, for example box_h 81 and
					// scale 10 give 81/20 = 4.05 pixels per unit.
					m.setScale( ((float)canvasWidth) / graphData.length, (box_h) / (graphData.scale*2.0f), 0, 0 );
					p.transform( m );
					
					// ...and move it into position
					m.setTranslate( 0, (box_h / 2) + box_y );
					p.transform( m );
		
					// split path into pos + neg halves to color differently
					Region top_clip = new Region();
					// The clip covers the upper half of the box, so top_region holds the part of
					// the filled path above the centre line.
					top_clip.set( 0, (int) box_y, canvasWidth, (int) ((box_h / 2) + box_y) );
					Region top_region = new Region();
					top_region.setPath( p, top_clip );
					top_clip.op( top_region, Region.Op.UNION );
					Path top_path = top_region.getBoundaryPath();
	
					Region bot_clip = new Region();
					// Same for the lower half, from the centre line to the box bottom.
					bot_clip.set( 0, (int) ((box_h / 2) + box_y), canvasWidth, (int) (box_y + box_h) );
					Region bot_region = new Region();
					bot_region.setPath( p, bot_clip );
					bot_clip.op( bot_region, Region.Op.UNION );
					Path bot_path = bot_region.getBoundaryPath();
		
					// draw them
					canvas.drawPath( top_path, cGraphGreen );
					canvas.drawPath( bot_path, cGraphRed );
					
					// outline the whole thing
					canvas.drawPath( p, cGraph );
				}
				
				// draw scale
				float secs = graphData.length * graphData.step / 60.0f;
				if( secs > 10 )
					secs = (graphData.length * graphData.step) / 600.0f; // scale is 10-minutes instead of minutes
				for( int sc=1; sc < secs; sc++ ) {
					// Ticks are placed from the right edge leftward, each 10 reference units tall
					// at the bottom of the box.
					int notch = (int) (canvasWidth - sc * canvasWidth / secs);
					canvas.drawLine( notch, 
									 box_y+box_h-getS(10), 
									 notch, 
									 box_y+box_h, 
									 cGraph );
				}
			}

			// overlay extra data
			if( extraData != null ) {
				if( !extraData.path.isEmpty() ) {
					if( graphData != null ) {
						Path p = new Path( extraData.path );
						Matrix m = new Matrix();
						// On top of a main graph the overlay uses scale*8, so a value of ±scale
						// rises only an eighth of the box height from the centre line.
						m.setScale( ((float)canvasWidth) / extraData.length, (box_h) / (extraData.scale*8.0f), 0, 0 );
						p.transform( m );
						
						m.setTranslate( 0, (box_h / 2) + box_y );
						p.transform( m );
						
						// draw it
						canvas.drawPath( p, cGraphLight );
					} else {
						// scale the path...
						Path p = new Path( extraData.path );
						Matrix m = new Matrix();
						// Without a main graph the overlay uses scale*3, so a value of ±scale
						// reaches a third of the box height.
						m.setScale( ((float)canvasWidth) / extraData.length, (box_h) / (extraData.scale*3.0f), 0, 0 );
						p.transform( m );

						// ...and move it into position
						m.setTranslate( 0, (box_h / 2) + box_y );
						p.transform( m );
		
						// draw it
						canvas.drawPath( p, cGraphLight );
					}
				}
			}

			// draw scale
			if( graphData == null )
			if( extraData != null ) {
				// Tick marks follow the overlay's time span only when there is no main graph; the
				// rule is the same as for the main graph.
				float secs = extraData.length * extraData.step / 60.0f;
				if( secs > 10 )
					secs = (extraData.length * extraData.step) / 600.0f; // scale is 10-minute instead of minutes
				for( int sc=1; sc < secs; sc++ ) {
					int notch = (int) (canvasWidth - sc * canvasWidth / secs);
					canvas.drawLine( notch, 
									 box_y+box_h-getS(10), 
									 notch, 
									 box_y+box_h, 
									 cGraph );
				}
			}
		
			// draw main data
			drawText( canvas, title, getS(5), box_y+getS(10), cTitle );
			drawText( canvas, units, canvasWidth - getS(5), box_y+getS(10), cUnits );
			// Value text is fitted to the full box width and the height left after the title band,
			// with a 10-unit margin.
			drawTextFullSize( canvas, value, 0, box_y, canvasWidth, box_h, getS(10), getS(15), pVal );
		}

		private void drawBoxLine( Canvas canvas, int startbox, float boxlen ) {
			// boxlen is cast to int before multiplying, so an 81-pixel box puts the lines at 81,
			// 162 and 243.
			int startHeight = (int)boxlen*startbox;
			canvas.drawLine( 0, startHeight, canvasWidth, startHeight, cBorder );
		}
		
		public void drawText( Canvas canvas, String text, float x, float y, Paint paint ) {
			// set y based on box y & its relation to the text height
			Rect textBounds = new Rect();
			// Only the first three characters of the sample are measured; half their height is
			// added so the text sits roughly centred on y rather than on its baseline.
			paint.getTextBounds("0(Xg", 0, 3, textBounds);
			y += ((textBounds.bottom - textBounds.top) / 2);
			canvas.drawText( text, (int)x, (int)y, paint );
		}		
		
		/**
		 * -1, 0 and 1 select left, centre and right, or top, middle and bottom. Any other value
		 * leaves that coordinate at 0 and the paint's alignment unchanged. The alignment set here
		 * stays on the paint.
		 */
		private void drawTextAbs( Canvas canvas, String text, int hAlign, int vAlign, Paint paint ) {
			Rect textBounds = new Rect();
			paint.getTextBounds("0(Xg", 0, 3, textBounds);
			
			float x = 0;
			float y = 0;
			
			if( hAlign == -1 )
				x = getS(10);
			else if( hAlign == 0 )
				x = canvasWidth/2;
			else if( hAlign == 1 )
				x = canvasWidth - getS(10);

			if( vAlign == -1 )
				y = getS(5) + (textBounds.bottom - textBounds.top);
			else if( vAlign == 0 )
				y = (canvasHeight/2) + (textBounds.bottom - textBounds.top)/2;
			else if( vAlign == 1 )
				y = (canvasHeight) - getS(10);
			
			if( hAlign == -1 )
				paint.setTextAlign(Align.LEFT);
			else if( hAlign == 0 )
				paint.setTextAlign(Align.CENTER);
			else if( hAlign == 1 )
				paint.setTextAlign(Align.RIGHT);

			canvas.drawText( text, (int)x, (int)y, paint );
		}
		
		/**
		 * Changes the paint's text size in steps of 5 until the text just fits the print area,
		 * then draws it centred horizontally with its baseline margin above the box bottom.
		 */
		public void drawTextFullSize( Canvas canvas, 
									  String text, 
									  float x, float y, float width, float height, 
									  float margin, float top, 
									  Paint paint) {
			Rect textBounds = new Rect();
			// Every '.', '_', '-' and digit 1 to 9 is measured as '0', so the fitted size depends
			// on the value's length and not on which digits it holds.
			String measure_text = text.replaceAll("[.1-9_-]", "0");
			paint.getTextBounds( measure_text, 0, measure_text.length(), textBounds );
	
			// width / height of print area
			float print_width = width - (margin * 2);
			// For example, a box 81 high at drawingScale 2.0 has top 30 and margin 20, which
			// leaves 81 - 30 - 40 = 11 pixels of height.
			float print_height = height - top - (margin * 2);

			float text_width = paint.measureText(measure_text);
			float text_height = textBounds.bottom - textBounds.top;

			float textsize = paint.getTextSize(); 
			// Snaps the size left by the previous call to a multiple of 5 before stepping.
			textsize = Math.round( textsize/5 )*5; 
			// increase size until it's too big
			while( text_width < print_width && 
                   text_height < print_height &&
                   textsize < 550 ) {
				textsize += 5;
				paint.setTextSize( textsize );
				paint.getTextBounds( measure_text, 0, measure_text.length(), textBounds );
				text_width = paint.measureText(measure_text);
				text_height = textBounds.bottom - textBounds.top;
			}
			// decrease size given last step exceeded size
			while( ( text_width > print_width || text_height > print_height ) && textsize > 5 ) {
				textsize -= 5;
				paint.setTextSize( textsize );
				paint.getTextBounds( measure_text, 0, measure_text.length(), textBounds );
				text_width = paint.measureText(measure_text);
				text_height = textBounds.bottom - textBounds.top;
			}

			// write actual text
			canvas.drawText( text, (width / 2) + x, y + height - margin, paint );
		}		

		private void setCanvasSize(int w, int h ) {
			canvasWidth = w;
			canvasHeight = h;
			int referenceWidth = 240;
			// For example, a 480-wide canvas gives 2.0, so getS(16) returns 32.
			drawingScale = w / (float)referenceWidth;
		}
	
		/**
		 * Called from the timer thread, surfaceCreated and run(). Drawing happens while holding
		 * the holder's monitor between lockCanvas and unlockCanvasAndPost.
		 */
		public void update() {
			// don't do anything if we're not running or we're currently creating
			// the screen. this can get called before the call to surface created
			// in some rare circumstances.
			if ( mRun && !mSurfaceHolder.isCreating() ) {
				Canvas c = null;
				
				// make sure this is actually valid before trying to cause 
				// unpleasentries later
				if( mSurfaceHolder.getSurface().isValid() ) {
					try {
						// modify the canvas --> critical this be done between
						// the lockCanvas & unlockCanvasAndPost
						c = mSurfaceHolder.lockCanvas(null);
					
						// if it's not null at this point, we're fine to 
						// perform the draw
						if (c != null) {
							synchronized ( mSurfaceHolder ) {
								draw( c );
							}
						}
					} catch (Exception e) {
						// Posts the canvas on an error and nulls it, so the finally block does not
						// post it a second time.
						if (c != null)
							mSurfaceHolder.unlockCanvasAndPost(c);
						c = null;
						Log.e("compass update error", String.valueOf(e.getMessage()));
					} finally {
						if (c != null) {
							// let the change actually happen; otherwise is just
							// sits there in callback land...
							mSurfaceHolder.unlockCanvasAndPost(c);
							// Marks that a frame reached the screen, which ends run().
							updated = true;
						}
					}
				} else {
					// An invalid surface stops all later updates until setRunning(true) is called
					// again.
					setRunning( false );
				}
			}
		}
		
		public void run() {
			// Tries until one frame is posted or running is cleared, then the thread ends; later
			// frames come from update() calls made elsewhere.
			updated = false;
			while( !updated && mRun ) {
				update();
			}
		}

		public void setRunning(boolean b) {
			mRun = b;
		}
		
		public boolean isRunning() {
			return mRun;
		}
		
		/**
		 * Fills the whole canvas with the wipe paint, the same colour draw() clears to with
		 * drawColor.
		 */
		private void clearCanvas( Canvas canvas ) {
			RectF bg_rect = new RectF( 0, 0, canvasWidth, canvasHeight );
			canvas.drawRect( bg_rect, cWipe );
		}

		// various helpers
		private float getS( double S ) {
			// Converts a size in 240-pixel reference units to canvas pixels, for example 64 at 2.0
			// gives 128.
			return (float)(drawingScale*S);
		}
	}
	
}
