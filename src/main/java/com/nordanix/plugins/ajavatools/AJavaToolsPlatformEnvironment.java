package com.nordanix.plugins.ajavatools;

import android.app.Activity;

/**
 * What AJavaTools needs from the platform (engine) it runs in.
 */
public interface AJavaToolsPlatformEnvironment {
    /** The activity in front, which dialogs and started activities use. */
    Activity getCurrentActivity();
}
