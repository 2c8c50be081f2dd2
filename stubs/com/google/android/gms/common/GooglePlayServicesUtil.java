/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services). The
 * stand-ins in this folder are the Play services of this build, so they are always available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS in this stub, unlike Play services, which reports a missing, outdated or
        // disabled Play services app.
        return ConnectionResult.SUCCESS;
    }

    /**
     * Tells the player that Play services cannot be used; there is nothing to install or update
     * here, so the dialog can only be cancelled.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .setOnCancelListener(cancelListener)
                .create();
    }
}
