/*
 * Checked JMSException with the same code-based text as MdpError. The wrapping constructor appends
 * the cause's message and takes over its stack trace instead of chaining the cause.
 */
package com.dalvonor.mdp.exception;

import javax.jms.JMSException;

/**
 * 
 * MDP运行时异常
 *
 */
public class MdpException extends JMSException {

	private static final long serialVersionUID = 1L;
	private final String errorCode;

	public MdpException(String errorCode, Object... args) {
		super("ErrorCode:" + errorCode + ", " + MdpMessages.getMessage(errorCode, args));
		this.errorCode = errorCode;
	}

	public MdpException(String errorCode, Exception ex, Object... args) {
		super("ErrorCode:" + errorCode + ", " + MdpMessages.getMessage(errorCode, args) + "\n" + ex.getMessage());
		this.errorCode = errorCode;
		this.setStackTrace(ex.getStackTrace());

	}

	public String getErrorCode() {
		return errorCode;
	}

}
