package com.nordanix.plugins.asocial;

import android.app.Activity;

/**
 * What the social plugins need from the host: the activity that is current now. The engine's side
 * supplies it.
 */
public interface ASocialPlatformEnvironment {
    Activity getCurrentActivity();
}
