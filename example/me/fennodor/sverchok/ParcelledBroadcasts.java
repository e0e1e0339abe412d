/*
 * Replaces Robolectric's context shadow so that every sendBroadcast passes a copy of the intent,
 * not the caller's object, down the normal delivery path.
 */
package me.fennodor.sverchok;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android's part of a broadcast as a device plays it: the intent is parcelled when it is sent, so
 * a receiver gets it as it was then, though the sender reuses the same Intent before the delivery.
 * Robolectric would hand the receiver the sender's own object. robolectric.properties names it.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ParcelledBroadcasts extends ShadowContextImpl {
    @Override
    @Implementation
    protected void sendBroadcast(Intent intent) {
        // The copy takes its own action, data and extras, so when the sender changes or reuses its
        // Intent before delivery, receivers still see the values from the moment of sending.
        super.sendBroadcast(new Intent(intent));
    }
}
