/*
 * Request for "/app/conversations/list-messages" that asks for one page of a conversation's
 * messages, sent as {"pageindex": …, "pagesize": …, "conversationId": …}.
 */
package com.brataza.android.api.requests;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ListMessagesRequest extends AbstractRequest
{
	/**
	 * Page index and size are passed through unchanged, with no range check here.
	 */
	private int _pageIndex;
	private int _pageSize;
	private String _conversationId;

	public static final Parcelable.Creator<ListMessagesRequest> CREATOR = new Parcelable.Creator<ListMessagesRequest>() {
		public ListMessagesRequest createFromParcel(Parcel src) {
			return new ListMessagesRequest(src);
		}

		public ListMessagesRequest[] newArray(int size) {
			return new ListMessagesRequest[size];
		}
	};

	public ListMessagesRequest(String conversationID, int pageIndex, int pageSize, int requestId)
	{
		super(requestId);
		_conversationId = conversationID;
		_pageIndex = pageIndex;
		_pageSize = pageSize;
	}

	/**
	 * Fields are read in write order: base fields, conversation id, page index, page size.
	 * Swapping the two int reads would turn index 2 with size 20 into index 20 with size 2.
	 */
	public ListMessagesRequest(Parcel src)
	{
		super(src);
		_conversationId = src.readString();
		_pageIndex = src.readInt();
		_pageSize = src.readInt();
	}

	public String getUri()
	{
		return "/app/conversations/list-messages";
	}

	public JSONObject getPayload() throws RequestCreationFailedException
	{
		try
		{
			JSONObject dataObject = new JSONObject();
			// The page keys are lower case while conversationId is camel case; these are the exact
			// key names sent.
			dataObject.put("pageindex", _pageIndex);
			dataObject.put("pagesize", _pageSize);
			dataObject.put("conversationId", _conversationId);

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
		dest.writeInt(_pageIndex);
		dest.writeInt(_pageSize);
	}

	public void accept(IRequestVisitor visitor)
	{
		visitor.visit(this);
	}
}
