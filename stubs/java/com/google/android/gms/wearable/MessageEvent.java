/*
 * Stand-in for the Wearable API's MessageEvent (play-services-wearable is not served).
 */
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
