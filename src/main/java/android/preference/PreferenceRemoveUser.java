package android.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.brataza.android.widget.BratazaApp;
import com.brataza.android.widget.R;

/**
 * Confirmation dialog whose positive answer stores true for this preference key. The removal
 * itself is left to whatever listens for the change.
 */
public class PreferenceRemoveUser extends DialogPreference {

	/** Application-specific variables **/
	String TAG = "PreferenceRemoveUser";
	Context thisContext;
	BratazaApp appContext;
	

	public PreferenceRemoveUser(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		thisContext = context;
		
        // Get the application context to manage global variables
        appContext = (BratazaApp) thisContext.getApplicationContext();
        
        // Without persistence, persistBoolean below would store nothing.
        setPersistent(true);

	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		
		// If positive button clicked, set preference to 'true' to trigger a 'Remove User'
		if (positiveResult) {
		
			// Without a connection nothing is stored, and an error dialog is shown instead.
			if (appContext.isConnected()) {
				
				// Remove all user data
				persistBoolean(true);
				callChangeListener(true);
				
			} else {
				
				String error_message = String.format(thisContext.getResources().getString(R.string.error_no_internet));
				appContext.showDialog(thisContext, "ok", error_message);
				
			}
			
        }

	}

	
}
