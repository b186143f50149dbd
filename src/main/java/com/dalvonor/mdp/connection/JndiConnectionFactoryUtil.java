/*
 * Looks up a JMS ConnectionFactory in JNDI, taking the naming environment from properties files or
 * from a Properties object the caller passes. On the file route, a comma-separated list of
 * resource locations comes from the argument or, failing that, from the JMS_PROPERTIES environment
 * variable. loadJmsResource picks the first file that holds the prefixed initial-factory key.
 * getConnectionFactory then copies the prefixed keys into an unprefixed environment for a
 * JndiTemplate, and a lookup failure becomes an MdpError carrying the JNDI name.
 */
package com.dalvonor.mdp.connection;

import com.dalvonor.mdp.exception.MdpError;

import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.jms.ConnectionFactory;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.jndi.JndiTemplate;

/**
 * 使用JNDI建立JMS连接的工厂类
 */
public class JndiConnectionFactoryUtil {
	private static final Logger logger = LoggerFactory.getLogger(JndiConnectionFactoryUtil.class);
	/**
	 * Environment variable holding a fallback list of locations, used when the given locations are
	 * null or none of them matches the prefix.
	 */
	private static final String ENV_JMS_RESOURCE = "JMS_PROPERTIES";
	/**
	 * The four standard JNDI keys below are read from the file with the prefix in front and
	 * written to the naming environment without it.
	 */
	private static final String FACTORY = "java.naming.factory.initial";
	private static final String URL = "java.naming.provider.url";
	private static final String PRINCIPAL = "java.naming.security.principal";
	private static final String CREDENTIALS = "java.naming.security.credentials";
	/**
	 * Not a JNDI environment key: it names the entry to look up, so it is never copied into the
	 * environment.
	 */
	private static final String CONNECTION_FACTORY_JNDINAME = "connection.factory.jndiname";

	/**
	 * 通过connection 建立 ConnectionFactory
	 * 
	 * @param prefix connection前缀
	 * @param properties
	 *            key:java.naming.factory.initial <lu>
	 *            <li>java.naming.factory.initial:指定初始上下文工厂类</li>
	 *            <li>java.naming.provider.url:指定初始上下文的URL地址</li>
	 *            <li>java.naming.security.principal:参数定义用户名称</li>
	 *            <li>java.naming.security.credentials:参数定义用户密码</li>
	 *            <li>connection.factory.jndiname:JMS连接ConnectionFactory在JNDI中的名字
	 *            </li>
	 *            </lu
	 * @return javax.jms.ConnectionFactory
	 * @throws MdpError
	 */
	public static ConnectionFactory getConnectionFactory(String prefix, String properties) {
		// Read first so the method can fail at once when neither source of locations exists.
		String envProperties = System.getenv(ENV_JMS_RESOURCE);
		if (properties == null && envProperties == null)
			throw new MdpError("01020001");
		String factory = null;
		String url = null;
		String principal = null;
		String credentials = null;
		String jndiname = null;
		
		// The given locations are tried first; the environment variable is consulted only when
		// they give no file with the prefixed factory key.
		Properties props = loadJmsResource(prefix, properties);
		if (props == null && envProperties != null)
			props = loadJmsResource(prefix, envProperties);
		if (props == null)
			throw new MdpError("01020001");
		// Example: prefix " mq " becomes "mq.", so the factory key read is
		// "mq.java.naming.factory.initial"; a null prefix reads the bare keys.
		prefix = (prefix == null ? "" : prefix.trim() + ".");
		factory = props.getProperty(prefix + FACTORY);
		url = props.getProperty(prefix + URL);
		principal = props.getProperty(prefix + PRINCIPAL);
		credentials = props.getProperty(prefix + CREDENTIALS);
		jndiname = props.getProperty(prefix + CONNECTION_FACTORY_JNDINAME);

		try {
			Properties env = new Properties();
			// factory is not null here, because loadJmsResource only returns a file that defines
			// it under the same prefix.
			env.setProperty(FACTORY, factory);
			env.setProperty(URL, url);
			// principal and credentials are optional, as for a naming service without login
			if (principal != null)
				env.setProperty(PRINCIPAL, principal);
			if (credentials != null)
				env.setProperty(CREDENTIALS, credentials);
			JndiTemplate jndiTemplate = new JndiTemplate(env);
			// The typed lookup throws a NamingException subclass when the bound object is not a
			// ConnectionFactory, so that case is reported like a missing name.
			return jndiTemplate.lookup(jndiname, ConnectionFactory.class);
		} catch (NamingException e) {
			throw new MdpError("01020010", e, jndiname);
		}
	}

	/**
	 * Walks the locations in order and returns the first loaded file that has the prefixed
	 * initial-factory key, or null when none does or properties is null. A missing location is
	 * logged and skipped, but a file that exists and cannot be read ends the search with an
	 * MdpError. Example: "a.properties,classpath:b.properties" with prefix "mq" returns b's
	 * contents when only b defines mq.java.naming.factory.initial.
	 */
	private static Properties loadJmsResource(String prefix, String properties) throws MdpError {
		if (properties == null)
			return null;
		Properties props = null;
		// Each token is resolved as a Spring resource location, so prefixes such as classpath: or
		// file: work, and a token without a prefix is resolved on the classpath.
		DefaultResourceLoader resourceLoader = new DefaultResourceLoader();
		// Tokens are not trimmed, so spaces around the commas stay part of the location.
		StringTokenizer tokenizer = new StringTokenizer(properties, ",");
		while (tokenizer.hasMoreTokens()) {
			String propfile = tokenizer.nextToken();
			logger.info("loading jms resource from {}", propfile);
			Resource resource = resourceLoader.getResource(propfile);
			if (!resource.exists()) {
				logger.info("not found jms resource {}", propfile);
				continue;
			}
			try {
				// props is replaced for each file, so keys from different files are never merged.
				props = PropertiesLoaderUtils.loadProperties(resource);
			} catch (IOException e) {
				throw new MdpError("01020003", e, new Object[0]);
			}
			String factory = props.getProperty((prefix == null ? "" : prefix.trim() + ".") + FACTORY);
			if (factory != null)
				return props;
			logger.info("not found matched jms resource in {} started with prefix {}", propfile, prefix);
		}
		return null;
	}

	/**
	 * 通过properties 建立 ConnectionFactory
	 * 
	 * @param configs
	 *            key:java.naming.factory.initial <lu>
	 *            <li>java.naming.factory.initial:指定初始上下文工厂类</li>
	 *            <li>java.naming.provider.url:指定初始上下文的URL地址</li>
	 *            <li>java.naming.security.principal:参数定义用户名称</li>
	 *            <li>java.naming.security.credentials:参数定义用户密码</li>
	 *            <li>connection.factory.jndiname:JMS连接ConnectionFactory在JNDI中的名字
	 *            </li>
	 *            </lu
	 * @return javax.jms.ConnectionFactory
	 * @throws MdpError
	 */
	public static ConnectionFactory getConnectionFactory(Properties configs) {
		if (configs == null)
			throw new MdpError("01020001");
		
		// a copy, so the caller's configs keep the JNDI name
		configs = (Properties) configs.clone();
		// The JNDI name is taken out so that only the naming environment remains; all other
		// entries go to JndiTemplate as they stand, with no prefix handling.
		String jndiname = (String) configs.remove(CONNECTION_FACTORY_JNDINAME);
		try {
			JndiTemplate jndiTemplate = new JndiTemplate(configs);
			return jndiTemplate.lookup(jndiname, ConnectionFactory.class);
		} catch (NamingException e) {
			throw new MdpError("01020010", e, jndiname);
		}
	}

}
