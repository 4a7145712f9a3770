/*
 * Checked exception with no message or cause, thrown when a request's JSON data cannot be built.
 */
package com.brataza.android.api.requests;

public class RequestCreationFailedException extends Exception {

	private static final long serialVersionUID = 1L;

}
