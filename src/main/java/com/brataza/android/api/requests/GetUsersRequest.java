/*
 * Request for "/app/inboxes/get-users" that sends an inbox id and an array of user ids as
 * {"inboxId": …, "userIds": […]}.
 */
package com.brataza.android.api.requests;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUsersRequest extends AbstractRequest
{
	private String _inboxId;
	/**
	 * The empty list is there for the Parcel constructor, which fills it with readStringList. The
	 * other constructor replaces it with the caller's list, so later changes to that list show up
	 * in the payload.
	 */
	private List<String> _userIds = new ArrayList<String>();

	public static final Parcelable.Creator<GetUsersRequest> CREATOR = new Parcelable.Creator<GetUsersRequest>() {
		public GetUsersRequest createFromParcel(Parcel src) {
			return new GetUsersRequest(src);
		}

		public GetUsersRequest[] newArray(int size) {
			return new GetUsersRequest[size];
		}
	};

	public GetUsersRequest(String inboxId, List<String> userIds, int requestId)
	{
		super(requestId);
		_inboxId = inboxId;
		_userIds = userIds;
	}

	public GetUsersRequest(Parcel src)
	{
		super(src);
		_inboxId = src.readString();
		// The list is read after the inbox id, mirroring the order in writeToParcel.
		src.readStringList(_userIds);
	}

	public String getUri()
	{
		return "/app/inboxes/get-users";
	}

	public JSONObject getPayload() throws RequestCreationFailedException
	{
		try
		{
			// Built from the list at the moment getPayload is called, with one string element per
			// id.
			JSONArray userIds = new JSONArray(_userIds);

			JSONObject dataObject = new JSONObject();
			dataObject.put("inboxId", _inboxId);
			dataObject.put("userIds", userIds);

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
		dest.writeString(_inboxId);
		dest.writeStringList(_userIds);
	}

	public void accept(IRequestVisitor visitor)
	{
		visitor.visit(this);
	}
}
