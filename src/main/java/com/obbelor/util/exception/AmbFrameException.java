/*
 * Unchecked exception carrying a message and a cause, so callers need not declare it.
 */
package com.obbelor.util.exception;

/**
 * 框架运行时异常
 */
public class AmbFrameException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AmbFrameException(String message, Throwable cause) {
		super(message, cause);
	}
}
