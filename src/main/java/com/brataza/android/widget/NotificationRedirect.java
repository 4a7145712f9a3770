package com.brataza.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class NotificationRedirect extends Activity 
{
	String TAG = "NotificationRedirect";
	
	BratazaApp appContext;
    Context thisContext;
    String conversationId;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.none);

		appContext = (BratazaApp) getApplicationContext(); //allows us to use our data throughout the app
		thisContext = this; //To provide context to listeners in inner classes
		
		Intent intent = getIntent();
		
		if (intent != null) {
			Bundle bundle = intent.getExtras();		
			if (bundle != null && bundle.getString("conversationId")!=null) {
				//Set data and display
				conversationId = bundle.getString("conversationId");
				if(BratazaApp.DEBUG) Log.v(TAG,"conversationId: " + conversationId);
				if(conversationId.equals("00000000-0000-0000-0000-000000000000"))//Open Brataza
				{
					Intent i = new Intent();
					i.setClass(thisContext, Brataza.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					startActivity(i);
				}
				else//Open Main, ConversationView
				{						
					Intent i = new Intent();
					i.setClass(thisContext, Main.class);
					
					i.putExtra("conversationId", conversationId);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					startActivity(i);
				}
				
			}
		}
		finish();
	}
}
