/*
 * Request for "/app/inboxes/item-details" that sends one conversation id under the key "itemId".
 * Like the other requests, it round-trips through a Parcel and dispatches to a visitor through
 * accept.
 */
package com.brataza.android.api.requests;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationDetailsRequest extends AbstractRequest
{
	private String _conversationId;

	public static final Parcelable.Creator<ConversationDetailsRequest> CREATOR = new Parcelable.Creator<ConversationDetailsRequest>() {
		public ConversationDetailsRequest createFromParcel(Parcel src) {
			return new ConversationDetailsRequest(src);
		}

		public ConversationDetailsRequest[] newArray(int size) {
			return new ConversationDetailsRequest[size];
		}
	};

	public ConversationDetailsRequest(String conversationId, int requestId)
	{
		super(requestId);
		_conversationId = conversationId;
	}

	/**
	 * super(src) reads the base fields first, matching writeToParcel, which writes them before the
	 * id.
	 */
	public ConversationDetailsRequest(Parcel src)
	{
		super(src);
		_conversationId = src.readString();
	}

	public String getUri()
	{
		return "/app/inboxes/item-details";
	}

	public JSONObject getPayload() throws RequestCreationFailedException
	{
		try
		{
			JSONObject dataObject = new JSONObject();
			dataObject.put("itemId", _conversationId);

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
		dest.writeString(_conversationId);
	}

	/**
	 * Calls the visit overload for ConversationDetailsRequest, chosen at compile time from the
	 * type of this.
	 */
	public void accept(IRequestVisitor visitor)
	{
		visitor.visit(this);
	}
}
