package com.eltevio.radio.mobile.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.eltevio.radio.mobile.android.service.RadioService;

/**
 * Broadcast Receiver for headphones being unplugged
 */
public class HeadsetReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
    {
      // Playback stops through the service's own stop action.
      Intent stopIntent = new Intent(context, RadioService.class);
      stopIntent.setAction("action_stop");
      context.startService(stopIntent);
    }
  }
}
