/*
 * Shows the translation for the chosen secondary language and saves that language code as the
 * secondary preference.
 */
package com.talmetix.dictsdk;

import android.view.View;
import android.widget.AdapterView;

class SecondaryLangSelectedListener implements AdapterView.OnItemSelectedListener {
    final DictWidgetView widget;

    SecondaryLangSelectedListener(DictWidgetView widget){
        this.widget = widget;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        LangPrefs.setSecondaryLang(widget.builder.context, widget.secondaryLangs[position]);
        // The same position indexes both arrays; a space is added after each comma, so "dom,house"
        // shows as "dom, house".
        widget.contentView.setText(widget.secondaryTranslations[position].replace(",", ", "));
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
