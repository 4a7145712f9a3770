package com.brataza.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.brataza.android.widget.activities.createaccount.CreateAccountActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AccountForgotPasswordTest extends AppTestCase {

	private ForgotPassword request(String identity) {
		ForgotPassword forgot = launch(ForgotPassword.class, new Intent(RuntimeEnvironment.getApplication(), ForgotPassword.class));
		((EditText) forgot.findViewById(R.id.forgotpassword_phone)).setText(identity);
		clickText(forgot, R.string.forgotpassword_submit);
		settle();
		return forgot;
	}

	@Test
	public void theRequestCarriesTheLabelOfTheIdentityAndSuccessClosesTheScreen() throws Exception {
		// an account whose user name is no phone number, made through sign-up
		CreateAccountActivity create = launch(CreateAccountActivity.class, new Intent(RuntimeEnvironment.getApplication(), CreateAccountActivity.class));
		((EditText) create.findViewById(R.id.createaccount_username)).setText("cecilia.c");
		((EditText) create.findViewById(R.id.createaccount_password)).setText("secret");
		clickText(create, R.string.createaccount_create);
		settle();

		String[][] cases = { { "anna@example.com", "EmailAdress", "u1" }, { "+46700000002", "PhoneNumber", "u2" },
				{ "cecilia.c", "Username", server.getUser("cecilia.c").getString("userId") } };
		for (String[] c : cases) {
			assertTrue(request(c[0]).isFinishing());
			JSONObject sent = server.getLastForgottenPasswordRequest();
			assertEquals(c[1], sent.getString("key"));
			assertEquals(c[2], sent.getString("userId"));
		}
	}

	@Test
	public void aFailureShowsTheResetErrorWithTheServersMessage() {
		ForgotPassword forgot = request("nobody");
		assertTrue(latestDialogText().contains(RuntimeEnvironment.getApplication().getString(R.string.error_resetpassword) + " No account matches nobody"));
		assertFalse(forgot.isFinishing());
	}
}
