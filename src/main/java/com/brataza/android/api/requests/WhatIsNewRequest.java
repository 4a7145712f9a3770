/*
 * Asks what has changed since a given last-update value on a given device, sent to a fixed URI
 * with both values as a JSON body. It goes through an Android Parcel by writing the base request
 * fields first and then its two strings, and the Parcel constructor reads them back in that same
 * order.
 */
package com.brataza.android.api.requests;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class WhatIsNewRequest extends AbstractRequest
{
	private String _lastUpdate;
	private String _deviceId;
	
	public static final Parcelable.Creator<WhatIsNewRequest> CREATOR
		= new Parcelable.Creator<WhatIsNewRequest>()
	{
		public WhatIsNewRequest createFromParcel(Parcel input)
		{
			return new WhatIsNewRequest(input);
		}

		public WhatIsNewRequest[] newArray(int size)
		{
			return new WhatIsNewRequest[size];
		}
	};
	
	public WhatIsNewRequest(String lastUpdate, String deviceId, int requestID)
	{
		super(requestID);
		_lastUpdate = lastUpdate;
		_deviceId = deviceId;
	}

	public WhatIsNewRequest(Parcel src)
	{
		super(src);
		_lastUpdate = src.readString();
		_deviceId = src.readString();
	}
	@Override
	public String getUri()
	{
		return "/app/conversations/what-is-new";
	}

	@Override
	public JSONObject getPayload() throws RequestCreationFailedException
	{
		try
		{
			JSONObject dataObject = new JSONObject();
			// Android's JSONObject removes the key when put is given a null value, so an unset
			// lastUpdate or deviceId is left out of the body.
			dataObject.put("lastUpdate", _lastUpdate);
			dataObject.put("deviceId", _deviceId);
			
			return dataObject;
		}
		catch(JSONException e)
		{
			throw new RequestCreationFailedException();
		}
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		
		dest.writeString(_lastUpdate);
		dest.writeString(_deviceId);
	}

	@Override
	public void accept(IRequestVisitor visitor)
	{
		visitor.visit(this);
	}
}
