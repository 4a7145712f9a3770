/*
 * Base of the responses, holding the status and the id of the request that produced it. Subclasses
 * parcel their own fields after these two and read them back after super(src).
 */
package com.brataza.android.api.responses;

import android.os.Parcel;

public abstract class AbstractResponse implements IResponse
{
	private String _status;
	private int _requestId;
	
	public AbstractResponse(int requestId)
	{
		// Stays "" until a parsed status is set.
		_status = "";
		_requestId = requestId;
	}
	
	public AbstractResponse(Parcel src)
	{
		_status = src.readString();
		_requestId = src.readInt();
	}

	public void setStatus(String status)
	{
		_status = status;
	}

	@Override
	public String getStatus()
	{
		return _status;
	}

	@Override
	public int getRequestId()
	{
		return _requestId;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(_status);
		dest.writeInt(_requestId);
	}
}
