/*
 * Parses an authentication reply and records its status. Only a "Success" reply that has both data
 * and debug fills the token, expiry and server request time, and stamps the local clock.
 */
package com.brataza.android.api.responses;

import com.brataza.android.widget.BratazaApp;

public class AuthenticationResponse extends AbstractResponse
{
	private String _authenticationToken;
	private String _expirationTime;
	private String _serverRequestTime;
	private long _localAuthenticationTimeMillis;
	
	public AuthenticationResponse(String responseString, int requestId)
	{
		super(requestId);
		String status = BratazaApp.getJSONValue(responseString, "status");
		if(status != null)
		{	
			setStatus(status);
			// Any other status is still kept, but all four fields are left unset.
			if(status.equals("Success"))
			{
				String data = BratazaApp.getJSONValue(responseString, "data");
				String debug = BratazaApp.getJSONValue(responseString, "debug");
				
				if(data == null || debug == null)
				{
					return; //somehow we didn't get a valid response, return default constructed object
				}
				else
				{
					_authenticationToken = BratazaApp.getJSONValue(data, "id");
					_expirationTime = BratazaApp.getJSONValue(data, "expiresOn");
					_serverRequestTime = BratazaApp.getJSONValue(debug, "requestTime");
					// Taken when the reply is parsed, in milliseconds since the epoch. It stays 0
					// whenever the fields above were not filled.
					_localAuthenticationTimeMillis = System.currentTimeMillis();
				}
			}
		}
	}
	
	public String getAuthenticationToken()
	{
		return _authenticationToken;
	}
	
	public String getExpirationTime()
	{
		return _expirationTime;
	}
	
	public String getServerRequestTime()
	{
		return _serverRequestTime;
	}
	
	public long getLocalAuthenticationTime()
	{
		return _localAuthenticationTimeMillis;
	}

	@Override
	public void accept(IResponseVisitor visitor)
	{
		visitor.visit(this);
	}
}
