/*
 * Draws a navigation compass display on a SurfaceView: a rotating compass card, a boat symbol,
 * polar and tack lines, mark bearings, text readouts, a bottom graph band, start boxes and
 * tappable icon squares. Callers set the public fields and then call forceUpdate or redraw. The
 * inner CanvasThread locks the surface and paints one frame, first rebuilding its paints and a
 * cached background bitmap when the size, skin or redrawRequired flag says so. A Timer started in
 * setResume flips the shared blink flag every 500 ms and repaints, which makes the blink* items
 * flash. The surface callbacks start the thread and stop and join it, and stopping it frees the
 * cached background.
 */
package ralrevo.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.FillType;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import items.DataItem;
import items.Formulas;
import items.GraphData;
import items.Polar;

import java.util.Timer;
import java.util.TimerTask;

public class ViewCompass extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Angle either side of the heading at which drawTackLines draws the wind lines; with true wind
	 * speed 0 it also draws lines at twice this angle.
	 */
	public int windAngle = 0;
	/**
	 * windMid is the centre and the two scales are the clockwise and counter-clockwise sweeps of
	 * the bracket drawn between radius 94 and 104 by drawTackLines, which is drawn only when both
	 * scales are at least 1.
	 */
	public int windMid = 0;
	public int windGreenScale = 0;
	public int windRedScale = 0;
	/**
	 * Screen angles measured clockwise from straight up for the two dashed lay lines; a value of 0
	 * means that line is not drawn.
	 */
	public int markLayline = 0;
	public int courseLayline = 0;

	/**
	 * Heading subtracted from every bearing and from the wind direction so the heading always
	 * points to the top; drawCompass turns the card by 360 - course.
	 */
	public int course = 0;
	/**
	 * Added to the card rotation in drawGrid; when non-zero a small "M" is also drawn next to N.
	 */
	public int courseDeclination = 0;
	/**
	 * courseMid is the centre of the coloured sector on the outer ring, with the green half
	 * sweeping clockwise and the red half counter-clockwise; a scale below 1 hides its half, and
	 * the sector is drawn only in the showExtras layout while courseStable is set.
	 */
	public int courseMid = 0;
	public int courseGreenScale = 0;
	public int courseRedScale = 0;

	/**
	 * Only speed and direction are read here; a speed of 0 switches drawTackLines to its fixed
	 * no-wind layout and suppresses both drawPolar and the efficiency text.
	 */
	public DataItem trueWind = new DataItem();
	/**
	 * Drawn beside the tack lines only when a polar has been set and true wind speed is non-zero.
	 */
	public String efficiency = "";
	public boolean showLeftMark = false;
	public boolean showRightMark = false;
	public boolean showNextMark = false;
	public boolean blinkNextMark = false;
	/**
	 * Absolute bearings; drawMark and drawMarkSmall subtract course and wrap the result into
	 * -180..180 before placing the dot.
	 */
	public int leftMarkBearing = 0;
	public int rightMarkBearing = 0;
	public int nextMarkBearing = 0;
	/**
	 * Chooses a solid rather than dotted forward line, and gates the coloured course sector in
	 * drawCompass.
	 */
	public boolean courseStable = false;

	public DataItem current = new DataItem();

	/**
	 * Readout above the boat; when blinkTop is set it is painted only while blink is true.
	 */
	public boolean blinkTop = false;
	public String titleTop = "";
	public String valueTop = "";

	/**
	 * Draws the pin, boat and tack icon squares and enables hit codes 1 to 3 in getButtonIndex.
	 */
	public boolean showButtons = false;
	/**
	 * Draws a line across the top between the pin and boat squares; favoriteValue goes
	 * left-aligned at its left end when favoriteDistance is negative, otherwise right-aligned at
	 * its right end.
	 */
	public boolean showLine = false;
	public float favoriteDistance = (float) 0.0;
	public String favoriteValue = "";

	/**
	 * Selects the alternate layout: smaller boat, start line marks instead of polar and tack
	 * lines, and the coloured course sector on the ring.
	 */
	public boolean showExtras = false;
	public boolean blinkBottom = false;
	/**
	 * Drawn by drawCompass 40 and 70 units below the centre.
	 */
	public String titleBottom = "";
	public String valueBottom = "";
	/**
	 * Either may be null; the graph band is drawn in the bottom quarter whenever at least one is
	 * set.
	 */
	public GraphData graphBottom = null;
	public GraphData extraBottom = null;

	public boolean blinkLeft = false;
	/**
	 * Drawn 100 units left and right of centre, just above the horizontal midline.
	 */
	public String valueLeft = "";
	public boolean blinkRight = false;
	public String valueRight = "";

	/**
	 * showStart enables the start boxes, whose layout depends on orientation and on whether
	 * valueStartLeft and valueStartRight are empty; showWind and showMap add the icon squares with
	 * hit codes 4 and 5.
	 */
	public boolean showStart = false;
	public boolean showWind = false;
	public boolean showMap = false;
	public String titleStartLeft = "";
	public String valueStartLeft = "";
	public String titleStartCenter = "";
	public String valueStartCenter = "";
	public String titleStartRight = "";
	public String valueStartRight = "";
	/**
	 * When set, the boat is painted hollow during the blink phase and filled otherwise.
	 */
	public boolean blinkBoat = false;

	
	// class fields
	private boolean blink = false;
	/**
	 * Read by draw only when surfaceChanged is set, so setSkin alone does not restyle a surface
	 * that is already showing.
	 */
	private int defaultSkin = 0;			// skin index
	/**
	 * Shared with the CanvasThread: set by its constructor and by the surfaceChanged callback; the
	 * next draw reads the canvas size, rebuilds every paint and then clears it.
	 */
	private boolean surfaceChanged = true;
	/**
	 * Tells draw to rebuild the cached background bitmap; set by setCanvasSkin, setResume and
	 * redraw.
	 */
	private boolean redrawRequired = true;
	/**
	 * While null, drawPolar draws nothing and the efficiency text is skipped.
	 */
	private Polar polar;

    /**
     * Runs on the Timer's own thread: toggles the blink phase and then paints a frame directly, so
     * flashing items change state on each tick.
     */
    class UpdateTimerTask extends TimerTask {
		@Override
		public void run() {
			blink = !blink;
			thread.update();
		}
    }

    /**
     * Replaced with a fresh Timer in setResume and cancelled then set to null in setPause, because
     * a cancelled Timer cannot schedule again.
     */
    Timer updateTimer = new Timer();


    /**
     * Replaced in surfaceCreated once the previous one has terminated, because a Java Thread
     * cannot be started a second time.
     */
    private CanvasThread thread;
 	/**
 	 * Holds all drawing state (size, scale, colours, paints, bitmaps) and renders frames into the
 	 * holder's surface. Its own run only loops until one frame has been posted; later frames come
 	 * from update calls made on the timer thread or the caller's thread, and draw runs while
 	 * holding the holder's lock so these calls take turns.
 	 */
 	class CanvasThread extends Thread {
		private SurfaceHolder mSurfaceHolder;

		// translating and scaling helpers
		private float drawingScale = (float) 1.0;
		/**
		 * Values used until setCanvasSize replaces them from the real canvas on the first draw.
		 */
		private int canvasHeight = 320;
		private int canvasWidth = 430;
		private int canvasCenterX = 160;
		private int canvasCenterY = 215;
		/**
		 * Height of one of four horizontal bands that place the tack button, the graph and the
		 * start boxes; recomputed in setCanvasSize.
		 */
		private float boxHeight = (float) (Math.round(canvasHeight/4) + 1.0);

		// image resources
		private Bitmap imgBackground = null;	// compass background image
		/**
		 * Scaled in setCanvasSkin to 64 by 64 drawing units so each fills its square drawn from 6
		 * to 70 units.
		 */
		private Bitmap btnPin;					// icon images
		private Bitmap btnBoat;
		private Bitmap btnTack;
		private Bitmap btnWind;
		private Bitmap btnMap;

		// main paint styles
		private Paint cCompassBackground;		// BACKGROUND: compass center area
		private Paint cCompassBorder;			// BACKGROUND: compass border line area (outside of background)
		private Paint cCompassText;				// BACKGROUND: compass text for orientation
		private Paint cCompassTextSmall;		// BACKGROUND: compass small text for orientation (magnetic north)
		private Paint cCompassLine;				// BACKGROUND: compass small line
		private Paint cCompassLineDouble;		// BACKGROUND: compass double line
		private Paint cBackground;				// compass inner background
		private Paint cBorder;					// compass inner border
		private Paint cWipe;					// full screen background
		private Paint cLine;					// single colored border line
		private Paint cStartBackground;			// start time background
		private Paint cStartBorder;				// start time border
		private Paint cStartLine;				// start time (favorite or buttons border)
		private Paint cShiftRed;				// shift bottom bar (red)
		private Paint cShiftGreen;				// shift bottom bar (green)
		private Paint cCourseBar;				// course bar
		private Paint cCourseBorder;			// course border bar
		private Paint cButtonTextStartTitle;	// bottom side box title
		private Paint cButtonTextStartValue;	// bottom side box medium
		private Paint cCenterTextTitle;			// center title
		private Paint cRightTextTitle;			// right title
		private Paint cLeftTextTitle;			// left title
		private Paint cCenterTextValue;			// center value
		private Paint cRightLineValue;			// start line time based right
		private Paint cLeftLineValue;			// start line time based left
		private Paint cMarkBorder;
		private Paint cMarkGate;
		private Paint cMarkLeft;
		private Paint cMarkRight;
		private Paint cMarkNext;
		private Paint cBoat;
		private Paint cSolidLine;
		private Paint cDotLine;
		private Paint cLayLine;
		private Paint cGraph;			// graph line
		private Paint cGraphBorder;		// graph border
		private Paint cGraphRed;		// graph red
		private Paint cGraphGreen;		// graph green
		private Paint cGraphLight;		// graph breeze (line) extra
		private Paint cGraphLeftText;	// graph left label
		private Paint cGraphRightText;	// graph right label
		
		/**
		 * Scratch path shared by drawBoat and drawGrid, rebuilt on each use.
		 */
		Path p;
		Paint red;

		// compass states
		private boolean mRun = false;
		/**
		 * Set once a frame has been posted, which ends the loop in run.
		 */
		private boolean updated = false;

		// color holders (set by setCanvasSkin)
		private int colorWipe;
		private int colorCourse;
		private int colorCourseBorder;
		private int colorBackground;
		private int colorBorder;
		private int colorText;
		private int colorCompassBackground;
		private int colorCompassBorder;
		private int colorCompassText;
		private int colorStartBackground;
		private int colorStartText;
		private int colorStartBorder;
		private int colorStartLine;
		private int colorMarkBorder;
		private int colorMarkGate;
		private int colorMarkLeft;
		private int colorMarkRight;
		private int colorMarkNext;
		private int colorGraph;			// graph line
		private int colorGraphRed;		// graph red
		private int colorGraphGreen;	// graph green
		private int colorGraphLight;	// graph breeze
		
		/**
		 * Uses RGB_565 for the surface, the same format initBackground uses for the cached bitmap,
		 * and flags surfaceChanged so the first draw sizes and styles everything.
		 */
		public CanvasThread(SurfaceHolder surfaceHolder) {
			mSurfaceHolder = surfaceHolder;
			mSurfaceHolder.setFormat(PixelFormat.RGB_565);
			
			surfaceChanged = true;
		}

		/**
		 * Maps a touch point in pixels to a code: 1 pin, 2 boat, 3 tack (these three only while
		 * showButtons), 4 wind, 5 map, otherwise 0. Each rectangle repeats the one draw paints, so
		 * a layout change must be made in both places. With drawingScale 1 and canvasWidth 430,
		 * the boat square covers x 360 to 424 and y 6 to 70.
		 */
		public int getButtonIndex(float x, float y) {
			if (showButtons) {
				// left pin button
				if ((x >= getS((float) 6.0)) && (x <= getS((float) 70.0)) && (y >= getS((float) 6.0)) && (y <= getS((float) 70.0))) return 1;
				// right boat button
				if ((x >= canvasWidth-getS((float) 70.0)) && (x <= canvasWidth-getS((float) 6.0)) && (y >= getS((float) 6.0)) && (y <= getS((float) 70.0))) return 2;

				// portrait mode
				if (canvasWidth < canvasHeight) {
					// tacking boat
					if ((x >= getS((float) 6.0)) && (x <= getS((float) 70.0)) && (y >= getS((float) 80.0)) && (y <= getS((float) 144.0))) return 3;
				} else {
					// landscape mode
					// tacking boat
					if ((x >= getS((float) 6.0)) && (x <= getS((float) 70.0)) && (y >= boxHeight*2-getS((float) 72.0)) && (y <= boxHeight*2-getS((float) 8.0))) return 3;
				}
			}
			
			// top on landscape screen (if showing start data)
			if (showStart && (canvasWidth > canvasHeight) && ((valueStartLeft.compareTo("") != 0) && (valueStartRight.compareTo("") != 0))) {
				// additional icons (right) 
				if (showWind) {
					// In landscape with both side start values present the wind and map squares
					// sit just above the start band, as in draw; with boxHeight 81 and scale 1
					// that is y 173 to 237.
					if ((x >= canvasWidth-getS((float) 70.0)) && (x <= canvasWidth-getS((float) 6.0)) && (y >= boxHeight*3 - getS((float) 70.0)) && (y <= boxHeight*3-getS((float) 6.0))) return 4;
				}
				// additional icons (left) 
				if (showMap && (x >= getS((float) 6.0)) && (x <= getS((float) 70.0)) && (y >= boxHeight*3 - getS((float) 70.0)) && (y <= boxHeight*3-getS((float) 6.0))) return 5;
			} else {
				// additional icons (right)
				if (showWind) {
					// Otherwise they sit in the bottom corners; with canvasHeight 320 and scale 1,
					// y runs from 250 to 314.
					if ((x >= canvasWidth-getS((float) 70.0)) && (x <= canvasWidth-getS((float) 6.0)) && (y >= canvasHeight-getS((float) 70.0)) && (y <= canvasHeight-getS((float) 6.0))) return 4;
				}
				// additional icons (left) 
				if (showMap && (x >= getS((float) 6.0)) && (x <= getS((float) 70.0)) && (y >= canvasHeight-getS((float) 70.0)) && (y <= canvasHeight-getS((float) 6.0))) return 5;
			}
			
			// Also returned for touches on squares that are hidden because their flag is off.
			return 0;
		}
	    
		/**
		 * Loads and scales the icon bitmaps and fills every colour for skin 0, 1 or 2, with any
		 * other value taking the last set; skins 0 and 2 share the same icon images. It then
		 * rebuilds every Paint, and their sizes go through getS, so setCanvasSize must run first,
		 * as draw does. It ends by requesting a background rebuild so the cached bitmap picks up
		 * the new colours.
		 */
		public void setCanvasSkin(int skin) {
			// setup resources
			if (skin == 0) {
				btnPin = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.black_start_pin), (int) getS((float) 64.0), (int) getS((float) 64.0), true);
				btnBoat = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.black_start_boat), (int) getS((float) 64.0), (int) getS((float) 64.0), true);
				btnTack = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.black_start_tack), (int) getS((float) 64.0), (int) getS((float) 64.0), true);
				btnWind = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.black_wind), (int) getS((float) 64.0), (int) getS((float) 64.0), true);
				btnMap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.black_map), (int) getS((float) 64.0), (int) getS((float) 64.0), true);

				colorWipe = Color.argb(255, 50, 50, 50);
				colorCourse = Color.argb(255, 50, 50, 50);
				colorCourseBorder = Color.argb(150, 30, 30, 30);
				colorBackground = Color.argb(255, 170, 170, 170);
				colorBorder = Color.argb(255, 30, 30, 30);
				colorText = Color.argb(255, 50, 50, 50);
				colorCompassBackground = Color.argb(255, 200, 200, 200);
				colorCompassBorder = Color.argb(255, 30, 30, 30);
				colorCompassText = Color.argb(255, 50, 50, 50);
				colorStartBackground = Color.argb(255, 50, 50, 50);
				colorStartText = Color.argb(255, 200, 200, 200);
				colorStartBorder = Color.argb(255, 200, 200, 200);
				colorStartLine = Color.argb(255, 200, 200, 200);
				colorMarkBorder = Color.argb(255, 30, 30, 30);
				colorMarkGate = Color.argb(255, 180, 180, 0);
				colorMarkLeft = Color.argb(255, 255, 0, 0);
				colorMarkRight = Color.argb(255, 0, 180, 0);
				colorMarkNext = Color.argb(255, 150, 150, 150);
				colorGraph = Color.argb(150,170, 170, 170);
				colorGraphRed = Color.argb(200, 123, 28, 25);
				colorGraphGreen = Color.argb(200, 25, 125, 25);
				colorGraphLight = Color.argb(100,170, 170, 170);
			} else if (skin == 1) {
				btnPin = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.night_start_pin), (int) getS((float) 64.0), (int) getS((float) 64.0), true);
				btnBoat = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.night_start_boat), (int) getS((float) 64.0), (int) getS((float) 64.0), true);
				btnTack = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.night_start_tack), (int) getS((float) 64.0), (int) getS((float) 64.0), true);
				btnWind = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.night_wind), (int) getS((float) 64.0), (int) getS((float) 64.0), true);
				btnMap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.night_map), (int) getS((float) 64.0), (int) getS((float) 64.0), true);
				
				colorWipe = Color.argb(255, 0, 0, 0);
				colorCourse = Color.argb(150, 150, 0, 0);
				colorCourseBorder = Color.argb(150, 150, 0, 0);
				colorBackground = Color.argb(255, 0, 0, 0);
				colorBorder = Color.argb(255, 150, 0, 0);
				colorText = Color.argb(255, 150, 0, 0);
				colorCompassBackground = Color.argb(255, 0, 0, 0);
				colorCompassBorder = Color.argb(255, 150, 0, 0);
				colorCompassText = Color.argb(255, 150, 0, 0);
				colorStartBackground = Color.argb(255, 0, 0, 0);
				colorStartText = Color.argb(255, 150, 0, 0);
				colorStartBorder = Color.argb(255, 150, 0, 0);
				colorStartLine = Color.argb(255, 150, 0, 0);
				colorMarkBorder = Color.argb(255, 0, 0, 0);
				colorMarkGate = Color.argb(255, 100, 100, 0);
				colorMarkLeft = Color.argb(255, 150, 0, 0);
				colorMarkRight = Color.argb(255, 0, 100, 0);
				colorMarkNext = Color.argb(255, 150, 0, 0);
				colorGraph = Color.argb(50, 255, 255, 255);
				colorGraphRed = Color.argb(50, 255, 0, 0);
				colorGraphGreen = Color.argb(50, 0, 200, 0);
				colorGraphLight = Color.argb(100, 200, 0, 0);
			} else if (skin == 2) {
				btnPin = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.black_start_pin), (int) getS((float) 64.0), (int) getS((float) 64.0), true);
				btnBoat = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.black_start_boat), (int) getS((float) 64.0), (int) getS((float) 64.0), true);
				btnTack = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.black_start_tack), (int) getS((float) 64.0), (int) getS((float) 64.0), true);
				btnWind = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.black_wind), (int) getS((float) 64.0), (int) getS((float) 64.0), true);
				btnMap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.black_map), (int) getS((float) 64.0), (int) getS((float) 64.0), true);

				colorWipe = Color.argb(255, 0, 0, 0);
				colorCourse = Color.argb(255, 255, 255, 255);
				colorCourseBorder = Color.argb(255, 255, 255, 255);
				colorBackground = Color.argb(255, 0, 0, 0);
				colorBorder = Color.argb(255, 255, 255, 255);
				colorText = Color.argb(255, 255, 255, 255);
				colorCompassBackground = Color.argb(255, 255, 255, 255);
				colorCompassBorder = Color.argb(255, 0, 0, 0);
				colorCompassText = Color.argb(255, 0, 0, 0);
				colorStartBackground = Color.argb(255, 0, 0, 0);
				colorStartText = Color.argb(255, 255, 255, 255);
				colorStartBorder = Color.argb(255, 255, 255, 255);
				colorStartLine = Color.argb(255, 255, 255, 255);
				colorMarkBorder = Color.argb(255, 0, 0, 0);
				colorMarkGate = Color.argb(255, 255, 255, 0);
				colorMarkLeft = Color.argb(255, 255, 0, 0);
				colorMarkRight = Color.argb(255, 0, 255, 0);
				colorMarkNext = Color.argb(255, 255, 255, 255);
				colorGraph = Color.argb(200, 255, 255, 255);
				colorGraphRed = Color.argb(200, 123, 28, 25);
				colorGraphGreen = Color.argb(200, 25, 125, 25);
				colorGraphLight = Color.argb(200,150, 150, 150);
			} else {
				btnPin = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.white_start_pin), (int) getS((float) 64.0), (int) getS((float) 64.0), true);
				btnBoat = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.white_start_boat), (int) getS((float) 64.0), (int) getS((float) 64.0), true);
				btnTack = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.white_start_tack), (int) getS((float) 64.0), (int) getS((float) 64.0), true);
				btnWind = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.white_wind), (int) getS((float) 64.0), (int) getS((float) 64.0), true);
				btnMap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.white_map), (int) getS((float) 64.0), (int) getS((float) 64.0), true);

				colorWipe = Color.argb(255, 255, 255, 255);
				colorCourse = Color.argb(255, 0, 0, 0);
				colorCourseBorder = Color.argb(255, 0, 0, 0);
				colorBackground = Color.argb(255, 255, 255, 255);
				colorBorder = Color.argb(255, 0, 0, 0);
				colorText = Color.argb(255, 0, 0, 0);
				colorCompassBackground = Color.argb(255, 0, 0, 0);
				colorCompassBorder = Color.argb(255, 0, 0, 0);
				colorCompassText = Color.argb(255, 255, 255, 255);
				colorStartBackground = Color.argb(255, 255, 255, 255);
				colorStartText = Color.argb(255, 0, 0, 0);
				colorStartBorder = Color.argb(255, 0, 0, 0);
				colorStartLine = Color.argb(255, 0, 0, 0);
				colorMarkBorder = Color.argb(255, 0, 0, 0);
				colorMarkGate = Color.argb(255, 255, 255, 100);
				colorMarkLeft = Color.argb(255, 255, 100, 100);
				colorMarkRight = Color.argb(255, 100, 255, 100);
				colorMarkNext = Color.argb(255, 255, 255, 255);
				colorGraph = Color.argb(255, 0, 0, 0);
				colorGraphRed = Color.argb(175, 250, 175, 175);
				colorGraphGreen = Color.argb(175, 195, 250, 195);
				colorGraphLight = Color.argb(80,0, 0, 0);
			}
	    	
			// grid paint styles (compass, start)
			cCompassBackground = new Paint();
			cCompassBackground.setAntiAlias(true);
			cCompassBackground.setColor(colorCompassBackground);
			
			cCompassBorder = new Paint();
			cCompassBorder.setAntiAlias(true);
			cCompassBorder.setColor(colorCompassBorder);

			cCompassText = new Paint();
			cCompassText.setAntiAlias(true);
			cCompassText.setColor(colorCompassText);
			cCompassText.setTextSize(getS((float) 14.0));
			
			cCompassTextSmall = new Paint();
			cCompassTextSmall.setAntiAlias(true);
			cCompassTextSmall.setColor(colorCompassText);
			cCompassTextSmall.setTextSize(getS((float) 8.0));
			
			cCompassLine = new Paint();
			cCompassLine.setAntiAlias(true);
			cCompassLine.setColor(colorCompassText);
			cCompassLine.setStrokeWidth(getS((float) 0.5));

			cCompassLineDouble = new Paint();
			cCompassLineDouble.setAntiAlias(true);
			cCompassLineDouble.setColor(colorCompassText);
			cCompassLineDouble.setStrokeWidth(getS((float) 1.0));

			// background paint styles
			cBackground = new Paint();
			cBackground.setAntiAlias(true);
			cBackground.setColor(colorBackground);
			cBackground.setStrokeWidth(getS((float) 1.0));
			
			cBorder = new Paint();
			cBorder.setAntiAlias(true);
			cBorder.setColor(colorBorder);
			cBorder.setStrokeWidth(getS((float) 1.0));
			
			// start paint styles
			cStartBackground = new Paint();
			cStartBackground.setAntiAlias(true);
			cStartBackground.setColor(colorStartBackground);

			cStartBorder = new Paint();
			cStartBorder.setAntiAlias(true);
			cStartBorder.setColor(colorStartBorder);
			cStartBorder.setStrokeWidth(getS((float) 1.0));
			
			cStartLine = new Paint();
			cStartLine.setAntiAlias(true);
			cStartLine.setColor(colorStartLine);
			cStartLine.setStrokeWidth(getS((float) 1.0));
			cStartLine.setStyle(Style.STROKE);

			cShiftRed = new Paint();
			cShiftRed.setAntiAlias(true);
			cShiftRed.setColor(colorGraphRed);
			cShiftRed.setStrokeWidth(getS((float) 3.0));

			cShiftGreen = new Paint();
			cShiftGreen.setAntiAlias(true);
			cShiftGreen.setColor(colorGraphGreen);
			cShiftGreen.setStrokeWidth(getS((float) 3.0));

			// course paint styles
			cCourseBar = new Paint();
			cCourseBar.setAntiAlias(true);
			cCourseBar.setColor(colorCourse);
			cCourseBar.setStrokeWidth(getS((float) 5.0));

			cCourseBorder = new Paint();
			cCourseBorder.setAntiAlias(true);
			cCourseBorder.setColor(colorCourseBorder);
			
			cButtonTextStartTitle = new Paint();
			cButtonTextStartTitle.setAntiAlias(true);
			cButtonTextStartTitle.setColor(colorStartText);
			cButtonTextStartTitle.setTextSize(getS((float) 16.0));
			cButtonTextStartTitle.setTextAlign(Align.CENTER);
			cButtonTextStartValue = new Paint();
			cButtonTextStartValue.setAntiAlias(true);
			cButtonTextStartValue.setColor(colorStartText);
			cButtonTextStartValue.setTextSize(getS((float) 48.0));
			cButtonTextStartValue.setTextAlign(Align.CENTER);
			
			// In portrait the start texts use canvasHeight/320 rather than drawingScale and the
			// title is left-aligned; for 320 by 480 the title becomes 24 and the value 63.
			if (canvasWidth < canvasHeight) {
				// portrait settings
				cButtonTextStartTitle.setTextAlign(Align.LEFT);
				cButtonTextStartTitle.setTextSize((float) 16.0 * canvasHeight / 320);
				cButtonTextStartValue.setTextSize((float) 42.0 * canvasHeight / 320);
			}

			cCenterTextTitle = new Paint();
			cCenterTextTitle.setAntiAlias(true);
			cCenterTextTitle.setColor(colorText);
			cCenterTextTitle.setTextSize(getS((float) 16.0));
			cCenterTextTitle.setTextAlign(Align.CENTER);

			cCenterTextValue = new Paint();
			cCenterTextValue.setAntiAlias(true);
			cCenterTextValue.setColor(colorText);
			cCenterTextValue.setTextSize(getS((float) 34.0));
			cCenterTextValue.setTextAlign(Align.CENTER);
			
			cRightTextTitle = new Paint();
			cRightTextTitle.setAntiAlias(true);
			cRightTextTitle.setColor(colorText);
			cRightTextTitle.setTextSize(getS((float) 28.0));
			cRightTextTitle.setTextAlign(Align.RIGHT);
			
			cLeftTextTitle = new Paint();
			cLeftTextTitle.setAntiAlias(true);
			cLeftTextTitle.setColor(colorText);
			cLeftTextTitle.setTextSize(getS((float) 28.0));
			cLeftTextTitle.setTextAlign(Align.LEFT);

			cRightLineValue = new Paint();
			cRightLineValue.setAntiAlias(true);
			cRightLineValue.setColor(colorStartBorder);
			cRightLineValue.setTextSize(getS((float) 28.0));
			cRightLineValue.setTextAlign(Align.RIGHT);

			cLeftLineValue = new Paint();
			cLeftLineValue.setAntiAlias(true);
			cLeftLineValue.setColor(colorStartBorder);
			cLeftLineValue.setTextSize(getS((float) 28.0));
			cLeftLineValue.setTextAlign(Align.LEFT);
			
			cMarkBorder = new Paint();
			cMarkBorder.setAntiAlias(true);
			cMarkBorder.setColor(colorMarkBorder);

			cMarkGate = new Paint();
			cMarkGate.setAntiAlias(true);
			cMarkGate.setColor(colorMarkGate);

			cMarkLeft = new Paint();
			cMarkLeft.setAntiAlias(true);
			cMarkLeft.setColor(colorMarkLeft);
			
			cMarkRight = new Paint();
			cMarkRight.setAntiAlias(true);
			cMarkRight.setColor(colorMarkRight);
			
			cMarkNext = new Paint();
			cMarkNext.setAntiAlias(true);
			cMarkNext.setColor(colorMarkNext);
			
			cBoat = new Paint(1);
			cBoat.setAntiAlias(true);
			cBoat.setColor(colorText);
			cBoat.setStyle(Style.FILL_AND_STROKE);

			cSolidLine = new Paint();
			cSolidLine.setAntiAlias(true);
			cSolidLine.setColor(colorText);
			cSolidLine.setStrokeWidth(getS((float) 1.0));
			cSolidLine.setStyle(Style.STROKE);

			cDotLine = new Paint();
			cDotLine.setAntiAlias(true);
			cDotLine.setColor(colorText);
			cDotLine.setStrokeWidth(getS((float) 1.0));
			// Dash lengths 3 on and 3 off are raw pixels and do not go through getS, unlike the
			// stroke width.
			cDotLine.setPathEffect(new DashPathEffect(new float[] {3, 3}, 1));
			cDotLine.setStyle(Style.STROKE);

			cLayLine = new Paint();
			cLayLine.setAntiAlias(true);
			cLayLine.setColor(colorText);
			cLayLine.setStrokeWidth(getS((float) 0.7));
			// Long 15-pixel dashes with 3-pixel gaps, also unscaled, tell lay lines apart from the
			// dotted lines.
			cLayLine.setPathEffect(new DashPathEffect(new float[] {15, 3}, 1));
			cLayLine.setStyle(Style.STROKE);
			
			// full screen background paint style
			cWipe = new Paint();
			cWipe.setAntiAlias(true);
			cWipe.setColor(colorWipe);
			
			// single colored border paint style
			cLine = new Paint();
			cLine.setAntiAlias(true);
			cLine.setColor(colorBorder);
			cLine.setStyle(Style.STROKE);
			cLine.setStrokeWidth(getS((float) 0.5));

			// graph paint style (bottom breeze bar)
			cGraph = new Paint();
			cGraph.setAntiAlias(true);
			cGraph.setColor(colorGraph);
			cGraph.setStyle(Style.STROKE);
			cGraph.setStrokeJoin(Paint.Join.ROUND);
			cGraph.setStrokeWidth(getS((float) 1.0));

			cGraphBorder = new Paint();
			cGraphBorder.setAntiAlias(true);
			cGraphBorder.setColor(colorCompassBorder);
			cGraphBorder.setStyle(Style.STROKE);
			cGraphBorder.setStrokeWidth(getS((float) 1.0));
			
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
			cGraphLight.setStrokeJoin(Paint.Join.ROUND);
			cGraphLight.setStrokeWidth(getS((float) 1.0));

			cGraphLeftText = new Paint();
			cGraphLeftText.setAntiAlias(true);
			cGraphLeftText.setColor(colorStartBorder);
			cGraphLeftText.setTextSize(getS((float) 14.0));
			cGraphLeftText.setTextAlign(Align.LEFT);
			
			cGraphRightText = new Paint();
			cGraphRightText.setAntiAlias(true);
			cGraphRightText.setColor(colorStartBorder);
			cGraphRightText.setTextSize(getS((float) 14.0));
			cGraphRightText.setTextAlign(Align.RIGHT);
			
			redrawRequired = true;
		}

		/**
		 * Paints the parts that do not change between frames into a screen-sized RGB_565 bitmap.
		 * Discs of radius 136, 135, 116 and 115 units, drawn largest first so each covers the
		 * previous, form the outer border, the card ring, the inner border and the inner disc.
		 * Fixed ticks every 30 degrees run from radius 106 to 115 inside the disc. The bitmap is
		 * drawn at the start of every draw and rebuilt only when redrawRequired is set.
		 */
		public void initBackground() {
			imgBackground = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(imgBackground);
			
			canvas.drawColor(colorWipe);
			canvas.drawCircle(getX((float) 0.0), getY((float)0.0), getS((float)136.0), cCompassBorder);
			canvas.drawCircle(getX((float) 0.0), getY((float)0.0), getS((float)135.0), cCompassBackground);
			canvas.drawCircle(getX((float) 0.0), getY((float)0.0), getS((float)116.0), cBorder);
			canvas.drawCircle(getX((float) 0.0), getY((float)0.0), getS((float)115.0), cBackground);
			float x, y;
			// Runs from -180 to 180 inclusive, 13 passes; the first and last fall on the same
			// tick.
			for (int a = -180; a <= 180; a += 30) {
				x = Formulas.cos(90 - a);
				y = Formulas.sin(90 - a);
				canvas.drawLine(getX((float) (106.0 * x)), getY((float) (106.0 * y)), getX((float) (115.0 * x)), getY((float) (115.0 * y)), cSolidLine);
			}
		}

		/**
		 * Paints one full frame in order: cached background, button squares, compass card and
		 * overlays, boat, text readouts, graph band, start boxes, then the wind and map squares.
		 * Later steps paint over earlier ones.
		 */
		private void draw(Canvas canvas) {
			// apply size and skin after a surface change
			if (surfaceChanged) {
				// Size must come before the skin, since setCanvasSkin scales bitmaps, text and
				// stroke widths with the drawingScale set here.
				setCanvasSize(canvas.getWidth(), canvas.getHeight());
				setCanvasSkin(defaultSkin);
				surfaceChanged = false;
			}

			// Checked after the skin block, so a skin change, which sets redrawRequired, rebuilds
			// the background in the same frame.
			if (redrawRequired) {
				initBackground();
				redrawRequired = false;
			}

			// The background bitmap covers the whole screen, so the wipe only shows if that bitmap
			// is smaller than the canvas.
			canvas.drawColor(colorWipe);
			canvas.drawBitmap(imgBackground, (float) 0.0, (float) 0.0, null);

			// buttons (pin/start & tacking)
			if (showButtons) {
				// Outline squares from 6 to 70 units with the icon drawn at the same corner; these
				// positions must match getButtonIndex.
				canvas.drawRect(getS((float) 6.0), getS((float) 6.0), getS((float) 70.0), getS((float) 70.0), cStartLine);
				canvas.drawBitmap(btnPin, getS((float) 6.0), getS((float) 6.0), new Paint());

				canvas.drawRect(canvasWidth-getS((float) 70.0), getS((float) 6.0), canvasWidth-getS((float) 6.0), getS((float) 70.0), cStartLine);
				canvas.drawBitmap(btnBoat, canvasWidth-getS((float) 70.0), getS((float) 6.0), new Paint());
				
				if (canvasWidth < canvasHeight) {
					canvas.drawRect(getS((float) 6.0), getS((float) 80.0), getS((float) 70.0), getS((float) 144.0), cStartLine);
					canvas.drawBitmap(btnTack, getS((float) 6.0), getS((float) 80.0), new Paint());
				} else {
					canvas.drawRect(getS((float) 6.0), boxHeight*2-getS((float) 72.0), getS((float) 70.0), boxHeight*2-getS((float) 8.0), cStartLine);
					canvas.drawBitmap(btnTack, getS((float) 6.0), boxHeight*2-getS((float) 72.0), new Paint());
				}
			}
			
			// The showExtras layout uses a plain card with start line marks; the other layout adds
			// the course sector check off, the polar curve and the tack lines.
			if (showExtras) {
				// draw simple top compass
				drawCompass(canvas, false);
				// draw start lines
				drawStartLines(canvas);
			} else {
				// draw compass & polar diagram
				drawCompass(canvas, true);
				drawPolar(canvas);
				drawTackLines(canvas);
			}

			// showExtras picks the small boat, and the blink phase together with blinkBoat picks
			// the hollow boat, giving four combinations.
			if (blink && blinkBoat) {
				if (showExtras) {
					drawBoat(canvas, true, true);
				} else {
					drawBoat(canvas, false, true);
				}
			} else {
				if (showExtras) {
					drawBoat(canvas, true, false);
				} else {
					drawBoat(canvas, false, false);
				}
			}
			
			// Each blink flag hides its text while blink is false, so with the 500 ms timer the
			// text shows for half of each second.
			if (blinkTop) {
				if (blink) {
					drawText(canvas, valueTop, getX((float) 0.0), getY((float)-80.0), cCenterTextValue);
					drawText(canvas, titleTop, getX((float) 0.0), getY((float)-50.0), cCenterTextTitle);
				}
			} else {
				drawText(canvas, valueTop, getX((float) 0.0), getY((float)-80.0), cCenterTextValue);
				drawText(canvas, titleTop, getX((float) 0.0), getY((float)-50.0), cCenterTextTitle);
			}

			if (blinkLeft) {
				if (blink) {
					drawText(canvas, valueLeft, getX((float) -100.0), getY((float)-22.0), cLeftTextTitle);
				}
			} else {
				drawText(canvas, valueLeft, getX((float) -100.0), getY((float)-22.0), cLeftTextTitle);
			}

			if (blinkRight) {
				if (blink) {
					drawText(canvas, valueRight, getX((float) 100.0), getY((float)-22.0), cRightTextTitle);
				}
			} else {
				drawText(canvas, valueRight, getX((float) 100.0), getY((float)-22.0), cRightTextTitle);
			}

			// The graph band occupies the bottom quarter of the screen, from 3 * boxHeight down to
			// 4 * boxHeight.
			if ((graphBottom != null) || (extraBottom != null)) {
				drawGraph(canvas, 3 * boxHeight, boxHeight, graphBottom, extraBottom);
			}

			// Portrait stacks the start values in bands, while landscape places three columns in
			// the bottom band.
			if (showStart) {
				if (canvasWidth < canvasHeight) {
					// With both side values empty, a single bottom band shows only the centre
					// title and value.
					if ((valueStartLeft.compareTo("") == 0) && (valueStartRight.compareTo("") == 0)) {
						RectF background = new RectF(0, (int)(3 * boxHeight), canvasWidth, (int)(4 * boxHeight));
						canvas.drawRect(background, cStartBackground);
						canvas.drawLine(0, 3 * boxHeight, canvasWidth, 3 * boxHeight, cStartBorder);

						drawText(canvas, titleStartCenter, getS((float) 5.0), (3 * boxHeight) + getS((float) 12.0), cButtonTextStartTitle);
						drawText(canvas, valueStartCenter, canvasWidth / 2, (float) (3.5 * boxHeight), cButtonTextStartValue);
					} else {
						// Otherwise two bands are filled: the lower holds the left title and
						// value, the upper holds the right title and value, with valueStartCenter
						// drawn centred at 20 units from each edge of the upper band.
						RectF background = new RectF(0, (int)(2*boxHeight), canvasWidth, (int)(4*boxHeight));
						canvas.drawRect(background, cStartBackground);
						canvas.drawLine(0, 2 * boxHeight, canvasWidth, 2 * boxHeight, cStartBorder);
						canvas.drawLine(0, 3 * boxHeight, canvasWidth, 3 * boxHeight, cStartBorder);

						drawText(canvas, titleStartLeft, getS((float) 5.0), (3 * boxHeight) + getS((float) 12.0), cButtonTextStartTitle);
						drawText(canvas, valueStartLeft, canvasWidth / 2, (float) (3.5 * boxHeight), cButtonTextStartValue);
						drawText(canvas, valueStartCenter, getS((float) 20.0), (float) (2.5 * boxHeight), cButtonTextStartValue);
						drawText(canvas, valueStartCenter, canvasWidth - getS((float) 20.0), (float) (2.5 * boxHeight), cButtonTextStartValue);
						drawText(canvas, titleStartRight, getS((float) 5.0), (2 * boxHeight) + getS((float) 12.0), cButtonTextStartTitle);
						drawText(canvas, valueStartRight, canvasWidth / 2, (float) (2.5 * boxHeight), cButtonTextStartValue);
					} 
				} else {
					// Columns are centred at a quarter, half and three quarters of the width; for
					// width 480 that is x 120, 240 and 360.
					RectF background = new RectF(0, (int)(3*boxHeight), canvasWidth, (int)(4*boxHeight));
					canvas.drawRect(background, cStartBackground);
					canvas.drawLine(0, 3 * boxHeight, canvasWidth, 3 * boxHeight, cStartBorder);

					drawText(canvas, titleStartLeft, canvasWidth / 4, (3 * boxHeight) + getS((float) 12.0), cButtonTextStartTitle);
					drawText(canvas, valueStartLeft, canvasWidth / 4, (float) (3.5 * boxHeight), cButtonTextStartValue);
					drawText(canvas, titleStartCenter, canvasWidth / 2, (3 * boxHeight) + getS((float) 12.0), cButtonTextStartTitle);
					drawText(canvas, valueStartCenter, canvasWidth / 2, (float) (3.5 * boxHeight), cButtonTextStartValue);
					drawText(canvas, titleStartRight, canvasWidth / 4 * 3, (3 * boxHeight) + getS((float) 12.0), cButtonTextStartTitle);
					drawText(canvas, valueStartRight, canvasWidth / 4 * 3, (float) (3.5 * boxHeight), cButtonTextStartValue);
				}
			}

			// top on landscape screen (if showing start data)
			if (showStart && (canvasWidth > canvasHeight) && ((valueStartLeft.compareTo("") != 0) && (valueStartRight.compareTo("") != 0))) {
				// additional icons (left) above the start box
				if (showMap) {
					// Same condition as in getButtonIndex, so the squares drawn here and the touch
					// areas stay at the same place.
					canvas.drawRect(getS((float) 6.0), boxHeight*3 - getS((float) 70.0), getS((float) 70.0), boxHeight*3-getS((float) 6.0), cStartLine);
					canvas.drawBitmap(btnMap, getS((float) 6.0), boxHeight*3 - getS((float) 70.0), null);
				}
				// additional icons (right) above the start box
				if (showWind) {
					canvas.drawRect(canvasWidth-getS((float) 70.0), boxHeight*3 - getS((float) 70.0), canvasWidth-getS((float) 6.0), boxHeight*3-getS((float) 6.0), cStartLine);
					canvas.drawBitmap(btnWind, canvasWidth-getS((float) 70.0), boxHeight*3 - getS((float) 70.0), null);
				} 
			} else {
				// additional icons (left) on bottom line
				if (showMap) {
					canvas.drawRect(getS((float) 6.0), canvasHeight - getS((float) 70.0), getS((float) 70.0), canvasHeight-getS((float) 6.0), cStartLine);
					canvas.drawBitmap(btnMap, getS((float) 6.0), canvasHeight - getS((float) 70.0), null);
				}
				// additional icons (right) on bottom line
				if (showWind) {
					canvas.drawRect(canvasWidth-getS((float) 70.0), canvasHeight - getS((float) 70.0), canvasWidth-getS((float) 6.0), canvasHeight-getS((float) 6.0), cStartLine);
					canvas.drawBitmap(btnWind, canvasWidth-getS((float) 70.0), canvasHeight - getS((float) 70.0), null);
				} 
			}
			
		}
		
		/**
		 * Draws one or two GraphData paths across a band of the given top and height, with tick
		 * marks along the bottom edge. Each path is copied before it is transformed, so the stored
		 * paths stay in their own units.
		 */
		private void drawGraph(Canvas canvas, float top, float height, GraphData graphdata, GraphData extradata) {
			if (graphdata != null) {
				if (!graphdata.path.isEmpty()) {
					Path path = new Path(graphdata.path);
					Matrix matrix = new Matrix();
					// x is stretched so that length samples span the full width, and y so that
					// plus or minus scale reaches half the band height; for width 480, length 120,
					// height 81 and scale 5 the factors are 4 and 8.1.
					matrix.setScale((float)canvasWidth/graphdata.length, height/(graphdata.scale*2), 0, 0);
					path.transform(matrix);
					// Moves the zero line to the middle of the band.
					matrix.setTranslate(0, (height/2) + top);
					path.transform(matrix);

					// The area enclosed by the path is split at the midline: the part inside the
					// upper half is filled with cGraphGreen, the part inside the lower half with
					// cGraphRed, and the line itself is stroked over both.
					Region top_clip = new Region();
					top_clip.set(0, (int)top, canvasWidth, (int)((height/2) + top));
					Region top_region = new Region();
					top_region.setPath(path, top_clip);
					top_clip.op(top_region, Region.Op.UNION);
					Path top_path = top_region.getBoundaryPath();

					Region bot_clip = new Region();
					bot_clip.set(0, (int)((height/2) + top), canvasWidth, (int)(top + height));
					Region bot_region = new Region();
					bot_region.setPath(path, bot_clip);
					bot_clip.op(bot_region, Region.Op.UNION);
					Path bot_path = bot_region.getBoundaryPath();

					canvas.drawPath(top_path, cGraphGreen);
					canvas.drawPath(bot_path, cGraphRed);
					canvas.drawPath(path, cGraph);
				}
				// time scale draw
				float steps = graphdata.length * graphdata.step / 60.0F;
				if (steps > 10) steps = graphdata.length * graphdata.step / 600.0F;
				for (int index = 1; index < steps; index++) {
					// Ticks are counted in from the right edge; starting the index at 1 leaves no
					// tick on the edge itself.
					int x = (int)(canvasWidth - (canvasWidth * index / steps));
					canvas.drawLine(x, top + height - getS((float) 10.0), x, top + height, cGraph);
				}
			}

			if (extradata != null) {
				if (!extradata.path.isEmpty()) {
					if (graphdata != null) {
						// scaled to share the area with the graph
						Path path = new Path(extradata.path);
						Matrix matrix = new Matrix();
						// scale * 8 keeps this curve to plus or minus height/8 so it sits inside
						// the main graph's range; drawn alone, scale * 3 lets it reach plus or
						// minus height/3.
						matrix.setScale((float)canvasWidth/extradata.length, height/(extradata.scale*8), 0, 0);
						path.transform(matrix);
						matrix.setTranslate(0, (height/2) + top);
						path.transform(matrix);

						canvas.drawPath(path, cGraphLight);
					} else {
						// scaled alone (no graph)
						Path path = new Path(extradata.path);
						Matrix matrix = new Matrix();
						matrix.setScale((float)canvasWidth/extradata.length, height/(extradata.scale*3), 0, 0);
						path.transform(matrix);
						matrix.setTranslate(0, (height/2) + top);
						path.transform(matrix);

						canvas.drawPath(path, cGraphLight);
					}
				}
				// Ticks are added here only without a main graph, so the band never gets two sets.
				if (graphdata == null) {
					// time scale draw
					float steps = extradata.length * extradata.step / 60.0F;
					if (steps > 10) steps = extradata.length * extradata.step / 600.0F;
					for (int index = 1; index < steps; index++) {
						int x = (int)(canvasWidth - (canvasWidth * index / steps));
						canvas.drawLine(x, top + height - getS((float) 10.0), x, top + height, cGraph);
					}
				}
			}
		}

		/**
		 * Draws the rotating card and everything tied to it: the optional top line with
		 * favoriteValue, the graduations and letters, the coloured course sector, the mark dots
		 * and the readout below the centre. showextras enables the sector and is passed from draw
		 * as the showExtras field.
		 */
		public void drawCompass(Canvas canvas, boolean showextras) {
			// The card turns against the heading; course 30 gives 330, so north appears 30 degrees
			// left of the top.
			int rotation = 360 - course;
			
			if (showLine) {
				canvas.drawLine(getS((float) 74.0), getS((float) 42.0), canvasWidth - getS((float) 74.0), getS((float) 42.0), cStartLine);
				if (favoriteDistance < 0) {
					drawText(canvas, favoriteValue, getS((float) 80.0), getS((float) 20.0), cLeftLineValue);
				} else if (favoriteDistance >= 0) {
					drawText(canvas, favoriteValue, canvasWidth - getS((float) 80.0), getS((float) 20.0), cRightLineValue);
				}
			}
			
			drawGrid(canvas, rotation, courseDeclination);
			
			if (showextras && courseStable) {
				// dynamic initialization
				float radiusIn = (float) 116.0;
				float radiusOut = (float) 135.5;

				// Subtracting 90 turns an angle measured from the top of the screen into the angle
				// arcTo uses, where 0 points right and angles grow clockwise on the y-down canvas.
				float sx = Formulas.cos(courseMid - 90);		// middle line
				float sy = Formulas.sin(courseMid - 90);
				float fgx = Formulas.cos(courseMid + courseGreenScale - 90);
				float fgy = Formulas.sin(courseMid + courseGreenScale - 90);
				float frx = Formulas.cos(courseMid - courseRedScale - 90);
				float fry = Formulas.sin(courseMid - courseRedScale - 90);
				
				RectF rectOut = new RectF(getX(-radiusOut), getY(-radiusOut), getX(radiusOut), getY(radiusOut));
				RectF rectIn = new RectF(getX(-radiusIn), getY(-radiusIn), getX(radiusIn), getY(radiusIn));
				
				// Ring segment from courseMid clockwise by courseGreenScale degrees: out along the
				// midline, along the outer arc, in at the far end, then back along the inner arc.
				if (courseGreenScale >= 1) {
					Path green = new Path();
					
					green.moveTo(getX(radiusIn * sx), getY(radiusIn * sy));
					green.lineTo(getX(radiusOut * sx), getY(radiusOut * sy));
					green.arcTo(rectOut, courseMid - 90, courseGreenScale);
					green.lineTo(getX(radiusIn * fgx), getY(radiusIn * fgy));
					green.arcTo(rectIn, courseMid + courseGreenScale - 90, -courseGreenScale);
					green.lineTo(getX(radiusIn * sx), getY(radiusIn * sy));
					
					canvas.drawPath(green, cGraphGreen);
				}
				
				// Mirror of the green segment, sweeping counter-clockwise by courseRedScale
				// degrees from the same midline.
				if (courseRedScale >= 1) {
					Path red = new Path();
					
					red.moveTo(getX(radiusIn * sx), getY(radiusIn * sy));
					red.lineTo(getX(radiusOut * sx), getY(radiusOut * sy));
					red.arcTo(rectOut, courseMid - 90, -courseRedScale);
					red.lineTo(getX(radiusIn * frx), getY(radiusIn * fry));
					red.arcTo(rectIn, courseMid - courseRedScale - 90, courseRedScale);
					red.lineTo(getX(radiusIn * sx), getY(radiusIn * sy));

					canvas.drawPath(red, cGraphRed);
				}

				// Dividers at the middle and at both sector ends are drawn even when a half has
				// been hidden.
				canvas.drawLine(getX(radiusIn * sx), getY(radiusIn * sy), getX(radiusOut * sx), getY(radiusOut * sy), cGraphBorder);
				canvas.drawLine(getX(radiusIn * fgx), getY(radiusIn * fgy), getX(radiusOut * fgx), getY(radiusOut * fgy), cGraphBorder);
				canvas.drawLine(getX(radiusIn * frx), getY(radiusIn * fry), getX(radiusOut * frx), getY(radiusOut * fry), cGraphBorder);
			}
			
			// A blinking next mark uses the large dot and shows only during the blink phase;
			// otherwise the small dot is drawn all the time.
			if (showNextMark) {
				if (blinkNextMark) {
					if (blink) {
						drawMark(canvas, nextMarkBearing, cMarkBorder, cMarkNext);					
					}
				} else {
					drawMarkSmall(canvas, nextMarkBearing, cMarkBorder, cMarkNext);					
				}
			}

			// When both are shown they take the gate colour, while a single mark keeps its own
			// left or right colour.
			if (showLeftMark && showRightMark) {
				drawMark(canvas, leftMarkBearing, cMarkBorder, cMarkGate);					
				drawMark(canvas, rightMarkBearing, cMarkBorder, cMarkGate);					
			} else if (showLeftMark) {
				drawMark(canvas, leftMarkBearing, cMarkBorder, cMarkLeft);					
			} else if (showRightMark) {
				drawMark(canvas, rightMarkBearing, cMarkBorder, cMarkRight);					
			}
			
			// Follows the same blink pattern as the top readout in draw.
			if (blinkBottom) {
				if (blink) {
					drawText(canvas, titleBottom, canvasCenterX, canvasCenterY + getS((float) 40.0), cCenterTextTitle);
					drawText(canvas, valueBottom, canvasCenterX, canvasCenterY + getS((float) 70.0), cCenterTextValue);
				}				
			} else {
				drawText(canvas, titleBottom, canvasCenterX, canvasCenterY + getS((float) 40.0), cCenterTextTitle);
				drawText(canvas, valueBottom, canvasCenterX, canvasCenterY + getS((float) 70.0), cCenterTextValue);
			}
		}
	    
		/**
		 * Draws the boat as a triangle with its tip 45 units above the centre and its base 25
		 * units below. small shrinks it to 70 percent, moving the tip to 31.5 units, and empty
		 * fills it with the inner background colour so it looks hollow. The outline is always
		 * stroked.
		 */
		public void drawBoat(Canvas canvas, boolean small, boolean empty ) {
			float tx1 = -10;
			float ty1 = 25;
			float tx2 = 0;
			float ty2 = -45;
			float tx3 = 10;
			float ty3 = 25;
			
			if (small) {
				tx1 = tx1 * (float)0.7;
				ty1 = ty1 * (float)0.7;
				tx2 = tx2 * (float)0.7;
				ty2 = ty2 * (float)0.7;
				tx3 = tx3 * (float)0.7;
				ty3 = ty3 * (float)0.7;
			}
			
			p = new Path();
			// Even-odd fill on a single closed triangle fills the whole triangle.
			p.setFillType(FillType.EVEN_ODD);
			p.moveTo(getX(tx1), getY(ty1));
			p.lineTo(getX(tx2), getY(ty2));
			p.lineTo(getX(tx3), getY(ty3));
			p.lineTo(getX(tx1), getY(ty1));
			p.close();

			if (empty) {
				canvas.drawPath(p, cBackground);
			} else {
				canvas.drawPath(p, cBoat);
			}

			// boat outline
			canvas.drawLine(getX(tx1), getY(ty1), getX(tx2), getY(ty2), cSolidLine);
			canvas.drawLine(getX(tx2), getY(ty2), getX(tx3), getY(ty3), cSolidLine);
			canvas.drawLine(getX(tx3), getY(ty3), getX(tx1), getY(ty1), cSolidLine);
		}

		/**
		 * Draws lines from the boat outward to radius 115: the heading line, the lay lines, and
		 * wind lines that depend on whether true wind speed is 0. With wind present it also places
		 * the efficiency text and the wind bracket.
		 */
		public void drawTackLines(Canvas canvas) {
			// line forward
			if (courseStable) {
				canvas.drawLine(getX((float) 0.0), getY((float) 0.0), getX((float) (115.0 * Formulas.cos(-90))), getY((float) (115.0 * Formulas.sin(-90))), cSolidLine);
			} else {
				canvas.drawLine(getX((float) 0.0), getY((float) 0.0), getX((float) (115.0 * Formulas.cos(-90))), getY((float) (115.0 * Formulas.sin(-90))), cDotLine);
			}

			// laylines
			if (markLayline != 0) {
				// The lay line angle is measured clockwise from straight up, and the -90 converts
				// it to the Formulas and arcTo convention.
				canvas.drawLine(getX((float) 0.0), getY((float) 0.0), getX((float) (115.0 * Formulas.cos(markLayline - 90))), getY((float) (115.0 * Formulas.sin(markLayline - 90))), cLayLine);
			}
			if (courseLayline != 0) {
				canvas.drawLine(getX((float) 0.0), getY((float) 0.0), getX((float) (115.0 * Formulas.cos(courseLayline - 90))), getY((float) (115.0 * Formulas.sin(courseLayline - 90))), cLayLine);
			}

			// Without true wind, dotted lines mark plus and minus windAngle from the heading and
			// solid lines mark twice that angle, all fixed to the boat.
			if (trueWind.speed == 0) {
				canvas.drawLine(getX((float) 0.0), getY((float) 0.0), getX((float) (115.0 * Formulas.cos(windAngle - 90))), getY((float) (115.0 * Formulas.sin(windAngle - 90))), cDotLine);
				canvas.drawLine(getX((float) 0.0), getY((float) 0.0), getX((float) (115.0 * Formulas.cos(-90 - windAngle))), getY((float) (115.0 * Formulas.sin(-90 - windAngle))), cDotLine);
				
				canvas.drawLine(getX((float) 0.0), getY((float) 0.0), getX((float) (115.0 * Formulas.cos((windAngle * 2) - 90))), getY((float) (115.0 * Formulas.sin((windAngle * 2) - 90))), cSolidLine);
				canvas.drawLine(getX((float) 0.0), getY((float) 0.0), getX((float) (115.0 * Formulas.cos(-90 - (windAngle * 2)))), getY((float) (115.0 * Formulas.sin(-90 - (windAngle * 2)))), cSolidLine);
			}

			if (trueWind.speed != 0) {
				// Rounded difference between true wind direction and course. It turns the dotted
				// line across the centre and the two solid wind lines at windAngle either side of
				// it.
				int rotation = Math.round(trueWind.direction - course);
				
				// tack line
				canvas.drawLine(getX((float) (115.0 * Formulas.cos(rotation + 90))), getY((float) (115.0 * Formulas.sin(rotation + 90))), getX((float) (105.0 * Formulas.cos(rotation - 90))), getY((float) (105.0 * Formulas.sin(rotation - 90))), cDotLine);
				
				// wind tack lines
				canvas.drawLine(getX((float) 0.0), getY((float) 0.0), getX((float) (115.0 * Formulas.cos(windAngle - 90 + rotation))), getY((float) (115.0 * Formulas.sin(windAngle - 90 + rotation))), cSolidLine);
				canvas.drawLine(getX((float) 0.0), getY((float) 0.0), getX((float) (115.0 * Formulas.cos(0 - windAngle - 90 + rotation))), getY((float) (115.0 * Formulas.sin(0 - windAngle - 90 + rotation))), cSolidLine);

				// The efficiency text goes on the side away from the wind: rotation 45 puts it
				// left at -55 units, rotation 120 or -30 puts it right at 55, and -120 puts it
				// left.
				if (polar != null) {
					if (rotation > 0) {
						if (rotation < 90 ) {
							drawText(canvas, efficiency, getX((float) -55), getY((float) -20.0), cCenterTextValue);						
						} else {
							drawText(canvas, efficiency, getX((float) 55), getY((float) -20.0), cCenterTextValue);						
						}
					} else {
						if (rotation < -90 ) {
							drawText(canvas, efficiency, getX((float) -55), getY((float) -20.0), cCenterTextValue);						
						} else {
							drawText(canvas, efficiency, getX((float) 55), getY((float) -20.0), cCenterTextValue);						
						}
					}
				}
				
				// The bracket is an open stroked path: in along the red end, around the outer arc
				// by windRedScale + windGreenScale degrees, then back in at the green end, with a
				// tick at windMid.
				if (windGreenScale >= 1 && windRedScale >= 1) {
					int radiusIn = 94;
					int radiusOut = 104;
					float sx = Formulas.cos(windMid - 90);		// middle line
					float sy = Formulas.sin(windMid - 90);
					float fgx = Formulas.cos(windMid + windGreenScale - 90);
					float fgy = Formulas.sin(windMid + windGreenScale - 90);
					float frx = Formulas.cos(windMid - windRedScale - 90);
					float fry = Formulas.sin(windMid - windRedScale - 90);
					RectF rectOut = new RectF(getX((float)-radiusOut), getY((float)-radiusOut), getX((float)radiusOut), getY((float)radiusOut));
					Path path = new Path();
					
					path.moveTo(getX(radiusIn * frx), getY(radiusIn * fry));
					path.lineTo(getX(radiusOut * frx), getY(radiusOut * fry));
					path.arcTo(rectOut, windMid - windRedScale - 90, windRedScale + windGreenScale);
					path.lineTo(getX(radiusIn * fgx), getY(radiusIn * fgy));
					
					canvas.drawPath(path, cSolidLine);
					
					canvas.drawLine(getX(radiusIn * sx), getY(radiusIn * sy), getX(radiusOut * sx), getY(radiusOut * sy), cSolidLine);
				}
			}
		}

		/**
		 * Draws the moving graduations and letters of the card, turned by rotation plus
		 * declination. Minor ticks run every 5 degrees and major ticks every 30, both starting at
		 * radius 116; the four cardinal angles get letters instead of ticks.
		 */
		public void drawGrid(Canvas canvas, int rotation, int declination) {
			int a = 0;
			float x = 0;
			float y = 0;
			float dx = 0;
			float dy = 0;
			
			// The declination is folded into the rotation, so every tick and letter below is
			// offset by it.
			rotation += declination;
			
			// Minor ticks reach radius 125 and skip multiples of 30, which are left to the longer
			// ticks and the letters.
			for (a = 0; a < 360; a += 5) {
				if ((a !=0 ) && (a != 90) && (a != 180) && (a != 270)) {
					if ((a % 30) != 0) {
						x = Formulas.cos(a + rotation);
						y = Formulas.sin(a + rotation);
						canvas.drawLine(getX((float) (116.0 * x)), getY((float) (116.0 * y)), getX((float) (125.0 * x)), getY((float) (125.0 * y)), cCompassLine);
					}
				}
			}

			// Major ticks reach radius 128 with the thicker paint; the four cardinal angles are
			// skipped because they carry letters.
			for (a = 0; a < 360; a += 30) {
				if ((a !=0 ) && (a != 90) && (a != 180) && (a != 270)) {
					x = Formulas.cos(a + rotation);
					y = Formulas.sin(a + rotation);
					canvas.drawLine(getX((float) (116.0 * x)), getY((float) (116.0 * y)), getX((float) (128.0 * x)), getY((float) (128.0 * y)), cCompassLineDouble);
				}
			}


			// Each letter is laid along a short path that starts 2 or 3 degrees before its angle
			// at radius 120, so it turns with the card. Before rotation, 0 points right (E), 90
			// down (S), 180 left (W) and 270 up (N).
			a = 0;
			x = (float) (120.0 * Formulas.cos(a + rotation - 2));
			y = (float) (120.0 * Formulas.sin(a + rotation - 2));
			dx = (float) (120.0 * Formulas.sin(a - rotation)) + x;
			dy = (float) (120.0 * Formulas.cos(a - rotation)) + y;
			p = new Path();
			p.moveTo(getX(x), getY(y));
			p.lineTo(getX(dx), getY(dy));
			canvas.drawTextOnPath("E", p, 0, 0, cCompassText);
			
			
			a = 90;
			x = (float) (120.0 * Formulas.cos(a + rotation - 2));
			y = (float) (120.0 * Formulas.sin(a + rotation - 2));
			dx = (float) (120.0 * Formulas.sin(-a - rotation)) + x;
			dy = (float) (120.0 * Formulas.cos(-a - rotation)) + y;
			p = new Path();
			p.moveTo(getX(x), getY(y));
			p.lineTo(getX(dx), getY(dy));
			canvas.drawTextOnPath("S", p, 0, 0, cCompassText);

			a = 180;
			x = (float) (120.0 * Formulas.cos(a + rotation - 3));
			y = (float) (120.0 * Formulas.sin(a + rotation - 3));
			dx = (float) (120.0 * Formulas.sin(a - rotation)) + x;
			dy = (float) (120.0 * Formulas.cos(a - rotation)) + y;
			p = new Path();
			p.moveTo(getX(x), getY(y));
			p.lineTo(getX(dx), getY(dy));
			canvas.drawTextOnPath("W", p, 0, 0, cCompassText);

			a = 270;
			x = (float) (120.0 * Formulas.cos(a + rotation - 2));
			y = (float) (120.0 * Formulas.sin(a + rotation - 2));
			dx = (float) (120.0 * Formulas.sin(-a - rotation)) + x;
			dy = (float) (120.0 * Formulas.cos(-a - rotation)) + y;
			p = new Path();
			p.moveTo(getX(x), getY(y));
			p.lineTo(getX(dx), getY(dy));
			canvas.drawTextOnPath("N", p, 0, 0, cCompassText);
			
			// Drawn at radius 126 just past N in the small paint, and only when a declination is
			// applied.
			if ( declination != 0) {
				a = 270;
				x = (float) (126.0 * Formulas.cos(a + rotation + 3));
				y = (float) (126.0 * Formulas.sin(a + rotation + 3));
				dx = (float) (126.0 * Formulas.sin(-a - rotation)) + x;
				dy = (float) (126.0 * Formulas.cos(-a - rotation)) + y;
				p = new Path();
				p.moveTo(getX(x), getY(y));
				p.lineTo(getX(dx), getY(dy));
				canvas.drawTextOnPath("M", p, 0, 0, cCompassTextSmall);
			}
		}

		/**
		 * Plots the polar curve for the current true wind speed, turned to match the wind relative
		 * to the heading. It draws line segments every 5 degrees from 0 to 180 and mirrors each
		 * one to the other side.
		 */
		public void drawPolar(Canvas canvas) {
			if ((polar != null) && (trueWind.speed != 0)) {
				int step = 5;
				int rotation = Math.round(trueWind.direction - course);
				float max = (float) 0.0;

				// The peak is taken from samples at 0, 30, ..., 150 only, not from every 5-degree
				// step.
				for (int a = 0; a < 180; a += 30) {
					float value = polar.getValue(a, trueWind.speed);
					if (max < value) max = value;
				}
				
				for (int a = step; a <= 180; a += step) {
					// The sampled peak maps to radius 90; with max 8 each unit of value is 11.25
					// drawing units, so the peak stays inside the fixed ticks that start at 106.
					float scale = (float) 90.0 / max; /* 90 = size of compass available for drawing on precalculated background */
					float value1 = polar.getValue(a - step, trueWind.speed);
					float value2 = polar.getValue(a, trueWind.speed);
					
					float x1, y1, x2, y2;
					
					// One segment on the starboard side and its mirror at -a, each from a - step
					// to a.
					x1 = scale * value1 * Formulas.cos(a - 90 - step + rotation);
					y1 = scale * value1 * Formulas.sin(a - 90 - step + rotation);
					x2 = scale * value2 * Formulas.cos(a - 90 + rotation);
					y2 = scale * value2 * Formulas.sin(a - 90 + rotation);
					canvas.drawLine(getX(x1), getY(y1), getX(x2), getY(y2), cSolidLine);
					
					x1 = scale * value1 * Formulas.cos(0 - a - 90 + step + rotation);
					y1 = scale * value1 * Formulas.sin(0 - a - 90 + step + rotation);
					x2 = scale * value2 * Formulas.cos(0 - a - 90 + rotation);
					y2 = scale * value2 * Formulas.sin(0 - a - 90 + rotation);
					canvas.drawLine(getX(x1), getY(y1), getX(x2), getY(y2), cSolidLine);
				}
			}
		}

		/**
		 * Places a large dot for an absolute bearing on a circle of radius 146, outside the
		 * 136-unit border. The turn is wrapped into -180..180; bearing 10 with course 350 gives
		 * -340, then 20.
		 */
		public void drawMark(Canvas canvas, int bearing, Paint border, Paint background) {
			int turn = bearing - course;
			float x, y;
			
			if (turn < -180) {
				turn += 360;
			} else if (turn > 180) {
				turn -= 360;
			}
			
			x = (float)(146.0 * Formulas.cos(turn - 90));
			y = (float)(146.0 * Formulas.sin(turn - 90));

			canvas.drawCircle(getX(x), getY(y), getS((float)9.0), border);
			canvas.drawCircle(getX(x), getY(y), getS((float)8.0), background);
		}

		/**
		 * Same placement as drawMark with a 6-unit dot and a 5-unit fill instead of 9 and 8.
		 */
		public void drawMarkSmall(Canvas canvas, int bearing, Paint border, Paint background) {
			int turn = bearing - course;
			float x, y;
			
			if (turn < -180) {
				turn += 360;
			} else if (turn > 180) {
				turn -= 360;
			}
			
			x = (float)(146.0 * Formulas.cos(turn - 90));
			y = (float)(146.0 * Formulas.sin(turn - 90));

			canvas.drawCircle(getX(x), getY(y), getS((float)6.0), border);
			canvas.drawCircle(getX(x), getY(y), getS((float)5.0), background);
		}

		/**
		 * Two horizontal segments from 15 to 105 units either side of the centre, each with 5-unit
		 * end ticks.
		 */
		public void drawStartLines(Canvas canvas) {
			canvas.drawLine(getX((float)-15.0), getY((float)0.0), getX((float)-105.0), getY((float)0.0), cSolidLine);
			canvas.drawLine(getX((float)-15.0), getY((float)-5.0), getX((float)-15.0), getY((float)5.0), cSolidLine);
			canvas.drawLine(getX((float)-105.0), getY((float)-5.0), getX((float)-105.0), getY((float)5.0), cSolidLine);
			
			canvas.drawLine(getX((float)15.0), getY((float)0.0), getX((float)105.0), getY((float)0.0), cSolidLine);
			canvas.drawLine(getX((float)15.0), getY((float)-5.0), getX((float)15.0), getY((float)5.0), cSolidLine);
			canvas.drawLine(getX((float)105.0), getY((float)-5.0), getX((float)105.0), getY((float)5.0), cSolidLine);
		}

		/**
		 * Lays out a centre value 70 units above the middle, with left and right titles just
		 * either side of centre and message repeated on both sides at the midline.
		 */
		public void drawLines(Canvas canvas, String centerValue, String leftTitle, String rightTitle, String message) {
			drawText(canvas, centerValue, getX((float) 0), getY((float)-70.0), cCenterTextValue);

			drawText(canvas, leftTitle, getX((float)-15.0), getY((float)-30), cRightTextTitle);
			drawText(canvas, rightTitle, getX((float)15.0), getY((float)-30), cLeftTextTitle);
			drawText(canvas, message, getX((float)-15.0), getY((float)0), cRightTextTitle);
			drawText(canvas, message, getX((float)15.0), getY((float)0), cLeftTextTitle);
		}

		/**
		 * Uses half the height of the sample glyph bounds, measured over its first three
		 * characters, to push the baseline down, so y acts roughly as the vertical middle of the
		 * text.
		 */
		public void drawText(Canvas canvas, String text, float x, float y, Paint paint) {
			int yOffset;
			Rect bounds = new Rect();

			paint.getTextBounds("0(Xg", 0, 3, bounds);
			yOffset = bounds.bottom - bounds.top;
			yOffset = yOffset / 2;
			
			canvas.drawText(text, (int)x, (int)(y + yOffset), paint);
		}

		/**
		 * Sets the pixel size, the band height and the scale from drawing units to pixels.
		 * Landscape wider than 1.4:1 uses height/320, narrower landscape uses height/340, and
		 * portrait uses width/320. For example 480 by 320 gives 1.0, 400 by 320 about 0.94, and
		 * 320 by 480 gives 1.0 with boxHeight 121.
		 */
		public void setCanvasSize(int width, int height) {
			canvasWidth = width;
			canvasHeight = height;
			// The division is integer, so the fraction is dropped before Math.round; a height of
			// 322 still gives 81.
			boxHeight = (float) (Math.round(canvasHeight/4) + 1.0);
			
			if (canvasWidth > canvasHeight) {
				// for landscape scaling depends on the aspect ratio
				if ((float)canvasWidth / (float)canvasHeight > 1.4) {
					drawingScale = height / (float) 320;
				} else {
					drawingScale = height / (float) 340;
				}
			} else
				// for portrait scaling image is width / 320
				drawingScale = width / (float) 320;

			canvasCenterX = width / 2;
			canvasCenterY = height / 2;
		}

		/**
		 * Paints one frame if the thread is marked running and the surface is not being created.
		 * It locks the whole canvas and draws while holding the holder's lock. It posts the result
		 * and sets updated on success. An invalid surface marks the thread stopped.
		 */
		public void update() {
			if (mRun && !mSurfaceHolder.isCreating()) {
				Canvas c = null;
				if (mSurfaceHolder.getSurface().isValid()) {
					try {
						c = mSurfaceHolder.lockCanvas(null);
						if (c != null) {
							// Holding this lock keeps setRunning from recycling the background
							// bitmap in the middle of a draw.
							synchronized (mSurfaceHolder) {
								draw(c);
							}
						}
					} catch(Exception e) {
						// If an exception reaches here, a locked canvas is released and c is
						// nulled, so the finally block does not post it again and `updated` stays
						// false.
						if (c != null) {
							mSurfaceHolder.unlockCanvasAndPost(c);
						}
						c = null;
						Log.e("compass update error", String.valueOf(e.getMessage()));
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

		/**
		 * Repeats update until one frame has been posted or the thread is stopped; after that the
		 * thread ends and later frames come from direct update calls.
		 */
		@Override
		public void run() {
			updated = false;

			while (!updated && mRun) {
				update();
			}
		}

		/**
		 * Stopping also recycles the cached background under the holder's lock. The next frame
		 * then needs redrawRequired set, as setResume and redraw do, for initBackground to rebuild
		 * it.
		 */
		public void setRunning(boolean run) {
			mRun = run;

			synchronized (mSurfaceHolder) {
				if ((run == false) && (imgBackground != null)) {
					imgBackground.recycle();
					imgBackground = null;
				}
			}
		}
    
		public boolean isRunning() {
			return mRun;
		}

		private void clearCanvas(Canvas canvas) {
			RectF rect = new RectF(0, 0, canvasWidth, canvasHeight);
			canvas.drawRect(rect, cWipe);
		}

		private float getX(float x) {
			return canvasCenterX + getS(x);
		}

		private float getY(float y) {
			return canvasCenterY + getS(y);
		}

		private float getS(float S) {
			return drawingScale * S;
		}
	}

	public CanvasThread getThread() {
		return thread;
	}

	/**
	 * Only raises the flag; draw reads the real width and height from the canvas itself.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceChanged = true;
	}

	/**
	 * Replaces a finished thread, then marks it running, starts it and paints one frame right away
	 * on this thread.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		if (thread.getState().compareTo(Thread.State.TERMINATED) == 0) {
			thread = new CanvasThread(holder);
		}
		
		thread.setRunning(true);
		thread.start();
		thread.update();
	}

	/**
	 * Marks the thread stopped so its loop ends, then blocks until it has finished, repeating the
	 * join whenever it is interrupted.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		thread.setRunning(false);
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
				// retry joining the drawing thread
			}
		}
	}

	/**
	 * Keeps the surface above the window and registers this view for surface callbacks; the
	 * drawing thread is created here but started only in surfaceCreated.
	 */
	public ViewCompass(Context context, AttributeSet attrs) {
		super(context, attrs);

		setZOrderOnTop(true);

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		thread = new CanvasThread(holder);
	}

	/**
	 * Takes effect at the next surface change, when draw calls setCanvasSkin with this value.
	 */
	public void setSkin(int skin) {
		defaultSkin = skin;
	}
	
	/**
	 * Passing null turns off the polar curve and the efficiency text.
	 */
	public void setPolar(Polar p) {
		polar = p;
	}
	
	/**
	 * Stops the blink timer and drops it, so setResume has to create a new one.
	 */
	public void setPause() {
		setZOrderMediaOverlay(false);

		updateTimer.cancel();
		updateTimer.purge();
		updateTimer = null;
	}

	/**
	 * Forces a background rebuild and an immediate frame, then starts a new timer that flips blink
	 * and repaints every 500 ms, beginning at once.
	 */
	public void setResume() {
		setZOrderMediaOverlay(true);

		redrawRequired = true;
		forceUpdate();
		
		if (updateTimer != null) {
			updateTimer.cancel();
		}
		updateTimer = new Timer();
		updateTimer.scheduleAtFixedRate(new UpdateTimerTask(), 0, 500);
	}

	/**
	 * Rebuilds the cached background and paints a frame on the caller's thread.
	 */
	public void redraw() {
		redrawRequired = true;
		forceUpdate();
	}
	
	/**
	 * Uses the current thread's size and flags, so it matches the layout of the last drawn frame.
	 */
	public int getButtonIndex(float x, float y) {
		return thread.getButtonIndex(x, y);
	}
	
	/**
	 * Draws on the caller's thread; it does nothing unless the thread is marked running.
	 */
	public void forceUpdate() {
		thread.update();
	}
}
