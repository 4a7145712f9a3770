/*
 * Request for "/app/inboxes/details" that sends one inbox id as {"inboxId": …} and parcels that id
 * after the base fields.
 */
package com.brataza.android.api.requests;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxDetailsRequest extends AbstractRequest
{
	private String _inboxId;

	public static final Parcelable.Creator<InboxDetailsRequest> CREATOR = new Parcelable.Creator<InboxDetailsRequest>() {
		public InboxDetailsRequest createFromParcel(Parcel src) {
			return new InboxDetailsRequest(src);
		}

		public InboxDetailsRequest[] newArray(int size) {
			return new InboxDetailsRequest[size];
		}
	};

	public InboxDetailsRequest(String inboxId, int requestId)
	{
		super(requestId);
		_inboxId = inboxId;
	}

	/**
	 * super(src) reads the base fields first, matching the super.writeToParcel call that writes
	 * them first.
	 */
	public InboxDetailsRequest(Parcel src)
	{
		super(src);
		_inboxId = src.readString();
	}

	public String getUri()
	{
		return "/app/inboxes/details";
	}

	public JSONObject getPayload() throws RequestCreationFailedException
	{
		try
		{
			JSONObject dataObject = new JSONObject();
			dataObject.put("inboxId", _inboxId);

			return dataObject;
		}
		catch(JSONException e)
		{
			// A JSONException while building the object becomes RequestCreationFailedException,
			// which both request wrappers catch and log.
			throw new RequestCreationFailedException();
		}
	}

	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeString(_inboxId);
	}

	public void accept(IRequestVisitor visitor)
	{
		visitor.visit(this);
	}
}
