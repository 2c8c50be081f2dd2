/*
 * Stand-in for com.google.android.gms.games.Player (Google Play Games): a Play Games player.
 */
package com.google.android.gms.games;

import android.net.Uri;

public final class Player {

    private final String mDisplayName;
    private final Uri mIconImageUri;

    Player(String displayName, Uri iconImageUri) {
        mDisplayName = displayName;
        mIconImageUri = iconImageUri;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Uri getIconImageUri() {
        return mIconImageUri;
    }
}
