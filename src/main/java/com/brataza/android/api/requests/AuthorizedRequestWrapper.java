/*
 * Wraps a request's data object in an envelope with an authentication token and returns the JSON
 * text {"authenticationToken": token, "data": payload}.
 */
package com.brataza.android.api.requests;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizedRequestWrapper implements IRequestWrapper
{
	private final static String TAG = "AuthorizedRequestWrapper";
	private String _authenticationToken;

	public AuthorizedRequestWrapper(String authenticationToken)
	{
		_authenticationToken = authenticationToken;
	}

	public String getPayload(IRequest request)
	{
		JSONObject requestPayload = new JSONObject();

		try
		{
			requestPayload.put("authenticationToken", _authenticationToken);
			requestPayload.put("data", request.getPayload());
		}
		catch(JSONException e)
		{
			Log.e(TAG, "Failed to create JSON object");
		}
		catch(RequestCreationFailedException e)
		{
			Log.e(TAG, "Failed to create payload");
		}

		// Errors are only logged and the partly built object is still returned, so a payload
		// failure yields a body holding just the token.
		return requestPayload.toString();
	}
}
