/*
 * Common contract of parsed replies, which can be parcelled and sent to a visitor.
 */
package com.brataza.android.api.responses;

import android.os.Parcelable;

public interface IResponse extends Parcelable
{
	public String getStatus();
	public int getRequestId();
	public void accept(IResponseVisitor visitor);
}
