/*
 * Delayed task that reattaches the primary spinner's selection listener after bindResultIntent
 * detached it while setting the initial selection.
 */
package com.talmetix.dictsdk;

class AvailableListenerRestorer implements Runnable {
    final DictWidgetView dictWidget;

    AvailableListenerRestorer(DictWidgetView dictionaryWidget) {
        dictWidget = dictionaryWidget;
    }

    public void run() {
        dictWidget.primarySpinner.setOnItemSelectedListener(dictWidget.primaryItemListener);
    }
}
