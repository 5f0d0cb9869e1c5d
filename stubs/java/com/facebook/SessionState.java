/*
 * Stand-in for the Facebook SDK 3.x SessionState (com.facebook): the states the stand-in Session goes through.
 */
package com.facebook;

public enum SessionState {
	CREATED,
	OPENED,
	CLOSED
}
