/*
 * Checked exception that carries a numeric error code and a message; the code stays -1 unless the
 * two-argument constructor sets it, so ZenException(404, "Not Found") prints as ZenException[404]:
 * Not Found.
 */
package com.lannoria.platform.exception;

/**
 * ZenPlatform的错误, 带错误码和错误描述
 */
public class ZenException extends Exception {

	private static final long serialVersionUID = 1L;

	private int errorCode = -1;
	private String errorMessage;

	public ZenException(int errorCode, String errorMessage) {
		this(errorMessage);
		this.errorCode = errorCode;
	}

	public ZenException(String errorMessage) {
		super(errorMessage);
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return "ZenException[" + errorCode + "]: " + errorMessage;
	}
}
