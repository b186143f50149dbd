package com.dalvonor.mdp.constants;

/**
 * 消息属性
 */
public class MessagePropertiesConstants {

	/**
	 * 客户端IP地址
	 */
	public static final String MSG_PROPERTY_CLIENT_IP = "ip";

	/**
	 * 客户端HOST信息
	 */
	public static final String MSG_PROPERTY_CLIENT_HOST = "host";

	/**
	 * 应用源，产生消息的应用的唯一标识
	 */
	public static final String MSG_PROPERTY_SOURCE = "source";
}
