/*
 * Stand-in for the Wearable API's WearableListenerService (play-services-wearable is not served).
 * A message from the watch arrives as the intent com.google.android.gms.wearable.MESSAGE_RECEIVED
 * with the data URI wear://<node>/<path> and the payload in the extra "data"; the service hands it
 * to onMessageReceived.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    public static final String ACTION_MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGE_RECEIVED.equals(intent.getAction()) && intent.getData() != null) {
            final Uri uri = intent.getData();
            final byte[] data = intent.getByteArrayExtra("data");
            onMessageReceived(new MessageEvent() {
                public String getPath() {
                    return uri.getPath();
                }

                public byte[] getData() {
                    return data;
                }

                public String getSourceNodeId() {
                    return uri.getHost();
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
