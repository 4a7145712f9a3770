/*
 * Carries a response, and the local time its request was sent, from the worker thread to the
 * service's main-thread handler, which uses the time to set the token expiry.
 */
package com.brataza.android.api.services;

import com.brataza.android.api.responses.IResponse;

import java.util.Date;

public class ResponseMessage
{
  private IResponse _response;
  private Date      _localRequestTime;
  
  public ResponseMessage(IResponse response, Date localRequestTime)
  {
    _response = response;
    _localRequestTime = localRequestTime;
  }
  
  public IResponse getResponse()
  {
    return _response;
  }
  
  public Date getLocalRequestTime()
  {
    return _localRequestTime;
  }
}
