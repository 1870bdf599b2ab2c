/*
 * Description button handler that opens the Dictionary application's search screen with the
 * current query, lower-cased, and the widget's searchLang. It starts the activity as a new task,
 * so a context that is not an Activity still works.
 */
package com.talmetix.dictsdk;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

class SearchClickListener implements View.OnClickListener {
    final DictWidgetView widget;

    SearchClickListener(DictWidgetView widget) {
        this.widget = widget;
    }

    public void onClick(View v) {
        Intent myIntent = new Intent()
                .setComponent(new ComponentName("com.talmetix.inkbook.inbookdictionary",
                        "com.talmetix.inkbook.inbookdictionary.DictSearch.MainActivity"))
                .putExtra("search", widget.builder.query.toLowerCase())
                .putExtra("search_lang", widget.searchLang)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        widget.builder.context.startActivity(myIntent);
    }
}
