/*
 * Static creators, one per request type, that give each new request an id from
 * CommunicationService.getRequestId().
 */
package com.brataza.android.api.requests;

import com.brataza.android.api.services.CommunicationService;

import java.util.List;

public class RequestFactory {
	/**
	 * Each call fetches an id at the moment of creation, so two requests built from the same
	 * arguments still take ids from separate getRequestId calls.
	 */
	public static IRequest createWhatIsNewRequest(String lastUpdate, String deviceId)
	{
		return new WhatIsNewRequest(lastUpdate, deviceId, CommunicationService.getRequestId());
	}

	public static IRequest createAutheticationRequest(String userName, String password)
	{
		return new AuthenticationRequest(userName, password, CommunicationService.getRequestId());
	}

	public static IRequest createListMessagesRequest(String conversationId, int pageIndex, int pageSize)
	{
		return new ListMessagesRequest(conversationId, pageIndex, pageSize, CommunicationService.getRequestId());
	}

	/**
	 * The caller's list is handed on as is, not copied, so the request's payload reflects any
	 * later changes to it.
	 */
	public static IRequest createGetUsersRequest(String inboxId, List<String> unknownUserIds)
	{
		return new GetUsersRequest(inboxId, unknownUserIds, CommunicationService.getRequestId());
	}

	public static IRequest createConversationDetailsRequest(String conversationId)
	{
		return new ConversationDetailsRequest(conversationId, CommunicationService.getRequestId());
	}

	public static IRequest createInboxDetailsRequest(String inboxId)
	{
		return new InboxDetailsRequest(inboxId, CommunicationService.getRequestId());
	}
}
