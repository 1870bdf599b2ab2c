/*
 * Close-button handler that goes through the builder's dismiss, so the dismiss listener runs and
 * the hidden flag is reset.
 */
package com.talmetix.dictsdk;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final DictWidgetView widget;

    DismissClickListener(DictWidgetView widget) {
        this.widget = widget;
    }

    @Override
    public void onClick(View view) {
        widget.builder.dismiss();
    }
}
