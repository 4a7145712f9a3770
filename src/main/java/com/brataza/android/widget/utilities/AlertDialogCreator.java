package com.brataza.android.widget.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.brataza.android.widget.R;

/**
 * Builds the app's error dialogs; each has one OK button whose null listener just dismisses it.
 */
public class AlertDialogCreator {

    /**
     * The dialog is returned unshown; the caller shows it.
     */
    public static AlertDialog createNoAppToPickImageAlertDialog(Activity activity) {
        // The activity supplies the theme and window the dialog is shown in.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setMessage(R.string.error_no_app_to_pick_image);
        dialogBuilder.setPositiveButton(R.string.ok, null);
        return dialogBuilder.create();
    }

    /**
     * The dialog is returned unshown; the caller shows it. The context must be an Activity.
     */
    public static AlertDialog createPickImageSecurityAlertDialog(Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setMessage(R.string.error_pick_image_security);
        dialogBuilder.setPositiveButton(R.string.ok, null);
        return dialogBuilder.create();
    }

}
