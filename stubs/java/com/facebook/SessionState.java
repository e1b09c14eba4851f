/*
 * Stand-in for the Facebook SDK 3 SessionState (a sign-in service, not rebuilt here): the states that the app reads.
 */
package com.facebook;

public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
