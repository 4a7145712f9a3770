/*
 * Parses one conversation's details from a JSON reply and carries them across a Parcel. Only a
 * "Success" status fills the fields; otherwise they stay null and isRead stays false. The date
 * takes two routes: DateTimeUtility parses it from the server, while the Parcel stores it as a
 * local-time string from TimeUtility and parses it back, so the write and read formats must stay
 * matched.
 */
package com.brataza.android.api.responses;

import android.os.Parcel;
import android.util.Log;

import com.brataza.android.api.utilities.DateTimeUtility;
import com.brataza.android.widget.BratazaApp;
import com.brataza.android.widget.TimeUtility;

import java.text.ParseException;
import java.util.Date;

public class ConversationDetailsResponse extends AbstractResponse
{
	private static final String TAG = "ConversationDetailsResponse";
	
	private String _inboxId;
	private String _conversationId;
	private String _participantIds;
	private String _content;
	private Date _lastChanged;
	private boolean _isRead;
	
	public ConversationDetailsResponse(String responseString, int requestId)
	{
		super(requestId);
		
		// Defaults to false, so a missing or non-Success reply reads as unread.
		_isRead = false;
		
		Log.d(TAG, "Parsing Response");
		String status = BratazaApp.getJSONValue(responseString, "status");
		if(status != null)
		{			
			setStatus(status);
			if(status.equals("Success"))
			{
				// dataString is not null-checked here; if data is absent, the lookups throw, and
				// RequestThreadHandler answers the request as failed.
				String dataString = BratazaApp.getJSONValue(responseString, "data");
				
		        _inboxId = BratazaApp.getJSONValue(dataString, "inboxId");
		        _conversationId = BratazaApp.getJSONValue(dataString, "itemId");
		        // The participant field is filled from the reply's "displayName" key.
		        _participantIds = BratazaApp.getJSONValue(dataString, "displayName");
		        _content = BratazaApp.getJSONValue(dataString, "content");
		        
				try
				{
					// If parsing fails, _lastChanged stays null and the other fields are still
					// kept.
					_lastChanged = DateTimeUtility.parseServerDateTime(BratazaApp.getJSONValue(dataString, "lastChangedOn"));
				} 
				catch (ParseException e)
				{
					Log.e(TAG, "Failed to parse last changed time");
				}
		        
		        String isReadString = BratazaApp.getJSONValue(dataString, "isRead");
		        // Carriage returns are stripped so line breaks are only "\n"; a missing content
		        // stays null.
		        if (_content != null)
		        	_content = _content.replace("\r", "");
		        if (isReadString != null)
					_isRead = isReadString.equals("true");
			}
		}
	}
	
	public ConversationDetailsResponse(Parcel src)
	{
		super(src);
		_isRead = false;
		_inboxId = src.readString();
		_conversationId = src.readString();
		_participantIds = src.readString();
		_content = src.readString();
		try
		{
			// Fields are read in the order writeToParcel wrote them. A date string that fails to
			// parse leaves _lastChanged null.
			_lastChanged = TimeUtility.createDateTimeFromLocalString(src.readString());
		} catch (ParseException e)
		{
			Log.e(TAG, "Failed to parse last changed time");
		}
		// Any nonzero int reads as true, matching the 1 or 0 written below.
		_isRead = src.readInt() == 0 ? false : true;
	}
	
	public String getInboxId()
	{
		return _inboxId;
	}

	public String getConversationId()
	{
		return _conversationId;
	}
	
	public String getParticipantIds()
	{
		return _participantIds;
	}
	
	public String getContent()
	{
		return _content;
	}
	
	public Date getLastChanged()
	{
		return _lastChanged;
	}
	
	public boolean isRead()
	{
		return _isRead;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		
		dest.writeString(_inboxId);
		dest.writeString(_conversationId);
		dest.writeString(_participantIds);
		dest.writeString(_content);
		dest.writeString(TimeUtility.createLocalTimeString(_lastChanged));
		dest.writeInt(_isRead ? 1 : 0);
	}

	@Override
	public void accept(IResponseVisitor visitor)
	{
		visitor.visit(this);
	}
}
