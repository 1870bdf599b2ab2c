/*
 * Static entry point: init checks through the package manager whether the Dictionary application
 * is present, records the result in DictConstants and sets the version string. showSearch
 * broadcasts a query to that application and registers a one-shot SearchResultReceiver, whose
 * reply builds or refreshes the single shared widget held here. updateWidget repeats the current
 * widget's search, and dismiss and resetWidget tear that widget down. showSearch does nothing
 * until init or dictAppInstalled has set the installed flag to true.
 */
package com.talmetix.dictsdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Interface to perform a search in the dictionaries installed in the Dictionary application.
 */

public class DictSDK {
    private static String TAG = DictSDK.class.getSimpleName();
    /**
     * The one widget currently shown; SearchResultReceiver sets it and resetWidget clears it when
     * the widget closes.
     */
    static DictWidgetView widget = null;

    static void resetWidget(){
        if (widget != null){
            widget = null;
        }
    }

    static void showSearch(DictViewBuilder builder){
        if (DictConstants.installed) {
            // The query is lower-cased before sending, while builder.lang is passed as it is.
            builder.context.sendBroadcast(new Intent(DictConstants.searchAction).setPackage(DictConstants.dictPackage)
                    .putExtra("query", builder.query.toLowerCase())
                    .putExtra("search_lang", builder.lang));
            logDebug("Sended request to Dictionary application with query="+builder.query.toLowerCase()+" lang="+builder.lang);
            
            // A new receiver is registered for each request; it unregisters itself in onReceive
            // after the first result broadcast.
            builder.context.registerReceiver(new SearchResultReceiver(builder), new IntentFilter(DictConstants.resultAction));
        }
        else {
            logDebug("No dictionary application installed");
        }
    }

    static void updateWidget(){
        logDebug("Update widget init");
        if (widget != null){
            // Re-sends the current widget's search, so the reply refreshes the shown widget in
            // place.
            showSearch(widget.builder);
        }
    }

    static void logDebug(String str){
        if (DictConstants.logEnabled){
            // Logs at error level whenever logging is enabled, which is the default.
            Log.e(TAG, str);
        }
    }

    public static boolean dictAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(DictConstants.dictPackage, PackageManager.GET_ACTIVITIES);
            DictConstants.installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            DictConstants.installed = false;
        }
        return DictConstants.installed;
    }

    public static void dismiss(){
        if (widget != null){
            widget.close();
        }
    }

    public static String getVersion(){
        return DictConstants.version;
    }

    public static boolean init(Context context){
        dictAppInstalled(context);
        if (DictConstants.installed){
            logDebug("Dictionary application installed");
        }
        else {
            logDebug("Dictionary application not installed. Install Dictionary application first");
        }
        // version is set only here, so getVersion returns null before the first init.
        DictConstants.version = "1.4";
        return DictConstants.installed;
    }

    public static boolean init(Context context, boolean logging){
        // The flag is set before the check, so init's own messages follow the requested setting.
        DictConstants.logEnabled = logging;
        return init(context);
    }

}
