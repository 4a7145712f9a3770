/*
 * Runs one background thread with its own Looper and passes each request to a RequestThreadHandler
 * on it, so requests are handled one by one in the order sent. start blocks until run has created
 * that handler, so sendRequest and quit may be called as soon as start returns.
 */
package com.brataza.android.api.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brataza.android.api.requests.IRequest;
import com.brataza.android.api.requests.IRequestWrapper;
import com.brataza.android.api.requests.RequestWrapperFactory;

public class CommunicationThread extends Thread
{
  private Handler _requestHandler;
  private Handler _responseHandler;
  
  public CommunicationThread(Handler responseHandler)
  {
    _responseHandler = responseHandler;
  }
  
  public void sendRequest(IRequest request, Context context)
  {
    IRequestWrapper requestWrapper = RequestWrapperFactory.createRequestWrapper(request, context);
    RequestMessage requestMessage = new RequestMessage(request, requestWrapper);
    Message message = Message.obtain();
    message.obj = requestMessage;
    _requestHandler.sendMessage(message);
  }

  public synchronized void start()
  {
    super.start();
    try 
    {
      // Holding the lock from start until wait releases it means run cannot reach notifyAll before
      // this wait begins.
      wait();
    }
    catch (InterruptedException e) {}   
  }
  
  /**
   * Ends the looper, so run returns and the thread ends.
   */
  public void quit()
  {
    _requestHandler.getLooper().quit();
  }
  
  public void run() 
  {
    Looper.prepare();
    
    synchronized(this) 
    {
        createHandlers();
        notifyAll();
    }
    
    Looper.loop();
  }
  
  private void createHandlers()
  {
    _requestHandler = new RequestThreadHandler(_responseHandler);
  }
}
