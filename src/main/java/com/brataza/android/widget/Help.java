/*
 * Shows the help layout, filling its version line with the app_version label followed by the
 * application's versionName; the back button only finishes the activity.
 */
package com.brataza.android.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class Help extends Activity {
	
	BratazaApp appContext;
	Context thisContext;
    String TAG = "Help";

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.help);
  
      appContext = (BratazaApp)getApplicationContext();
      thisContext = this;


      TextView versionname_text = (TextView)findViewById(R.id.versionname_text);
      // The label and the version are joined with a single space.
      versionname_text.setText(String.format(getResources().getString(R.string.app_version)) + " " + appContext.versionName);
                
    }
    
    
    public void backClick(View v)
    {
            finish();
    }
}
