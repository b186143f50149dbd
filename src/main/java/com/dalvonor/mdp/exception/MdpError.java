/*
 * Unchecked error built from a message code: its text is "ErrorCode:", the code, then MdpMessages'
 * message for the code and arguments. Being an Error, it passes through catch (Exception) blocks.
 */
package com.dalvonor.mdp.exception;

/**
 * MDP错误类
 * 
 */
public class MdpError extends Error {

	private static final long serialVersionUID = 1L;

	/**
	 * 错误信息编码
	 */
	private final String errorCode;

	public MdpError(final String errorCode, final Object... args) {
		super("ErrorCode:" + errorCode + ", " + MdpMessages.getMessage(errorCode, args));
		this.errorCode = errorCode;
	}

	public MdpError(final String errorCode, final Throwable throwable, final Object... args) {
		super("ErrorCode:" + errorCode + ", " + MdpMessages.getMessage(errorCode, args), throwable);
		this.errorCode = errorCode;
	}

	/**
	 * 返回错误信息编码
	 * 
	 * @return 错误信息编码
	 */
	public String getErrorCode() {
		return this.errorCode;
	}

}
