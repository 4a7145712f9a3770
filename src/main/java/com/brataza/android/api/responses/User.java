/*
 * Holds one user's profile strings as parsed from a user list, and writes and reads them through a
 * Parcel owned by GetUsersResponse. The Parcel constructor reads the six strings in the order
 * writeToParcel writes them, so both must change together.
 */
package com.brataza.android.api.responses;

import android.os.Parcel;

public class User 
{
	private String _userId;
	private String _username;
	private String _userDisplayName;
	private String _phoneNumber;
	private String _emailAddress;
	private String _avatar;
	
	public User(String userId, String username, String userDisplayName, String phoneNumber, String emailAddress, String avatar)
	{
		_userId = userId;
		_username = username;
		_userDisplayName = userDisplayName;
		_phoneNumber = phoneNumber;
		_emailAddress = emailAddress;
		_avatar = avatar;
	}

	public User(Parcel src)
	{
		_userId = src.readString();
		_username = src.readString();
		_userDisplayName = src.readString();
		_phoneNumber = src.readString();
		_emailAddress = src.readString();
		_avatar = src.readString();
	}
	
	public String getUserId()
	{
		return _userId;
	}
		
	public String getUsername()
	{
		return _username;
	}
		
	public String getUserDisplayName()
	{
		return _userDisplayName;
	}
		
	public String getPhoneNumber()
	{
		return _phoneNumber;
	}
		
	public String getEmailAddress()
	{
		return _emailAddress;
	}
		
	public String getAvatar()
	{
		return _avatar;
	}

	/**
	 * This is not the Parcelable method: it takes no flags argument, and the caller writes users
	 * one after another, after their count.
	 */
	public void writeToParcel(Parcel dest)
	{		
		dest.writeString(_userId);
		dest.writeString(_username);
		dest.writeString(_userDisplayName);
		dest.writeString(_phoneNumber);
		dest.writeString(_emailAddress);
		dest.writeString(_avatar);
	}
}
