/*
 * Runs on the worker thread and, for each request message, posts the wrapper's payload as JSON to
 * the web app path plus the request's URI. It reads the body into a response and sends it, with
 * the time the request was sent, to the service's response handler. On the failure paths a
 * response read from an empty string is sent back in the same way.
 */
package com.brataza.android.api.services;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brataza.android.api.requests.IRequest;
import com.brataza.android.api.requests.IRequestWrapper;
import com.brataza.android.api.responses.IResponse;
import com.brataza.android.api.responses.ResponseReader;
import com.brataza.android.widget.Brataza;
import com.brataza.android.widget.HttpClientFactory;
import com.brataza.android.widget.BratazaApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class RequestThreadHandler extends Handler
{
  // Constants
  private static final String TAG = "RequestThreadHandler";
  
  // Members
  private Handler _responseHandler;

  public RequestThreadHandler(Handler responseHandler)
  {
    _responseHandler = responseHandler;
  }

  @Override
  public void handleMessage(Message msg)
  {
    RequestMessage message = (RequestMessage) msg.obj;
    try
    {
      IRequest request = message.getRequest();
      IRequestWrapper requestWrapper = message.getRequestWrapper();
      String payload = requestWrapper.getPayload(request);
      String url = Brataza.webappPath + request.getUri();
      HttpPost requestPost = createHttpPost(url, payload);

      HttpClient httpClient = HttpClientFactory.createHttpClient();
      // Taken before execute, so the token expiry counted from it starts no later than the moment
      // the server saw the request.
      Date localRequestTime = new Date();
      HttpResponse httpResponse = httpClient.execute(requestPost);
      
      InputStream inputStream = httpResponse.getEntity().getContent();
      String responseString = BratazaApp.inputStreamToString(inputStream).toString();

      IResponse response = ResponseReader.readResponse(responseString, request);
      sendResponse(response, localRequestTime);
    }
    catch (UnsupportedEncodingException e)
    {
      // On any exception a response without status is sent back, so the service's queue advances
      // and the request's listener learns that it failed.
      Log.e(TAG, "Failed to create HTTP POST: " + e);
      sendResponse(ResponseReader.readResponse("", message.getRequest()), new Date());
    }
    catch (IOException e)
    {
      Log.e(TAG, "Failed to post request: " + e);
      e.printStackTrace();
      sendResponse(ResponseReader.readResponse("", message.getRequest()), new Date());
    }
    catch(Exception e)
    {
      Log.v(TAG, "UnhandledException: " + e);
      e.printStackTrace();
      // On failure the time passed along is the moment of failure, not of sending.
      sendResponse(ResponseReader.readResponse("", message.getRequest()), new Date());
    }
  }

  private void sendResponse(IResponse response, Date localRequestTime)
  {
    ResponseMessage responseMessage = new ResponseMessage(response, localRequestTime);
    Message message = Message.obtain();
    message.obj = responseMessage;
    _responseHandler.sendMessage(message);
  }
  
  /**
   * The body is the payload encoded as UTF-8, with a Content-Type of application/json; naming that
   * encoding is why the method can throw UnsupportedEncodingException.
   */
  private HttpPost createHttpPost(String url, String payload) throws UnsupportedEncodingException
  {
    HttpPost requestPost = new HttpPost(url);
    requestPost.addHeader("Content-Type", "application/json");
    StringEntity requestEntity = new StringEntity(payload, "UTF-8");
    requestPost.setEntity(requestEntity);
    return requestPost; 
  }
}
