/*
 * Checks how MdpConnectionFactory and JndiConnectionFactoryUtil obtain a JMS connection factory:
 * through Spring-configured references, through the JMS_PROPERTIES environment variable, and
 * through readable errors when nothing is configured or a JNDI name is unbound. Every successful
 * lookup must resolve to the in-memory, non-persistent ActiveMQ broker URL.
 */
package com.dalvonor.mdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.dalvonor.mdp.connection.JndiConnectionFactoryUtil;
import com.dalvonor.mdp.connection.MdpConnectionFactory;
import com.dalvonor.mdp.exception.MdpError;

import java.util.Properties;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ConnectionTest {

	@Test
	public void configsPropertiesAndTargetFactoriesEachCarryACall() {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("com/dalvonor/mdp/test-context.xml");
		try {
			// An echo through each of the three reference beans must come back as "echo:" plus the
			// bean's own name, which proves its connection factory carried the call.
			for (String reference : new String[] { "queueReference", "propertiesReference", "targetReference" }) {
				assertEquals("echo:" + reference, ((TestService) context.getBean(reference)).echo(reference));
			}
			// The target factory must be passed through as the very same instance, neither wrapped
			// nor rebuilt.
			assertSame(context.getBean("activemqConnectionFactory"),
					context.getBean("targetConnectionFactory", MdpConnectionFactory.class).getTargetConnectionFactory());
		} finally {
			context.close();
		}
	}

	/** JMS_PROPERTIES is set for the test run by the build */
	@Test
	public void locationsComeFromTheEnvironmentVariable() {
		// A null location falls back to the file the environment variable names.
		assertBroker(JndiConnectionFactoryUtil.getConnectionFactory("test", null));
		// the given file has nothing under the prefix
		assertBroker(JndiConnectionFactoryUtil.getConnectionFactory("test", "classpath:simplelogger.properties"));
		assertBroker(JndiConnectionFactoryUtil.getConnectionFactory("open", null));
	}

	private static void assertBroker(ConnectionFactory factory) {
		assertEquals("vm://localhost?broker.persistent=false", ((ActiveMQConnectionFactory) factory).getBrokerURL());
	}

	@Test
	public void missingConfigurationAndUnboundNameGiveReadableErrors() {
		assertError(new MdpConnectionFactory(), "ErrorCode:01020001, No JMS connection factory configured: set configs, "
				+ "or properties (with prefix), or the JMS_PROPERTIES environment variable");

		Properties configs = new Properties();
		configs.setProperty("java.naming.factory.initial", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
		configs.setProperty("java.naming.provider.url", "vm://localhost?broker.persistent=false");
		// The provider URL works but nothing is bound under this name, so the failure must be
		// 01020010 rather than 01020001.
		configs.setProperty("connection.factory.jndiname", "NoSuchFactory");
		MdpConnectionFactory unbound = new MdpConnectionFactory();
		unbound.setConfigs(configs);
		assertError(unbound, "ErrorCode:01020010, Cannot look up the JMS connection factory with JNDI name [NoSuchFactory]");
	}

	/**
	 * Calls afterPropertiesSet directly, outside any context, and compares the whole message
	 * including its ErrorCode prefix.
	 */
	private static void assertError(MdpConnectionFactory factory, String message) {
		try {
			factory.afterPropertiesSet();
			fail();
		} catch (MdpError e) {
			assertEquals(message, e.getMessage());
		}
	}

}
