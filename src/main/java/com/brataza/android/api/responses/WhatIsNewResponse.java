/*
 * Turns the server's JSON answer to a what-is-new request into a last-update string and an array
 * of Message objects, and writes and reads the same fields through a Parcel. The JSON constructor
 * fills fields only when the status is "Success" and a data object is present, so on any other
 * answer lastUpdate and messages stay null. writeToParcel and the Parcel constructor must keep one
 * order: the base fields, lastUpdate, the message count, then each message. accept hands the
 * object to the visitor's visit overload for this type.
 */
package com.brataza.android.api.responses;

import android.os.Parcel;
import android.util.Log;

import com.brataza.android.api.utilities.DateTimeUtility;
import com.brataza.android.widget.BratazaApp;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class WhatIsNewResponse extends AbstractResponse
{
  private static final String TAG = "WhatIsNewResponse";

  private String  _lastUpdate;
  private Message[] _messages;
  
  /**
   * Each step needs the one before it: with no status nothing more than the request id is set, and
   * a status other than Success is stored but no data is read.
   */
  public WhatIsNewResponse(String json, int requestId)
  {
    super(requestId);
    Log.d(TAG, "Parsing Response");
    String status = BratazaApp.getJSONValue(json, "status");
    if(status != null)
    {
      this.setStatus(status);
      if(status.equals("Success"))
      {
        String dataString = BratazaApp.getJSONValue(json, "data");
        if(dataString != null)
        {
          _lastUpdate = BratazaApp.getJSONValue(dataString, "lastUpdate");
          JSONArray messageArray = BratazaApp.getJSONArray(dataString, "messages");
          // No messages array, or an empty one, leaves _messages null; an array whose messages all
          // fail to parse ends as an empty array instead, since copyOf is then called with a count
          // of 0.
          if(messageArray != null && messageArray.length() > 0)
          {
            // A message that fails to parse (a JSONException, or a required field missing) is left
            // out, and the array is cut to the messages kept, so no slot stays null.
            _messages = new Message[messageArray.length()];
            int messageCount = 0;
            for(int msgIt = 0; msgIt < messageArray.length(); msgIt++)
            {
              try
              {
                String messageString  = messageArray.get(msgIt).toString();
                String conversationId = BratazaApp.getJSONValue(messageString, "conversationId");
                String messageId      = BratazaApp.getJSONValue(messageString, "messageId");
                String authorId       = BratazaApp.getJSONValue(messageString, "authorId");
                String participantId  = BratazaApp.getJSONValue(messageString, "participantId");
                String content        = BratazaApp.getJSONValue(messageString, "content");
                String isReadString   = BratazaApp.getJSONValue(messageString, "isRead");
                String createdOn      = BratazaApp.getJSONValue(messageString, "createdOn");
                JSONArray metadataArray = BratazaApp.getJSONArray(messageString, "metaData");
                // A message without a metaData array has no metadata.
                String metadata       = metadataArray == null ? null : metadataArray.toString();
                content = content.replace("\r", "");
                // A comma list such as "12,34" becomes the two ids "12" and "34"; a single id
                // gives a one-element array.
                String[] participantIds = participantId.split(","); 
                // Only the exact text "true" counts as read; any other value, such as "1" or
                // "TRUE", gives false.
                boolean isRead = isReadString.equals("true");
                Date creationTime;
                try
                {
                  creationTime = DateTimeUtility.parseServerDateTime(createdOn);
                }
                catch(ParseException e)
                {
                  // A creation time that doesn't parse doesn't drop the message; the message gets
                  // the epoch, time 0, instead.
                  creationTime = new Date(0);
                  Log.e(TAG, "Failed to parse creation time");
                }
                
                Message message = new Message(conversationId, 
                                              messageId, 
                                              authorId, 
                                              participantIds, 
                                              content, 
                                              isRead, 
                                              creationTime, 
                                              metadata);
                _messages[messageCount++] = message;
              }
              catch (JSONException | NullPointerException e)
              {
                Log.e(TAG, "Failed to parse JSON structure");
              }
            }
            _messages = Arrays.copyOf(_messages, messageCount);
          }
        }
      }
    }
  }
  
  public WhatIsNewResponse(Parcel src)
  {
	  super(src);
      _lastUpdate = src.readString();
      int numberOfMessages = src.readInt();
      // The count -1 written for null messages brings back null, while 0 gives an empty array, so
      // both cases survive the round trip.
      _messages = numberOfMessages < 0 ? null : new Message[numberOfMessages];
      for(int msgIt = 0; msgIt < numberOfMessages; msgIt++)
      {
        _messages[msgIt] = new Message(src);
      }
  }
  
  public String getLastUpdate()
  {
    return _lastUpdate;
  }
  
  public Message[] getMessages()
  {
    return _messages;
  }
  
  /**
   * Must write the fields in the order the Parcel constructor reads them; each Message writes
   * itself after the count.
   */
  public void writeToParcel(Parcel dest, int flags)
  {
	  super.writeToParcel(dest, flags);
    dest.writeString(_lastUpdate);
    // The count is written first so the parcel constructor knows how many messages to read back;
    // null messages are written as the count -1.
    dest.writeInt(_messages == null ? -1 : _messages.length);
    for(int msgIt = 0; _messages != null && msgIt < _messages.length; msgIt++)
    {
      _messages[msgIt].writeToParcel(dest);
    }
  }
  
  public void accept(IResponseVisitor visitor)
  {
    visitor.visit(this);
  }
}
