package com.nordanix.plugins.asocial;

import android.os.Bundle;

/**
 * State shared by the social plugins across a recreation of the activity.
 */
public class ASocial {
    /** The bundle last handed over by onSaveInstanceState; null until then. */
    public static Bundle mSavedInstanceState;

    public static void SetBundleInstance(Bundle savedInstanceState) {
        mSavedInstanceState = savedInstanceState;
    }
}
