package com.nordanix.plugins.ajavatools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trampoline activity: it stores the deep-link URI and starts the app's launcher activity only
 * when no task is running yet.
 */
public class DeepLinkLauncher extends Activity {
  /**
   * A single static slot, so a newer link overwrites one not yet consumed. Access is
   * unsynchronized.
   */
  private static String sLaunchUriString;

  public static String consumeLaunchUriString() {
    String ret = sLaunchUriString;
    sLaunchUriString = null; // consume launch uri string e.g. you won't get it again
    return ret;
  }

  private final Logger mLog = LoggerFactory.getLogger(DeepLinkLauncher.class.getName());

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // finish() only marks the activity to close after onCreate returns, so the code below still
    // runs.
    finish(); // you should be starting application and immediately return

    Intent intent = getIntent();
    if (intent != null && TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW)) {
      Uri data = intent.getData();
      // A VIEW intent may carry no data; there is then no uri to store.
      if (data == null) {
        mLog.debug("Intent has no data");
        return;
      }
      mLog.debug("Path: {}, PathSegments: {}, UriToString: {}", data.getPath(), data.getPathSegments(), data.toString());

      sLaunchUriString = data.toString(); // save launch uri string
      // check if start activity was already called then do nothing
      if (isTaskRoot()) { // e.g. application was not started. start it then
        // Launch the application
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
      } // else do nothing (since application already started and processed this deep link)
    } else if (intent == null) {
      mLog.debug("Intent is null");
    } else {
      mLog.debug("Intent's action: '{}' doesn't match '{}'", intent.getAction(), Intent.ACTION_VIEW);
    }
  }
}
