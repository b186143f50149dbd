/*
 * The bundle loads once, when the class is initialised; an unknown code makes getString throw
 * MissingResourceException.
 */
package com.dalvonor.mdp.exception;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * MDP错误信息, 读取 com/dalvonor/mdp/exception/mdp_messages.properties
 */
public class MdpMessages {

	private static final ResourceBundle messages = ResourceBundle.getBundle("com.dalvonor.mdp.exception.mdp_messages");

	/**
	 * 返回错误编码对应的信息, 参数按 java.text.MessageFormat 填入
	 */
	public static String getMessage(String errorCode, Object... args) {
		return MessageFormat.format(messages.getString(errorCode), args);
	}

}
