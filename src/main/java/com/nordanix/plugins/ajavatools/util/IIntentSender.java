package com.nordanix.plugins.ajavatools.util;

import android.content.Intent;

/** Where AJavaTools sends its events (intents) to. */
public interface IIntentSender {
  void send(Intent intent);
}
