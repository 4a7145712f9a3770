/*
 * Profile screen that shows the user's name, phone and email and lets the user change them.
 * onCreate fills five edit fields from shared preferences, then a background task fetches the
 * details from the server and writes them back to preferences and the fields. Four AsyncTask inner
 * classes each POST a JSON body carrying the stored token to a server path. On "Success" they
 * extend the token's expiry and update state; on "Unauthorized" they call reLogin. They share the
 * spinner view, the preferences editor and the isStopped flag, and Back is held back until a phone
 * or email is stored or a verification was requested.
 */
package com.brataza.android.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Four entry points (onCreate, requestChangePhoneNumberCode, requestChangeEmailCode and
 * savenameClick) ask the token controller first and call appContext.reLogin on an expired token
 * instead of starting a task; the broadcast receiver starts the details task without that check.
 */
public class Profile extends Activity {

	/**
	 * Application object cast to BratazaApp; it supplies instanceName, reLogin, showDialog,
	 * createSms, pxFromDip and isEmailAddress to the code below.
	 */
	BratazaApp appContext;

	/**
	 * Tag for every Log.v line; those lines only run when BratazaApp.DEBUG is true.
	 */
	String TAG = "Profile";

	/**
	 * Ids passed to showDialog and matched in onCreateDialog; each dialog's dismiss listener calls
	 * removeDialog with the same id, so the next showDialog builds it anew.
	 */
	static final int DIALOG_VERIFY_PHONE = 36;
	static final int DIALOG_VERIFY_EMAIL = 37;
	static final int DIALOG_VERIFY_REMINDER = 42;

	/**
	 * The activity itself, kept so the inner tasks and listeners can pass it as the Context for
	 * dialogs, reLogin and createSms.
	 */
	Context thisContext;
	/**
	 * dn, fn, ln, ph and em are bound in onCreate to the five profile EditTexts and rewritten from
	 * preferences or server replies.
	 */
	EditText dn;
	EditText fn;
	EditText ln;
	EditText ph;
	EditText em;
	/**
	 * Opened once in onCreate with MODE_PRIVATE; the single editor is reused by the tasks, and
	 * each batch of puts ends in commit.
	 */
	SharedPreferences bratazaPreferences;
	SharedPreferences.Editor bratazaEditor;
	/**
	 * Set true in onStop, false in onCreate and onResume; onPostExecute code reads it on the UI
	 * thread before hiding the spinner or showing most error dialogs.
	 */
	Boolean isStopped;
	/**
	 * displayName, firstName and lastName are overwritten by postDataEditDisplayName;
	 * getDataUserDetails declares locals with the same names, so these fields keep the onCreate
	 * values after a details fetch.
	 */
	String displayName;
	String firstName;
	String lastName;
	String phone;
	String email;
	/**
	 * Set true when the server accepts a phone or email code request; onKeyDown and backClick then
	 * let the user leave.
	 */
	boolean phoneSentForVerification = false;
	boolean emailSentForVerification = false;

	/**
	 * Order matters: views and preferences must be bound before the texts are filled and before
	 * the details task starts, because its onPreExecute and onPostExecute use them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);

		appContext = (BratazaApp) getApplicationContext();

		thisContext = this;

		dn = (EditText) findViewById(R.id.profile_displayname);
		fn = (EditText) findViewById(R.id.profile_firstname);
		ln = (EditText) findViewById(R.id.profile_lastname);
		ph = (EditText) findViewById(R.id.profile_phone);
		em = (EditText) findViewById(R.id.profile_email);

		bratazaPreferences = thisContext.getSharedPreferences("BratazaPrefs", Context.MODE_PRIVATE);
		bratazaEditor = bratazaPreferences.edit();

		isStopped = false;

		TextView profile_searchability_explanation = (TextView) this.findViewById(R.id.profile_searchability_explanation);
		// The explanation is part one, then the stored username ("" if none), then part two; with
		// username "user1" the middle piece is "user1".
		String explanation_text = String.format(this
				.getResources().getString(
						R.string.profile_searchability_explanation1));
		explanation_text = explanation_text
				+ bratazaPreferences.getString("username", "");
		explanation_text = explanation_text
				+ String.format(this.getResources().getString(
						R.string.profile_searchability_explanation2));
		profile_searchability_explanation.setText(explanation_text);

		// fetch the stored user details from brataza preferences
		displayName = bratazaPreferences.getString("displayName", "");
		firstName = bratazaPreferences.getString("firstName", "");
		lastName = bratazaPreferences.getString("lastName", "");
		phone = bratazaPreferences.getString("phone", "");
		email = bratazaPreferences.getString("email", "");

		// update the text in the fields
		dn.setText(displayName);
		fn.setText(firstName);
		ln.setText(lastName);
		// An empty stored phone shows the phone_add prompt instead of a number, so the field holds
		// either a number or that prompt; the email field works the same with email_add.
		if (phone.equals("")) {
			ph.setText(String.format(this.getResources().getString(
					R.string.phone_add)));
		} else {
			ph.setText(phone);
		}
		if (email.equals("")) {
			em.setText(String.format(this.getResources().getString(
					R.string.email_add)));
		} else {
			em.setText(email);
		}

		// send server request to update the user details from server
		if (BratazaApp.authenticationTokenController().tokenHasExpired()) {
			appContext.reLogin(thisContext);
		} else {
			new getDataUserDetails(this).execute();
		}

	} // onCreate()

	/**
	 * Fetches the user's details and refreshes preferences and fields; the second constructor lets
	 * the broadcast receiver create it, where this refers to the receiver.
	 */
	public class getDataUserDetails extends AsyncTask<String, Integer, Boolean> {

		private String responseString;
		/**
		 * Taken just before execute and handed to updateExpirationTime on "Success", so the new
		 * expiry counts from when the request was sent.
		 */
		private Date localRequestTime;

		// the caller is not kept, the task works on the enclosing activity
		public getDataUserDetails(Profile profile) {
		}

		public getDataUserDetails(BroadcastReceiver broadcastReceiver) {
		}

		@Override
		protected void onPreExecute() {
			// start the spinner animation
			ImageView spinner = (ImageView) findViewById(R.id.profile_spinner);
			spinner.setBackgroundResource(R.drawable.spinner_animation);
			AnimationDrawable frameAnimation = (AnimationDrawable) spinner
					.getBackground();
			frameAnimation.start();
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... msg) {

			// Request path is appended to Brataza.webappPath.
			String url = Brataza.webappPath + "/app/users/details";
			if (BratazaApp.DEBUG)
				Log.v(TAG, "getDataUserDetails, url: " + url);
			HttpPost httppost = new HttpPost(url);
			httppost.addHeader("Content-Type", "application/json");

			try {
				// build the request body
				JSONObject jsonDataObject = new JSONObject();
				JSONObject jsonMainObject = new JSONObject();
				jsonDataObject.put("instanceName", appContext.instanceName);
				jsonMainObject.put("authenticationToken",
						bratazaPreferences.getString("token", ""));
				jsonMainObject.put("data", jsonDataObject);
				StringEntity se = new StringEntity(jsonMainObject.toString(),
						"UTF-8");
				if (BratazaApp.DEBUG)
					Log.v(TAG, "getDataUserDetails, request data: "
							+ jsonDataObject.toString());
				httppost.setEntity(se);
			} catch (Exception e) {
				if (BratazaApp.DEBUG)
					Log.v(TAG, "getDataUserDetails, doInBackground, Exception: "
							+ e);
				return false;
			}

			try {
				// execute url
				HttpClient httpClient = HttpClientFactory.createHttpClient();
				localRequestTime = new Date();
				HttpResponse response = httpClient.execute(httppost);
				// true means only that a body was read; the HTTP status code is not checked, and
				// the outcome is judged from the JSON "status" in onPostExecute.
				responseString = BratazaApp.inputStreamToString(
						response.getEntity().getContent()).toString();
				if (BratazaApp.DEBUG)
					Log.v(TAG, "getDataUserDetails, responseString: "
							+ responseString);
				return true;
			} catch (Exception e) {
				if (BratazaApp.DEBUG)
					Log.v(TAG, "getDataUserDetails, doInBackground, Exception: "
							+ e);
				return false;
			}

		}

		/**
		 * Branches on the reply's "status": "Success" stores and shows details, "Unauthorized"
		 * calls reLogin, any other value is logged, and a null status is logged as an invalid
		 * response.
		 */
		protected void onPostExecute(Boolean success) {

			String status;

			if (success) {

				try {
					// parse the received user details from server
					status = BratazaApp.getJSONValue(responseString, "status");
					if (BratazaApp.DEBUG)
						Log.v(TAG, "getDataUserDetails, status: " + status);
					if (status != null) {
						// has the server accepted the request
						if (status.equals("Success")) {
							// sets a new expiration time for the token
							BratazaApp.authenticationTokenController()
									.updateExpirationTime(localRequestTime);
							// parse the user details
							String data = BratazaApp.getJSONValue(
									responseString, "data");
							// A "Success" reply without "data" leaves preferences and fields as
							// they were and only logs.
							if (data != null) {
								String displayName = BratazaApp.getJSONValue(
										data, "displayName");
								String firstName = BratazaApp.getJSONValue(data,
										"firstName");
								String lastName = BratazaApp.getJSONValue(data,
										"lastName");
								String phoneNumber = BratazaApp.getJSONValue(
										data, "phoneNumber");
								String emailAddress = BratazaApp.getJSONValue(
										data, "emailAddress");
								String avatar = BratazaApp.getJSONValue(data,
										"avatar");
								if (BratazaApp.DEBUG)
									Log.v(TAG, "displayName: " + displayName);
								if (BratazaApp.DEBUG)
									Log.v(TAG, "firstName: " + firstName);
								if (BratazaApp.DEBUG)
									Log.v(TAG, "lastName: " + lastName);
								if (BratazaApp.DEBUG)
									Log.v(TAG, "phoneNumber: " + phoneNumber);
								if (BratazaApp.DEBUG)
									Log.v(TAG, "emailAddress: " + emailAddress);
								if (BratazaApp.DEBUG)
									Log.v(TAG, "avatar: " + avatar);
								// store the user details in brataza preferences
								bratazaEditor.putString("displayName",
										displayName);
								bratazaEditor.putString("firstName", firstName);
								bratazaEditor.putString("lastName", lastName);
								bratazaEditor.putString("phone", phoneNumber);
								bratazaEditor.putString("email", emailAddress);
								bratazaEditor.putString("avatar", avatar);
								bratazaEditor.commit();
								// update the text in the fields
								dn.setText(displayName);
								fn.setText(firstName);
								ln.setText(lastName);
								// Same empty-to-prompt rule as onCreate, e.g. "" shows the
								// phone_add text.
								if (phoneNumber.equals("")) {
									ph.setText(String
											.format(getResources()
													.getString(
															R.string.phone_add)));
								} else {
									ph.setText(phoneNumber);
								}
								if (emailAddress.equals("")) {
									em.setText(String
											.format(getResources().getString(
													R.string.email_add)));
								} else {
									em.setText(emailAddress);
								}
							} else {
								if (BratazaApp.DEBUG)
									Log.v(TAG,
											"getDataUserDetails, empty response");
							}
						} else if (status
								.equals("Unauthorized")) {
							appContext.reLogin(thisContext);
						} else { // some other error occurred
							// Only the first entry of "errors" is read, and only for the log; this
							// task shows no dialog for server errors.
							JSONArray jsonErrorArray = BratazaApp.getJSONArray(
									responseString, "errors");
							String errorCode = "";
							String errorMessage = "";
							if (jsonErrorArray != null) {
								String error = jsonErrorArray.get(0)
										.toString();
								errorCode = BratazaApp.getJSONValue(error,
										"errorCode");
								errorMessage = BratazaApp.getJSONValue(error,
										"errorMessage");
							}
							if (BratazaApp.DEBUG)
								Log.v(TAG, "getDataUserDetails, " + "status: "
										+ status + " (errorCode: " + errorCode
										+ ", errorMessage: " + errorMessage
										+ ")");
						}
					} else { // invalid server response
						if (BratazaApp.DEBUG)
							Log.v(TAG, "getDataUserDetails, invalid response");
					}

				} catch (Exception e) {
					if (BratazaApp.DEBUG)
						Log.v(TAG, "getDataUserDetails, onPostExecute, Exception: "
								+ e);
				}

				// The spinner is hidden only while the activity is not stopped.
				if (!isStopped) {
					ImageView spinner = (ImageView) findViewById(R.id.profile_spinner);
					spinner.setVisibility(View.INVISIBLE);
				}

			} else { // request failed
				if (BratazaApp.DEBUG)
					Log.v(TAG, "getDataUserDetails, http request failed");
				if (!isStopped) {
					ImageView spinner = (ImageView) findViewById(R.id.profile_spinner);
					spinner.setVisibility(View.INVISIBLE);
				}
			}
		}

	}

	/**
	 * Registered here and unregistered in onPause, so the receiver is active only while the screen
	 * is in the foreground.
	 */
	@Override
	protected void onResume() {
		if (BratazaApp.DEBUG)
			Log.v(TAG, "onResume");
		isStopped = false;
		// subscribe to the update broadcast
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.UPDATE");
		registerReceiver(receiver, filter);
		super.onResume();
	}
	
	/**
	 * A broadcast with action "android.intent.action.UPDATE" reloads the details from the server.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			if (BratazaApp.DEBUG)
				Log.v(TAG, "BroadcastReceiver onReceive");
			// update the user details via server request
			new getDataUserDetails(this).execute();
			// abortBroadcast comes after the task is started; in an ordered broadcast, receivers
			// after this one then do not get it.
			abortBroadcast();
		}
	};

	@Override
	protected void onPause() {
		// Pairs with registerReceiver in onResume.
		unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	protected void onStop() {
		// From here on, finishing tasks skip the spinner and the guarded error dialogs.
		isStopped = true;
		super.onStop();
	}

	/**
	 * Builds the dialog for one of the three ids and returns null for any other id; dialog is
	 * final so the dismiss listeners can be set after create.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		final AlertDialog dialog;

		switch (id) {
		// OK asks the server for a phone verification code; Cancel only closes the dialog.
		case DIALOG_VERIFY_PHONE:
			dialog = new AlertDialog.Builder(thisContext)
					.setTitle(
							String.format(this.getResources().getString(
									R.string.verify_phone_prompt)))
					.setMessage(
							String.format(this.getResources().getString(
									R.string.verify_phone_explanation)))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									requestChangePhoneNumberCode();
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			// removeDialog drops the cached dialog, so the next showDialog calls onCreateDialog
			// again.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					removeDialog(DIALOG_VERIFY_PHONE);
				}
			});
			return dialog;
		case DIALOG_VERIFY_EMAIL:
			// Horizontal layout with 20 dip of side padding, converted to pixels by pxFromDip,
			// holding one single-line text box.
			LinearLayout layoutEmail = new LinearLayout(thisContext);
			layoutEmail.setOrientation(LinearLayout.HORIZONTAL);
			layoutEmail.setPadding(appContext.pxFromDip(20), 0, appContext.pxFromDip(20), 0);

			// Final so the OK listener can read it; prefilled with the stored email, "" if none.
			final EditText emailBox = new EditText(thisContext);
			emailBox.setInputType(InputType.TYPE_CLASS_TEXT);
			emailBox.setSingleLine(true);
			emailBox.setText(bratazaPreferences.getString("email", ""));
			emailBox.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			layoutEmail.addView(emailBox);

			dialog = new AlertDialog.Builder(thisContext)
					.setTitle(
							String.format(this.getResources().getString(
									R.string.verify_email_prompt)))
					.setMessage(
							String.format(this.getResources().getString(
									R.string.verify_email_explanation)))
					.setView(layoutEmail)
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									requestChangeEmailCode(emailBox.getText()
											.toString().trim());
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					removeDialog(DIALOG_VERIFY_EMAIL);
				}
			});
			return dialog;
		// Yes finishes the activity without a phone or email; No keeps the user on the screen.
		case DIALOG_VERIFY_REMINDER:
			dialog = new AlertDialog.Builder(thisContext)
					.setTitle(
							String.format(this.getResources().getString(
									R.string.verify_reminder_prompt)))
					.setMessage(
							String.format(this.getResources().getString(
									R.string.verify_reminder_explanation)))
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							})
					.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					removeDialog(DIALOG_VERIFY_REMINDER);
				}
			});
			return dialog;
		default:
			break;
		}
		return null;
	}

	/**
	 * Entered from the phone dialog's OK button.
	 */
	public void requestChangePhoneNumberCode() {
		if (BratazaApp.authenticationTokenController().tokenHasExpired()) {
			appContext.reLogin(thisContext);
		} else {
			new postDataRequestChangePhoneNumberCode(this).execute();
		}
	}

	/**
	 * Asks the server for a phone verification code and its destination number, then hands both to
	 * appContext.createSms.
	 */
	public class postDataRequestChangePhoneNumberCode extends
			AsyncTask<String, Integer, Boolean> {

		private String responseString;
		private Date localRequestTime;

		// the caller is not kept, the task works on the enclosing activity
		public postDataRequestChangePhoneNumberCode(Profile profile) {
		}

		@Override
		protected void onPreExecute() {
			// start the spinner animation
			ImageView spinner = (ImageView) findViewById(R.id.profile_spinner);
			spinner.setBackgroundResource(R.drawable.spinner_animation);
			AnimationDrawable frameAnimation = (AnimationDrawable) spinner
					.getBackground();
			frameAnimation.start();
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... msg) {

			String url = Brataza.webappPath + "/app/users/request-change-phone-number-code";
			if (BratazaApp.DEBUG)
				Log.v(TAG, "postDataRequestChangePhoneNumberCode, url: " + url);
			HttpPost httppost = new HttpPost(url);
			httppost.addHeader("Content-Type", "application/json");

			try {
				// build the request body, it only carries the token
				JSONObject jsonMainObject = new JSONObject();
				jsonMainObject.put("authenticationToken",
						bratazaPreferences.getString("token", ""));
				StringEntity se = new StringEntity(jsonMainObject.toString(),
						"UTF-8");
				if (BratazaApp.DEBUG)
					Log.v(TAG, "postDataRequestChangePhoneNumberCode, request built");
				httppost.setEntity(se);
			} catch (Exception e) {
				if (BratazaApp.DEBUG)
					Log.v(TAG, "postDataRequestChangePhoneNumberCode, doInBackground, Exception: "
							+ e);
				return false;
			}

			try {
				// execute url
				HttpClient httpClient = HttpClientFactory.createHttpClient();
				localRequestTime = new Date();
				HttpResponse response = httpClient.execute(httppost);
				responseString = BratazaApp.inputStreamToString(
						response.getEntity().getContent()).toString();
				if (BratazaApp.DEBUG)
					Log.v(TAG, "postDataRequestChangePhoneNumberCode, responseString: "
							+ responseString);
				return true;
			} catch (Exception e) {
				if (BratazaApp.DEBUG)
					Log.v(TAG, "postDataRequestChangePhoneNumberCode, doInBackground, Exception: "
							+ e);
				return false;
			}

		}

		protected void onPostExecute(Boolean success) {

			String status;

			if (success) {

				try {
					// parse the received server response from server
					status = BratazaApp.getJSONValue(responseString, "status");
					if (BratazaApp.DEBUG)
						Log.v(TAG, "postDataRequestChangePhoneNumberCode, status: "
								+ status);
					if (status != null) {
						// has the server accepted the request
						if (status.equals("Success")) {
							// sets a new expiration time for the token
							BratazaApp.authenticationTokenController()
									.updateExpirationTime(localRequestTime);
							// parse the response data
							String data = BratazaApp.getJSONValue(
									responseString, "data");
							String destinationPhone = BratazaApp.getJSONValue(
									data, "destinationPhone");
							String code = BratazaApp.getJSONValue(data, "code");
							// A destination without a leading '+' gets one, e.g. "123" becomes
							// "+123"; one that already starts with '+' is kept.
							if (destinationPhone.charAt(0) != '+') {
								destinationPhone = "+" + destinationPhone;
							}
							if (BratazaApp.DEBUG)
								Log.v(TAG, "code: " + code);
							if (BratazaApp.DEBUG)
								Log.v(TAG, "destinationPhone: "
										+ destinationPhone);
							// The flag is set before createSms, so Back is allowed from here on
							// whatever the SMS step does.
							phoneSentForVerification = true;
							appContext.createSms(thisContext,
									destinationPhone, code);
						} else if (status
								.equals("Unauthorized")) {
							appContext.reLogin(thisContext);
						} else { // some other error occurred
							// Only the first entry of "errors" is read for the log; the user sees
							// the generic error_request_verify_phonenumber_code text.
							JSONArray jsonErrorArray = BratazaApp.getJSONArray(
									responseString, "errors");
							String errorCode = "";
							String errorMessage = "";
							if (jsonErrorArray != null) {
								String error = jsonErrorArray.get(0)
										.toString();
								errorCode = BratazaApp.getJSONValue(error,
										"errorCode");
								errorMessage = BratazaApp.getJSONValue(error,
										"errorMessage");
							}
							if (BratazaApp.DEBUG)
								Log.v(TAG, "postDataRequestChangePhoneNumberCode, "
										+ "status: " + status
										+ " (errorCode: " + errorCode
										+ ", errorMessage: " + errorMessage
										+ ")");
							if (!isStopped) {
								appContext.showDialog(
										thisContext,
										"ok",
										String.format(thisContext
												.getResources()
												.getString(
														R.string.error_request_verify_phonenumber_code)));
							}
						}
					}
				} catch (Exception e) {
					if (BratazaApp.DEBUG)
						Log.v(TAG, "postDataRequestChangePhoneNumberCode, onPostExecute, Exception: "
								+ e);
					if (!isStopped) {
						appContext.showDialog(
								thisContext,
								"ok",
								String.format(thisContext.getResources()
										.getString(
												R.string.error_request_verify_phonenumber_code)));
					}
				}

				if (!isStopped) {
					ImageView spinner = (ImageView) findViewById(R.id.profile_spinner);
					spinner.setVisibility(View.INVISIBLE);
				}

			} else { // request failed
				if (BratazaApp.DEBUG)
					Log.v(TAG, "postDataRequestChangePhoneNumberCode, http request failed");
				if (!isStopped) {
					ImageView spinner = (ImageView) findViewById(R.id.profile_spinner);
					spinner.setVisibility(View.INVISIBLE);
				}
			}
		}

	}

	/**
	 * Checks the address with isEmailAddress first; an invalid one shows error_invalid_email and
	 * sends nothing.
	 */
	public void requestChangeEmailCode(String emailString) {
		if (appContext.isEmailAddress(emailString)) {
			if (BratazaApp.authenticationTokenController().tokenHasExpired()) {
				appContext.reLogin(thisContext);
			} else {
				// The address goes to the task as its single execute argument.
				new postDataRequestChangeEmailCode(this).execute(emailString);
			}
		} else {
			appContext.showDialog(
					thisContext,
					"ok",
					String.format(thisContext.getResources().getString(
							R.string.error_invalid_email)));
		}
	}

	/**
	 * Asks the server to send a verification code to the given address and tells the user by
	 * toast.
	 */
	public class postDataRequestChangeEmailCode extends
			AsyncTask<String, Integer, Boolean> {

		private String responseString;
		private String email;
		private Date localRequestTime;

		// the caller is not kept, the task works on the enclosing activity
		public postDataRequestChangeEmailCode(Profile profile) {
		}

		@Override
		protected void onPreExecute() {
			// start the spinner animation
			ImageView spinner = (ImageView) findViewById(R.id.profile_spinner);
			spinner.setBackgroundResource(R.drawable.spinner_animation);
			AnimationDrawable frameAnimation = (AnimationDrawable) spinner
					.getBackground();
			frameAnimation.start();
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... msg) {

			// Kept in a field so onPostExecute can put the address in the toast.
			this.email = msg[0];

			String url = Brataza.webappPath + "/app/users/request-change-email-code";
			if (BratazaApp.DEBUG)
				Log.v(TAG, "postDataRequestChangeEmailCode, url: " + url);
			HttpPost httppost = new HttpPost(url);
			httppost.addHeader("Content-Type", "application/json");

			try {
				// build the request body
				JSONObject jsonDataObject = new JSONObject();
				// Body shape: {"authenticationToken": token, "data": {"emailAddress": address}}.
				jsonDataObject.put("emailAddress", email);
				JSONObject jsonMainObject = new JSONObject();
				jsonMainObject.put("authenticationToken",
						bratazaPreferences.getString("token", ""));
				jsonMainObject.put("data", jsonDataObject);
				StringEntity se = new StringEntity(jsonMainObject.toString(),
						"UTF-8");
				if (BratazaApp.DEBUG)
					Log.v(TAG, "postDataRequestChangeEmailCode, request data: "
							+ jsonDataObject.toString());
				httppost.setEntity(se);
			} catch (Exception e) {
				if (BratazaApp.DEBUG)
					Log.v(TAG, "postDataRequestChangeEmailCode, doInBackground, Exception: "
							+ e);
				return false;
			}

			try {
				// execute url
				HttpClient httpClient = HttpClientFactory.createHttpClient();
				localRequestTime = new Date();
				HttpResponse response = httpClient.execute(httppost);
				responseString = BratazaApp.inputStreamToString(
						response.getEntity().getContent()).toString();
				if (BratazaApp.DEBUG)
					Log.v(TAG, "postDataRequestChangeEmailCode, responseString: "
							+ responseString);
				return true;
			} catch (Exception e) {
				if (BratazaApp.DEBUG)
					Log.v(TAG, "postDataRequestChangeEmailCode, doInBackground, Exception: "
							+ e);
				return false;
			}

		}

		protected void onPostExecute(Boolean success) {

			String status, code;

			if (success) {

				try {
					// parse the received server response from server
					status = BratazaApp.getJSONValue(responseString, "status");
					if (BratazaApp.DEBUG)
						Log.v(TAG, "postDataRequestChangeEmailCode, status: "
								+ status);
					if (status != null) {
						// has the server accepted the request
						if (status.equals("Success")) {
							// sets a new expiration time for the token
							BratazaApp.authenticationTokenController()
									.updateExpirationTime(localRequestTime);
							// parse the response data
							String data = BratazaApp.getJSONValue(
									responseString, "data");
							// The code is read only for the debug log.
							code = BratazaApp.getJSONValue(data, "code");
							if (BratazaApp.DEBUG)
								Log.v(TAG, "code: " + code);
							emailSentForVerification = true;
							// Toast text is the success string, a space, then the address.
							Toast messageToast = Toast.makeText(appContext,
									(getString(R.string.success_setemail_verification_mail_sent) + " " + email),
									Toast.LENGTH_LONG);
							messageToast.show();
						} else if (status.equals("Unauthorized")) {
							appContext.reLogin(thisContext);
						} else { // some other error occurred
							JSONArray jsonErrorArray = BratazaApp.getJSONArray(
									responseString, "errors");
							String errorCode = "";
							String errorMessage = "";
							if (jsonErrorArray != null) {
								String error = jsonErrorArray.get(0)
										.toString();
								errorCode = BratazaApp.getJSONValue(error,
										"errorCode");
								errorMessage = BratazaApp.getJSONValue(error,
										"errorMessage");
							}
							if (BratazaApp.DEBUG)
								Log.v(TAG, "postDataRequestChangeEmailCode, "
										+ "status: " + status
										+ " (errorCode: " + errorCode
										+ ", errorMessage: " + errorMessage
										+ ")");
							// Non-success statuses other than "Unauthorized" show
							// error_request_verify_email_code; this call sits outside any
							// isStopped check.
							appContext.showDialog(
									thisContext,
									"ok",
									String.format(thisContext
											.getResources()
											.getString(
													R.string.error_request_verify_email_code)));
						}
					}
				} catch (Exception e) {
					if (BratazaApp.DEBUG)
						Log.v(TAG, "postDataRequestChangeEmailCode, onPostExecute, Exception: "
								+ e);
					if (!isStopped) {
						appContext.showDialog(
								thisContext,
								"ok",
								String.format(thisContext.getResources()
										.getString(
												R.string.error_request_verify_email_code)));
					}
				}

				if (!isStopped) {
					ImageView spinner = (ImageView) findViewById(R.id.profile_spinner);
					spinner.setVisibility(View.INVISIBLE);
				}

			} else { // request failed
				if (BratazaApp.DEBUG)
					Log.v(TAG, "postDataRequestChangeEmailCode, http request failed");
				if (!isStopped) {
					ImageView spinner = (ImageView) findViewById(R.id.profile_spinner);
					spinner.setVisibility(View.INVISIBLE);
				}
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only Back is checked: a pending phone or email verification lets it leave the page;
		// otherwise leaving needs a stored phone or email.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			// Keys other than Back get the default handling.
			return super.onKeyDown(keyCode, event);
		} else if (phoneSentForVerification || emailSentForVerification) {
			// verification of phone number and/or email requested
			finish();
			// After finish the Back press still goes to the default handler.
			return super.onKeyDown(keyCode, event);
		} else if (!bratazaPreferences.getString("phone", "").equals("")
				|| !bratazaPreferences.getString("email", "").equals("")) {
			// phone number and/or email verified
			finish();
			return super.onKeyDown(keyCode, event);
		} else {
			// phone number or email not verified, give reminder
			if (BratazaApp.DEBUG)
				Log.v(TAG, "phone or email not verified");
			showDialog(DIALOG_VERIFY_REMINDER);
			// Returning false without calling super keeps the activity open behind the reminder
			// dialog.
			return false;
		}
	}

	/**
	 * Click handler with the same leave rule as the Back branch of onKeyDown: a pending
	 * verification or a stored phone or email finishes, otherwise the reminder dialog opens.
	 */
	public void backClick(View view) {
		if (phoneSentForVerification || emailSentForVerification) {
			// verification of phone number and/or email requested
			finish();
		} else if (!bratazaPreferences.getString("phone", "").equals("")
				|| !bratazaPreferences.getString("email", "").equals("")) {
			// phone number and/or email verified
			finish();
		} else {
			// phone number and/or email not verified, give reminder
			if (BratazaApp.DEBUG)
				Log.v(TAG, "phone or email not verified");
			showDialog(DIALOG_VERIFY_REMINDER);
		}
	}

	// event handler for saving the name
	public void savenameClick(View view) {
		// With a valid token, the name task reads the current field texts itself.
		if (BratazaApp.authenticationTokenController().tokenHasExpired()) {
			appContext.reLogin(thisContext);
		} else {
			new postDataEditDisplayName(this).execute();
		}
	}

	/**
	 * Opens the phone dialog; its OK button requests the code.
	 */
	public void phoneClick(View view) {
		showDialog(DIALOG_VERIFY_PHONE);
	}

	/**
	 * Opens the email dialog; the address is validated when OK is pressed.
	 */
	public void emailClick(View view) {
		showDialog(DIALOG_VERIFY_EMAIL);
	}

	/**
	 * Sends the edited first and last names and stores the reply's displayName, firstName and
	 * lastName.
	 */
	public class postDataEditDisplayName extends
			AsyncTask<String, Integer, Boolean> {

		private String responseString;
		private Date localRequestTime;

		// the caller is not kept, the task works on the enclosing activity
		public postDataEditDisplayName(Profile profile) {
		}

		@Override
		protected void onPreExecute() {
			// start the spinner animation
			ImageView spinner = (ImageView) findViewById(R.id.profile_spinner);
			spinner.setBackgroundResource(R.drawable.spinner_animation);
			AnimationDrawable frameAnimation = (AnimationDrawable) spinner
					.getBackground();
			frameAnimation.start();
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... msg) {

			String url = Brataza.webappPath + "/app/users/change-information";
			if (BratazaApp.DEBUG)
				Log.v(TAG, "postDataEditDisplayName, url: " + url);
			HttpPost httppost = new HttpPost(url);
			httppost.addHeader("Content-Type", "application/json");

			try {
				// build the request body
				JSONObject jsonDataObject = new JSONObject();
				JSONObject jsonMainObject = new JSONObject();
				// The request keys are lowercase "firstname" and "lastname", while the reply is
				// read with "firstName" and "lastName"; both names are trimmed.
				jsonDataObject.put("firstname", fn.getText().toString().trim());
				jsonDataObject.put("lastname", ln.getText().toString().trim());
				jsonMainObject.put("authenticationToken",
						bratazaPreferences.getString("token", ""));
				jsonMainObject.put("data", jsonDataObject);
				StringEntity se = new StringEntity(jsonMainObject.toString(),
						"UTF-8");
				if (BratazaApp.DEBUG)
					Log.v(TAG, "postDataEditDisplayName, request data: "
							+ jsonDataObject.toString());
				httppost.setEntity(se);
			} catch (Exception e) {
				if (BratazaApp.DEBUG)
					Log.v(TAG, "postDataEditDisplayName, doInBackground, Exception: "
							+ e);
				return false;
			}

			try {
				// execute url
				HttpClient httpClient = HttpClientFactory.createHttpClient();
				localRequestTime = new Date();
				HttpResponse response = httpClient.execute(httppost);
				responseString = BratazaApp.inputStreamToString(
						response.getEntity().getContent()).toString();
				if (BratazaApp.DEBUG)
					Log.v(TAG, "postDataEditDisplayName, responseString: "
							+ responseString);
				return true;
			} catch (Exception e) {
				if (BratazaApp.DEBUG)
					Log.v(TAG, "postDataEditDisplayName, doInBackground, Exception: "
							+ e);
				return false;
			}

		}

		protected void onPostExecute(Boolean success) {

			String status, dataString;

			if (success) {

				try {
					// parse the received server response from server
					status = BratazaApp.getJSONValue(responseString, "status");
					if (BratazaApp.DEBUG)
						Log.v(TAG, "postDataEditDisplayName, status: " + status);
					if (status != null) {
						// has the server accepted the request?
						if (status.equals("Success")) {
							// sets a new expiration time for the token
							BratazaApp.authenticationTokenController()
									.updateExpirationTime(localRequestTime);
						}
						dataString = BratazaApp.getJSONValue(responseString,
								"data");
						// A "Success" with null data fails this test and is not "Unauthorized", so
						// it reaches the error branch and shows error_setdisplayname.
						if (status.equals("Success")
								&& dataString != null) {
							// parse the response data
							displayName = BratazaApp.getJSONValue(dataString,
									"displayName");
							firstName = BratazaApp.getJSONValue(dataString,
									"firstName");
							lastName = BratazaApp.getJSONValue(dataString,
									"lastName");
							// store the user details in brataza preferences
							bratazaEditor.putString("displayName", displayName);
							bratazaEditor.putString("firstName", firstName);
							bratazaEditor.putString("lastName", lastName);
							bratazaEditor.commit();
							// update the text in the fields
							dn.setText(displayName);
							fn.setText(firstName);
							ln.setText(lastName);
							Toast messageToast = Toast.makeText(appContext,
									R.string.success_setdisplayname,
									Toast.LENGTH_LONG);
							messageToast.show();
						} else if (status
								.equals("Unauthorized")) {
							appContext.reLogin(thisContext);
						} else { // some other error occurred
							// Only the first entry of "errors" is read for the log; the user sees
							// error_setdisplayname.
							JSONArray jsonErrorArray = BratazaApp.getJSONArray(
									responseString, "errors");
							String errorCode = "";
							String errorMessage = "";
							if (jsonErrorArray != null) {
								String error = jsonErrorArray.get(0)
										.toString();
								errorCode = BratazaApp.getJSONValue(error,
										"errorCode");
								errorMessage = BratazaApp.getJSONValue(error,
										"errorMessage");
							}
							if (BratazaApp.DEBUG)
								Log.v(TAG, "postDataEditDisplayName, " + "status: "
										+ status + " (errorCode: " + errorCode
										+ ", errorMessage: " + errorMessage
										+ ")");
							if (!isStopped) {
								appContext.showDialog(
										thisContext,
										"ok",
										String.format(thisContext
												.getResources()
												.getString(
														R.string.error_setdisplayname)));
							}
						}
					}
				} catch (Exception e) {
					if (BratazaApp.DEBUG)
						Log.v(TAG, "postDataEditDisplayName, onPostExecute, Exception: "
								+ e);
					if (!isStopped) {
						appContext.showDialog(
								thisContext,
								"ok",
								String.format(thisContext.getResources()
										.getString(
												R.string.error_setdisplayname)));
					}
				}

				if (!isStopped) {
					ImageView spinner = (ImageView) findViewById(R.id.profile_spinner);
					spinner.setVisibility(View.INVISIBLE);
				}

			} else { // request failed
				// On a failed request the spinner is hidden with no dialog.
				if (BratazaApp.DEBUG)
					Log.v(TAG, "postDataDisplayName, http request failed");
				if (!isStopped) {
					ImageView spinner = (ImageView) findViewById(R.id.profile_spinner);
					spinner.setVisibility(View.INVISIBLE);
				}
			}
		}

	}

} // class profile
