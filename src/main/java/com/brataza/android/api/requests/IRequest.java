/*
 * Contract for every API request: a relative URI, a request id, a JSON data object, visitor
 * dispatch, and Parcelable support.
 */
package com.brataza.android.api.requests;

import android.os.Parcelable;

import org.json.JSONObject;

public interface IRequest extends Parcelable
{
	String getUri();
	int getRequestId();
	JSONObject getPayload() throws RequestCreationFailedException;
	void accept(IRequestVisitor visitor);
}
