/*
 * Settings click handler that opens the Dictionary application's handler activity by its explicit
 * component name.
 */
package com.talmetix.dictsdk;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

class HandlerClickListener implements View.OnClickListener {
    final DictWidgetView widget;

    HandlerClickListener(DictWidgetView widget) {
        this.widget = widget;
    }

    @Override
    public void onClick(View view) {
        Intent myIntent = new Intent()
                .setComponent(new ComponentName("com.talmetix.inkbook.inbookdictionary",
                        "com.talmetix.inkbook.inbookdictionary.DictHandler.DictHandlerActivity"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        widget.builder.context.startActivity(myIntent);
    }
}
