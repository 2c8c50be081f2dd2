/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID). The token is
 * made on the device (a random UUID) the first time it is asked for and kept in
 * SharedPreferences, so it stays the same until the app's data is cleared.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final String PREFS = "FirebaseInstanceIdStandIn";
    private static final String KEY_TOKEN = "token";

    private final Context mContext;

    private FirebaseInstanceId(Context context) {
        mContext = context;
    }

    /**
     * The real one finds the app through the Firebase app set up at start; the stand-in asks the
     * running process for it each time (its state is all in the preferences).
     */
    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(ActivityThread.currentApplication());
    }

    public Task<InstanceIdResult> getInstanceId() {
        // The task is already complete and successful when returned; the real one can still be
        // pending or fail, since its token may have to be fetched over the network.
        return new Task<InstanceIdResult>(new InstanceIdResult(token(mContext)), null);
    }

    private static synchronized String token(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
