/*
 * Runs outgoing requests one at a time: each started Intent adds its request to a queue, only the
 * head is sent to the single worker thread, and the answer comes back through _responseHandler. An
 * expired token, or an Unauthorized answer, makes the service send an authentication request
 * first; the head stays queued and is re-sent once a new token arrives. Each finished request
 * leaves the queue and its response goes out as a local broadcast to receivers added with
 * registerResponseReceiver. When the queue empties the service stops itself.
 */
package com.brataza.android.api.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.brataza.android.api.requests.IRequest;
import com.brataza.android.api.requests.RequestFactory;
import com.brataza.android.api.responses.AuthenticationResponse;
import com.brataza.android.api.responses.IResponse;
import com.brataza.android.api.responses.ResponseReader;
import com.brataza.android.widget.BratazaApp;
import com.brataza.android.widget.TimeUtility;

import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;

public class CommunicationService extends Service 
{
  /// Constants
  private static final String TAG = "CommunicationService";
  private static final String EXTRA_REQUEST = "Request";
  public static final String  EXTRA_RESPONSE = "Response";
  private static final String RESPONSE_ACTION = "com.brataza.android.ResponseAction";
  
  
  /**
   * Static, so numbers keep rising across service instances within one process: the first call
   * returns 1, the next 2.
   */
  private static int _requestId = 1;
  
  //Members  
  private CommunicationThread _thread;
  /**
   * The Handler is built with the service on the main thread, so handleMessage runs there too; the
   * queue and _waitForAuthentication are changed only on that thread, alongside onStartCommand.
   */
  private Handler _responseHandler = new Handler()
  {
    public void handleMessage(Message message)
    {
      try
      {
        Log.v(TAG, "responseHandler");
        ResponseMessage responseMessage = (ResponseMessage)message.obj;
        IResponse response = responseMessage.getResponse();
        // Any Unauthorized answer, including one to a normal request, goes to the authentication
        // path, and so does a failed authentication.
        if(response.getStatus().equals("Unauthorized") || (response instanceof AuthenticationResponse && !response.getStatus().equals("Success")))
        {
          handleUnauthorizedRequest();
        }
        else
        {
          // Any answer not routed to authentication, including a good authentication, clears the
          // waiting flag so trySendRequest can send again.
          _waitForAuthentication = false;
          handleResponse(responseMessage, response);
        }
      }
      catch(Exception e)
      {
        Log.e(TAG, "Failed to handle response: " + e);
        e.printStackTrace();
      } 
    }

    private void handleResponse(ResponseMessage responseMessage, IResponse response)
    {
      if(response.getStatus().equals("Success"))
      {
        if(!(response instanceof AuthenticationResponse))
        {
          removeRequestFromQueue(response.getRequestId());
          // Each successful request pushes the token expiry forward from the time that request was
          // sent.
          BratazaApp.authenticationTokenController().updateExpirationTime(responseMessage.getLocalRequestTime());
          sendResponseBroadcast(response);
        }
        else
        {
          AuthenticationResponse authenticationResponse = (AuthenticationResponse)response;
          try
          {
            Date serverRequestTime  = TimeUtility.createDateTimeFromServerString(authenticationResponse.getServerRequestTime());
            Date serverTokenExpirationTime = TimeUtility.createDateTimeFromServerString(authenticationResponse.getExpirationTime());
            
            // Nothing leaves the queue here, since the head was never sent; trySendRequest below
            // sends it with the new token.
            BratazaApp.authenticationTokenController().setNewToken(authenticationResponse.getAuthenticationToken(), responseMessage.getLocalRequestTime(), serverRequestTime, serverTokenExpirationTime);
          }
          catch(ParseException e)
          {
            Log.e(TAG, "Failed to parse time string in authenticate response");
          }
        }
      }
      else
      {
        // Any other answer (authentication failures never reach here) also ends its request: it
        // leaves the queue and goes to the listeners, so it is not re-sent forever.
        removeRequestFromQueue(response.getRequestId());
        sendResponseBroadcast(response);
      }
      // Sending the next head here is what moves the queue along; onStartCommand only sends when
      // the queue was empty.
      if(!_requestQueue.isEmpty())
      {
        trySendRequest();
      }
      else
      {
        // stopSelfResult stops the service only if _lastStartId is the latest start id, so a
        // request started since then keeps it running.
        stopSelfResult(_lastStartId);
      }

    }
    
    private void handleUnauthorizedRequest()
    {
      Log.v(TAG, "Request unauthorized");
      // The first Unauthorized answer sends one authentication request; the head request stays
      // queued and is re-sent after it.
      if(!_waitForAuthentication)
      {
        _waitForAuthentication = true;
        sendRequest(createAuthenticationRequest());
      }
      else
      {
        // A second Unauthorized or a failed authentication while already waiting means the login
        // itself failed, so all queued requests are answered as failed and dropped, and the
        // service stops.
        _waitForAuthentication = false;
        Log.e(TAG, "Authentication unauthorized");
        for(IRequest request : _requestQueue)
        {
          // Each queued request is answered with a response read from an empty string, so every
          // listener still hears back.
          sendResponseBroadcast(ResponseReader.readResponse("", request));
        }
        _requestQueue.clear();
        stopSelfResult(_lastStartId);
      }
    }
  };
  
  /**
   * Id of the most recent start, kept for stopSelfResult.
   */
  private int _lastStartId = 0;
  
  private SharedPreferences _bratazaPreferences;
  
  private LinkedList<IRequest> _requestQueue = new LinkedList<IRequest>();
  /**
   * True from sending an authentication request until its answer arrives; while set,
   * trySendRequest sends nothing.
   */
  private boolean            _waitForAuthentication = false;
  
  public static int getRequestId()
  {
    int requestId = _requestId;
    _requestId++;
    return requestId;
  }
  
  public CommunicationService() {}
  
  public static void sendRequest(IRequest request, Context context)
  {
    Intent communicationServiceIntent = new Intent(context, CommunicationService.class);
    communicationServiceIntent.putExtra(EXTRA_REQUEST, request);
    context.startService(communicationServiceIntent);
  }
  
  public static void registerResponseReceiver(BroadcastReceiver responseReceiver, Context context)
  {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(RESPONSE_ACTION);
    LocalBroadcastManager.getInstance(context).registerReceiver(responseReceiver, intentFilter);
  }
  
  public static void unregisterResponseReceiver(BroadcastReceiver responseReceiver, Context context)
  {
    LocalBroadcastManager.getInstance(context).unregisterReceiver(responseReceiver);
  }
  
  @Override
  public IBinder onBind(Intent intent) 
  {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) 
  {
    try
    {
      Log.v(TAG, "onStartCommand " + Integer.toString(startId));
      _bratazaPreferences = getSharedPreferences("BratazaPrefs", Context.MODE_PRIVATE);

      IRequest request = intent.getParcelableExtra(EXTRA_REQUEST);
      _lastStartId = startId;
      _requestQueue.addLast(request);
      // Every start adds to the queue, but only a request arriving when the queue was empty is
      // sent here; later ones wait for the response to the head.
      if(_requestQueue.size() == 1)
      {
        trySendRequest();
      }
    } 
    catch (Exception exception) 
    {
      Log.e(TAG, "Exception thrown: " + exception);
      exception.printStackTrace();
    }
    // START_NOT_STICKY: if the system kills the process, the service is not restarted unless new
    // start requests are pending.
    return Service.START_NOT_STICKY;
  }
  
  @Override
  public void onCreate() 
  {
    super.onCreate();
  }

  @Override
  public void onDestroy() 
  {
    super.onDestroy();
    if(_thread != null)
    {
      _thread.quit();
    }
  }
  
  private void trySendRequest()
  {
    if(!_waitForAuthentication)
    {
      // An expired token sends an authentication request first; its Success answer leads back here
      // through handleResponse.
      if(BratazaApp.authenticationTokenController().tokenHasExpired())
      {
        _waitForAuthentication = true;
        
        sendRequest(createAuthenticationRequest());
      }
      else
      {
        // The head stays in the queue until its response arrives; only an Unauthorized answer
        // leaves it at the head, to be re-sent after the authentication.
        sendRequest(_requestQueue.getFirst());
      }
    }
  }
  
  private IRequest createAuthenticationRequest()
  {
    String userName = _bratazaPreferences.getString("username", "");
    String password = _bratazaPreferences.getString("password", "");
    return RequestFactory.createAutheticationRequest(userName, password);
  }
  
  private void sendRequest(IRequest request)
  {
    retrieveThread().sendRequest(request, this);
  }

  
  private CommunicationThread retrieveThread()
  {
    // One worker thread is created on first use and reused for the life of the service; onDestroy
    // quits it.
    if (_thread == null) 
    {
      _thread = new CommunicationThread(_responseHandler);
      _thread.start();
    }
    return _thread;
  }
  
  private void sendResponseBroadcast(IResponse response)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(RESPONSE_ACTION);
    broadcastIntent.putExtra(EXTRA_RESPONSE, response);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
  }
  
  private void removeRequestFromQueue(int requestId)
  {
    // A response is matched only against the head; one for any other request is logged and leaves
    // the queue unchanged.
    if(!_requestQueue.isEmpty())
    {
      if(_requestQueue.getFirst().getRequestId() == requestId)
      {
        _requestQueue.removeFirst();      
      }
      else
      {
        Log.e(TAG, "Received response to request not first in queue");
      }
    }
    else
    {
      Log.e(TAG, "Request queue empty when response received.");
    }
  }
}
