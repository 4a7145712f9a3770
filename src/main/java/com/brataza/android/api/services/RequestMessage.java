/*
 * Pairs a request with the wrapper that builds its payload, so both reach the worker thread
 * together as one Message's obj.
 */
package com.brataza.android.api.services;

import com.brataza.android.api.requests.IRequest;
import com.brataza.android.api.requests.IRequestWrapper;

public class RequestMessage
{
  private IRequest        _request;
  private IRequestWrapper _requestWrapper;
  
  public RequestMessage(IRequest request, IRequestWrapper requestWrapper)
  {
    _request = request;
    _requestWrapper = requestWrapper;
  }
  
  public IRequest getRequest()
  {
    return _request;
  }

  
  public IRequestWrapper getRequestWrapper()
  {
    return _requestWrapper;
  }
}
