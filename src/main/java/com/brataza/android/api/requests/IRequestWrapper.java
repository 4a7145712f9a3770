/*
 * Turns a request into the JSON string body that is sent for it.
 */
package com.brataza.android.api.requests;

public interface IRequestWrapper
{
	String getPayload(IRequest request);
}
