/*
 * Stand-in for com.google.android.gms.appinvite.AppInviteInvitation (Google Play services App
 * Invites): builds the Intent that opens the invitation screen of Play services, and reads the
 * ids of the invitations sent from the result Intent that screen returns (a String[] extra
 * "com.google.android.gms.appinvite.RESULT_INVITATION_IDS").
 */
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {

    private static final String ACTION_APP_INVITE = "com.google.android.gms.appinvite.ACTION_APP_INVITE";
    private static final String EXTRA_PREFIX = "com.google.android.gms.appinvite.";
    private static final String EXTRA_INVITATION_IDS = EXTRA_PREFIX + "RESULT_INVITATION_IDS";

    private AppInviteInvitation() {
    }

    /**
     * No ids when the invitation screen was cancelled or returned none.
     */
    public static String[] getInvitationIds(int resultCode, Intent result) {
        String[] ids = null;
        if (resultCode == Activity.RESULT_OK && result != null) {
            ids = result.getStringArrayExtra(EXTRA_INVITATION_IDS);
        }
        return ids == null ? new String[0] : ids;
    }

    public static final class IntentBuilder {

        private final Intent mIntent = new Intent(ACTION_APP_INVITE);

        public IntentBuilder(CharSequence title) {
            mIntent.putExtra(EXTRA_PREFIX + "TITLE", title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            // No length check in this stub, unlike Play services, whose builder throws
            // IllegalArgumentException for a message over 100 characters.
            mIntent.putExtra(EXTRA_PREFIX + "MESSAGE", message);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            mIntent.putExtra(EXTRA_PREFIX + "DEEP_LINK", deepLink);
            return this;
        }

        public IntentBuilder setCustomImage(Uri imageUri) {
            mIntent.putExtra(EXTRA_PREFIX + "CUSTOM_IMAGE", imageUri);
            return this;
        }

        public IntentBuilder setCallToActionText(CharSequence callToActionText) {
            mIntent.putExtra(EXTRA_PREFIX + "CALL_TO_ACTION", callToActionText);
            return this;
        }

        public Intent build() {
            return new Intent(mIntent);
        }
    }
}
