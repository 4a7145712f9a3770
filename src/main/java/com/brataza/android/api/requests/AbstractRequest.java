package com.brataza.android.api.requests;

import android.os.Parcel;

/**
 * Shared request id for every request; subclasses append their own parcel fields after it.
 */
public abstract class AbstractRequest implements IRequest
{
	private int _requestId;
	
	public AbstractRequest(int requestId)
	{
		_requestId = requestId;
	}
	
	/**
	 * Reads the request id, the first field writeToParcel writes.
	 */
	public AbstractRequest(Parcel src)
	{
		_requestId = src.readInt();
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
		// The request id is written first, where the Parcel constructor reads it back, so
		// subclasses must write their own fields after calling this.
		dest.writeInt(_requestId);
	}
}
