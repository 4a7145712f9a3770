/*
 * Picks a request wrapper by the request's concrete type through double dispatch:
 * createRequestWrapper hands a fresh RequestWrapperCreator to request.accept, which calls back the
 * matching visit overload, which stores the wrapper that getWrapper then returns. Authentication
 * requests get a plain DataRequestWrapper, and every other shown request type gets an
 * AuthorizedRequestWrapper carrying the saved token.
 */
package com.brataza.android.api.requests;

import android.content.Context;

public class RequestWrapperFactory
{
	public static IRequestWrapper createRequestWrapper(IRequest request, Context context)
	{
		RequestWrapperCreator creator = new RequestWrapperCreator(context);
		request.accept(creator);
		return creator.getWrapper();
	}

	static class RequestWrapperCreator implements IRequestVisitor
	{
		private IRequestWrapper _wrapper;
		private Context _context;
		
		public RequestWrapperCreator(Context context)
		{
			_context = context;
		}
		
		public void visit(WhatIsNewRequest request)
		{
			_wrapper = createAuthorizedRequestWrapper();
			
		}

		public void visit(AuthenticationRequest request)
		{
			_wrapper = new DataRequestWrapper();
		}

		public void visit(ListMessagesRequest request)
		{
			_wrapper = createAuthorizedRequestWrapper();
		}

		public void visit(ConversationDetailsRequest request)
		{
			_wrapper = createAuthorizedRequestWrapper();
		}

		public void visit(InboxDetailsRequest request)
		{
			_wrapper = createAuthorizedRequestWrapper();
		}
	
		public void visit(GetUsersRequest request)
		{
			_wrapper = createAuthorizedRequestWrapper();
		}

		public IRequestWrapper getWrapper()
		{
			return _wrapper;
		}
		
		private IRequestWrapper createAuthorizedRequestWrapper()
		{
			// The token is read when the wrapper is built, and if no "token" entry is saved the
			// wrapper gets the empty string.
			String authenticationToken = _context.getSharedPreferences("BratazaPrefs",
					Context.MODE_PRIVATE).getString("token", "");
			
			return new AuthorizedRequestWrapper(authenticationToken);
		}
	}
}
