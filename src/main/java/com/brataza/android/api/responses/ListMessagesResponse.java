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

/**
 * Messages of one listing, nested under data.items; a malformed message ends the listing, and any
 * other exception while parsing is swallowed, leaving _messages as built so far.
 */
public class ListMessagesResponse extends AbstractResponse
{
	private static final String TAG = "ListMessagesResponse";
	
	private Message[] _messages;
	
	public ListMessagesResponse(String responseString, int requestId)
	{		
		super(requestId);
		Log.d(TAG, "Parsing response");
		try
		{
			String status = BratazaApp.getJSONValue(responseString, "status");
			if(status != null)
			{	
				setStatus(status);
				if(status.equals("Success"))
				{
					String dataString = BratazaApp.getJSONValue(responseString, "data");
					if(dataString != null)
					{	
						JSONArray messageArray = BratazaApp.getJSONArray(dataString, "items");
						
						if (messageArray != null)
						{
							// Sized before the loop; an early return cuts it to the messages
							// parsed, so no entry stays null.
							_messages = new Message[messageArray.length()];
							String messageString, conversationId, messageId, authorId, participantIds, content, metaData, isReadString, createdOn;
							boolean isRead;
							Date creationTime;
							JSONArray metaDataArray;
					        
					        for(int msgIt = 0; msgIt < messageArray.length(); msgIt++)
					        {
					        	try
					        	{
					        		messageString = messageArray.get(msgIt).toString();
					        		conversationId = BratazaApp.getJSONValue(messageString, "conversationId");
					            	messageId = BratazaApp.getJSONValue(messageString, "messageId");
					            	authorId = BratazaApp.getJSONValue(messageString, "authorId");
					            	participantIds = BratazaApp.getJSONValue(messageString, "participantId");
					            	content = BratazaApp.getJSONValue(messageString, "content");
					            	isReadString = BratazaApp.getJSONValue(messageString, "isRead");
					            	createdOn = BratazaApp.getJSONValue(messageString, "createdOn");
					            	metaDataArray = BratazaApp.getJSONArray(messageString, "metaData");
					            	// A message without a metaData array has no metadata.
					            	metaData = metaDataArray == null ? null : metaDataArray.toString();
					            	
					            	content = content.replace("\r", "");
					            	// participantId is a comma-separated list, e.g. "a,b" becomes
					            	// ["a","b"].
					            	String[] participantIdArray = participantIds.split(",");
					            	isRead = isReadString.equals("true");
					            	
					            	
					            	try
					            	{
					            		creationTime = DateTimeUtility.parseServerDateTime(createdOn);
					            	}
					            	catch(ParseException e)
					            	{
					            		// An unparseable creation time falls back to the epoch
					            		// instead of dropping the message.
					            		creationTime = new Date(0);
					            		Log.e(TAG, "Failed to parse creation time");
					            	}
					            			  
					            	_messages[msgIt] = new Message(conversationId, messageId, authorId, participantIdArray, content, isRead, creationTime, metaData); 
							        
					        	}
					        	catch (JSONException | NullPointerException e)
					        	{
					        		if(BratazaApp.DEBUG) Log.v(TAG, "getData, messages processing, JSONException: "+e);
					        		// A malformed item (or one missing a required field) stops
					        		// the whole listing rather than skipping only that item; the
					        		// messages before it are kept.
					        		_messages = Arrays.copyOf(_messages, msgIt);
					        		return;
					        	}
					        }
						}
					}
				}
			}	
		}
		catch(Exception e)
		{
			
		}			
	}
	
	public ListMessagesResponse(Parcel src)
	{
		super(src);
		// A count comes first, then that many messages, mirroring writeToParcel.
		int messageCount = src.readInt();
		
		_messages = messageCount < 0 ? null : new Message[messageCount];
		
		for (int msgIt=0; msgIt < messageCount; msgIt++)
		{
			_messages[msgIt] = new Message(src);
		}
	}
	
	public Message[] getMessages()
	{
		return _messages;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		
		// A null _messages, as when the status was not "Success", is written as the count -1 and
		// read back as null.
		dest.writeInt(_messages == null ? -1 : _messages.length);
		for(int msgIt=0; _messages != null && msgIt < _messages.length; msgIt++)
		{
			_messages[msgIt].writeToParcel(dest);
		}
	}
	
	@Override
	public void accept(IResponseVisitor visitor)
	{
		visitor.visit(this);
	}
}
