/*
 * Sends each intent through the app's shared LocalBroadcastManager, so only receivers registered
 * with that manager inside this app get it.
 */
package com.nordanix.plugins.ajavatools.util;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/** Sends the events as local broadcasts inside the app. */
public class LocalBroadcastManagerSender implements IIntentSender {
  private final LocalBroadcastManager mManager;

  public LocalBroadcastManagerSender(Context context) {
    mManager = LocalBroadcastManager.getInstance(context);
  }

  @Override
  public void send(Intent intent) {
    // Delivery to receivers happens later on the main thread, not inside this call.
    mManager.sendBroadcast(intent);
  }
}
