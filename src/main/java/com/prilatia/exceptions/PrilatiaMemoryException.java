package com.prilatia.exceptions;

/**
 * Thrown when a reply is too large to be read into memory; callers give up at once instead of
 * retrying.
 */
public class PrilatiaMemoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public PrilatiaMemoryException(Throwable cause) {
		// The error that caused it is kept as the cause, for reporting.
		super("Not enough memory to read the reply.", cause);
	}
}
