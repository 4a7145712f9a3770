/*
 * Turns a raw reply string into the matching response object, choosing the response class from the
 * concrete type of the request that triggered it. readResponse passes a ResponseCreator to the
 * request's accept, which calls back the overload for that request type. That overload parses the
 * string by constructing the response, tagged with the request's id so the reply can be matched to
 * its request.
 */
package com.brataza.android.api.responses;

import com.brataza.android.api.requests.AuthenticationRequest;
import com.brataza.android.api.requests.ConversationDetailsRequest;
import com.brataza.android.api.requests.GetUsersRequest;
import com.brataza.android.api.requests.IRequest;
import com.brataza.android.api.requests.IRequestVisitor;
import com.brataza.android.api.requests.InboxDetailsRequest;
import com.brataza.android.api.requests.ListMessagesRequest;
import com.brataza.android.api.requests.WhatIsNewRequest;

public class ResponseReader
{
	public static IResponse readResponse(String responseString, IRequest triggeringRequest)
	{
		ResponseCreator creator = new ResponseCreator(responseString);
		triggeringRequest.accept(creator);
	
		return creator.getResponse();
	}
	
	private static class ResponseCreator implements IRequestVisitor
	{
		/**
		 * Stays null until a visit overload runs, and each creator serves one reply.
		 */
		private IResponse _response;
		private String _responseString;
		
		public ResponseCreator(String responseString)
		{
			_responseString = responseString;
		}

		public void visit(WhatIsNewRequest request)
		{
			// All parsing happens inside the response constructor.
			_response = new WhatIsNewResponse(_responseString, request.getRequestId());
		}

		public void visit(AuthenticationRequest request)
		{
			_response = new AuthenticationResponse(_responseString, request.getRequestId());
		}

		public void visit(ListMessagesRequest request)
		{
			_response = new ListMessagesResponse(_responseString, request.getRequestId());
		}

		public void visit(ConversationDetailsRequest request)
		{
			_response = new ConversationDetailsResponse(_responseString, request.getRequestId());
		}

		public void visit(InboxDetailsRequest request)
		{
			_response = new InboxDetailsResponse(_responseString, request.getRequestId()); 
		}
		
		public void visit(GetUsersRequest request)
		{
			_response = new GetUsersResponse(_responseString, request.getRequestId());
		}

		public IResponse getResponse()
		{
			return _response;
		}
	}
}
