/*
 * Stand-in for Huawei Push Kit's token client (com.huawei.hms:push, not served): the token comes
 * from the push service stand-in, push.PushService.
 */
package com.huawei.hms.aaid;

import android.content.Context;

import push.PushService;

public class HmsInstanceId {
    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    /** Blocks; called off the main thread. */
    public String getToken(String appId, String scope) {
        return PushService.token(PushService.HUAWEI);
    }
}
