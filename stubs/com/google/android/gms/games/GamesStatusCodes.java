/*
 * Stand-in for com.google.android.gms.games.GamesStatusCodes (Google Play Games).
 */
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
}
