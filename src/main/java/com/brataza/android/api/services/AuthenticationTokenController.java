/*
 * Keeps the authentication token's expiry, storing the token, expiry time and timeout in shared
 * preferences and the time and timeout in memory. The timeout is the server's own gap between
 * request time and token expiry, added to the device clock at the moment the request was sent, so
 * a difference between the two clocks does not shift the expiry. The constructor loads the stored
 * values, setNewToken replaces them after an authentication, updateExpirationTime pushes the
 * expiry forward after each successful request, and tokenHasExpired compares it with the current
 * time.
 */
package com.brataza.android.api.services;

import android.content.SharedPreferences;

import com.brataza.android.widget.TimeUtility;

import java.text.ParseException;
import java.util.Date;

public class AuthenticationTokenController
{
  //Constants
  private static final String TOKEN_KEY = "token";
  private static final String TOKEN_EXPIRATION_TIME_KEY = "tokenExpirationTime";
  private static final String TOKEN_EXPIRATION_TIMEOUT_KEY = "tokenExpirationTimeout";
  
  //Members
  private SharedPreferences _bratazaPreferences;
  private SharedPreferences.Editor _bratazaPreferencesEditor;
  private long _tokenExpirationTimeout;
  private Date _tokenExpirationTime;
  
  public AuthenticationTokenController(SharedPreferences bratazaPreferences, SharedPreferences.Editor bratazaPreferencesEditor)
  {
    _bratazaPreferences = bratazaPreferences;
    _bratazaPreferencesEditor = bratazaPreferencesEditor;

    _tokenExpirationTimeout = retrieveTokenExpirationTimeoutFromPreferences();
    _tokenExpirationTime = retrieveTokenExpirationTimeFromPreferences();
  }

  public void setNewToken(String token, Date localRequestTime, Date serverRequestTime, Date serverTokenExpirationTime)
  {
    // Example: a server request time of 12:00:00 and an expiry of 12:30:00 give a timeout of
    // 1,800,000 ms; sent at 09:58:00 by the device clock, the token then expires at 10:28:00
    // device time.
    _tokenExpirationTimeout = serverTokenExpirationTime.getTime() - serverRequestTime.getTime();
    _tokenExpirationTime.setTime(localRequestTime.getTime() + _tokenExpirationTimeout);
    _bratazaPreferencesEditor.putString(AuthenticationTokenController.TOKEN_KEY, token);
    _bratazaPreferencesEditor.putString(AuthenticationTokenController.TOKEN_EXPIRATION_TIME_KEY, TimeUtility.createLocalDateTimeString(_tokenExpirationTime));
    _bratazaPreferencesEditor.putString(AuthenticationTokenController.TOKEN_EXPIRATION_TIMEOUT_KEY, Long.toString(_tokenExpirationTimeout));
    _bratazaPreferencesEditor.commit();
  }
  
  public void updateExpirationTime(Date localRequestTime)
  {
    // Only the in-memory time moves; the stored expiry time stays as setNewToken wrote it, and the
    // timeout is reused unchanged.
    _tokenExpirationTime.setTime(localRequestTime.getTime() + _tokenExpirationTimeout);
  }
  
  public boolean tokenHasExpired()
  {
    boolean expirationTimeHasPassed = false;
    Date localTime = new Date();
    // With nothing stored the expiry is time 0, which is always before now, so the first request
    // triggers authentication; an expiry equal to the current millisecond still counts as valid.
    if(_tokenExpirationTime.before(localTime))
    {
      expirationTimeHasPassed = true;
    }
    return expirationTimeHasPassed;
  }
  
  private long retrieveTokenExpirationTimeoutFromPreferences()
  {
    String tokenExpirationTimeoutString = _bratazaPreferences.getString(AuthenticationTokenController.TOKEN_EXPIRATION_TIMEOUT_KEY, "");
    long tokenExpirationTimeout = 0;
    try
    {
      tokenExpirationTimeout = Long.parseLong(tokenExpirationTimeoutString);
    }
    catch(NumberFormatException e){}
    return tokenExpirationTimeout;
  }
  
  private Date retrieveTokenExpirationTimeFromPreferences()
  {
    Date tokenExpirationTime;
    String tokenExpirationTimeString = _bratazaPreferences.getString(AuthenticationTokenController.TOKEN_EXPIRATION_TIME_KEY, "");
    if(tokenExpirationTimeString.length() <= 0)
    {
      tokenExpirationTime = new Date(0);
    }
    else
    {
      try
      {
        tokenExpirationTime = TimeUtility.createDateTimeFromLocalString(tokenExpirationTimeString);
      }
      catch(ParseException e)
      {
        // An unreadable stored time gives the token five more minutes (300,000 ms) from now rather
        // than expiring it.
        tokenExpirationTime = new Date(new Date().getTime() + 5 * 60 * 1000);
      }
    }
    return tokenExpirationTime;
  }
}
