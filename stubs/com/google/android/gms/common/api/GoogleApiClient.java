/*
 * Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services), the
 * connection to the Play services app. Here a connection reaches nothing outside the device: it
 * only marks the client connected, on the main looper as the real answer arrives.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected();
    }

    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnected;
    private boolean mConnecting;

    private final Runnable mConnectedTask = new Runnable() {
        @Override
        public void run() {
            mConnecting = false;
            mConnected = true;
            mCallbacks.onConnected();
        }
    };

    public GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
        mContext = context;
        mCallbacks = callbacks;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Answers later on the main looper; a call while connected or connecting does nothing.
     */
    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        // Always ends in onConnected in this stub; in Play services a connect attempt can fail
        // instead.
        mHandler.post(mConnectedTask);
    }

    /**
     * Drops the connection, and an answer still on its way with it.
     */
    public void disconnect() {
        mHandler.removeCallbacks(mConnectedTask);
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
