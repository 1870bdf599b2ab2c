package com.talmetix.sdk;

import android.app.Activity;

/**
 * The static class of InkBookSDK
 *
 */
public class InkBookSDK {

    /**
     * Checks if the android device is an InkBook device.
     *
     * @return True if the device is an InkBook device
     */
    public static boolean isInkBook() {
        // Always gives the same answer as isRefreshSupport(), so both depend only on the
        // device-name check in ScreenController.
        return isRefreshSupport();
    }

    /**
     * Check if the device is compatible to perform the next actions:
     * <p>
     * refreshScreen
     * (Prime Models Only: setRAPIDMode()
     * setPARTMode())
     *
     * @return True if the device is compatible with the refresh actions
     */
    public static boolean isRefreshSupport() {
        return ScreenController.isRefreshSupport();
    }

    /**
     * Get the amount of pages to refresh according to the SystemProperties
     * and/or the settings in the System config of the InkBook Device.
     *
     * @return The amount of pages, or -1 if the device is not compatible
     */
    public static int getPagesToRefresh(Activity _activity) {
        // The activity must be non-null because its ContentResolver is read before the device
        // check, even on devices that get -1.
        return ScreenController.getFullScreenFlush(_activity.getContentResolver());
    }

    /**
     * Force an inmediate screen refresh
     *
     * @param _activity Pass an activity to perform the action on
     * @return True if the action was performed
     */
    public static boolean refreshScreen(Activity _activity) {
        return ScreenController.refreshScreen(_activity);
    }

    /************************************************************************************/
    /*              PRIME MODEL ONLY                                                    */
    /************************************************************************************/

    /**
     * Check if the device is compatible with this function
     *
     * @return ==True if the device is compatible
     */
    public static boolean isFullSupported() {
        // Needs both the InkBook device name and a Prime model name. setRAPIDMode() and
        // setPARTMode() check only the model name.
        return ScreenController.isFullSupported();
    }
    /**
     * Switch the screen to the RAPID refresh mode.
     *
     * It is compatible with Prime Models.
     *
     * @return ==True if the device is compatible
     */
    public static boolean setRAPIDMode(Activity _activity) {
        return ScreenController.setRapidMode(_activity);
    }

    /**
     * Switch the screen to the PART refresh mode.
     *
     * It is compatible with Prime Models.
     *
     * @return ==True if the device is compatible
     */
    public static boolean setPARTMode(Activity _activity) {
        return ScreenController.setPartMode(_activity);
    }
}
