package com.evsanex.audiobook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Pauses playback while a call rings or is in progress and lets it resume when the call ends.
 * The state is passed to AudioPlayerService as its "canPlay" extra, which the service treats as
 * an audio focus loss or gain.
 */
public class CallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (state == null) {
            return;
        }
        // Ringing and off-hook both mean a call; only idle allows playing again.
        boolean canPlay = TelephonyManager.EXTRA_STATE_IDLE.equals(state);
        Intent serviceIntent = new Intent(context, AudioPlayerService.class);
        serviceIntent.putExtra("canPlay", canPlay);
        context.startService(serviceIntent);
    }
}
