package com.talmetix.dictsdk;

/**
 * Called when the dictionary view is dismissed
 */
public interface OnDismissListener {
    void onDismiss();
}
