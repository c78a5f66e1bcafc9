/*
 * Broadcast receiver whose onReceive ignores its context and intent, so a delivered broadcast
 * triggers no work.
 */
package net.minebex.soccer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Entry point for System boot
 */
public class BootStart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
