/*
 * Entry screen offering login, signup, password reset and help. It can also show an error message
 * passed in its starting intent. startActivityError opens it with such a message, and onCreate
 * puts the text into the error_message view, or an empty string when none was given. Login and
 * signup are started for a result under START_REQUEST, and this screen finishes when either
 * returns RESULT_OK, while a cancel keeps it open.
 */
package com.brataza.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.brataza.android.widget.activities.createaccount.CreateAccountActivity;

public class StartActivity extends Activity {
	String TAG = "StartActivity";
	
	private static final String EXTRA_ERROR_MESSAGE = "RegistrationError";
	
	/**
	 * Starts a new instance with the message stored under EXTRA_ERROR_MESSAGE, which
	 * getErrorMessage reads back in onCreate.
	 */
	public static void startActivityError(String message, Context c) {
		Intent i = new Intent(c, StartActivity.class);
		i.putExtra(EXTRA_ERROR_MESSAGE, message);
		
		c.startActivity(i);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_start);
		String message = getErrorMessage(getIntent());
		setErrorMessage(message);
	}

	/**
	 * A missing extra becomes an empty string, so setErrorMessage always receives non-null text
	 * and the view ends up blank.
	 */
	private static String getErrorMessage(Intent i) {
		String message = i.getStringExtra(EXTRA_ERROR_MESSAGE);
		if (message == null)
			message = "";
		return message;
	}
	
	private void setErrorMessage(String message) {
		TextView tw = (TextView) findViewById(R.id.error_message);
		// Skips the update when the inflated layout has no error_message view.
		if (tw != null) {
			tw.setText(message);
		}
	}
	
	static final int START_REQUEST = 10;

	/** Closes this screen once login or signup has finished successfully. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
    	// Login and signup share this request code, so a success from either ends this screen.
    	// Other request codes are ignored.
    	if (requestCode == START_REQUEST) {
    		if(resultCode == RESULT_OK) {
    			if(BratazaApp.DEBUG) Log.v(TAG,"START_REQUEST, RESULT_OK");
    			finish();
    		} else if(resultCode == RESULT_CANCELED) {
    			if(BratazaApp.DEBUG) Log.v(TAG,"START_REQUEST, RESULT_CANCELED");
    		}
    	}
    }

    public void loginClick(View view) {
    	Intent i = new Intent();
    	i.setClass(this, LoginActivity.class);
		// With CLEAR_TOP and SINGLE_TOP, an existing LoginActivity already on the stack is reused
		// instead of a second one being stacked on top.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
    	
    	startActivityForResult(i, START_REQUEST);
    }

    public void signupClick(View view) {
    	Intent i = new Intent();
    	i.setClass(this, CreateAccountActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
    	
		startActivityForResult(i, START_REQUEST);
    }

    public void forgotPasswordClick(View view) {
    	Intent i = new Intent();
    	i.setClass(this, ForgotPassword.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );

    	startActivity(i);
    }
    
    public void gotoHelp() {
		Intent i = new Intent();
		i.setClass(this, Help.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
		
		startActivity(i);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.help_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		boolean result;
	    switch (item.getItemId()) {
	
	    // Only the help item is handled here. Every other item goes to the default handling.
	    case R.id.menu_help:
			gotoHelp();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
	    }
		
		return result;
	}
	
}
