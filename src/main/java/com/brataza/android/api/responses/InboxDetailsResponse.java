/*
 * Parses one inbox's details from a JSON reply and carries them across a Parcel. Unlike the other
 * replies here, it reads capitalized keys such as "InboxId" and "UnreadItems". Fields fill only on
 * a "Success" status; otherwise the strings stay null and the unread count stays 0.
 */
package com.brataza.android.api.responses;

import android.os.Parcel;
import android.util.Log;

import com.brataza.android.widget.BratazaApp;

public class InboxDetailsResponse extends AbstractResponse
{
	private static final String TAG = "InboxDetailsResponse";
	private String _inboxId;
	private String _inboxDisplayName;
	private String _inboxName;
	private String _inboxDescription;
	private String _icon;
	private int _unreadItems;
	
	public InboxDetailsResponse(String responseString, int requestId)
	{
		super(requestId);
		Log.d(TAG, "Parsing Response");
		String status = BratazaApp.getJSONValue(responseString, "status");
		if(status != null)
		{			
			setStatus(status);
			if(status.equals("Success"))
			{
				String dataString = BratazaApp.getJSONValue(responseString, "data");
				
		        _inboxId = BratazaApp.getJSONValue(dataString, "InboxId");
		        _inboxDisplayName = BratazaApp.getJSONValue(dataString, "InboxDisplayName");
		        
		        _inboxName = BratazaApp.getJSONValue(dataString, "InboxName");
		        _inboxDescription = BratazaApp.getJSONValue(dataString, "InboxDescription");
		        _icon = BratazaApp.getJSONValue(dataString, "Icon");
		        
		        try
		        {
		        	// Integer.parseInt throws NumberFormatException for null as well as for
		        	// non-numeric text, so a missing or malformed count leaves 0. For example,
		        	// "12" gives 12 and "abc" gives 0.
		        	_unreadItems = Integer.parseInt(BratazaApp.getJSONValue(dataString, "UnreadItems"));
		        }
		        catch(NumberFormatException e)
		        {
		        	// The strings parsed above are kept even when this fails.
		        	Log.e(TAG, "Failed to parse UnreadItems: " + e);
		        }
			}
		}
	}
	
	public InboxDetailsResponse(Parcel src)
	{
		super(src);
		// Read in exactly the order writeToParcel writes: the five strings, then the unread count.
		_inboxId = src.readString();
		_inboxDisplayName = src.readString();
		_inboxName = src.readString();
		_inboxDescription = src.readString();
		_icon = src.readString();
		_unreadItems = src.readInt();
	}
	
	public String getInboxId()
	{
		return _inboxId;
	}

	public String getInboxDisplayName()
	{
		return _inboxDisplayName;
	}

	public String getInboxName()
	{
		return _inboxName;
	}
	
	public String getInboxDescription()
	{
		return _inboxDescription;
	}
	
	public String getIcon()
	{
		return _icon;
	}
	
	public int getUnreadItems()
	{
		return _unreadItems;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		
		dest.writeString(_inboxId);
		dest.writeString(_inboxDisplayName);
		dest.writeString(_inboxName);
		dest.writeString(_inboxDescription);
		dest.writeString(_icon);
		dest.writeInt(_unreadItems);
	}

	@Override
	public void accept(IResponseVisitor visitor)
	{
		visitor.visit(this);
	}
}
