/*
 * Checks whether Google Play services are available, once, when the controller is built, and keeps
 * that status. servicesAreAvailable compares the kept status with SUCCESS. showErrorDialog builds
 * a dialog from the same status. For a user-recoverable error it shows the library's resolution
 * dialog. For any other status it shows an alert whose OK button finishes the activity.
 */
package com.brataza.android.widget.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.brataza.android.widget.R;

// Checks whether Google Play services are available and shows an error dialog if they are not
public class GooglePlayServicesAvailabilityController {

    // Constants
    private static int RESOLUTION_REQUEST = 9000;

    private Activity _activity;
    private int _availabilityStatus;

    public GooglePlayServicesAvailabilityController(Activity activity) {
        _activity = activity;
        // The status is never re-read, so a change after construction is not seen by either
        // method.
        _availabilityStatus =  getServicesAvailabilityStatus(activity);
    }

    public boolean servicesAreAvailable() {
        return _availabilityStatus == ConnectionResult.SUCCESS;
    }

    public void showErrorDialog() {
        Dialog theDialog = getErrorDialog(_availabilityStatus);
        theDialog.show();
    }

    private static int getServicesAvailabilityStatus(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }

    private Dialog getErrorDialog(int googlePlayServicesAvailabilityStatus) {
        Dialog theDialog;

        if(GooglePlayServicesUtil.isUserRecoverableError(googlePlayServicesAvailabilityStatus)) {
            // RESOLUTION_REQUEST (9000) is the request code the activity receives back once the
            // user leaves the resolution flow.
            theDialog = GooglePlayServicesUtil.getErrorDialog(googlePlayServicesAvailabilityStatus, _activity, RESOLUTION_REQUEST);
        }
        else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);
            dialogBuilder.setMessage(R.string.google_play_services_unavailable_message);
            dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // The error cannot be resolved by the user, so confirming the alert closes the
                    // owning activity.
                    _activity.finish();
                }
            });
            theDialog = dialogBuilder.create();
        }
        return theDialog;
    }

}
