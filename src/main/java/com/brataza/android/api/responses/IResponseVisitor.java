/*
 * Each response's accept calls the overload for its own class, giving handlers the concrete type
 * without casts.
 */
package com.brataza.android.api.responses;

public interface IResponseVisitor
{
	public void visit(AuthenticationResponse response);
	public void visit(WhatIsNewResponse response);
	public void visit(ListMessagesResponse response);
	public void visit(ConversationDetailsResponse response);
	public void visit(InboxDetailsResponse response);
	public void visit(GetUsersResponse response);
}
