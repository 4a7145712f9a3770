/*
 * Wraps a request's data object without any token and returns {"data": payload}; if the payload
 * cannot be built, the error is logged and "{}" is returned.
 */
package com.brataza.android.api.requests;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DataRequestWrapper implements IRequestWrapper{
	private final static String TAG = "DataRequestWrapper";

	public String getPayload(IRequest request) {
		JSONObject requestPayload = new JSONObject();

		try
		{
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

		return requestPayload.toString();
	}

}
