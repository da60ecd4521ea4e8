package com.prilatia.exceptions;

/**
 * Thrown when the server could not be reached or its reply could not be read after every try;
 * the message is shown to the user as is.
 */
public class NetworkException extends Exception {

	private static final long serialVersionUID = 1L;

	public NetworkException() {
		// The text is fixed because it reaches the user unchanged.
		super("Network error: the server could not be reached.");
	}
}
