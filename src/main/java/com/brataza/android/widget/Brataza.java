package com.brataza.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brataza.android.widget.activities.stepbystepinstructions.InstructionsActivity;
import com.brataza.android.widget.activities.stepbystepinstructions.InstructionsController;
import com.brataza.android.widget.gcm.GcmController;
import com.brataza.android.widget.gcm.GooglePlayServicesAvailabilityController;

import java.util.UUID;

public class Brataza extends Activity {
	
	String TAG = "Brataza";
	
	//Webapp path
	public final static String webappPath = System.getProperty("brataza.webappPath", "https://api.messaging.example");
	
    /* ---Shared Preferences Keys--- */
    public static final String PREFS_NAME = "BratazaPrefs";
    
    /*GCM*/
    String registrationId;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	Log.v(TAG,"onCreate");
    	
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onResume()
    {
    	Log.v(TAG,"onResume");
    	
    	super.onResume();
    	
    	//Check to see that Google Play services APK is available and up to date 
    	GooglePlayServicesAvailabilityController googlePlayServicesAvailabilityController = new GooglePlayServicesAvailabilityController(Brataza.this);
    	
    	if(googlePlayServicesAvailabilityController.servicesAreAvailable())
		{	         
		    //Google Play services APK is available and up to date
		    
		    //Check to see if there is a current registration ID for the app (device and user)
		    //Send a registration request if there is no registration ID
		    //or if the app was upgraded since last registration
		    GcmController gcmController = new GcmController(Brataza.this);
		    String registrationId = gcmController.getStoredRegistrationId();
		    
		    if(registrationId==null || gcmController.appUpgradedSinceLastRegistration())
		    	gcmController.sendRegistrationRequest();
	        
	        BratazaApp appContext = (BratazaApp) getApplicationContext();
	        
		    SharedPreferences bratazaPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		    SharedPreferences.Editor bratazaEditor = bratazaPreferences.edit();
		    
		    try 
	    	{
	    		appContext.versionName = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
	            appContext.versionCode = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionCode;	            
	    	} 
	    	catch (PackageManager.NameNotFoundException e) 
	    	{
	    		if(BratazaApp.DEBUG) Log.v(TAG,"NameNotFoundException: " +e);
	    	}
	    	
		    if(BratazaApp.DEBUG) Log.v(TAG,"versionName: "+appContext.versionName);
		    if(BratazaApp.DEBUG) Log.v(TAG,"versionCode: "+appContext.versionCode);
		 
	    	if(bratazaPreferences.getInt("startupVersionCode",0) < 178)
	    	{
	    		if(BratazaApp.DEBUG) Log.v(TAG,"clear preferences (startupVersionCode)");
	
			    //Clear shared preferences
			    bratazaEditor.clear();
			    bratazaEditor.commit();
			    
			    //Database upgrade... Clear local cache
			    appContext.dbAdapter.deleteAllPostsUsers();
			    appContext.dbAdapter.deleteAllPostsInboxes();
			    appContext.dbAdapter.deleteAllPostsConversations();
			    appContext.dbAdapter.deleteAllPostsMessages();
			    appContext.dbAdapter.deleteAllPostsMetadata();
			    appContext.dbAdapter.deleteAllPostsOfflineMessages();
			    appContext.dbAdapter.deleteAllPostsDraftMessages();
			    appContext.dbAdapter.deleteAllPostsForms();
			    appContext.dbAdapter.deleteAllPostsFormPaths();
			    appContext.dbAdapter.deleteAllPostsFormPathAlternatives();
	    	}
	    	else if(!bratazaPreferences.getString("webappPath","").equalsIgnoreCase(webappPath))
	    	{
	    		if(BratazaApp.DEBUG) Log.v(TAG,"clear preferences (webappPath)");
	
			    //Clear shared preferences
			    bratazaEditor.clear();
			    bratazaEditor.commit();
			    
			    //Webapp path changed... Clear local cache
			    appContext.dbAdapter.deleteAllPostsUsers();
			    appContext.dbAdapter.deleteAllPostsInboxes();
			    appContext.dbAdapter.deleteAllPostsConversations();
			    appContext.dbAdapter.deleteAllPostsMessages();
			    appContext.dbAdapter.deleteAllPostsMetadata();
			    appContext.dbAdapter.deleteAllPostsOfflineMessages();
			    appContext.dbAdapter.deleteAllPostsDraftMessages();
			    appContext.dbAdapter.deleteAllPostsForms();
			    appContext.dbAdapter.deleteAllPostsFormPaths();
			    appContext.dbAdapter.deleteAllPostsFormPathAlternatives();
	    	}
		    
		    bratazaEditor.putInt("startupVersionCode", appContext.versionCode);
		    bratazaEditor.commit();
		    
		    bratazaEditor.putString("webappPath", webappPath);
		    bratazaEditor.commit();
		    
		    String deviceId = "";
		    
		    if(bratazaPreferences.getString("deviceId",deviceId).equals(""))
		    {
			    //Get UUID for device
				final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
			 
				final String tmDevice, tmSerial, androidId;
				tmDevice = "" + tm.getDeviceId();
				tmSerial = "" + tm.getSimSerialNumber();
			 
				androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			 
				UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
				deviceId = deviceUuid.toString();
				
				bratazaEditor.putString("deviceId", deviceId);
				bratazaEditor.commit();
		    } 
		    
		    String macAddress = "";
		    
		    if(bratazaPreferences.getString("macAddress",macAddress).equals(""))
		    {
		    	// Get WiFi status to find out mac address
		    	WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE); 
		    	WifiInfo wInfo = wifiManager.getConnectionInfo(); 
		    	macAddress = wInfo.getMacAddress();
		    	
		    	if(macAddress!=null)
		    	{
			    	bratazaEditor.putString("macAddress", macAddress);
			    	bratazaEditor.commit();
		    	}
		    }
		    
			if(BratazaApp.DEBUG) Log.v(TAG,"startupVersionCode (after): " + bratazaPreferences.getInt("startupVersionCode",0));
			if(BratazaApp.DEBUG) Log.v(TAG,"webappPath (after): " + bratazaPreferences.getString("webappPath",""));
			if(BratazaApp.DEBUG) Log.v(TAG,"deviceId (after): " + bratazaPreferences.getString("deviceId",""));
			if(BratazaApp.DEBUG) Log.v(TAG,"macAddress (after): " + bratazaPreferences.getString("macAddress",""));
		    
		    startApp();
		}
		else
		{	
		    //Google Play services APK is not available, show the error dialog
			googlePlayServicesAvailabilityController.showErrorDialog();
		}
    }
    
    public void startApp()
    {
    	//Start instructions activity if it should be shown on startup, else start InitialActivityLauncher
		InstructionsController instructionsController = new InstructionsController(Brataza.this);
		
		if(instructionsController.showInstructionsOnStartup())
			InstructionsActivity.start(Brataza.this, false);
		else
		{
		    InitialActivityLauncher.launchActivity(this);
		}
    }
}
