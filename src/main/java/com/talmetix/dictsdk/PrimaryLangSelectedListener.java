/*
 * Handles a user's choice of search language: it saves the language code at the chosen position as
 * the primary preference and re-sends the current query in that language.
 */
package com.talmetix.dictsdk;

import android.view.View;
import android.widget.AdapterView;

class PrimaryLangSelectedListener implements AdapterView.OnItemSelectedListener {
    final DictWidgetView widget;

    PrimaryLangSelectedListener(DictWidgetView widget){
        this.widget = widget;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // builder.lang receives the spinner's display name, not the code from primaryLangs.
        widget.builder.lang = (String)adapterView.getSelectedItem();
        LangPrefs.setPrimaryLang(widget.builder.context, widget.primaryLangs[adapterView.getSelectedItemPosition()]);
        DictSDK.showSearch(widget.builder);
        // The text watcher is removed here; the bind method that handles the reply attaches it
        // again.
        widget.titleField.removeTextChangedListener(widget.textWatcher);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
