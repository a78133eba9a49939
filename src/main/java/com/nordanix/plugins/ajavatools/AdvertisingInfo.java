/*
 * Immutable pair of an advertising identifier and the user's advertising opt-out choice.
 */
package com.nordanix.plugins.ajavatools;

class AdvertisingInfo {
  public final String advertisingId;
  public final boolean userOptedOutFromAdvertising;

  public AdvertisingInfo(String advertisingId, boolean optedOut) {
    this.advertisingId = advertisingId;
    this.userOptedOutFromAdvertising = optedOut;
  }
}
