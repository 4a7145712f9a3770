/*
 * Request for "/app/authenticate" that carries a user name and password. getPayload builds
 * {"instanceName": "mobileresponse", "username": …, "password": …}. The request can be written to
 * a Parcel and rebuilt from one through CREATOR.
 */
package com.brataza.android.api.requests;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationRequest extends AbstractRequest
{
	private String _userName;
	private String _password;

	/**
	 * Android finds a Parcelable's creator through this public static CREATOR field;
	 * createFromParcel hands the work to the Parcel constructor.
	 */
	public static final Parcelable.Creator<AuthenticationRequest> CREATOR = new Parcelable.Creator<AuthenticationRequest>() {
		public AuthenticationRequest createFromParcel(Parcel src) {
			return new AuthenticationRequest(src);
		}

		public AuthenticationRequest[] newArray(int size) {
			return new AuthenticationRequest[size];
		}
	};

	public AuthenticationRequest(String userName, String password, int requestId)
	{
		super(requestId);
		_userName = userName;
		_password = password;
	}

	/**
	 * Reads in the order writeToParcel writes: the base fields via super first, then user name,
	 * then password. Changing one order without the other shifts every later field.
	 */
	public AuthenticationRequest(Parcel src)
	{
		super(src);
		_userName = src.readString();
		_password = src.readString();
	}

	public String getUri()
	{
		return "/app/authenticate";
	}

	public JSONObject getPayload() throws RequestCreationFailedException
	{
		try
		{
			JSONObject dataObject = new JSONObject();
			dataObject.put("instanceName", "mobileresponse");
			dataObject.put("username", _userName);
			dataObject.put("password", _password);

			return dataObject;
		}
		catch(JSONException e)
		{
			throw new RequestCreationFailedException();
		}
	}

	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeString(_userName);
		dest.writeString(_password);
	}

	public void accept(IRequestVisitor visitor)
	{
		visitor.visit(this);
	}
}
