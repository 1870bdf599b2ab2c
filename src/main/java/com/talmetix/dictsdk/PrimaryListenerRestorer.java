/*
 * Delayed task that reattaches the primary spinner listener after bindIntentLanguages detached it
 * for its programmatic selection.
 */
package com.talmetix.dictsdk;

class PrimaryListenerRestorer implements Runnable {
    final DictWidgetView dictWidget;

    PrimaryListenerRestorer(DictWidgetView dictionaryWidget) {
        dictWidget = dictionaryWidget;
    }

    public void run() {
        dictWidget.primarySpinner.setOnItemSelectedListener(dictWidget.primaryItemListener);
    }
}
