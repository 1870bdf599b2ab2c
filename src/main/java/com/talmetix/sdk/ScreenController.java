package com.talmetix.sdk;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

/**
 * The static Class of ScreenController
 */
class ScreenController {

    /**
     * Shared log tag for every "not compatible" message in this class.
     */
    private static final String TAG = "InkBookSDK";

    /**
     * Get the amount of pages to refresh according to the SystemProperties
     * and/or the settings in the System config of the InkBook Device.
     *
     * @return The amount of pages, or -1 if the device is not compatible
     */
    static int getFullScreenFlush(ContentResolver _contentResolver) {
        if (isInkBookDevice()) {
            // Lookup order is the system setting, then the JVM property, then "30". With neither
            // set, the result is 30. The fallback is parsed even when the setting exists, so a
            // non-numeric property throws NumberFormatException.
            return Settings.System.getInt(
                    _contentResolver,
                    "com.talmetix.full_screen_flush",
                    Integer.parseInt(System.getProperties()
                            .getProperty("com.talmetix.screen_reload", "30")));
        } else {
            Log.e(TAG, "Device not compatible for this action");
            return -1;
        }
    }

    /**
     * Check if the device is compatible
     *
     * @return True if the device is compatible
     */
    static boolean isFullSupported() {
        // Both checks must pass. The mode setters below test only isPrimeModel().
        return isInkBookDevice() && isPrimeModel();
    }

    /**
     * Switches the screen to the RAPID refresh mode.
     *
     * It is compatible with Prime Models.
     *
     * @return ==True if the device is compatible
     */
    static boolean setRapidMode(Activity _activity) {
        // Only the model name is tested here, not Build.DEVICE.
        if (isPrimeModel()) {
            // The four equal negative coordinates mark this request as RAPID. PART uses -2020 and
            // refresh uses -1010, so these values must stay distinct and unchanged.
            _activity.getWindow().getDecorView().invalidate(-2024, -2024, -2024, -2024);
            return true;
        } else {
            Log.e(TAG, "Device not compatible for this action");
            return false;
        }
    }

    /**
     * Check if the device is compatible to perform the next actions:
     *
     * refreshScreen
     * (Prime Models Only: setRAPIDMode()
     * setPARTMode())
     *
     * @return True if the device is compatible
     */
    static boolean isRefreshSupport() {
        return isInkBookDevice();
    }

    /**
     * Switches the screen to the PART refresh mode.
     *
     * It is compatible with Prime Models.
     * @param _activity
     *            The current class
     * @return True if the action was performed
     */
    static boolean setPartMode(Activity _activity) {
        if (isPrimeModel()) {
            _activity.getWindow().getDecorView().invalidate(-2020, -2020, -2020, -2020);
            return true;
        } else {
            Log.e(TAG, "Device not compatible for this action");
            return false;
        }
    }

    /**
     * Checks if the android device is an InkBook device.
     *
     * @return if the device is an InkBook device
     */
    private static boolean isInkBookDevice() {
        // Exact, case-sensitive match on the device name.
        return Build.DEVICE.equals("inkBook");
    }

    /**
     * Force an immediate screen refresh.
     *
     * @param _activity
     *            The current class
     * @return True if the action was performed
     */
    static boolean refreshScreen(Activity _activity) {
        if (isInkBookDevice()) {
            // Needs only the device-name check, unlike the Prime-only mode setters.
            _activity.getWindow().getDecorView().invalidate(-1010, -1010, -1010, -1010);
            return true;
        } else {
            Log.e(TAG, "Device not compatible for this action");
            return false;
        }
    }

    /**
     * Checks if the device is a Prime model.
     *
     * @return True if the device model is a Prime model
     */
    private static boolean isPrimeModel() {
        // Case-sensitive substring match, so any model name containing "Prime" qualifies.
        return Build.MODEL.contains("Prime");
    }
}
