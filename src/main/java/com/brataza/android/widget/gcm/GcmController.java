/*
 * Stores a GCM registration id in private shared preferences, together with the app versionCode at
 * the time it was stored. Callers use that version to tell whether the app was upgraded since the
 * last registration. sendRegistrationRequest first blanks the stored id, then runs
 * RegistrationTask. That task calls register on a background thread and, back on the main thread,
 * either stores the new id or opens the error activity. The static getter reads the same
 * preference without building a controller.
 */
package com.brataza.android.widget.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brataza.android.widget.StartActivity;

import java.io.IOException;

// Class that manages GCM activities.
//
public class GcmController {

    // Constants
    private static final String SHARED_PREFERENCES_NAME = "GcmPreferences";
    private static final String PREFERENCE_REGISTRATION_ID = "RegistrationId";
    private static final String PREFERENCE_APP_VERSION = "AppVersionAtLastRegistration";
    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    // Members
    private Context _context;
    private SharedPreferences _preferences;
    private int _runningAppVersion;

    public static String getStoredRegistrationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Returns "" when nothing is stored. It also returns "" while a registration is running,
        // because sendRegistrationRequest writes "" first.
        return prefs.getString(PREFERENCE_REGISTRATION_ID, "");
    }

    public GcmController(Context context) {
        _context = context;
        _preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Find the app version so that we can detect an upgrade later
        int version = Integer.MAX_VALUE;
        PackageManager pm = context.getPackageManager();
        // If the app's own package lookup fails, version stays Integer.MAX_VALUE, so
        // appUpgradedSinceLastRegistration then reports an upgrade for any stored version.
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            nameNotFoundException.printStackTrace();
        }
        _runningAppVersion = version;
    }

    public String getStoredRegistrationId() {
        return _preferences.getString(PREFERENCE_REGISTRATION_ID, "");
    }

    public boolean appUpgradedSinceLastRegistration() {
        // The Integer.MIN_VALUE default makes "never registered" count as upgraded. For example,
        // with nothing stored and running version 5, MIN_VALUE < 5 is true; after storing 5, 5 < 5
        // is false; after an upgrade to 6 it is true again.
        int appVersionAtLastRegistration = _preferences.getInt(PREFERENCE_APP_VERSION, Integer.MIN_VALUE);
        return appVersionAtLastRegistration < _runningAppVersion;
    }

    public void sendRegistrationRequest() {
        // Blanking the id also stamps the current version, so appUpgradedSinceLastRegistration
        // returns false while the task runs and after it fails.
        storeRegistrationId("");
        RegistrationTask registrationTask = new RegistrationTask();
        registrationTask.execute(null, null, null);
    }

    private void storeRegistrationId(String registrationId) {
        SharedPreferences.Editor editablePreferences = _preferences.edit();
        editablePreferences.putString(PREFERENCE_REGISTRATION_ID, registrationId);
        editablePreferences.putInt(PREFERENCE_APP_VERSION, _runningAppVersion);
        editablePreferences.apply();
    }


    /**
     * _registrationId and _errorMessage are written in doInBackground and read in onPostExecute,
     * which AsyncTask runs afterwards on the main thread.
     */
    private class RegistrationTask extends AsyncTask<Void, Void, Boolean> {

        private String _registrationId;
        private String _errorMessage;

        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean result = false;
            try {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(_context);
                // register blocks on the network, which is why it runs only inside doInBackground.
                _registrationId = gcm.register(GCM_SENDER_ID);
                result = true;

            } catch (IOException ex) {
                // Only IOException is caught; its message is what the error activity shows.
                _errorMessage = ex.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Stores the id through the outer controller, so it is stamped with that
                // controller's _runningAppVersion.
                GcmController.this.storeRegistrationId(_registrationId);
            }
            else {
                StartActivity.startActivityError(_errorMessage, _context);
            }
        }
    }
}
