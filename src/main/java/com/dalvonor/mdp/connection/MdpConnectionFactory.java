/*
 * Caching JMS connection factory that gets its target through JndiConnectionFactoryUtil at
 * initialisation, unless Spring has already injected one. A non-empty configs takes precedence,
 * and the properties and prefix pair is used only when configs is null or empty, so the setters
 * must run before afterPropertiesSet.
 */
package com.dalvonor.mdp.connection;

import com.dalvonor.mdp.exception.MdpError;

import java.util.Properties;

import javax.jms.ConnectionFactory;

import org.springframework.jms.connection.CachingConnectionFactory;

/**
 * MDP专用的ConnectionFactory，实现了通过connection或properties构建JMS连接的初始化方式；如果注入property "targetConnectionFactory",其优先级最高；注入格式和{@link JndiConnectionFactoryUtil}一致
 */
public class MdpConnectionFactory extends CachingConnectionFactory {

	private Properties configs;

	/**
	 * 精确指定properties的<tt>classpath<tt>位置和配置prefix
	 */
	private String properties;

	/**
	 * 精确指定properties的<tt>classpath<tt>位置和配置prefix, <br/>
	 * 如果为空则使用properties直接加载配置参数
	 */
	private String prefix;

	public MdpConnectionFactory() {
		// Producers are not cached, unlike the parent's default.
		this.setCacheProducers(false);
	}

	@Override
	public void afterPropertiesSet() {
		// An injected target takes priority, and no JNDI lookup is made.
		if (getTargetConnectionFactory() != null)
			return;
		ConnectionFactory connectionFactory = null;
		if (configs == null || configs.isEmpty()) {
			// Without configs, properties is required here, so the utility's JMS_PROPERTIES
			// fallback is only reached when properties is set but none of its files match.
			if (this.properties == null)
				throw new MdpError("01020001");
			connectionFactory = JndiConnectionFactoryUtil.getConnectionFactory(prefix, properties);
		} else {
			connectionFactory = JndiConnectionFactoryUtil.getConnectionFactory(this.configs);
		}
		setTargetConnectionFactory(connectionFactory);
	}

	public Properties getConfigs() {
		return configs;
	}

	public void setConfigs(Properties configs) {
		this.configs = configs;
	}

	public String getProperties() {
		return properties;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

}
