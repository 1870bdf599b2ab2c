/*
 * One-shot receiver for the Dictionary application's reply to one search request. A reply whose
 * response extra is not "error" is bound as a result, and an "error" reply is bound as an error
 * only when it carries an exception message. In both cases the shared widget is refreshed if it
 * exists and created otherwise. A broadcast with no extras closes the widget, and after any reply
 * the receiver unregisters itself, so each showSearch request is answered once.
 */
package com.talmetix.dictsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for handle Dictionary application`s broadcasts
 */
final class SearchResultReceiver extends BroadcastReceiver {
    final DictViewBuilder builder;

    SearchResultReceiver(DictViewBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DictSDK.logDebug("Recieved response from Dictionary application with result="
                + (intent.getExtras() != null ? intent.getExtras().getString("response") : null));
        if (intent.getExtras() != null) {
            if (!intent.getExtras().getString("response").equals("error")) {
                if (DictSDK.widget != null) {
                    DictSDK.widget.refresh(builder, intent, null);
                } else {
                    DictSDK.widget = new DictWidgetView(builder, intent, null);
                }
                DictSDK.logDebug("Widget view creating");
            } else {
                DictSDK.logDebug(intent.getExtras().getString("exception"));
                // An error reply without an exception message changes nothing on screen.
                if (intent.getExtras().getString("exception") != null) {
                    if (DictSDK.widget != null) {
                        DictSDK.widget.refresh(builder, intent, intent.getExtras().getString("exception"));
                    } else {
                        DictSDK.widget = new DictWidgetView(builder, intent, intent.getExtras().getString("exception"));
                    }
                    DictSDK.logDebug("Blank widget view creating in language "+intent.getExtras().getString("search_lang"));
                }
            }
        } else {
            if (DictSDK.widget != null) {
                DictSDK.widget.close();
            }
        }
        context.unregisterReceiver(this);
    }
}
