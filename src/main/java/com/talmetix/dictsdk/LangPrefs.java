/*
 * Reads and writes the primary and secondary language choices in the app's default shared
 * preferences, returning "default" when nothing is stored. The setters save asynchronously through
 * apply. The primary getter turns the stored code into an upper-cased native display name, while
 * the secondary getter returns the raw stored value.
 */
package com.talmetix.dictsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Locale;

class LangPrefs {
    private static String TAG = LangPrefs.class.getSimpleName();
    private static String PRIMARY_LANG_KEY = "primary_lang";
    private static String SECONDARY_LANG_KEY = "secondary_lang";
    /**
     * A stored "fr" gives "FRANÇAIS", and nothing stored gives "default"; each call reads the
     * preferences twice, once for the log.
     */
    static String getPrimaryLang(Context context){
        logDebug("getPrimaryLang: "+getPrefs(context).getString(PRIMARY_LANG_KEY, "default"));
        String key = getPrefs(context).getString(PRIMARY_LANG_KEY, "default");

        return !key.equals("default") ? new Locale(key).getDisplayName(new Locale(key)).toUpperCase() : key;
    }

    static void setPrimaryLang(Context context, String key){
        logDebug("setPrimaryLang: "+key);
        getPrefs(context).edit().putString(PRIMARY_LANG_KEY, key).apply();
    }

    private static void logDebug(String str){
        if (DictConstants.logEnabled){
            Log.e(TAG, str);
        }
    }

    static String getSecondaryLang(Context context){
        logDebug("getSecondaryLang: "+getPrefs(context).getString(SECONDARY_LANG_KEY, "default"));
        // DictWidgetView compares this raw code with secondaryLangs to restore the secondary
        // selection.
        return getPrefs(context).getString(SECONDARY_LANG_KEY, "default");
    }

    static void setSecondaryLang(Context context, String key){
        logDebug("setSecondaryLang: "+key);
        getPrefs(context).edit().putString(SECONDARY_LANG_KEY, key).apply();
    }

    private static SharedPreferences getPrefs(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
