/*
 * Stand-in for BaseGameActivity of Google's BaseGameUtils (the Play Games sample helper), which
 * signs the player in to Google Play Games. Nothing here talks to Google: the stand-in client
 * signs in the device's local Play Games player (see Games.Players).
 */
package com.google.example.games.basegameutils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Connects its client in onStart and drops it in onStop, as the real helper does. The sign-in
 * answer arrives later on the main looper, so a subclass sees isSignedIn() false in its first
 * onResume and gets onSignInSucceeded() after it; coming back to the activity signs in again.
 */
public abstract class BaseGameActivity extends FragmentActivity {

    public static final int CLIENT_GAMES = 1;

    private int mRequestedClients = CLIENT_GAMES;
    private GoogleApiClient mClient;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public BaseGameActivity() {
    }

    public BaseGameActivity(int requestedClients) {
        setRequestedClients(requestedClients);
    }

    /**
     * Takes effect when called before super.onCreate, where the client is built.
     */
    protected void setRequestedClients(int requestedClients) {
        mRequestedClients = requestedClients;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClient = new GoogleApiClient(this, new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected() {
                onSignInSucceeded();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // with no client asked for there is nothing to sign in to
        if (mRequestedClients != 0) {
            mClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mClient.disconnect();
    }

    public GoogleApiClient getApiClient() {
        return mClient;
    }

    public boolean isSignedIn() {
        return mClient != null && mClient.isConnected();
    }

    /**
     * Signs in when the player asks to: an already signed-in player is told so again, otherwise
     * the client connects and answers through onSignInSucceeded.
     */
    public void beginUserInitiatedSignIn() {
        if (mClient.isConnected()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSignInSucceeded();
                }
            });
        } else {
            mClient.connect();
        }
    }

    public abstract void onSignInSucceeded();

    /**
     * Nothing in this stub calls it; the real helper calls it when sign-in fails.
     */
    public abstract void onSignInFailed();
}
