/*
 * Holds one message parsed from a message listing and writes itself into a Parcel owned by the
 * enclosing response, and the Parcel constructor reads the fields back in the same order. It is
 * not Parcelable itself, so the container writes and reads each message in turn.
 */
package com.brataza.android.api.responses;

import android.os.Parcel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Message
{
	/**
	 * Formats without milliseconds or zone, so a Parcel round trip drops sub-second precision:
	 * 10:15:30.250 comes back as 10:15:30.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
	private String _conversationId;
	private String _messageId;
	private String _authorId;
	private String[] _participantIds;
	private String _content;
	private boolean _isRead;
	private Date _creationTime;
	private String _metadata;
	
	/**
	 * Set only through setAuthor, never by either constructor, and not written to the Parcel, so
	 * it is lost on a round trip.
	 */
	private String _author;
	
	public Message(String conversationId, String messageId, String authorId, String[] participantIds, String content, boolean isRead, Date creationTime, String metadata)
	{
		_conversationId = conversationId;
		_messageId = messageId;
		_authorId = authorId;
		_participantIds = participantIds;
		_content = content;
		_isRead = isRead;
		_creationTime = creationTime;
		_metadata = metadata;
	}
	
	public Message(Parcel src)
	{
		_conversationId = src.readString();
		_messageId = src.readString();
		_authorId = src.readString();
		_participantIds = src.createStringArray();
		_content = src.readString();
		_isRead = src.readInt() != 0 ? true : false;
		try 
		{
			// If the stored string fails to parse, _creationTime stays null.
			_creationTime = DATE_FORMAT.parse(src.readString());
		} 
		catch (ParseException e)
		{}
		_metadata = src.readString();
	}
	
	public String getConversationId()
	{
		return _conversationId;
	}
	
	public String getMessageId()
	{
		return _messageId;
	}
	
	public String getAuthorId()
	{
		return _authorId;
	}
	
	public String[] getParticipantIds()
	{
		return _participantIds;
	}
	
	public String getContent()
	{
		return _content;
	}
	
	public boolean isRead()
	{
		return _isRead;
	}
	
	public Date getCreationTime()
	{
		return _creationTime;
	}
	
	public String getMetadata()
	{
		return _metadata;
	}
	
	public void setAuthor(String author)
	{
		_author = author;
	}
	
	public String getAuthor()
	{
		return _author;
	}
	
	public void writeToParcel(Parcel dest)
	{
		dest.writeString(_conversationId);
		dest.writeString(_messageId);
		dest.writeString(_authorId);
		dest.writeStringArray(_participantIds);
		dest.writeString(_content);
		dest.writeInt(_isRead ? 1 : 0);
		dest.writeString(DATE_FORMAT.format(_creationTime));
		dest.writeString(_metadata);
	}
}
