/*
 * Picks the first screen from the "isLoggedIn" flag in BratazaPrefs. When the flag is set,
 * LoginActivity opens with autoLogin set to true; when it is false or was never stored,
 * StartActivity opens instead.
 */
package com.brataza.android.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class InitialActivityLauncher {


    public static void launchActivity(Context context) {
        SharedPreferences bratazaPreferences = context.getSharedPreferences("BratazaPrefs", Context.MODE_PRIVATE);

        if(bratazaPreferences.getBoolean("isLoggedIn", false)) {
            Intent i = new Intent();
            i.setClass(context, LoginActivity.class);
            i.putExtra("autoLogin", true);
            context.startActivity(i);
        } else {
            Intent i = new Intent();
            i.setClass(context, StartActivity.class);
            context.startActivity(i);
        }
    }
}
