/*
 * Re-runs the dictionary search from the title field. After each edit, the trimmed text becomes
 * the builder's query and the builder goes to DictSDK.showSearch, but only if the text is
 * non-empty and differs from the current query.
 */
package com.talmetix.dictsdk;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Searches again for the word typed into the title field
 */
class TitleTextWatcher implements TextWatcher {
    final DictWidgetView widget;

    TitleTextWatcher(DictWidgetView widget) {
        this.widget = widget;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString().trim();
        if (text.length() > 0 && !text.equals(widget.builder.query)) {
            // The query is stored before the search, so a later edit with the same trimmed text
            // starts no new one.
            widget.builder.query = text;
            DictSDK.showSearch(widget.builder);
        }
    }
}
