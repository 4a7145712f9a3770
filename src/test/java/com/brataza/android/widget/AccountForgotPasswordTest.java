/*
 * Tests of the forgot-password screen. request types an identity, submits it and settles. The
 * tests then check what the server received and whether the screen closes or shows an error.
 */
package com.brataza.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class AccountForgotPasswordTest extends AppTestCase {

	private ForgotPassword request(String identity) {
		ForgotPassword forgot = launch(ForgotPassword.class);
		type(forgot, R.id.forgotpassword_phone, identity);
		clickText(forgot, R.string.forgotpassword_submit);
		settle();
		return forgot;
	}

	@Test
	public void theRequestCarriesTheLabelOfTheIdentityAndSuccessClosesTheScreen() throws Exception {
		// an account whose user name is no phone number, made through sign-up
		signUp("cecilia.c", "secret");

		// Each row holds the typed identity, the "key" label the request should carry and the
		// expected userId. The third userId is read from the server, because sign-up assigns it.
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
		// The expected dialog text is the reset error string and the server's message, joined by
		// one space.
		assertTrue(latestDialogText().contains(app().getString(R.string.error_resetpassword) + " No account matches nobody"));
		assertFalse(forgot.isFinishing());
	}
}
