/*
 * One visit overload per request class; each accept picks its overload, so a new request class
 * needs a new method here.
 */
package com.brataza.android.api.requests;

public interface IRequestVisitor
{
	void visit(WhatIsNewRequest request);
	void visit(AuthenticationRequest request);
	void visit(ListMessagesRequest request);
	void visit(GetUsersRequest request);
	void visit(ConversationDetailsRequest request);
	void visit(InboxDetailsRequest request);
}
