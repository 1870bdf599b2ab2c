/*
 * Main screen of a sailing race instrument app. It binds to RalreVoService, sends it requests
 * through a Messenger and gets ServiceData snapshots back in IncomingHandler, which redraws the
 * compass page, two gadget grids, a graph page and the footer. Which panes, the license web page
 * or the advertisement appear depends on orientation and on the premium, trial and simulator
 * flags. Those flags are set by a trial timestamp check, a billing inventory query or a purchase.
 * Gestures flip pages or step legs, and long presses open gadget pickers that write preferences,
 * which reloadSettings then pushes to the data, the pages and the service.
 */
package ralrevo.net;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talmetix.sdk.InkBookSDK;
import com.google.android.gms.common.GoogleApiAvailability;

import items.Formulas;
import items.GraphData;
import items.MarkItem;
import items.Polar;
import items.RouteItem;
import items.ServiceData;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import util.IabHelper;
import util.IabResult;
import util.Inventory;
import util.Purchase;

/**
 * Child dialogs report back through onActivityResult, keyed by the ACTIVITY_* request codes. State
 * survives recreation through onSaveInstanceState and the restore block in onCreate, which read
 * and write the same keys.
 */
public class RalreVo extends AppCompatActivity {

    /**
     * Set in the constructor, so getContext and the purchase listener's Post reach the most
     * recently constructed activity. Nothing here ever clears it, so it keeps pointing at that
     * instance after it finishes.
     */
    private static RalreVo instance;

    /**
     * Base for every server address built in this class. The license page, the advertisement, the
     * subscription post and the instant-tracking scripts each append a script name and, for pages,
     * a query string.
     */
    public static String TRACKING_URL = "http://api.tracking-host.example/v5/";

    // request codes of started activities
    private static int ACTIVITY_UPLOADER_LOGIN = 100;
    /**
     * Each code must stay distinct, because onActivityResult picks its branch only by comparing
     * requestCode with these values.
     */
    private static int ACTIVITY_UPLOADER_EVENTS = 150;
    private static int ACTIVITY_UPLOADER_REGISTER = 200;
    private static int ACTIVITY_STARTTACK = 300;
    private static int ACTIVITY_PINMARK = 400;
    private static int ACTIVITY_BOATMARK = 500;
    private static int ACTIVITY_LICENSE = 600;
    private static int ACTIVITY_WIND = 700;
    private static int ACTIVITY_CHARTS = 800;
    /**
     * Also handed to the billing helper when a purchase launches, so the billing result comes back
     * under this code and can be forwarded to the helper.
     */
    private static int ACTIVITY_BILLING = 1000;

    /**
     * Records itself as the static instance before any lifecycle callback runs, so static access
     * works from the moment of construction.
     */
    public RalreVo() {
        super();
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    // Private
    private int displayIndex = 1;   // start from the first screen (compass)

    /**
     * Sends requests to RalreVoService. It is null until onServiceConnected and again after
     * onServiceDisconnected, and doServiceMessage drops requests without error while it is null.
     */
    Messenger coreService = null;
    /**
     * Set as replyTo on every outgoing message, so the service's answers reach IncomingHandler on
     * the thread that created the activity, which is the main thread.
     */
    final Messenger coreMessenger = new Messenger(new IncomingHandler());

    /**
     * Cached in onCreate before any dialog or skin code reads strings or colors from it.
     */
    private Resources res;
    /**
     * Preference wrapper created in onCreate. It must exist before the restore, polar and
     * launch-count steps read it.
     */
    public Settings settings;

    /**
     * Latest snapshot from the service. IncomingHandler loads each incoming message's bundle into
     * it, and onSaveInstanceState saves it for recreation.
     */
    private ServiceData data = new ServiceData();

    // buttons and fields
    private Button btnMenu, btnScreen, btnStart, btnSync, btnHeading, btnUnlock;
    /**
     * Hold-to-unlock bar. UnlockTimerTask fills it and unlocks the screen at 100.
     */
    private ProgressBar progressUnlock;

    private TextView textStatus, textMark;
    /**
     * Status, race timer and instant-uploader indicators. They start disabled and are switched by
     * race and tracker state.
     */
    private StatusIcon iconStatus, iconTimer, iconInstant;

    // pages
    private View layoutFlipper;
    /**
     * Compass page. It also reports which of its button areas a point falls in, which the touch
     * listeners use.
     */
    private ViewManager screen1;
    /**
     * The two four-gadget grid pages. updateScreens fills their title, value, units, graph and
     * extra fields.
     */
    private ViewParameters screen2, screen3;
    private ViewGraph screen4;
    /**
     * license shows the premium page and exposes a JavaScript bridge. advertisement shows the ad
     * page and gets no bridge.
     */
    private WebView advertisement, license;
    /**
     * Used for a 50 ms pulse when a compass button or map area is tapped.
     */
    private Vibrator vibrator;

    /**
     * Written by the page touch listener: the down position at ACTION_DOWN and the distance from
     * it at each ACTION_MOVE. The long-click listener reads them later to tell a still press from
     * a drag.
     */
    private float touchHorizontalDownValue, touchVerticalDownValue, touchHorizontalMoveValue, touchVerticalMoveValue;
    /**
     * Grid cell of the last ACTION_DOWN: column 0 or 1, row 0 to 3. onOpenGadgetOptions uses it as
     * the gadget position.
     */
    private int touchHorizontalIndex, touchVerticalIndex;

    /**
     * trackerLaunched is set when the uploader login flow starts. trackerRunning is set only once
     * the events dialog succeeds. onUploaderStop clears both.
     */
    private boolean trackerLaunched = false;
    private boolean trackerRunning = false;
    /**
     * While set, the page listeners do nothing and the footer shows the unlock bar. It is cleared
     * by the unlock timer or by starting or stopping the simulator.
     */
    private boolean screenLocked = false;
    /**
     * Whether screen1 shows the map instead of the compass. It is saved so the map is shown again
     * after recreation.
     */
    private boolean screenMap = false;

    // license state
    boolean premium = false;
    /**
     * premium, trial and simulator are tested together almost everywhere. Any one of them unlocks
     * the grid pages, the lock item and the polar.
     */
    boolean trial = false;
    boolean simulator = false;
    boolean reviewed = false;
    long installed = 0;
    /**
     * Read from preferences in onCreate. launched counts earlier starts, so 0 marks the first
     * launch.
     */
    int launched = 0;

    private final Handler hideNavigationHandler = new Handler();
    /**
     * Applies sticky immersive full screen to the root layout. Because hideNavigation posts this
     * runnable, the flags are applied after the caller returns to the main looper.
     */
    private final Runnable hideNavigationRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            findViewById(R.id.layout).setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    /**
     * Called from onCreate, onResume, the back key, context menu close and taps on the root
     * layout. Taps and resumes re-apply the full-screen mode.
     */
    private void hideNavigation() {
        // Hide the system bar, and lock the tablet in this mode, so system bar does not return
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        hideNavigationHandler.post(hideNavigationRunnable);
    }

    /**
     * The order of steps matters here. settings must exist before the restore and polar blocks
     * read it. Views must be bound before listeners, setDisplay or the footer use them. License
     * flags restored from the bundle must be in place before the trial and payment checks decide
     * whether to run.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On an InkBook device premium is forced on, and the e-ink bar handling replaces the
        // immersive mode used elsewhere.
        if (InkBookSDK.isInkBook()) {
            premium = true;
            InkBookSDK.setRAPIDMode(this);
            hideNavigationInk();
        } else {
            hideNavigation();
        }

        // Start service
        if (!RalreVoService.isRunning()) {
            // The service is started only on a fresh launch, so recreation does not start it
            // again. Binding happens in either case while the service is not running.
            if (savedInstanceState == null) {
                Intent ralreVoService = new Intent(this, RalreVoService.class);
                startService(ralreVoService);
            }

            // onResume binds again regardless, so when the service is already running the
            // connection is made there instead.
            doBindService();
        }

        // Load values from settings
        res = getResources();
        settings = new Settings(this);

        // Set different layout for different orientation
        if (getResources().getConfiguration().orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            // Portrait loads the main layout and any other orientation loads main_horizontal.
            // setDisplay, flipNext, flipPrevious and prepareFooter repeat this same test to choose
            // their page rules.
            setContentView(R.layout.main);
        } else {
            setContentView(R.layout.main_horizontal);
        }
        // A tap on the empty root layout re-applies immersive mode. InkBook is excluded because it
        // manages its bars with hideNavigationInk and showNavigationInk.
        findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!InkBookSDK.isInkBook()) {
                    hideNavigation();
                }
            }
        });


        btnMenu = findViewById(R.id.btnMenu);
        btnScreen = findViewById(R.id.btnScreen);
        btnStart = findViewById(R.id.btnStart);
        btnSync = findViewById(R.id.btnSync);
        btnHeading = findViewById(R.id.btnHeading);
        btnUnlock = findViewById(R.id.btnUnlock);
        progressUnlock = findViewById(R.id.progressUnlock);
        textStatus = findViewById(R.id.text_status);
        textMark = findViewById(R.id.text_mark);
        iconStatus = findViewById(R.id.icon_status);
        iconStatus.disable();
        iconTimer = findViewById(R.id.icon_timer);
        iconTimer.disable();
        // data is still a fresh ServiceData here, so the timer icon follows its initial racing
        // flag until the first service message.
        if (data.racing) iconTimer.enable();
        iconInstant = findViewById(R.id.icon_instant);
        iconInstant.disable();
        layoutFlipper = findViewById(R.id.flipper);
        screen1 = findViewById(R.id.screen1);
        // Must run before the touch listeners and setBundle below use screen1.
        screen1.init();
        screen2 = findViewById(R.id.screen2);
        screen3 = findViewById(R.id.screen3);
        screen4 = findViewById(R.id.screen4);
        license = findViewById(R.id.license);
        license.setBackgroundColor(Color.TRANSPARENT);
        license.getSettings().setJavaScriptEnabled(true);
        license.getSettings().setLoadsImagesAutomatically(true);
        license.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The license page runs JavaScript and gets WebAppInterface as window.App, so it can call
        // onPremium and onSimulator.
        license.addJavascriptInterface(new WebAppInterface(this), "App");
        advertisement = findViewById(R.id.advertisement);
        advertisement.setBackgroundColor(Color.TRANSPARENT);

        // Listener

        // horizontal swipe to swap screens, vertical swipe sends a command to the service
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // A locked screen does nothing here. Returning false always lets the view carry on
                // with its own handling, which is what allows the long-click listener to fire.
                if (!screenLocked) {

                    // autohide
                    if (InkBookSDK.isInkBook()) showNavigationInk();

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:

                            touchHorizontalDownValue = event.getX();
                            touchVerticalDownValue = event.getY();
                            touchHorizontalMoveValue = 0;
                            touchVerticalMoveValue = 0;

                            // Splits the view into 2 columns and 4 rows. Example: width 1080 gives
                            // 540 per column, so x=700 is column 1. Height 1920 gives 1920/4+1=481
                            // per row, so y=1000 is row 2. The +1 keeps the last pixel row inside
                            // row 3, since 1919/481 is 3.99.
                            touchHorizontalIndex = (int) Math.floor(event.getX() / (v.getWidth() / 2));
                            touchVerticalIndex = (int) Math.floor(event.getY() / (v.getHeight() / 4 + 1));

                            break;
                        case MotionEvent.ACTION_MOVE:
                            // determine, if it was just touch with small swipe, or scrolling
                            touchHorizontalMoveValue = Math.abs(touchHorizontalDownValue - event.getX());
                            // These hold the distance at the latest move event, not the largest
                            // distance reached during the gesture.
                            touchVerticalMoveValue = Math.abs(touchVerticalDownValue - event.getY());

                            break;
                        case MotionEvent.ACTION_UP:
                            float touchHorizontalUpValue = event.getX(), touchVerticalUpValue = event.getY();

                            // get screen sizes
                            Display display = getWindowManager().getDefaultDisplay();

                            // A swipe counts only when it covers more than half the display along
                            // one axis. Horizontal is tested first, so a long diagonal flips pages
                            // instead of changing legs. Dragging right (down x smaller than up x)
                            // goes to the previous page, and dragging left goes to the next.
                            if (Math.abs(touchHorizontalDownValue - touchHorizontalUpValue) > display.getWidth() / 2) {
                                if (touchHorizontalDownValue < touchHorizontalUpValue) flipPrevious();
                                if (touchHorizontalDownValue > touchHorizontalUpValue) flipNext();
                            } else if (Math.abs(touchVerticalDownValue - touchVerticalUpValue) > display.getHeight() / 2) {
                                // Dragging down asks the service for the next leg, and dragging up
                                // asks for the previous one.
                                if (touchVerticalDownValue < touchVerticalUpValue)
                                    doServiceMessage(RalreVoService.REQUEST_NEXTLEG, 0, null);
                                if (touchVerticalDownValue > touchVerticalUpValue)
                                    doServiceMessage(RalreVoService.REQUEST_PREVLEG, 0, null);
                            }

                            // do something on view
                            if (touchHorizontalMoveValue < 50 && touchVerticalMoveValue < 50) {
                                // A press counts as a tap only when its last recorded move stayed
                                // under 50 px on both axes; without any move both values are 0.
                                // Only screen1 reacts to taps, through the button area its view
                                // reports for the down position.
                                switch (v.getId()) {
                                    case R.id.screen1:
                                        int buttonIndex = screen1.getButtonIndex(touchHorizontalDownValue, touchVerticalDownValue);

                                        // Areas 1 and 2 open the left and right start-line mark
                                        // editors, 3 the prestart dialog and 4 the wind dialog.
                                        // Area 5 switches to the map on devices other than
                                        // InkBook.
                                        if (buttonIndex == 1) {
                                            vibrator.vibrate(50);
                                            onStartPin();
                                        } else if (buttonIndex == 2) {
                                            vibrator.vibrate(50);
                                            onStartBoat();
                                        } else if (buttonIndex == 3) {
                                            vibrator.vibrate(50);
                                            onStartTack();
                                        } else if (buttonIndex == 4) {
                                            vibrator.vibrate(50);
                                            onWind();
                                        } else if (buttonIndex == 5) {
                                            if (!InkBookSDK.isInkBook()) {
                                                vibrator.vibrate(50);

                                                // Stored in a field so the map is shown again after
                                                // recreation.
                                                screenMap = true;

                                                screen1.showMap();
                                            }
                                        }
                                        break;
                                }
                            }
                            break;
                    }
                }
                return false;
            }
        };
        // One listener serves all four pages. Only screen1 has a tap action, but every page needs
        // the touch positions that the long-click listener reads.
        screen1.setOnTouchListener(touchListener);
        screen2.setOnTouchListener(touchListener);
        screen3.setOnTouchListener(touchListener);
        screen4.setOnTouchListener(touchListener);

        // Attached to the countdown view. At ACTION_DOWN it claims the gesture only inside areas 5
        // and 6, so the matching ACTION_UP reaches it, and it leaves other touches to the view. On
        // release, area 5 returns to the compass. Area 6 opens chart management when no map ids
        // exist yet, and otherwise the chart list.
        View.OnTouchListener touchListeneronMap = new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!screenLocked) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            int buttonIndex = screen1.getButtonIndex(
                                    event.getX(), event.getY());

                            return (buttonIndex == 5) || (buttonIndex == 6);
                        case MotionEvent.ACTION_UP:
                            buttonIndex = screen1.getButtonIndex(event.getX(), event.getY());

                            if (buttonIndex == 5) {
                                vibrator.vibrate(50);
                                screenMap = false;
                                screen1.showCompass();
                            } else if (buttonIndex == 6) {
                                if (screen1.getMapIds().size() == 0)
                                    screen1.manageCharts();
                                else
                                    screen1.showCharts();
                            }

                            break;
                    }
                }
                return false;
            }

        };
        ViewCountdown btnCountdown = findViewById(R.id.viewCountdown);
        btnCountdown.setOnTouchListener(touchListeneronMap);

        // Opens the gadget picker for the cell recorded at the last ACTION_DOWN; a press that
        // moved 50 px or more counts as a drag and is ignored. Pages 2 to 4 need premium, trial or
        // simulator, and otherwise the license dialog opens. Returning true consumes the long
        // press.
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!screenLocked) {

                    // do something on view
                    if (touchHorizontalMoveValue < 50 && touchVerticalMoveValue < 50) {
                        // detect screen
                        switch (v.getId()) {
                            case R.id.screen1:
                                onOpenGadgetOptions(1, touchHorizontalIndex, touchVerticalIndex);
                                break;
                            case R.id.screen2:
                                if (premium || trial || simulator) {
                                    onOpenGadgetOptions(2, touchHorizontalIndex, touchVerticalIndex);
                                } else {
                                    onMenuLicense();
                                }
                                break;
                            case R.id.screen3:
                                if (premium || trial || simulator) {
                                    onOpenGadgetOptions(3, touchHorizontalIndex, touchVerticalIndex);
                                } else {
                                    onMenuLicense();
                                }
                                break;
                            case R.id.screen4:
                                if (premium || trial || simulator) {
                                    onOpenGadgetOptions(4, touchHorizontalIndex, touchVerticalIndex);
                                } else {
                                    onMenuLicense();
                                }
                                break;
                        }
                    }
                }
                return true;
            }
        };
        // Long presses depend on onTouch returning false, so that the view keeps processing the
        // press until its long-click timeout.
        screen1.setOnLongClickListener(longClickListener);
        screen2.setOnLongClickListener(longClickListener);
        screen3.setOnLongClickListener(longClickListener);
        screen4.setOnLongClickListener(longClickListener);

        // setup menus
        registerForContextMenu(layoutFlipper);
        // btnMenu and a long press on btnSync open these menus. onCreateContextMenu builds each
        // one according to the view passed in.
        registerForContextMenu(btnSync);

        // turn off label
        textMark.setText("");

        // Set Vibrator
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Must be set before the first tap, because the page listeners call vibrate without a null
        // check.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // menu
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same menu as the hardware menu key, which onPrepareOptionsMenu redirects here.
                openContextMenu(layoutFlipper);
            }
        });

        // screen
        btnScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always steps forward; backward flips need a swipe.
                flipNext();
            }
        });

        // Start
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // settings.countdown is in minutes and the service receives seconds as arg1.
                // Example: 5 becomes 300.
                onMenuStart(settings.countdown * 60);
            }
        });

        // Sync
        btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuSync();
            }
        });
        View.OnLongClickListener longSyncClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The sync menu offers whole-minute corrections, limited by the remaining
                // countdown in onCreateContextMenu.
                openContextMenu(btnSync);

                return true;
            }
        };
        btnSync.setOnLongClickListener(longSyncClickListener);

        // Store heading
        btnHeading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuHeading();
            }
        });

        // Unlock progresses while the button is held down
        btnUnlock.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Holding the button runs the unlock timer, and lifting it before the bar fills
                // resets it to zero.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    onUnlockStart();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    onUnlockCancel();
                }
                return false;
            }
        });

        // Fill Main View
        if (savedInstanceState != null) {
            // Load shapshot
            data.setBundle(savedInstanceState.getBundle("data"));

            // Restores what onSaveInstanceState stored, and the key strings must match those used
            // there. The license flags are restored before the polar, trial and payment steps
            // below read them.
            int flipper = savedInstanceState.getInt("PAGE_NUMBER");

            // trackers
            trackerLaunched = savedInstanceState.getBoolean("trackerLaunched");
            trackerRunning = savedInstanceState.getBoolean("trackerRunning");

            premium = savedInstanceState.getBoolean("premium");
            trial = savedInstanceState.getBoolean("trial");
            simulator = savedInstanceState.getBoolean("simulator");
            reviewed = savedInstanceState.getBoolean("reviewed");
            screenLocked = savedInstanceState.getBoolean("locked");
            screenMap = savedInstanceState.getBoolean("map");

            // The map-or-compass choice is applied later from screenMap, after the polar and
            // license have been set.
            screen1.setBundle(savedInstanceState.getBundle("screen1"));

            // onServiceConnected cannot have run yet at this point, because it is delivered later
            // on the main thread. The display request inside setDisplay is therefore dropped, but
            // the panes are still switched.
            setDisplay(flipper);
        }

        // Set small icon for instant uploader status
        if (trackerRunning) {
            // A restored running tracker keeps its indicator visible. Otherwise it stays hidden
            // until the service or the uploader flow turns it on.
            iconInstant.setVisibility(View.VISIBLE);
        } else {
            iconInstant.setVisibility(View.GONE);
        }

        // load polar data
        if (premium || trial || simulator) {
            // load existing data if not exist
            if (settings.polardata.compareTo("") == 0) {
                // An empty polardata string means no table is saved. Without a license the polar
                // stays null, so updateScreens records no polar samples.
                polar = null;
            } else {
                polar = new Polar(settings.polardata);
            }
        } else {
            polar = null;
        }

        // check locked
        screen1.setPolar(polar);

        // Until the trial check below runs, the grid pages see only premium, without trial or
        // simulator.
        screen2.setLicense(premium);
        screen3.setLicense(premium);
        screen4.setLicense(premium);

        // Restores the lock and map state so a rotated screen keeps what the user had.
        if (screenLocked)
            screen1.lockScreen();
        else
            screen1.unlockScreen();

        if (screenMap)
            screen1.showMap();
        else
            screen1.showCompass();

        // Sets the page indicator, the start, sync or heading button and the lock footer from the
        // state restored above.
        prepareFooter();

        // launch statistics
        launched = settings.getInt("launched");
        // reviewed and launched feed the review item in the page menu. installed is kept only in
        // the field.
        reviewed = settings.getBoolean("reviewed");
        installed = settings.getLong("installed");

        // Skipped when premium is already set by InkBook or restored from the bundle.
        if (!premium && !trial && !simulator) initTrialCheck();

        // First load ?
        if (savedInstanceState == null) {
            // Runs only on a fresh start, not on recreation.
            checkPermissions();

            // save on every launch
            SharedPreferences.Editor editor = settings.getEditor("");
            // launched holds the count before this start, so 0 means first launch: the install
            // time is stored and the wizard opens. Example: the third start reads 2 and writes 3.
            editor.putInt("launched", launched + 1);
            if (launched == 0) {
                editor.putLong("installed", new Date().getTime());
                installed = new Date().getTime();
            }
            // commit writes synchronously, so the count is on disk before the wizard starts.
            editor.commit();

            if (launched == 0) {
                // first launch wizard
                Intent wizard = new Intent(this, Wizard.class);
                startActivity(wizard);
            }

            // check if there any subscription license
            if (!premium) initPaymentCheck();

            // show screen one
            setDisplay(1);
        }
    }

    /**
     * Each resume rereads preferences, reruns the trial check through reloadSettings unless
     * premium, resumes the four pages and binds to the service again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // removed navigation
        hideNavigation();

        // Read settings from disk
        reloadSettings();

        screen1.setResume();
        screen2.setResume();
        screen3.setResume();
        screen4.setResume();

        doBindService();
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the pages pause, then REQUEST_UNREGISTER is sent and the service is
        // unbound.
        screen1.setPause();
        screen2.setPause();
        screen3.setPause();
        screen4.setPause();

        doUnbindService();

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the keys that onCreate reads back. A key added here needs a matching read in the
        // restore block.
        super.onSaveInstanceState(savedInstanceState);

        // get index of the page
        int flipper = getDisplayIndex();

        savedInstanceState.putBundle("data", data.getBundle());

        savedInstanceState.putInt("PAGE_NUMBER", flipper);
        savedInstanceState.putBoolean("trackerLaunched", trackerLaunched);
        savedInstanceState.putBoolean("trackerRunning", trackerRunning);

        savedInstanceState.putBoolean("premium", premium);
        savedInstanceState.putBoolean("trial", trial);
        savedInstanceState.putBoolean("simulator", simulator);
        savedInstanceState.putBoolean("reviewed", reviewed);
        savedInstanceState.putBoolean("locked", screenLocked);
        savedInstanceState.putBoolean("map", screenMap);

        // Only screen1 keeps state of its own. The other pages are rebuilt from settings and data.
        savedInstanceState.putBundle("screen1", screen1.getBundle());
    }

    /**
     * Builds a new Location on each call from the latest snapshot, with an empty provider name.
     * Only latitude, longitude and time are set.
     */
    public Location getLastLocation() {
        Location currentLocation = new Location("");
        currentLocation.setLatitude(data.latitude);
        currentLocation.setLongitude(data.longitude);
        currentLocation.setTime(data.time);
        return currentLocation;
    }

    public boolean getLocationStatus() {
        // Read from the same snapshot that IncomingHandler keeps updating.
        return data.locationStatus;
    }

    public float getMagneticDeclination() {
        return data.magneticDeclination;
    }

    /**
     * Sets trial from two preferences: a non-empty trial_key and trial_date in epoch seconds. The
     * trial holds only while that date is still ahead and fewer than 180 whole days away. Example:
     * 30 days ahead gives time_valid 30 and the trial on; 200 days ahead leaves it off and changes
     * nothing. A date already passed shows the expired message and resets trial_date to 0, so
     * later calls skip the check.
     */
    private void initTrialCheck() {
        // check TimeStamp
        Log.d("Trial", "Check start");
        boolean local_trial = false;
        if (settings.getString("trial_key").compareTo("") != 0) {
            long time_now = new Date().getTime() / 1000;
            long time_trial = settings.getLong("trial_date");
            if (time_trial > 0) {
                // check for time limits
                if (time_now < time_trial) {
                    // 180 days
                    int time_valid = (int) ((time_trial - time_now) / (60 * 60 * 24));
                    // Integer division drops part days, so 179.9 days left counts as 179.
                    if (time_valid < 180) {
                        Log.d("Trial", "ok");
                        local_trial = true;
                    }
                } else {
                    Log.d("Trial", "expired");
                    // show message that the trial expired
                    new DialogMessage(this, res.getString(R.string.trial_expired), res.getString(R.string.ok), res.getString(R.string.cancel), null) {
                        @Override
                        public void Callback(Bundle data) {

                        }
                    };

                    // reset timestamp
                    SharedPreferences.Editor editor = settings.getEditor("");
                    // Zero makes the time_trial > 0 test fail on later calls, so the expired
                    // message appears once.
                    editor.putLong("trial_date", 0);
                    editor.commit();
                }
            }
        }
        // Always overwritten, so a trial that expired since the last call turns off here.
        trial = local_trial;

        // Refreshes the grid license flags and the footer but not the visible panes. setDisplay
        // runs again on the next flip or billing result.
        screen2.setLicense(premium || trial || simulator);
        screen3.setLicense(premium || trial || simulator);
        screen4.setLicense(premium || trial || simulator);

        prepareFooter();
    }

    /**
     * Subscription Management
     */
    static final String PREMIUM_SUBSCRIBTION_OLD = "premium_subscribtion";
    /**
     * SKU names looked up in the billing inventory. The old subscription SKU is still honored when
     * the license SKU is missing, but new purchases only buy PREMIUM_LICENSE.
     */
    static final String PREMIUM_LICENSE = "premium_license";

    /**
     * Created by initPaymentCheck and onLicensePurchase. It is set to null after disposal in
     * onDestroy or after a failed purchase launch, and each billing callback returns early when it
     * finds null.
     */
    private IabHelper mHelper;

    /**
     * Works in two stages: an offline grace check from the stored timechecked, then an
     * asynchronous inventory query whose result lands in mGotInventoryListener. timechecked holds
     * a purchase time in ms, and fewer than 365 days since then turns premium on at once. Example:
     * a purchase 100 days ago gives days 100 and premium on, while a cleared value of 0 gives a
     * day count far above 365.
     */
    private void initPaymentCheck() {
        Log.d("Subscription", "initPaymentCheck");

        // check stored purchase timestamp
        boolean checked = premium || trial || simulator;
        if (!checked) {
            // check timestamp
            long timechecked = settings.getLong("timechecked");
            long timenow = (new Date()).getTime();
            long timediff = timenow - timechecked;
            int days = (int) (timediff / (1000L * 60 * 60 * 24));

            Log.d("Subscription", "check on init " + timechecked + "-" + timenow + "=" + timediff + " (" + days + "d)");

            // activate if checked within the last 365 days
            if (days < 365) {
                // setDisplay runs again so a page that was showing the license or advertisement
                // pane switches to the paid panes.
                Log.d("Subscription", "activate in init");
                premium = true;
                screen2.setLicense(premium);
                screen3.setLicense(premium);
                screen4.setLicense(premium);
                setDisplay(getDisplayIndex());
                prepareFooter();
            }
        }

        try {
            // The key comes from Formulas. Any exception from construction or setup is swallowed
            // below, leaving premium as the grace check set it.
            mHelper = new IabHelper(this, Formulas.getEncodedKey(Formulas.getDecodedKey()));
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    // Setup reports back asynchronously, and only a successful setup with a live
                    // helper goes on to query the inventory.
                    if (!result.isSuccess()) {
                        Log.d("Subscription", "!result.isSuccess()");
                    } else if (mHelper == null) {
                        Log.d("Subscription", "(mHelper == null)");
                    } else {
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    }
                }
            });
        } catch (Exception e) {
            Log.d("Subscription", "initPaymentCheck Exception");
        }
    }

    /**
     * When the query fails, premium depends on the same 365-day grace as in initPaymentCheck. When
     * it succeeds the store decides: the license purchase wins over the old subscription, either
     * one stores its purchase time as timechecked for later grace checks, and finding neither
     * clears timechecked and turns premium off. Only the success path refreshes the grid flags
     * with trial and simulator included.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("Subscription", "mGotInventoryListener");

            if (mHelper == null) {
                Log.d("Subscription", "(mHelper == null)");
            } else {
                // A failure never turns premium off; it can only turn it on through the grace
                // period.
                if (result.isFailure()) {
                    // check timestamp
                    long timechecked = settings.getLong("timechecked");
                    long timenow = (new Date()).getTime();
                    long timediff = timenow - timechecked;
                    int days = (int) (timediff / (1000L * 60 * 60 * 24));

                    Log.d("Subscription", "result.isFailure() " + timechecked + "-" + timenow + "=" + timediff + " (" + days + "d)");

                    // activate if checked within the last 365 days
                    if (days < 365) {
                        Log.d("Subscription", "activate");
                        premium = true;
                        screen2.setLicense(premium);
                        screen3.setLicense(premium);
                        screen4.setLicense(premium);
                        setDisplay(getDisplayIndex());
                        prepareFooter();
                    }
                } else {
                    // check both the license and the old subscription
                    Purchase itemsubscribtion = inventory.getPurchase(PREMIUM_SUBSCRIBTION_OLD);
                    Purchase itemlicense = inventory.getPurchase(PREMIUM_LICENSE);

                    // The stored purchase time restarts the offline grace window from that
                    // purchase.
                    if (itemlicense != null) {
                        Log.d("Subscription", "(premiumPurchase != null) time=" + itemlicense.getPurchaseTime());

                        // save purchase timestamp
                        SharedPreferences.Editor editor = settings.getEditor("");
                        editor.putLong("timechecked", itemlicense.getPurchaseTime());
                        editor.commit();

                        premium = true;
                    } else {
                        if (itemsubscribtion != null) {
                            Log.d("Subscription", "(premiumPurchase != null) time=" + itemsubscribtion.getPurchaseTime());

                            // save purchase timestamp
                            SharedPreferences.Editor editor = settings.getEditor("");
                            editor.putLong("timechecked", itemsubscribtion.getPurchaseTime());
                            editor.commit();
                            premium = true;
                        } else {
                            Log.d("Subscription", "(premiumPurchase == null)");

                            // reset purchase timestamp
                            SharedPreferences.Editor editor = settings.getEditor("");
                            // Zero makes the next offline grace check fail, so premium is not
                            // granted offline again.
                            editor.putLong("timechecked", 0);
                            editor.commit();
                            premium = false;
                        }
                    }
                    Log.d("Subscription", "check = " + premium);

                    // Unlike the failure branch, a revoked purchase turns the grid pages back off
                    // here unless trial or simulator holds.
                    screen2.setLicense(premium || trial || simulator);
                    screen3.setLicense(premium || trial || simulator);
                    screen4.setLicense(premium || trial || simulator);
                    setDisplay(getDisplayIndex());
                    prepareFooter();
                }
            }

        }
    };

    /**
     * Called by the helper after handleActivityResult receives the ACTIVITY_BILLING result.
     * Failures and other SKUs change nothing. A license purchase stores its time for the grace
     * check, posts the developer payload to the subscription script in the background and unlocks
     * premium at once.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;
            if (result.isFailure()) {
                // Oh noes!
            } else if (purchase.getSku().equals(PREMIUM_LICENSE)) {
                // store purchase timestamp
                SharedPreferences.Editor editor = settings.getEditor("");
                editor.putLong("timechecked", purchase.getPurchaseTime());
                editor.commit();

                // save the order on the server
                Post registration = new Post(instance, purchase.getDeveloperPayload(), TRACKING_URL + "subscription.php");
                // The payload is the username passed to launchSubscriptionPurchaseFlow, so the
                // server gets the account tied to the order.
                registration.execute();

                premium = true;
                screen2.setLicense(premium);
                screen3.setLicense(premium);
                screen4.setLicense(premium);
                setDisplay(getDisplayIndex());
                prepareFooter();
            }
        }
    };

    private Handler unlockHandler = new Handler();
    /**
     * Each tick adds 4 to the bar and reschedules itself 100 ms later. From 0 it reaches 100 after
     * 25 ticks and unlocks on the 26th, so the button must be held about 2.6 s.
     */
    private Runnable UnlockTimerTask = new Runnable() {
        @Override
        public void run() {
            int progress = progressUnlock.getProgress();
            if (progress < 100) {
                progressUnlock.setProgress(progress + 4);
                unlockHandler.postDelayed(UnlockTimerTask, 100);
            } else {
                unlockHandler.removeCallbacks(UnlockTimerTask);
                // Unlocking restores the normal screen1 controls and the regular footer through
                // prepareFooter.
                screenLocked = false;
                screen1.unlockScreen();
                prepareFooter();
            }
        }
    };

    public void onUnlockStart() {
        // Restarts from 0 on each press, so an interrupted hold earns nothing.
        progressUnlock.setProgress(0);
        unlockHandler.postDelayed(UnlockTimerTask, 100);
    }

    public void onUnlockCancel() {
        progressUnlock.setProgress(0);
        // removeCallbacks stops the pending tick, so the bar does not keep filling after release.
        unlockHandler.removeCallbacks(UnlockTimerTask);
    }

    /**
     * Messages
     */
    public ServiceData getServiceData() {
        // Returns the live snapshot itself, not a copy, so callers see later service updates.
        return data;
    }

    /**
     * Copies the latest snapshot into all four pages, after recording a polar sample when
     * recording is on. screen1 redraws itself. Screens 2 and 3 get title, number, units, graph and
     * extra for each of their four configured gadgets, and screen4 gets one title, value, graph
     * and extra. Screens 2 and 3 are redrawn here only when forced.
     */
    public void updateScreens(boolean forced) {
        // extract polar
        if (settings.polarrecord == 1 && polar != null) {
            // Recording needs settings.polarrecord 1, a polar and a moving boat. The angle is the
            // absolute rounded shift between boat direction and true wind direction. Example: a
            // shift of -42.6 rounds to -43 and becomes 43, so both tacks fill the same row.
            if (data.boat.speed > 0) {
                // get angle from rotation
                int absrotation = Math.abs(Math.round(Formulas.getShift(data.boat.direction, data.trueWind.direction)));

                polar.setValue(absrotation, data.trueWind.speed, data.boat.speed);
                // data.time is in ms, as getLastLocation passes it to Location.setTime, so the
                // table is written at most once per 10 s. polarupdatetimestamp starts at 0, so the
                // first sample is saved at once, and the service is then asked to reload settings
                // so it picks up the new polardata.
                if ((data.time - polarupdatetimestamp) > 10000) {
                    String polardata = polar.Print(settings.formatter);
                    // save it in the settings
                    SharedPreferences.Editor editor = settings.getEditor("");
                    editor.putString("polardata", polardata);
                    editor.commit();

                    polarupdatetimestamp = data.time;

                    // send to the core service too
                    doServiceMessage(RalreVoService.REQUEST_RELOADSETTINGS, 0, null);
                }
            }
        }

        // process visual output
        if (forced)
            screen1.forceUpdate();
        else
            screen1.update();

        // Each id in gadgets2 drives five lookups. The array needs at least four entries, because
        // indices 0 to 3 are read.
        screen2.title1 = data.getGadgetTitle(settings.gadgets2[0]);
        screen2.value1 = data.getGadgetNumber(settings.gadgets2[0]);
        screen2.units1 = data.getGadgetUnits(settings.gadgets2[0]);
        screen2.graph1 = getGadgetGraph(settings.gadgets2[0]);
        screen2.extra1 = getGadgetExtra(settings.gadgets2[0]);
        screen2.title2 = data.getGadgetTitle(settings.gadgets2[1]);
        screen2.value2 = data.getGadgetNumber(settings.gadgets2[1]);
        screen2.units2 = data.getGadgetUnits(settings.gadgets2[1]);
        screen2.graph2 = getGadgetGraph(settings.gadgets2[1]);
        screen2.extra2 = getGadgetExtra(settings.gadgets2[1]);
        screen2.title3 = data.getGadgetTitle(settings.gadgets2[2]);
        screen2.value3 = data.getGadgetNumber(settings.gadgets2[2]);
        screen2.units3 = data.getGadgetUnits(settings.gadgets2[2]);
        screen2.graph3 = getGadgetGraph(settings.gadgets2[2]);
        screen2.extra3 = getGadgetExtra(settings.gadgets2[2]);
        screen2.title4 = data.getGadgetTitle(settings.gadgets2[3]);
        screen2.value4 = data.getGadgetNumber(settings.gadgets2[3]);
        screen2.units4 = data.getGadgetUnits(settings.gadgets2[3]);
        screen2.graph4 = getGadgetGraph(settings.gadgets2[3]);
        screen2.extra4 = getGadgetExtra(settings.gadgets2[3]);
        // Without forcing, screens 2 and 3 only receive new field values here and are not redrawn
        // from this method.
        if (forced) screen2.forceUpdate();

        screen3.title1 = data.getGadgetTitle(settings.gadgets3[0]);
        screen3.value1 = data.getGadgetNumber(settings.gadgets3[0]);
        screen3.units1 = data.getGadgetUnits(settings.gadgets3[0]);
        screen3.graph1 = getGadgetGraph(settings.gadgets3[0]);
        screen3.extra1 = getGadgetExtra(settings.gadgets3[0]);
        screen3.title2 = data.getGadgetTitle(settings.gadgets3[1]);
        screen3.value2 = data.getGadgetNumber(settings.gadgets3[1]);
        screen3.units2 = data.getGadgetUnits(settings.gadgets3[1]);
        screen3.graph2 = getGadgetGraph(settings.gadgets3[1]);
        screen3.extra2 = getGadgetExtra(settings.gadgets3[1]);
        screen3.title3 = data.getGadgetTitle(settings.gadgets3[2]);
        screen3.value3 = data.getGadgetNumber(settings.gadgets3[2]);
        screen3.units3 = data.getGadgetUnits(settings.gadgets3[2]);
        screen3.graph3 = getGadgetGraph(settings.gadgets3[2]);
        screen3.extra3 = getGadgetExtra(settings.gadgets3[2]);
        screen3.title4 = data.getGadgetTitle(settings.gadgets3[3]);
        screen3.value4 = data.getGadgetNumber(settings.gadgets3[3]);
        screen3.units4 = data.getGadgetUnits(settings.gadgets3[3]);
        screen3.graph4 = getGadgetGraph(settings.gadgets3[3]);
        screen3.extra4 = getGadgetExtra(settings.gadgets3[3]);
        if (forced) screen3.forceUpdate();

        // The graph page shows one gadget, the first entry of gadgets4, and takes its full value
        // rather than a number.
        screen4.title = data.getGadgetTitle(settings.gadgets4[0]);
        screen4.value = data.getGadgetValue(settings.gadgets4[0]);
        screen4.graph = getGadgetGraph(settings.gadgets4[0]);
        screen4.extra = getGadgetExtra(settings.gadgets4[0]);
    }

    /**
     * Maps a gadget id to its history series in data. Heading and true wind direction over the
     * short or long window have a graph, and every other id gets null.
     */
    public GraphData getGadgetGraph(int gadget) {
        GraphData graph = null;
        switch (gadget) {
            case Settings.ID_HDG:
                graph = data.course_data_short; // short
                break;
            case Settings.ID_TWIND_SHORT:
                graph = data.twd_data_short; // short
                break;
            case Settings.ID_TWIND_LONG:
                graph = data.twd_data_long; // long
                break;
        }
        return graph;
    }

    /**
     * Second series drawn with a gadget: speed, current speed, or true wind speed for the matching
     * window; null otherwise. Wind gadgets therefore get direction as graph and speed as extra.
     */
    public GraphData getGadgetExtra(int gadget) {
        GraphData extra = null;
        switch (gadget) {
            case Settings.ID_SPD:
                extra = data.speed_data_short; // short
                break;
            case Settings.ID_CUR:
                extra = data.current_speed_data_short; // short
                break;
            case Settings.ID_TWIND_SHORT:
                extra = data.tws_data_short; // short
                break;
            case Settings.ID_TWIND_LONG:
                extra = data.tws_data_long; // long
                break;
        }
        return extra;
    }

    private int getDisplayIndex() {
        return displayIndex;
    }

    /**
     * Stores the page number, tells the service which page is visible and sets pane visibility by
     * orientation and license. Portrait licensed shows one of screen1 to screen4, with any number
     * above 3 meaning screen4. Portrait unlicensed shows the compass for 1, the license page for 2
     * and the advertisement above that. Landscape keeps screen1 beside a second pane: licensed 1
     * or 2 shows screen2, 3 screen3, higher screen4; unlicensed 1 or 2 the license page, higher
     * the advertisement.
     */
    private void setDisplay(int flipper_new) {
        Log.d("Main", "SetDisplay " + flipper_new);

        displayIndex = flipper_new;

        // notify the service about the visible screen
        doServiceMessage(RalreVoService.REQUEST_DISPLAY, flipper_new, null);

        if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
            if (!premium && !trial && !simulator) {
                if (flipper_new == 1) {
                    if (screen1.getVisibility() != View.VISIBLE) screen1.setVisibility(View.VISIBLE);
                    if (license.getVisibility() != View.GONE) license.setVisibility(View.GONE);
                    if (advertisement.getVisibility() != View.GONE) advertisement.setVisibility(View.GONE);
                } else if (flipper_new == 2) {
                    if (license.getVisibility() != View.VISIBLE) license.setVisibility(View.VISIBLE);
                    // The license page loads only the first time, while getUrl is null, so it
                    // keeps its state across page flips. The advertisement is reloaded on every
                    // visit.
                    if (license.getUrl() == null) {
                        // load page into view
                        Display display = getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        // The query carries username, screen width and height in pixels, skin
                        // number, latitude, longitude and locale.
                        license.loadUrl(TRACKING_URL + "premium.php?u=" + settings.getString("username") + "&w=" + size.x + "&h=" + size.y + "&s=" + String.valueOf(settings.skin) + "&la=" + getServiceData().latitude + "&lo=" + getServiceData().longitude + "&lang=" + Locale.getDefault().toString());
                    }
                    if (screen1.getVisibility() != View.GONE) screen1.setVisibility(View.GONE);
                    if (advertisement.getVisibility() != View.GONE) advertisement.setVisibility(View.GONE);
                } else {
                    if (advertisement.getVisibility() != View.VISIBLE) advertisement.setVisibility(View.VISIBLE);
                    // print advertisement
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    advertisement.loadUrl(TRACKING_URL + "ad.php?u=" + settings.getString("username") + "&w=" + size.x + "&h=" + size.y + "&s=" + String.valueOf(settings.skin) + "&la=" + getServiceData().latitude + "&lo=" + getServiceData().longitude + "&lang=" + Locale.getDefault().toString());
                    if (screen1.getVisibility() != View.GONE) screen1.setVisibility(View.GONE);
                    if (license.getVisibility() != View.GONE) license.setVisibility(View.GONE);
                }

                if (screen2.getVisibility() != View.GONE) screen2.setVisibility(View.GONE);
                if (screen3.getVisibility() != View.GONE) screen3.setVisibility(View.GONE);
                if (screen4.getVisibility() != View.GONE) screen4.setVisibility(View.GONE);
            } else {
                // Licensed portrait hides both web panes, so exactly one instrument page is
                // visible.
                if (flipper_new == 1) {
                    if (screen1.getVisibility() != View.VISIBLE) screen1.setVisibility(View.VISIBLE);
                    if (screen2.getVisibility() != View.GONE) screen2.setVisibility(View.GONE);
                    if (screen3.getVisibility() != View.GONE) screen3.setVisibility(View.GONE);
                    if (screen4.getVisibility() != View.GONE) screen4.setVisibility(View.GONE);
                } else if (flipper_new == 2) {
                    if (screen2.getVisibility() != View.VISIBLE) screen2.setVisibility(View.VISIBLE);
                    if (screen1.getVisibility() != View.GONE) screen1.setVisibility(View.GONE);
                    if (screen3.getVisibility() != View.GONE) screen3.setVisibility(View.GONE);
                    if (screen4.getVisibility() != View.GONE) screen4.setVisibility(View.GONE);
                } else if (flipper_new == 3) {
                    if (screen3.getVisibility() != View.VISIBLE) screen3.setVisibility(View.VISIBLE);
                    if (screen1.getVisibility() != View.GONE) screen1.setVisibility(View.GONE);
                    if (screen2.getVisibility() != View.GONE) screen2.setVisibility(View.GONE);
                    if (screen4.getVisibility() != View.GONE) screen4.setVisibility(View.GONE);
                } else {
                    if (screen4.getVisibility() != View.VISIBLE) screen4.setVisibility(View.VISIBLE);
                    if (screen1.getVisibility() != View.GONE) screen1.setVisibility(View.GONE);
                    if (screen2.getVisibility() != View.GONE) screen2.setVisibility(View.GONE);
                    if (screen3.getVisibility() != View.GONE) screen3.setVisibility(View.GONE);
                }

                if (license.getVisibility() != View.GONE) license.setVisibility(View.GONE);
                if (advertisement.getVisibility() != View.GONE) advertisement.setVisibility(View.GONE);
            }
        } else {
            // In landscape screen1 stays visible in every branch, and only the second pane
            // changes.
            if (premium || trial || simulator) {
                // load paid
                if (flipper_new == 1) {
                    if (screen1.getVisibility() != View.VISIBLE) screen1.setVisibility(View.VISIBLE);
                    if (screen2.getVisibility() != View.VISIBLE) screen2.setVisibility(View.VISIBLE);
                    if (screen3.getVisibility() != View.GONE) screen3.setVisibility(View.GONE);
                    if (screen4.getVisibility() != View.GONE) screen4.setVisibility(View.GONE);
                } else if (flipper_new == 2) {
                    if (screen1.getVisibility() != View.VISIBLE) screen1.setVisibility(View.VISIBLE);
                    if (screen2.getVisibility() != View.VISIBLE) screen2.setVisibility(View.VISIBLE);
                    if (screen3.getVisibility() != View.GONE) screen3.setVisibility(View.GONE);
                    if (screen4.getVisibility() != View.GONE) screen4.setVisibility(View.GONE);
                } else if (flipper_new == 3) {
                    if (screen1.getVisibility() != View.VISIBLE) screen1.setVisibility(View.VISIBLE);
                    if (screen2.getVisibility() != View.GONE) screen2.setVisibility(View.GONE);
                    if (screen3.getVisibility() != View.VISIBLE) screen3.setVisibility(View.VISIBLE);
                    if (screen4.getVisibility() != View.GONE) screen4.setVisibility(View.GONE);
                } else {
                    if (screen1.getVisibility() != View.VISIBLE) screen1.setVisibility(View.VISIBLE);
                    if (screen2.getVisibility() != View.GONE) screen2.setVisibility(View.GONE);
                    if (screen3.getVisibility() != View.GONE) screen3.setVisibility(View.GONE);
                    if (screen4.getVisibility() != View.VISIBLE) screen4.setVisibility(View.VISIBLE);
                }

                if (license.getVisibility() != View.GONE) license.setVisibility(View.GONE);
                if (advertisement.getVisibility() != View.GONE) advertisement.setVisibility(View.GONE);

            } else {
                // load unpaid
                if (flipper_new == 1 || flipper_new == 2) {
                    if (screen1.getVisibility() != View.VISIBLE) screen1.setVisibility(View.VISIBLE);
                    if (license.getVisibility() != View.VISIBLE) license.setVisibility(View.VISIBLE);
                    if (license.getUrl() == null) {
                        // load page only once
                        Display display = getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        // The page gets a third of the screen width. size.x / 3 is integer
                        // division before Math.round. Example: 1920 gives 640, and 1000 gives 333.
                        license.loadUrl(TRACKING_URL + "premium.php?u=" + settings.getString("username") + "&w=" + Math.round(size.x / 3) + "&h=" + size.y + "&s=" + String.valueOf(settings.skin) + "&la=" + getServiceData().latitude + "&lo=" + getServiceData().longitude + "&lang=" + Locale.getDefault().toString());
                    }
                    if (advertisement.getVisibility() != View.GONE) advertisement.setVisibility(View.GONE);

                } else {
                    if (screen1.getVisibility() != View.VISIBLE) screen1.setVisibility(View.VISIBLE);
                    // print advertisement
                    if (advertisement.getVisibility() != View.VISIBLE) advertisement.setVisibility(View.VISIBLE);
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    advertisement.loadUrl(TRACKING_URL + "ad.php?u=" + settings.getString("username") + "&w=" + Math.round(size.x / 3) + "&h=" + size.y + "&s=" + String.valueOf(settings.skin) + "&la=" + getServiceData().latitude + "&lo=" + getServiceData().longitude + "&lang=" + Locale.getDefault().toString());

                    if (license.getVisibility() != View.GONE) license.setVisibility(View.GONE);
                }

                // Unlicensed landscape never shows the grid or graph pages.
                if (screen2.getVisibility() != View.GONE) screen2.setVisibility(View.GONE);
                if (screen3.getVisibility() != View.GONE) screen3.setVisibility(View.GONE);
                if (screen4.getVisibility() != View.GONE) screen4.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Licensed portrait cycles 1-2-3-4-1. Unlicensed portrait cycles 1-2-3-1, and any other index
     * goes to 1. In landscape page 1 already shows screen2, so licensed 1 or 2 go to 3, 3 to 4 and
     * 4 to 1, and unlicensed alternates between 1 and 3.
     */
    public void flipNext() {
        if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
            if (premium || trial || simulator) {
                if (getDisplayIndex() == 1) {
                    setDisplay(2);
                } else if (getDisplayIndex() == 2) {
                    setDisplay(3);
                } else if (getDisplayIndex() == 3) {
                    setDisplay(4);
                } else {
                    setDisplay(1);
                }

            } else {
                if (getDisplayIndex() == 1) {
                    setDisplay(2);
                } else if (getDisplayIndex() == 2) {
                    setDisplay(3);
                } else {
                    setDisplay(1);
                }
            }
        } else {
            if (premium || trial || simulator) {
                if (getDisplayIndex() == 1) {
                    setDisplay(3);
                } else if (getDisplayIndex() == 2) {
                    setDisplay(3);
                } else if (getDisplayIndex() == 3) {
                    setDisplay(4);
                } else {
                    setDisplay(1);
                }
            } else {
                if (getDisplayIndex() == 1) {
                    setDisplay(3);
                } else {
                    setDisplay(1);
                }
            }
        }

        // The footer indicator and buttons follow the new page.
        prepareFooter();
    }

    /**
     * Reverse of flipNext. Licensed portrait goes 1-4-3-2-1, and unlicensed goes 1-3-2-1. In
     * landscape licensed 1 or 2 go to 4, 3 to 2 and 4 to 3, and unlicensed alternates between 1
     * and 3.
     */
    public void flipPrevious() {
        if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
            if (premium || trial || simulator) {
                if (getDisplayIndex() == 1) {
                    setDisplay(4);
                } else if (getDisplayIndex() == 2) {
                    setDisplay(1);
                } else if (getDisplayIndex() == 3) {
                    setDisplay(2);
                } else {
                    setDisplay(3);
                }
            } else {
                if (getDisplayIndex() == 1) {
                    setDisplay(3);
                } else if (getDisplayIndex() == 2) {
                    setDisplay(1);
                } else {
                    setDisplay(2);
                }
            }
        } else {
            if (premium || trial || simulator) {
                if (getDisplayIndex() == 1) {
                    setDisplay(4);
                } else if (getDisplayIndex() == 2) {
                    setDisplay(4);
                } else if (getDisplayIndex() == 3) {
                    setDisplay(2);
                } else {
                    setDisplay(3);
                }
            } else {
                if (getDisplayIndex() == 1) {
                    setDisplay(3);
                } else {
                    setDisplay(1);
                }
            }
        }

        prepareFooter();
    }

    /**
     * Entry point for long presses. It returns early for the top row of screen1. The slot is the
     * row on screens 2 and 3 and 0 on screens 1 and 4, and the gadget id comes from the matching
     * gadgets array. Graph gadgets offer resetting their history, and training gadgets offer a
     * reset through the service; both also offer choosing another parameter. Other gadgets go
     * straight to onOpenGadgetParameter.
     */
    public void onOpenGadgetOptions(int display, final int horizontalIndex, final int verticalIndex) {
        // Option Dialog to choose main or option for graph
        Bundle data = new Bundle();
        data.putInt("display", display);
        data.putInt("horizontalIndex", horizontalIndex);
        data.putInt("verticalIndex", verticalIndex);

        // the top of the compass screen has no gadget
        if (display == 1 && verticalIndex == 0) {
            return;
        }

        // compass and graph screens have a single gadget
        int compass_index = verticalIndex;
        // Rows 0 to 3 match the four gadgets of a grid page. Screens 1 and 4 each hold a single
        // configurable gadget.
        if (display == 1 || display == 4) compass_index = 0;

        // get value
        int selected_index = compass_index;
        if (display == 1)
            selected_index = settings.gadgets1[compass_index];
        else if (display == 2)
            selected_index = settings.gadgets2[compass_index];
        else if (display == 3)
            selected_index = settings.gadgets3[compass_index];
        else
            selected_index = settings.gadgets4[compass_index];
        // The bundle travels through DialogChoose, so the callback gets the page, position and
        // current id back.
        data.putInt("selected", selected_index);

        // Set title
        String title = res.getString(R.string.compassgadget);
        // Titles for screens 2 to 4 count slots from 1. Example: row 2 gives 3/4, and screen4
        // always gives 1/4.
        if (display > 1) title = res.getString(R.string.screengadgets) + " " + (compass_index + 1) + "/4";

        switch (selected_index) {
            case Settings.ID_HDG:
            case Settings.ID_SPD:
            case Settings.ID_CUR:
            case Settings.ID_TWIND_SHORT:
            case Settings.ID_TWIND_LONG:
                // graph gadgets: reset data or choose another parameter
                final String[] array_graph_choose = {res.getString(R.string.reset_graph), res.getString(R.string.choose_parameter)};

                new DialogChoose(this, title, array_graph_choose, 0, data) {
                    @Override
                    public void Callback(int value, Bundle returnValue) {
                        if (value == 0) {
                            // Passes the gadget id, because onResetGraphData chooses which series
                            // to clear from it.
                            onResetGraphData(returnValue.getInt("selected"));
                        } else if (value == 1) {
                            onOpenGadgetParameter(returnValue.getInt("display"), returnValue.getInt("horizontalIndex"), returnValue.getInt("verticalIndex"));
                        }
                    }
                };
                break;
            case Settings.ID_TRAIN_TWD:
            case Settings.ID_TRAIN_TWD_MARK:
            case Settings.ID_TRAIN_GPS:
            case Settings.ID_TRAIN_GPS_MARK:
                // training gadgets: reset data or choose another parameter
                final String[] array_training_choose = {res.getString(R.string.reset_data), res.getString(R.string.choose_parameter)};

                new DialogChoose(this, title, array_training_choose, 0, data) {
                    @Override
                    public void Callback(int value, Bundle returnValue) {
                        if (value == 0) {
                            // Training data is reset only in the service. The local copy is
                            // refreshed by the next service message.
                            doServiceMessage(RalreVoService.REQUEST_TRAIN_CLICK, 0, null);
                        } else if (value == 1) {
                            onOpenGadgetParameter(returnValue.getInt("display"), returnValue.getInt("horizontalIndex"), returnValue.getInt("verticalIndex"));
                        }
                    }
                };
                break;
            default:
                onOpenGadgetParameter(data.getInt("display"), data.getInt("horizontalIndex"), data.getInt("verticalIndex"));
                break;
        }
    }

    /**
     * Builds a chooser and stores the chosen gadget id under the preference key
     * gadget_<display>_<slot>. Example: screen 3, row 2 writes gadget_3_2. Screen4 offers only ids
     * in Settings.array_graph, and the other pages offer array_list. The current id preselects its
     * entry, or entry 0 when it is not listed.
     */
    public void onOpenGadgetParameter(int display, final int horizontalIndex, final int verticalIndex) {
        // the top of the compass screen has no gadget
        if (display == 1 && verticalIndex == 0) {
            return;
        }

        // compass and graph screens have a single gadget
        int compass_index = verticalIndex;
        if (display == 1 || display == 4) compass_index = 0;

        // name of the value
        Bundle data = new Bundle();
        data.putString("name", "gadget_" + display + "_" + compass_index);

        // get value
        int selected_index = compass_index;
        if (display == 1)
            selected_index = settings.gadgets1[compass_index];
        else if (display == 2)
            selected_index = settings.gadgets2[compass_index];
        else if (display == 3)
            selected_index = settings.gadgets3[compass_index];
        else
            selected_index = settings.gadgets4[compass_index];

        // Set title
        String title = res.getString(R.string.compassgadget);
        if (display > 1) title = res.getString(R.string.screengadgets) + " " + (compass_index + 1) + "/4";

        // graph screen offers graph parameters only
        if (display == 4) {
            // available values
            String[] setup_available = new String[Settings.array_graph.length];
            // The dialog returns a list position, which the callbacks map back to an id through
            // the same array.
            int setup_default = 0;

            for (int i = 0; i < Settings.array_graph.length; i++) {
                if (Settings.array_graph[i] == selected_index) setup_default = i;
                setup_available[i] = Settings.array_descriptions[Settings.array_graph[i]];
            }

            new DialogChoose(this, title, setup_available, setup_default, data) {
                @Override
                public void Callback(int value, Bundle returnValue) {
                    setGadgetOption(returnValue, Settings.array_graph[value]);
                }
            };
        } else {
            // available values
            String[] setup_available = new String[Settings.array_list.length];
            int setup_default = 0;

            for (int i = 0; i < Settings.array_list.length; i++) {
                if (Settings.array_list[i] == selected_index) setup_default = i;
                setup_available[i] = Settings.array_descriptions[Settings.array_list[i]];
            }

            new DialogChoose(this, title, setup_available, setup_default, data) {
                @Override
                public void Callback(int value, Bundle returnValue) {
                    setGadgetOption(returnValue, Settings.array_list[value]);
                }
            };
        }
    }

    public void onResetGraphData(int value) {
        // run message on service
        switch (value) {
            // Each case asks the service to clear its series and also clears the local copy, so
            // the graph is empty before the next snapshot arrives. Current and wind gadgets clear
            // both their direction and speed series.
            case Settings.ID_HDG:
                doServiceMessage(RalreVoService.REQUEST_RESETGRAPHDATA_HEADING, 0, null);

                // local
                data.course_data_short.Reset();
                break;
            case Settings.ID_SPD:
                doServiceMessage(RalreVoService.REQUEST_RESETGRAPHDATA_SPEED, 0, null);

                // local
                data.speed_data_short.Reset();
                break;
            case Settings.ID_CUR:
                doServiceMessage(RalreVoService.REQUEST_RESETGRAPHDATA_CURRENT, 0, null);

                // local
                data.current_direction_data_short.Reset();
                data.current_speed_data_short.Reset();
                break;
            case Settings.ID_TWIND_SHORT:
                doServiceMessage(RalreVoService.REQUEST_RESETGRAPHDATA_WINDSHORT, 0, null);

                // local
                data.twd_data_short.Reset();
                data.tws_data_short.Reset();
                break;
            case Settings.ID_TWIND_LONG:
                doServiceMessage(RalreVoService.REQUEST_RESETGRAPHDATA_WINDLONG, 0, null);

                // local
                data.twd_data_long.Reset();
                data.tws_data_long.Reset();
                break;
        }
    }

    public void setGadgetOption(Bundle data, int value) {
        SharedPreferences.Editor editor = settings.getEditor("");
        // The key comes from the bundle's name entry built in onOpenGadgetParameter.
        editor.putInt(data.getString("name"), value);
        editor.commit();

        // Reloads everything so the new gadget appears and the service receives
        // REQUEST_RELOADSETTINGS.
        reloadSettings();
    }

    /**
     * Central refresh after any preference change. It rereads settings, rebuilds the polar
     * (licensed sessions only, none when polardata is empty) and hands both to data and screen1.
     * It then asks the service to reload, applies the skin, reruns the trial check unless premium
     * and updates the pages without forcing.
     */
    public void reloadSettings() {
        settings.reload();

        if (premium || trial || simulator) {
            // load existing data if not exist
            if (settings.polardata.compareTo("") == 0) {
                polar = null;
            } else {
                polar = new Polar(settings.polardata);
            }
        } else {
            polar = null;
        }

        data.setSettings(settings);
        data.setPolar(polar);

        screen1.setPolar(polar);
        screen1.reload();

        // Sent even when only the activity needed the change, so the service works from the same
        // preferences.
        doServiceMessage(RalreVoService.REQUEST_RELOADSETTINGS, 0, null);

        // reset skin
        setSkin(settings.skin);

        if (!premium) initTrialCheck();

        // force UI update
        updateScreens(false);
    }

    /**
     * Set Skin colors
     */
    private void setSkin(int skin) {
        View line = findViewById(R.id.line);
        LinearLayout head = findViewById(R.id.head);
        LinearLayout foot = findViewById(R.id.foot);
        LinearLayout unlock = findViewById(R.id.unlock);

        // Skins: 0 default, 1 night, 2 black, 3 white. Buttons and labels use the night or white
        // styles for 1 and 3 and the default style otherwise, so 2 shares the default buttons.
        // Only 1 and 3 invert the icons.
        if (skin == 1) {
            // Night Vision
            btnMenu.setBackgroundResource(R.drawable.skin_night_button);
            btnScreen.setBackgroundResource(R.drawable.skin_night_middlebutton);
            btnStart.setBackgroundResource(R.drawable.skin_night_button);
            btnSync.setBackgroundResource(R.drawable.skin_night_button);
            btnHeading.setBackgroundResource(R.drawable.skin_night_button);
            btnUnlock.setBackgroundResource(R.drawable.skin_night_button);
            btnMenu.setTextColor(res.getColor(R.color.color_night_button));
            btnScreen.setTextColor(res.getColor(R.color.color_night_button));
            btnStart.setTextColor(res.getColor(R.color.color_night_button));
            btnSync.setTextColor(res.getColor(R.color.color_night_button));
            btnHeading.setTextColor(res.getColor(R.color.color_night_button));
            btnUnlock.setTextColor(res.getColor(R.color.color_night_button));
            textStatus.setTextColor(res.getColor(R.color.color_night_button));
            textMark.setTextColor(res.getColor(R.color.color_night_button));

            // icons
            iconStatus.invert(R.drawable.appbar_radar);
            iconTimer.invert(R.drawable.appbar_timer);
            iconInstant.invert(R.drawable.appbar_stream);
        } else if (skin == 3) {
            // White
            btnMenu.setBackgroundResource(R.drawable.skin_white_button);
            btnScreen.setBackgroundResource(R.drawable.skin_white_middlebutton);
            btnStart.setBackgroundResource(R.drawable.skin_white_button);
            btnSync.setBackgroundResource(R.drawable.skin_white_button);
            btnHeading.setBackgroundResource(R.drawable.skin_white_button);
            btnUnlock.setBackgroundResource(R.drawable.skin_white_button);
            btnMenu.setTextColor(res.getColor(R.color.color_white_button));
            btnScreen.setTextColor(res.getColor(R.color.color_white_button));
            btnStart.setTextColor(res.getColor(R.color.color_white_button));
            btnSync.setTextColor(res.getColor(R.color.color_white_button));
            btnHeading.setTextColor(res.getColor(R.color.color_white_button));
            btnUnlock.setTextColor(res.getColor(R.color.color_white_button));
            textStatus.setTextColor(res.getColor(R.color.color_white_button));
            textMark.setTextColor(res.getColor(R.color.color_white_button));

            // icons
            iconStatus.invert(R.drawable.appbar_radar);
            iconTimer.invert(R.drawable.appbar_timer);
            iconInstant.invert(R.drawable.appbar_stream);
        } else {
            // Default
            btnMenu.setBackgroundResource(R.drawable.skin_default_button);
            btnScreen.setBackgroundResource(R.drawable.skin_default_middlebutton);
            btnStart.setBackgroundResource(R.drawable.skin_default_button);
            btnSync.setBackgroundResource(R.drawable.skin_default_button);
            btnHeading.setBackgroundResource(R.drawable.skin_default_button);
            btnUnlock.setBackgroundResource(R.drawable.skin_default_button);
            btnMenu.setTextColor(res.getColor(R.color.color_default_button));
            btnScreen.setTextColor(res.getColor(R.color.color_default_button));
            btnStart.setTextColor(res.getColor(R.color.color_default_button));
            btnSync.setTextColor(res.getColor(R.color.color_default_button));
            btnHeading.setTextColor(res.getColor(R.color.color_default_button));
            btnUnlock.setTextColor(res.getColor(R.color.color_default_button));
            textStatus.setTextColor(res.getColor(R.color.color_default_button));
            textMark.setTextColor(res.getColor(R.color.color_default_button));
        }

        // Head, foot and line backgrounds
        if (skin == 0) {
            // Each bar is null-checked because findViewById returns null when the loaded layout
            // lacks it. Any skin value outside 0 to 3 leaves the bars unchanged.
            if (line != null) line.setBackgroundResource(R.drawable.skin_default_line);
            if (head != null) head.setBackgroundResource(R.drawable.skin_default_head);
            if (foot != null) foot.setBackgroundResource(R.drawable.skin_default_foot);
            if (unlock != null) unlock.setBackgroundResource(R.drawable.skin_default_foot);
        } else if (skin == 1) {
            if (line != null) line.setBackgroundResource(R.drawable.skin_night_line);
            if (head != null) head.setBackgroundResource(R.drawable.skin_night_head);
            if (foot != null) foot.setBackgroundResource(R.drawable.skin_night_foot);
            if (unlock != null) unlock.setBackgroundResource(R.drawable.skin_night_foot);
        }
        if (skin == 2) {
            if (line != null) line.setBackgroundResource(R.drawable.skin_black_line);
            if (head != null) head.setBackgroundResource(R.drawable.skin_default_head);
            if (foot != null) foot.setBackgroundResource(R.drawable.skin_default_foot);
            if (unlock != null) unlock.setBackgroundResource(R.drawable.skin_default_foot);
        }
        if (skin == 3) {
            if (line != null) line.setBackgroundResource(R.drawable.skin_white_line);
            if (head != null) head.setBackgroundResource(R.drawable.skin_white_head);
            if (foot != null) foot.setBackgroundResource(R.drawable.skin_white_foot);
            if (unlock != null) unlock.setBackgroundResource(R.drawable.skin_white_foot);
        }

        // Background of Views
        int background_color;
        // Background follows settings.skin: dark grey for 0 or unknown values, black for 1 and 2,
        // white for 3.
        background_color = Color.parseColor("#323232"); // dark grey
        if (settings.skin == 1) {
            background_color = Color.parseColor("#000000"); // black
        } else if (settings.skin == 2) {
            background_color = Color.parseColor("#000000"); // black
        } else if (settings.skin == 3) {
            background_color = Color.parseColor("#ffffff"); // white
        }

        View layout_background = findViewById(R.id.layout);
        layout_background.setBackgroundColor(background_color);
        screen1.setBackgroundColor(background_color);
        screen2.setBackgroundColor(background_color);
        screen3.setBackgroundColor(background_color);
        screen4.setBackgroundColor(background_color);

        // set skin of the screens
        screen1.setSkin(skin);
        // Each page also applies the skin to its own drawing.
        screen2.setSkin(skin);
        screen3.setSkin(skin);
        screen4.setSkin(skin);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Builds one of two menus depending on the view. The page area gets the main menu, whose
        // items are toggled by license, race state, launch count and device. btnSync gets the sync
        // menu, whose minus corrections are limited by the remaining countdown.
        if (v == layoutFlipper) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu, menu);

            // License menu only without premium
            if (premium) {
                // Premium users never see the license item. Trial and simulator users still see
                // it.
                menu.findItem(R.id.miLicense).setVisible(false);
            } else {
                menu.findItem(R.id.miLicense).setVisible(true);
            }

            // Enable Stop button only if racing
            if (data.racing) {
                if (data.starting) {
                    menu.findItem(R.id.miStop).setVisible(true);
                } else {
                    menu.findItem(R.id.miStop).setVisible(true);
                }
            } else {
                menu.findItem(R.id.miStop).setVisible(false);
            }

            // Lock only with a license, trial or simulator
            if (premium || trial || simulator) {
                // The lock item needs the same flags as the grid pages.
                menu.findItem(R.id.miLock).setVisible(true);
            } else {
                menu.findItem(R.id.miLock).setVisible(false);
            }

            // get reviewed
            boolean rated = settings.getBoolean("reviewed");
            // The review item appears from the tenth start on and disappears once onReview has
            // stored reviewed. Example: a count of 9 hides it.
            int launchCount = settings.getInt("launched");

            if (launchCount < 10 || rated) {
                menu.findItem(R.id.miReview).setVisible(false);
            }

            // InkBook shows separate route and marks items instead of the combined map dialog, and
            // hides the store-related items.
            if (InkBookSDK.isInkBook()) {
                menu.findItem(R.id.miReview).setVisible(false);
                menu.findItem(R.id.miLicense).setVisible(false);
                menu.findItem(R.id.miRouteAndMarks).setVisible(false);
                menu.findItem(R.id.miRoute).setVisible(true);
                menu.findItem(R.id.miMarks).setVisible(true);
            }

        } else if (v == btnSync) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.sync, menu);

            // countDownTime is in seconds. A minus correction of n minutes appears only while more
            // than n minutes remain. Example: 250 s shows -4 to -1 and zero but not -5, and at 60
            // s or less all of them hide. Plus items keep the visibility set in the menu file.
            if (data.countDownTime > 60 * 5) {
                menu.findItem(R.id.miSyncMinus5).setVisible(true);
                menu.findItem(R.id.miSyncMinus4).setVisible(true);
                menu.findItem(R.id.miSyncMinus3).setVisible(true);
                menu.findItem(R.id.miSyncMinus2).setVisible(true);
                menu.findItem(R.id.miSyncMinus1).setVisible(true);
                menu.findItem(R.id.miSyncZero).setVisible(true);
            } else if (data.countDownTime > 60 * 4) {
                menu.findItem(R.id.miSyncMinus5).setVisible(false);
                menu.findItem(R.id.miSyncMinus4).setVisible(true);
                menu.findItem(R.id.miSyncMinus3).setVisible(true);
                menu.findItem(R.id.miSyncMinus2).setVisible(true);
                menu.findItem(R.id.miSyncMinus1).setVisible(true);
                menu.findItem(R.id.miSyncZero).setVisible(true);
            } else if (data.countDownTime > 60 * 3) {
                menu.findItem(R.id.miSyncMinus5).setVisible(false);
                menu.findItem(R.id.miSyncMinus4).setVisible(false);
                menu.findItem(R.id.miSyncMinus3).setVisible(true);
                menu.findItem(R.id.miSyncMinus2).setVisible(true);
                menu.findItem(R.id.miSyncMinus1).setVisible(true);
                menu.findItem(R.id.miSyncZero).setVisible(true);
            } else if (data.countDownTime > 60 * 2) {
                menu.findItem(R.id.miSyncMinus5).setVisible(false);
                menu.findItem(R.id.miSyncMinus4).setVisible(false);
                menu.findItem(R.id.miSyncMinus3).setVisible(false);
                menu.findItem(R.id.miSyncMinus2).setVisible(true);
                menu.findItem(R.id.miSyncMinus1).setVisible(true);
                menu.findItem(R.id.miSyncZero).setVisible(true);
            } else if (data.countDownTime > 60) {
                menu.findItem(R.id.miSyncMinus5).setVisible(false);
                menu.findItem(R.id.miSyncMinus4).setVisible(false);
                menu.findItem(R.id.miSyncMinus3).setVisible(false);
                menu.findItem(R.id.miSyncMinus2).setVisible(false);
                menu.findItem(R.id.miSyncMinus1).setVisible(true);
                menu.findItem(R.id.miSyncZero).setVisible(true);
            } else {
                menu.findItem(R.id.miSyncMinus5).setVisible(false);
                menu.findItem(R.id.miSyncMinus4).setVisible(false);
                menu.findItem(R.id.miSyncMinus3).setVisible(false);
                menu.findItem(R.id.miSyncMinus2).setVisible(false);
                menu.findItem(R.id.miSyncMinus1).setVisible(false);
                menu.findItem(R.id.miSyncZero).setVisible(false);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The options menu key opens the page context menu instead. Returning false keeps the
        // empty options menu from showing.
        openContextMenu(layoutFlipper);
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Sync items send a signed minute correction to the service, and miSyncZero does nothing.
        // Other ids fall through to the superclass handler.
        switch (item.getItemId()) {
            case R.id.miSettings:
                onMenuSettings();
                break;
            case R.id.miHistory:
                onMenuHistory();
                break;
            case R.id.miRoute:
                onMenuRoute();
                break;
            case R.id.miRouteAndMarks:
                onMenuRouteAndMarks();
                break;
            case R.id.miMarks:
                onMenuMarks();
                break;
            case R.id.miStop:
                onMenuStop();
                break;
            case R.id.miExit:
                closeApplication();
                break;
            case R.id.miLicense:
                onMenuLicense();
                break;
            case R.id.miLock:
                onMenuLock();
                break;
            case R.id.miReview:
                onReview();
                break;
            case R.id.miSyncMinus5:
                onMenuCountDownCorrection(-5);
                break;
            case R.id.miSyncMinus4:
                onMenuCountDownCorrection(-4);
                break;
            case R.id.miSyncMinus3:
                onMenuCountDownCorrection(-3);
                break;
            case R.id.miSyncMinus2:
                onMenuCountDownCorrection(-2);
                break;
            case R.id.miSyncMinus1:
                onMenuCountDownCorrection(-1);
                break;
            case R.id.miSyncZero:
                break;
            case R.id.miSyncPlus1:
                onMenuCountDownCorrection(1);
                break;
            case R.id.miSyncPlus2:
                onMenuCountDownCorrection(2);
                break;
            case R.id.miSyncPlus3:
                onMenuCountDownCorrection(3);
                break;
            case R.id.miSyncPlus4:
                onMenuCountDownCorrection(4);
                break;
            case R.id.miSyncPlus5:
                onMenuCountDownCorrection(5);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (InkBookSDK.isInkBook()) {
            // Back leaves the activity only on InkBook. Elsewhere it only hides the system bars
            // again, and the menu's exit item is the way out.
            finish();
        } else {
            hideNavigation();
        }
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);

        // Closing a context menu can leave the system bars shown, so they are hidden again.
        hideNavigation();
    }

    private void onReview() {
        // reviewed is stored before the store page opens, so the menu item stays hidden
        // afterwards.
        SharedPreferences.Editor editor = settings.getEditor("");
        editor.putBoolean("reviewed", true);
        editor.commit();

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=ralrevo.net"));
        startActivity(intent);
    }

    private void closeApplication() {
        // stop race
        if (data.racing) onMenuStop();

        // A running race is stopped first. The service is then asked to shut down, stopped and
        // unbound.
        doServiceMessage(RalreVoService.REQUEST_KILL, 0, null);

        // kill all
        Intent ralreVoService = new Intent(this, RalreVoService.class);
        stopService(ralreVoService);
        // terminate is posted to the main looper, so it runs only after this menu callback has
        // returned. It finishes the activity and then exits the process.
        doUnbindService();

        // the process ends after the service has handled the messages above
        new Handler().post(new Runnable() {
            public void run() {
                terminate();
            }
        });
    }

    /**
     * Main Panel Controls
     */
    private void onMenuStart(int seconds) {
        // seconds goes as arg1. Pressing btnStart passes the configured countdown converted to
        // seconds.
        doServiceMessage(RalreVoService.REQUEST_STARTRACE, seconds, null);
    }

    private void onMenuCountDownCorrection(int minutes) {
        // minutes is signed, from -5 to 5, and travels as arg1.
        doServiceMessage(RalreVoService.REQUEST_COUNTDOWNCORRECT, minutes, null);
    }

    private void onMenuSync() {
        // do Sync
        doServiceMessage(RalreVoService.REQUEST_SYNCCOUNTDOWN, 0, null);
    }

    private void onMenuStop() {
        // Also used by closeApplication before shutting the service down.
        doServiceMessage(RalreVoService.REQUEST_STOPRACE, 0, null);
    }

    private void onMenuHeading() {
        doServiceMessage(RalreVoService.REQUEST_RESETHEADING, 0, null);
    }

    private void onMenuSettings() {
        Bundle data = new Bundle();
        // The settings activity gets the three license flags, since it cannot read this activity's
        // fields.
        data.putBoolean("premium", premium);
        data.putBoolean("trial", trial);
        data.putBoolean("simulator", simulator);
        Intent settings = new Intent(this, DialogSettings.class);
        settings.putExtras(data);

        startActivity(settings);
    }

    private void onMenuRouteAndMarks() {
        Intent routeAndMarks = new Intent(this, DialogMap.class);

        startActivity(routeAndMarks);
    }

    private void onMenuRoute() {
        Intent route = new Intent(this, DialogRoute.class);
        startActivity(route);
    }

    private void onMenuMarks() {
        Intent marks = new Intent(this, DialogMarks.class);
        startActivity(marks);
    }

    private void onMenuHistory() {
        Intent history = new Intent(this, DialogHistory.class);
        startActivity(history);
    }

    private void onMenuLock() {
        // Locking changes screen1's controls and swaps the footer for the unlock bar. Only the
        // unlock timer or the simulator clears it.
        screenLocked = true;
        // show screen
        screen1.lockScreen();
        // show button
        prepareFooter();
    }

    public void onMenuLicense() {
        Bundle data = new Bundle();
        data.putString("message_login", res.getString(R.string.license_purchase));
        data.putBoolean("premium", premium);
        Intent login = new Intent(this, DialogAccount.class);
        login.putExtras(data);
        // An OK result continues in onLicensePurchase. This method is also reached from the
        // license page's window.App.onPremium and from long presses on locked pages.
        startActivityForResult(login, ACTIVITY_LICENSE);
    }

    /**
     * Needs a stored username, and without one nothing happens. The trial check runs first, so an
     * active trial skips buying. Otherwise a new billing helper is set up, and once setup succeeds
     * onLicensePurchaseFlow starts the purchase; setup failures are silent.
     */
    public void onLicensePurchase() {
        // inital check:
        String username = settings.getString("username");
        if (username.compareTo("") != 0) {
            initTrialCheck();

            if (!trial) {
                // make a subscription
                mHelper = new IabHelper(this, Formulas.getEncodedKey(Formulas.getDecodedKey()));
                mHelper.startSetup(new
                                           IabHelper.OnIabSetupFinishedListener() {
                                               public void onIabSetupFinished(IabResult result) {
                                                   if (!result.isSuccess()) {
                                                       // Oh noes, there was a problem.
                                                   } else if (mHelper == null) {
                                                       // helper disposed in the meantime
                                                   } else {
                                                       // to start real purchase flow
                                                       onLicensePurchaseFlow();
                                                   }
                                               }
                                           });
            }
        }
    }

    public void onLicensePurchaseFlow() {
        // inital check:
        String username = settings.getString("username");
        if (username.compareTo("") != 0) {
            // launch the purchase flow
            try {
                // The username is the developer payload, which mPurchaseFinishedListener later
                // posts to the server. If launching throws, the helper is dropped and
                // initPaymentCheck builds a new one and queries the inventory again.
                mHelper.launchSubscriptionPurchaseFlow(this, PREMIUM_LICENSE, ACTIVITY_BILLING, mPurchaseFinishedListener, username);
            } catch (Exception e) {
                // reset IAB
                mHelper = null;

                // check again for the subscribe
                initPaymentCheck();
            }
        }
    }

    public void onShowCharts(Bundle data) {
        Intent intent = new Intent(this, DialogCharts.class);
        // A returned show value selects a chart on screen1 in onActivityResult.
        intent.putExtras(data);
        startActivityForResult(intent, ACTIVITY_CHARTS);
    }

    private void onStartTack() {
        // open dialog with prestart timer
        Intent prestart = new Intent(this, DialogPrestart.class);
        startActivityForResult(prestart, ACTIVITY_STARTTACK);
    }

    /**
     * The first route item is the start line. If its left index is set, that mark is edited;
     * otherwise a new mark named from the start and left labels is prefilled. The ACTIVITY_PINMARK
     * result writes it back. route must not be empty, and a set index must lie inside marks.
     */
    private void onStartPin() {
        // get parameters
        ArrayList<RouteItem> route = settings.loadRoute();
        ArrayList<MarkItem> marks = settings.loadMarks();

        // start line and left mark
        RouteItem currentmark = route.get(0);
        MarkItem editedmark = new MarkItem(res.getString(R.string.start_mark_short) + " " + res.getString(R.string.left_mark_short));

        // with left mark
        if (currentmark.getLeftIndex() >= 0) {
            editedmark = marks.get(currentmark.getLeftIndex());
        }

        // open dialog to put coordinates
        Bundle data = editedmark.getBundle();
        Intent editor = new Intent(this, DialogCoordinates.class);
        editor.putExtras(data);
        startActivityForResult(editor, ACTIVITY_PINMARK);
    }

    /**
     * Same as onStartPin for the right end of the start line, with the result arriving as
     * ACTIVITY_BOATMARK.
     */
    private void onStartBoat() {
        // get parameters
        ArrayList<RouteItem> route = settings.loadRoute();
        ArrayList<MarkItem> marks = settings.loadMarks();

        // start line and right mark
        RouteItem currentmark = route.get(0);
        MarkItem editedmark = new MarkItem(res.getString(R.string.start_mark_short) + " " + res.getString(R.string.right_mark_short));

        // with right mark
        if (currentmark.getRightIndex() >= 0) {
            editedmark = marks.get(currentmark.getRightIndex());
        }

        // open dialog to put coordinates
        Bundle data = editedmark.getBundle();
        Intent editor = new Intent(this, DialogCoordinates.class);
        editor.putExtras(data);
        startActivityForResult(editor, ACTIVITY_BOATMARK);
    }

    private void onWind() {
        Intent wind = new Intent(this, DialogWind.class);
        // An OK result reloads settings, so the wind values entered take effect.
        startActivityForResult(wind, ACTIVITY_WIND);
    }

    /**
     * Sets the page indicator on btnScreen: one character per position, with the current page
     * shown by a different character. Licensed portrait has four positions. Licensed landscape has
     * three, with pages 1 and 2 on the first because they show the same panes. Unlicensed has
     * three in portrait and two in landscape.
     */
    public void prepareFooter() {
        if (premium || trial || simulator) {
            int flipper = getDisplayIndex();
            String symbol = "";
            if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
                if (flipper == 1) {
                    symbol = "\u25cf\u25cb\u25cb\u25cb";
                } else if (flipper == 2) {
                    symbol = "\u25cb\u25cf\u25cb\u25cb";
                } else if (flipper == 3) {
                    symbol = "\u25cb\u25cb\u25cf\u25cb";
                } else {
                    symbol = "\u25cb\u25cb\u25cb\u25cf";
                }
            } else {
                if (flipper == 1) {
                    symbol = "\u25cf\u25cb\u25cb";
                } else if (flipper == 2) {
                    symbol = "\u25cf\u25cb\u25cb";
                } else if (flipper == 3) {
                    symbol = "\u25cb\u25cf\u25cb";
                } else {
                    symbol = "\u25cb\u25cb\u25cf";
                }
            }
            btnScreen.setText(symbol);
        } else {
            int flipper = getDisplayIndex();
            String symbol = "";

            if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
                if (flipper == 1) {
                    symbol = "\u25cf\u25cb\u25cb";
                } else if (flipper == 2) {
                    symbol = "\u25cb\u25cf\u25cb";
                } else {
                    symbol = "\u25cb\u25cb\u25cf";
                }
            } else {
                if (flipper == 1) {
                    symbol = "\u25cf\u25cb";
                } else if (flipper == 2) {
                    symbol = "\u25cf\u25cb";
                } else {
                    symbol = "\u25cb\u25cf";
                }
            }
            btnScreen.setText(symbol);
        }

        // Show Menus
        if (data.racing) {
            // Start shows when not racing, Sync while data.starting is set, and Heading once the
            // race runs.
            if (data.starting) {
                btnStart.setVisibility(View.GONE);
                btnSync.setVisibility(View.VISIBLE);
                btnHeading.setVisibility(View.GONE);
            } else {
                btnStart.setVisibility(View.GONE);
                btnSync.setVisibility(View.GONE);
                btnHeading.setVisibility(View.VISIBLE);
            }
        } else {
            btnStart.setVisibility(View.VISIBLE);
            btnSync.setVisibility(View.GONE);
            btnHeading.setVisibility(View.GONE);
        }

        // Footer Control depends on the Lock
        View footerMenu = findViewById(R.id.foot);
        View footerUnlock = findViewById(R.id.unlock);
        // While locked, the menu footer is replaced by the unlock bar.
        if (screenLocked) {
            footerMenu.setVisibility(View.GONE);
            footerUnlock.setVisibility(View.VISIBLE);
        } else {
            footerMenu.setVisibility(View.VISIBLE);
            footerUnlock.setVisibility(View.GONE);
        }
    }

    public void onUploaderStart() {
        // start tracker
        trackerLaunched = true;

        // Start after login/register current profile
        Intent login = new Intent(this, DialogAccount.class);
        // A successful login continues in doUploaderTrackRegistration through onActivityResult.
        startActivityForResult(login, ACTIVITY_UPLOADER_LOGIN);
    }

    public void onUploaderStop() {
        // stop tracker
        trackerLaunched = false;
        // Clears both flags, so SERVICE_RECEIVE_REGISTER can adopt the tracker again only when the
        // service still reports it active.
        trackerRunning = false;

        // hide icon
        iconInstant.setVisibility(View.GONE);

        // stop on services too
        doServiceMessage(RalreVoService.REQUEST_STOPTRACKER, 0, null);
    }

    private Post eventListRequest;

    private void doUploaderTrackRegistration(String response) {
        // Runs only when no tracker is running. It posts the current position as two tab-separated
        // lines, LA and LO, each formatted with formatDouble8, to the instant events script. The
        // callback then opens the event list.
        if (!trackerRunning) {
            // develop Post request with location parameters
            String urlParameters = "LA\t" + settings.formatter.formatDouble8(getLastLocation().getLatitude()) + "\n";
            urlParameters += "LO\t" + settings.formatter.formatDouble8(getLastLocation().getLongitude()) + "\n";

            eventListRequest = new Post(this, urlParameters, TRACKING_URL + "instantevents.php") {
                @Override
                public void Callback(String response) {
                    onListCallback(response);
                }
            };
            eventListRequest.execute();
        }
    }

    private void onListCallback(String response) {
        // show list of the recent events
        Bundle data = new Bundle();
        // The events dialog receives the register and upload script addresses together with the
        // server's event list response.
        data.putString("url_register", TRACKING_URL + "instantregister.php");
        data.putString("url_create", TRACKING_URL + "instantupload.php");
        data.putString("response", response);
        Intent uploader = new Intent(this, DialogEvents.class);
        uploader.putExtras(data);
        startActivityForResult(uploader, ACTIVITY_UPLOADER_EVENTS);
    }

    /**
     * Also reached from the license page's window.App.onSimulator. It sets the simulator flag,
     * which unlocks the pages like a license, and returns to the unlocked compass page. When no
     * polar is saved it installs a demo polar, then tells the service to start simulating and
     * refreshes everything.
     */
    public void onSimulatorStart() {
        // enable simulator mode
        simulator = true;

        screenMap = false;
        screenLocked = false;

        screen1.showCompass();
        screen2.setLicense(premium || trial || simulator);
        screen3.setLicense(premium || trial || simulator);
        screen4.setLicense(premium || trial || simulator);

        setDisplay(1);
        prepareFooter();

        // load polar
        if (settings.polardata.equals("")) {
            // install default demo polar
            String polardata = "TWA/TWS\t0\t2\t4\t6\t8\t10\t12\t14\t16\t18\t20\t22\t24\t26\t28\t30\n" +
                    "0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\n" +
                    "5\t0\t0.2\t0.4\t0.6\t0.71\t0.85\t0.86\t0.86\t0.89\t0.91\t0.91\t0.92\t0.92\t0.91\t0.91\t0.94\n" +
                    "10\t0\t0.39\t0.8\t1.2\t1.44\t1.71\t1.76\t1.75\t1.81\t1.85\t1.87\t1.87\t1.87\t1.86\t1.86\t1.9\n" +
                    "15\t0\t0.58\t1.2\t1.8\t2.2\t2.6\t2.7\t2.7\t2.8\t2.87\t2.9\t2.91\t2.91\t2.89\t2.87\t2.9\n" +
                    "20\t0\t0.78\t1.59\t2.39\t2.99\t3.53\t3.7\t3.73\t3.86\t3.97\t4.02\t4.04\t4.03\t4\t3.95\t3.94\n" +
                    "25\t0\t0.99\t1.99\t2.98\t3.8\t4.43\t4.68\t4.74\t4.9\t5.03\t5.11\t5.14\t5.13\t5.09\t5.02\t4.96\n" +
                    "30\t0\t1.21\t2.41\t3.57\t4.57\t5.23\t5.52\t5.61\t5.78\t5.93\t6.02\t6.06\t6.07\t6.03\t5.95\t5.86\n" +
                    "35\t0\t1.46\t2.86\t4.16\t5.28\t5.88\t6.16\t6.25\t6.41\t6.54\t6.64\t6.7\t6.74\t6.72\t6.66\t6.58\n" +
                    "40\t0\t1.71\t3.31\t4.72\t5.87\t6.36\t6.61\t6.7\t6.82\t6.94\t7.03\t7.12\t7.18\t7.2\t7.17\t7.11\n" +
                    "45\t0\t1.93\t3.7\t5.2\t6.3\t6.7\t6.9\t7\t7.1\t7.2\t7.3\t7.39\t7.47\t7.52\t7.53\t7.5\n" +
                    "50\t0\t2.08\t4\t5.57\t6.54\t6.9\t7.08\t7.21\t7.3\t7.41\t7.52\t7.62\t7.69\t7.75\t7.79\t7.77\n" +
                    "55\t0\t2.2\t4.23\t5.83\t6.65\t7.01\t7.19\t7.36\t7.46\t7.58\t7.72\t7.81\t7.87\t7.94\t7.99\t7.99\n" +
                    "60\t0\t2.3\t4.4\t6\t6.7\t7.1\t7.3\t7.5\t7.6\t7.74\t7.9\t8\t8.07\t8.14\t8.21\t8.2\n" +
                    "65\t0\t2.39\t4.53\t6.1\t6.77\t7.2\t7.45\t7.65\t7.76\t7.9\t8.06\t8.19\t8.29\t8.39\t8.46\t8.46\n" +
                    "70\t0\t2.47\t4.63\t6.14\t6.84\t7.3\t7.6\t7.81\t7.93\t8.06\t8.22\t8.39\t8.54\t8.66\t8.75\t8.75\n" +
                    "75\t0\t2.51\t4.67\t6.15\t6.91\t7.37\t7.72\t7.96\t8.1\t8.24\t8.39\t8.58\t8.77\t8.93\t9.03\t9.05\n" +
                    "80\t0\t2.5\t4.66\t6.16\t6.95\t7.39\t7.78\t8.08\t8.28\t8.43\t8.58\t8.78\t8.98\t9.16\t9.28\t9.34\n" +
                    "85\t0\t2.47\t4.62\t6.17\t6.97\t7.38\t7.8\t8.17\t8.42\t8.61\t8.79\t8.99\t9.21\t9.4\t9.55\t9.64\n" +
                    "90\t0\t2.43\t4.6\t6.2\t7\t7.4\t7.8\t8.2\t8.5\t8.76\t9\t9.25\t9.49\t9.71\t9.89\t10\n" +
                    "95\t0\t2.42\t4.61\t6.26\t7.04\t7.46\t7.81\t8.17\t8.5\t8.85\t9.21\t9.54\t9.84\t10.1\t10.31\t10.44\n" +
                    "100\t0\t2.42\t4.63\t6.31\t7.07\t7.53\t7.84\t8.12\t8.46\t8.9\t9.38\t9.82\t10.2\t10.52\t10.76\t10.92\n" +
                    "105\t0\t2.4\t4.62\t6.33\t7.07\t7.58\t7.89\t8.12\t8.46\t8.95\t9.48\t10\t10.46\t10.85\t11.16\t11.39\n" +
                    "110\t0\t2.37\t4.57\t6.28\t7.02\t7.56\t7.96\t8.2\t8.55\t9\t9.5\t10.04\t10.56\t11.04\t11.45\t11.79\n" +
                    "115\t0\t2.31\t4.46\t6.17\t6.93\t7.49\t8.01\t8.31\t8.68\t9.08\t9.51\t10.03\t10.6\t11.15\t11.66\t12.09\n" +
                    "120\t0\t2.21\t4.3\t6\t6.8\t7.4\t8\t8.4\t8.8\t9.18\t9.6\t10.12\t10.71\t11.28\t11.81\t12.3\n" +
                    "125\t0\t2.08\t4.09\t5.79\t6.65\t7.3\t7.91\t8.41\t8.85\t9.3\t9.82\t10.4\t10.99\t11.51\t11.97\t12.42\n" +
                    "130\t0\t1.94\t3.85\t5.55\t6.49\t7.19\t7.75\t8.33\t8.81\t9.39\t10.06\t10.73\t11.34\t11.82\t12.21\t12.62\n" +
                    "135\t0\t1.79\t3.6\t5.26\t6.31\t7.06\t7.56\t8.18\t8.69\t9.35\t10.15\t10.93\t11.62\t12.15\t12.59\t13.07\n" +
                    "140\t0\t1.67\t3.35\t4.95\t6.11\t6.91\t7.36\t7.97\t8.48\t9.16\t10\t10.87\t11.7\t12.45\t13.14\t13.85\n" +
                    "145\t0\t1.56\t3.12\t4.62\t5.88\t6.73\t7.17\t7.73\t8.24\t8.87\t9.68\t10.6\t11.59\t12.61\t13.63\t14.64\n" +
                    "150\t0\t1.46\t2.9\t4.3\t5.6\t6.5\t7\t7.5\t8\t8.57\t9.3\t10.23\t11.31\t12.51\t13.75\t15\n" +
                    "155\t0\t1.37\t2.7\t4\t5.27\t6.22\t6.84\t7.31\t7.81\t8.34\t8.98\t9.84\t10.89\t12.07\t13.32\t14.64\n" +
                    "160\t0\t1.29\t2.53\t3.73\t4.94\t5.92\t6.7\t7.16\t7.67\t8.16\t8.72\t9.49\t10.43\t11.45\t12.56\t13.81\n" +
                    "165\t0\t1.21\t2.39\t3.52\t4.66\t5.67\t6.55\t7.04\t7.55\t8.01\t8.52\t9.2\t10.01\t10.86\t11.79\t12.94\n" +
                    "170\t0\t1.15\t2.27\t3.38\t4.48\t5.49\t6.41\t6.95\t7.43\t7.89\t8.38\t9.01\t9.72\t10.45\t11.27\t12.33\n" +
                    "175\t0\t1.09\t2.18\t3.28\t4.37\t5.38\t6.25\t6.87\t7.32\t7.77\t8.28\t8.88\t9.53\t10.2\t10.96\t11.96\n" +
                    "180\t0\t1.04\t2.1\t3.2\t4.3\t5.3\t6.1\t6.8\t7.2\t7.65\t8.2\t8.78\t9.39\t10.02\t10.76\t11.7";

            // The demo table is tab-separated: a header of true wind speeds from 0 to 30 in steps
            // of 2, then one row per true wind angle from 0 to 180 in steps of 5 with a boat speed
            // for each wind speed. It is saved under polarname Demo and stays after the simulator
            // stops.
            SharedPreferences.Editor editor = settings.getEditor("");
            editor.putString("polarname", "Demo");
            editor.putString("polardata", polardata);
            editor.commit();

            polar = new Polar(polardata);
            screen1.setPolar(polar);
        }
        // reloadSettings then rebuilds the polar from the saved data, now that simulator counts as
        // licensed, and the forced update redraws screens 2 and 3 as well.
        doServiceMessage(RalreVoService.REQUEST_START_SIMULATOR, 0, null);
        reloadSettings();
        updateScreens(true);
    }

    /**
     * Undoes onSimulatorStart except for the demo polar, which stays saved. With simulator off and
     * no license, reloadSettings drops the polar.
     */
    public void onSimulatorStop() {
        simulator = false;

        screenMap = false;
        screenLocked = false;

        screen1.showCompass();
        screen2.setLicense(premium || trial || simulator);
        screen3.setLicense(premium || trial || simulator);
        screen4.setLicense(premium || trial || simulator);

        setDisplay(1);
        prepareFooter();

        doServiceMessage(RalreVoService.REQUEST_STOP_SIMULATOR, 0, null);
        reloadSettings();
        updateScreens(true);
    }

    /**
     * Permissions
     */
    private void checkPermissions() {
        String[] PERMISSIONS = {
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE"
        };

        // Stays 0 if the package lookup fails, which sends the check down the PermissionChecker
        // path.
        int targetSdkVersion = 0;
        try {
            final PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        boolean granted = true;
        // Below API 23 permissions are granted at install time, so granted stays true. From API 23
        // the loop stops at the first missing permission, and then all three are requested
        // together under code 1000. Apps targeting below 23 go through PermissionChecker, which
        // also reports permissions the user has revoked in system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                // targetSdkVersion >= 23
                for (String permission : PERMISSIONS) {
                    Log.d("PERMISSION", permission + "=" + checkSelfPermission(permission) + " 0");
                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                // targetSdkVersion < 23
                for (String permission : PERMISSIONS) {
                    Log.d("PERMISSION", permission + "= PermissionChecker." + PermissionChecker.checkSelfPermission(this, permission) + " 0");
                    if (PermissionChecker.checkSelfPermission(this, permission)
                            != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
        }

        if (!granted) ActivityCompat.requestPermissions(this, PERMISSIONS, 1000);


        // BLE or STM
        if (settings.nmea_protocol == Settings.Sensors.BLE.ordinal() || settings.nmea_protocol == Settings.Sensors.STM.ordinal()) {
            // For BLE or STM sensor protocols, a missing or disabled Bluetooth adapter triggers
            // the system enable request under code 1001, which onActivityResult has no branch for.
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1001);
            }
        }

    }

    /**
     * Activity Results
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches by request code. data can be null for cancelled results, and the login, mark
        // and chart branches read data.getExtras() only on RESULT_OK.
        super.onActivityResult(requestCode, resultCode, data);

        // uploader AUTH result
        if (requestCode == ACTIVITY_UPLOADER_LOGIN) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();

                // register new event
                doUploaderTrackRegistration(extras.getString("response"));
            }

            // uploader EVENT result
        } else if (requestCode == ACTIVITY_UPLOADER_EVENTS) {
                // The tracker counts as running only after the events dialog succeeds. The
                // dialog's extras are forwarded to the service with REQUEST_STARTTRACKER.
                if (resultCode == RESULT_OK) {
                    // set uploader to run
                    trackerRunning = true;

                    iconInstant.setVisibility(View.VISIBLE);

                    // send message
                    doServiceMessage(RalreVoService.REQUEST_STARTTRACKER, 0, data.getExtras());
                    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                    int playServicesResult = apiAvailability.isGooglePlayServicesAvailable(this);
                    // 0 is the success code from isGooglePlayServicesAvailable. Only then is the
                    // notification registration service started. A user-fixable failure shows the
                    // Play services error dialog instead.
                    if (playServicesResult == 0) {
                        Intent notification_intent = new Intent(this, RegistrationIntentService.class);
                        startService(notification_intent);
                    } else if (apiAvailability.isUserResolvableError(playServicesResult)) {
                        apiAvailability.getErrorDialog(this, playServicesResult, 9000).show();
                    }

                } else if (resultCode == RESULT_CANCELED) {
                    // Cancelling also resets the launched flag from onUploaderStart, and shows any
                    // error message the dialog returned.
                    onUploaderStop();
                    if (data != null && data.hasExtra("errormessage")) {
                        new DialogMessage(this, data.getStringExtra("errormessage"), res.getString(R.string.ok), res.getString(R.string.cancel), null);
                    }
                }
        } else if (requestCode == ACTIVITY_STARTTACK) {
            // The prestart and wind dialogs save their values to preferences, so a reload applies
            // them here and in the service.
            if (resultCode == RESULT_OK) {
                reloadSettings();
            }
        } else if (requestCode == ACTIVITY_WIND) {
            if (resultCode == RESULT_OK) {
                reloadSettings();
            }
        } else if (requestCode == ACTIVITY_PINMARK) {

            // An index of -1 means the start line has no left mark yet, so the returned mark is
            // appended and linked through its new index. An index at or beyond the list size
            // leaves the marks unchanged. Marks are saved before the route that refers to them,
            // and then the service reloads them.
            if (resultCode == RESULT_OK) {
                // get settings of the route and marks
                ArrayList<RouteItem> route = settings.loadRoute();
                ArrayList<MarkItem> marks = settings.loadMarks();
                RouteItem currentmark = route.get(0);

                // open returned values from edited mark
                Bundle extras = data.getExtras();

                if (currentmark.getLeftIndex() == -1) {
                    // mark not used on route yet, add it to the start line
                    MarkItem newMark = new MarkItem(extras);
                    marks.add(newMark);

                    // set first
                    currentmark.setLeftIndex(marks.size() - 1);
                } else {
                    if (currentmark.getLeftIndex() < marks.size()) {
                        MarkItem editedmark = new MarkItem(extras);
                        marks.set(currentmark.getLeftIndex(), editedmark);
                    }
                }

                // update route edit
                route.set(0, currentmark);

                // save route and mark
                settings.saveMarks(marks);
                settings.saveRoute(route);

                // after change of route, settings should be reloaded in the service
                doServiceMessage(RalreVoService.REQUEST_RELOADMARKS, 0, null);
            }
        } else if (requestCode == ACTIVITY_BOATMARK) {

            // Same as the left-mark branch, for the right end of the start line.
            if (resultCode == RESULT_OK) {
                // get settings of the route and marks
                ArrayList<RouteItem> route = settings.loadRoute();
                ArrayList<MarkItem> marks = settings.loadMarks();
                RouteItem currentmark = route.get(0);

                // open returned values from edited mark
                Bundle extras = data.getExtras();

                if (currentmark.getRightIndex() == -1) {
                    // mark not used on route yet, add it to the start line
                    MarkItem newMark = new MarkItem(extras);
                    marks.add(newMark);

                    // set first
                    currentmark.setRightIndex(marks.size() - 1);
                } else {
                    if (currentmark.getRightIndex() < marks.size()) {
                        MarkItem editedmark = new MarkItem(extras);
                        marks.set(currentmark.getRightIndex(), editedmark);
                    }
                }

                // update route edit
                route.set(0, currentmark);

                // save route and mark
                settings.saveMarks(marks);
                settings.saveRoute(route);

                // after change of route, settings should be reloaded in the service
                doServiceMessage(RalreVoService.REQUEST_RELOADMARKS, 0, null);
            }
        } else if (requestCode == ACTIVITY_LICENSE) {
            // Only an OK from the account dialog continues to the purchase.
            if (resultCode == RESULT_OK) {
                onLicensePurchase();
            }
        } else if (requestCode == ACTIVITY_CHARTS) {
            if (resultCode == RESULT_OK) {
                // open returned values from the charts dialog
                Bundle extras = data.getExtras();

                if (extras.containsKey("show")) {
                    // check compass view
                    screen1.showChart(extras.getInt("show"));
                }
            }
        } else if (requestCode == ACTIVITY_BILLING) {
            // Forwards the billing result to the helper, which ends in mPurchaseFinishedListener.
            // It is ignored once the helper has been disposed.
            if (data != null && mHelper != null) {
                // Pass on the activity result to the helper for handling
                mHelper.handleActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void terminate() {
        // finish runs first, then System.exit ends the process, including the service running in
        // it.
        instance.finish();
        System.exit(0);
    }

    @Override
    public void onDestroy() {
        try {
            // Disposal errors are swallowed. Setting mHelper to null makes any billing callback
            // still pending return early.
            if (mHelper != null) mHelper.dispose();
        } catch (Exception e) {
        }
        mHelper = null;

        super.onDestroy();
    }

    /**
     * Services
     */

    // Messages received from the service
    static final int SERVICE_RECEIVE_REGISTER = 101;
    /**
     * what codes sent by the service. They must match the values it uses, and unknown codes go to
     * the base Handler.
     */
    static final int SERVICE_RECEIVE_COUNTDOWN = 110;
    static final int SERVICE_RECEIVE_MARK = 120;
    static final int SERVICE_RECEIVE_SENSOR = 103;
    static final int SERVICE_RECEIVE_UNREGISTER = 102;
    static final int SERVICE_RECEIVE_SIGNAL = 30;
    static final int SERVICE_RECEIVE_STATUS = 104;
    static final int SERVICE_RECEIVE_TRACKER = 140;
    static final int SERVICE_RECEIVE_DATA = 105;

    @SuppressLint("HandlerLeak")
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // Each message first loads its bundle into data, whatever its code, so even codes
            // handled by the empty case update the snapshot.
            data.setBundle(message.getData());

            switch (message.what) {
                case SERVICE_RECEIVE_UNREGISTER:
                    break;
                // A signal event clears the short heading history so the graph starts fresh.
                case SERVICE_RECEIVE_SIGNAL:
                    // reset course graph
                    data.course_data_short.Reset();
                    break;
                // Sent in reply to REQUEST_REGISTER. It syncs the tracker icon, race timer, status
                // texts, pages and footer with the service.
                case SERVICE_RECEIVE_REGISTER:
                    // the service may already track without this activity knowing it
                    if (!trackerLaunched && data.trackerActive) {
                        // The service may already be tracking from an earlier session, so the
                        // activity adopts that state and shows the indicator.
                        trackerLaunched = true;
                        trackerRunning = true;

                        // show icon
                        iconInstant.setVisibility(View.VISIBLE);
                    }

                    if (data.racing)
                        iconTimer.enable();
                    else
                        iconTimer.disable();
                    textStatus.setText(data.sensorStatus);
                    textMark.setText(data.legStatus);

                    // update visual
                    updateScreens(false);

                    // active footer
                    prepareFooter();
                    break;
                // A countdown event forces a full redraw, including the grid pages.
                case SERVICE_RECEIVE_COUNTDOWN:
                    // update visual
                    updateScreens(true);

                    // active footer
                    prepareFooter();
                    break;
                case SERVICE_RECEIVE_SENSOR:
                    textStatus.setText(data.sensorStatus);
                    break;
                case SERVICE_RECEIVE_STATUS:
                    if (data.racing)
                        iconTimer.enable();
                    else
                        iconTimer.disable();

                    // update visual
                    updateScreens(false);

                    // active footer
                    prepareFooter();
                    break;
                // Each data update makes the status icon blink and refreshes the pages without
                // forcing.
                case SERVICE_RECEIVE_DATA:
                    iconStatus.blink();

                    // update visual
                    updateScreens(false);
                    break;
                // A mark change updates the leg label and reloads screen1, so it draws the new
                // mark.
                case SERVICE_RECEIVE_MARK:
                    textMark.setText(data.legStatus);

                    // reload compass and update
                    screen1.reload();
                    updateScreens(false);
                    break;
                case SERVICE_RECEIVE_TRACKER:
                    // blink the instant uploader icon
                    iconInstant.blink();
                    break;
                default:
                    super.handleMessage(message);
            }
        }
    }

    /**
     * True from bindService until unbind, even before onServiceConnected, so doUnbindService knows
     * an unbind call is owed.
     */
    boolean coreBound;

    void doBindService() {
        // Establish a connection with the service.
        bindService(new Intent(this, RalreVoService.class), coreConnection, Context.BIND_AUTO_CREATE);
        // Called from onCreate and every onResume. onPause unbinds in between.
        coreBound = true;
    }

    void doUnbindService() {
        if (coreBound) {
            // If we have received the service, and hence registered with
            // it, then now is the time to unregister.
            if (coreService != null) {
                // The unregister message is sent only when connected. Before connection there is
                // nothing to unregister.
                try {
                    Message msg = Message.obtain(null, RalreVoService.REQUEST_UNREGISTER);
                    msg.replyTo = coreMessenger;
                    coreService.send(msg);
                } catch (RemoteException ignored) {
                }
            }

            // Detach our existing connection.
            try {
                unbindService(coreConnection);
            } catch (Exception e) {
            } finally {
                // Errors from unbindService are swallowed and the flag is cleared either way, so a
                // second call does nothing.
                coreBound = false;
            }
        }
    }

    /**
     * Sends what=message with value as arg1 and an optional bundle. replyTo lets the service
     * answer into IncomingHandler. Before connection or after a disconnect nothing is sent and
     * nothing is reported.
     */
    public void doServiceMessage(int message, int value, Bundle buffer) {
        if (coreService != null) {
            try {
                Message msg = Message.obtain(null, message, value, 0);

                if (buffer != null) msg.setData(buffer);
                msg.replyTo = coreMessenger;
                coreService.send(msg);
            } catch (RemoteException ignored) {
                // There is nothing special we need to do if the service has crashed.
            }
        }
    }

    /**
     * On connect the activity registers its messenger with REQUEST_REGISTER. The service's
     * SERVICE_RECEIVE_REGISTER reply then brings tracker, race and status state into the UI.
     */
    private ServiceConnection coreConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            coreService = new Messenger(service);
            try {
                Message msg = Message.obtain(null, RalreVoService.REQUEST_REGISTER);
                msg.replyTo = coreMessenger;
                coreService.send(msg);
            } catch (RemoteException ignored) {
                // In this case the service has crashed before we could even
                // do anything with it; we can count on soon being
                // disconnected (and then reconnected if it can be restarted)
                // so there is no need to do anything here.
            }
        }

        // Nulling the messenger makes doServiceMessage skip requests until a new connection
        // arrives.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            coreService = null;
        }
    };

    /**
     * Polar
     */
    public Polar polar;
    /**
     * Value of data.time at the last polar save. It starts at 0, so the first recorded sample is
     * saved immediately.
     */
    long polarupdatetimestamp = 0;

    /**
     * Bridge exposed to the license page as window.App. Its methods are called on a WebView
     * background thread, so each one moves to the UI thread before touching views. The Context
     * passed in is not kept.
     */
    public class WebAppInterface {
        WebAppInterface(Context c) {

        }

        @JavascriptInterface
        public void onPremium() {
            Log.d("WebAppInterface", "onPremium");

            // callback from Webview catch window.App.onPremium();
            runOnUiThread(new Runnable() {
                public void run() {
                    onMenuLicense();
                }
            });
        }

        @JavascriptInterface
        public void onSimulator() {
            Log.d("WebAppInterface", "onSimulator");

            // callback from Webview catch window.App.onSimulator();
            runOnUiThread(new Runnable() {
                public void run() {
                    onSimulatorStart();
                }
            });
        }
    }

    /* INKBOOK MANAGEMENT */
    private final Handler hideNavigationInkHandler = new Handler();
    /**
     * Posted by showNavigationInk to hide the InkBook bars again after a delay.
     */
    private final Runnable hideNavigationInkRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            hideNavigationInk();
        }
    };

    /**
     * Hides the action bar and sets full-screen flags on the window decor. Used on InkBook in
     * place of the immersive mode of hideNavigation.
     */
    public void hideNavigationInk() {
        Log.d("navigation", "hide");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        Window window = getWindow();
        if (window != null) {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            Log.d("navigation", "hide ok");
        }
    }

    /**
     * Called on every unlocked touch on InkBook. It clears full screen so the bars appear, then
     * reschedules the hide 3 s later. Removing the pending runnable first restarts the timer with
     * each touch, so the bars hide 3 s after the last one.
     */
    public void showNavigationInk() {

        Log.d("navigation", "show");

        Window window = getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            hideNavigationInkHandler.removeCallbacks(hideNavigationInkRunnable);
            hideNavigationInkHandler.postDelayed(hideNavigationInkRunnable, 3000);

            Log.d("navigation", "show ok");
        }
    }
}
