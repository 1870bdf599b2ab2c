/*
 * Broadcast receiver that, for any intent, re-sends the shown widget's search so its contents
 * refresh.
 */
package com.talmetix.dictsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DictSDK.updateWidget();
    }
}
