/* Stand-in for the Google Mobile Ads SDK (not served): the reward a user earned. */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    /** One unit of the ad unit's reward, for networks that give no type or amount. */
    RewardItem DEFAULT_REWARD = new RewardItem() {
        public String getType() {
            return "";
        }

        public int getAmount() {
            return 1;
        }
    };

    String getType();

    int getAmount();
}
