/*
 * Parses a list of users from the reply's data array and carries them across a Parcel as a count
 * followed by each user in order. The array is built only for a "Success" status with a data array
 * present; otherwise _users stays null.
 */
package com.brataza.android.api.responses;

import android.os.Parcel;
import android.util.Log;

import com.brataza.android.widget.BratazaApp;

import org.json.JSONArray;
import org.json.JSONException;

public class GetUsersResponse extends AbstractResponse
{
	private static final String TAG = "GetUsersResponse";
	
	private User[] _users;
	
	public GetUsersResponse(String responseString, int requestId)
	{
		super(requestId);
		Log.d("Profiling", "GetUsersResponse");
		String status = BratazaApp.getJSONValue(responseString, "status");
		if(status != null)
		{			
			setStatus(status);
			if(status.equals("Success"))
			{	
				JSONArray userArray = BratazaApp.getJSONArray(responseString, "data");
				if (userArray != null)
				{
					// Sized to the element count before any element is parsed.
					_users = new User[userArray.length()];
					String userString, userId, username, userDisplayName, phoneNumber, emailAddress, avatar;
				        
			        for(int userIt = 0; userIt < userArray.length(); userIt++)
			        {
			        	try
			        	{
			        		// Each element is turned back into JSON text so getJSONValue can read
			        		// its fields by name.
			        		userString = userArray.get(userIt).toString();
			        		userId = BratazaApp.getJSONValue(userString, "userId");
			        		username = BratazaApp.getJSONValue(userString, "username");
			        		userDisplayName = BratazaApp.getJSONValue(userString, "userDisplayName");
			        		phoneNumber = BratazaApp.getJSONValue(userString, "phoneNumber");
			        		emailAddress = BratazaApp.getJSONValue(userString, "emailAddress");
			        		avatar = BratazaApp.getJSONValue(userString, "avatar");
			            	_users[userIt] = new User(userId, username, userDisplayName, phoneNumber, emailAddress, avatar);
					    }
				        catch (JSONException e)
				        {
				        	Log.e(TAG, "getDataUsers, users processing, JSONException: "+e);
				        	// Stops at the first bad element while the array is already at full
				        	// length, so later slots stay null. With three users and a failure at
				        	// index 1, the array is [user0, null, null].
				        	return;
				        }
			        }
				}
			}
		}
	}
	
	public GetUsersResponse(Parcel src)
	{
		super(src);
		int userCount = src.readInt();
		
		// A count of -1 gives null and the loop below does not run, while 0 gives an empty array.
		_users = userCount < 0 ? null : new User[userCount];
		
		for (int userIt=0; userIt < userCount; userIt++)
		{
			_users[userIt] = new User(src);
		}
	}
	
	public User[] getUsers()
	{
		return _users;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		
		// A null _users, left whenever parsing did not reach the array, is written as the count -1
		// and read back as null.
		dest.writeInt(_users == null ? -1 : _users.length);
		for(int userIt=0; _users != null && userIt < _users.length; userIt++)
		{
			_users[userIt].writeToParcel(dest);
		}
	}

	@Override
	public void accept(IResponseVisitor visitor)
	{
		visitor.visit(this);
	}
}
