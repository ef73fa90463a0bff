package com.evteno.android;

/**
 * A failure of the EvteNo service or of reading its answers.
 */
public class EvteNoException extends Exception {
	private static final long serialVersionUID = 1L;

	public EvteNoException(String message) {
		super(message);
	}

	public EvteNoException(String message, Throwable cause) {
		super(message, cause);
	}
}
