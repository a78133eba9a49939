/* Stand-in for Amazon GameCircle (com.amazon.ags, not served by any registry): GameCircle service kept on this machine. */
package com.amazon.ags.api.achievements;

public class Achievement {
    private final String mId;
    private final float mProgress;
    private final boolean mHidden;

    public Achievement(String id, float progress, boolean hidden) {
        mId = id;
        mProgress = progress;
        mHidden = hidden;
    }

    /** No title is kept on this machine: the id stands for it. */
    public String getTitle() {
        return mId;
    }

    public float getProgress() {
        return mProgress;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public boolean isUnlocked() {
        return mProgress >= 100f;
    }
}
