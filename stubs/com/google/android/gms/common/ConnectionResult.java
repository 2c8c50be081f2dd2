/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services): the code
 * for "Play services are there and usable".
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
