/*
 * Opens a picker for any image type; the result returns to the activity's onActivityResult under
 * requestCode. If no installed app handles ACTION_PICK, an alert from AlertDialogCreator is shown
 * instead.
 */
package com.brataza.android.widget.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

public class PickImageUtility {

    public static void startActivityToPickImageForResult(int requestCode, Activity activity) {
        try {
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            activity.startActivityForResult(i, requestCode);
        }
        catch(ActivityNotFoundException activityException) {
            AlertDialogCreator.createNoAppToPickImageAlertDialog(activity).show();
        }
    }

}
