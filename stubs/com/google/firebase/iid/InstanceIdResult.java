/*
 * Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase Instance ID): the token that
 * addresses push messages to this app on this device.
 */
package com.google.firebase.iid;

/**
 * Has no getId(), which the real InstanceIdResult offers beside getToken().
 */
public final class InstanceIdResult {

    private final String mToken;

    InstanceIdResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
