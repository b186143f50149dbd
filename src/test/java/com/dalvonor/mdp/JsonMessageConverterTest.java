/*
 * Exercises JsonMessageConverter on a real in-memory ActiveMQ session. A result is written as a
 * text message holding a class name, a colon and JSON, and is read back only when that class is
 * allowed. Outcomes is parsed before any test so that its declared types count as allowed. The
 * refusal tests check which texts are rejected with code 01020020.
 */
package com.dalvonor.mdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvonor.mdp.annotation.parser.MdpMethodParser;
import com.dalvonor.mdp.exception.MdpError;
import com.dalvonor.mdp.exception.MdpException;
import com.dalvonor.mdp.json.JsonMessageConverter;
import com.dalvonor.mdp.json.MdpInvocationResult;

import javax.jms.Connection;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JsonMessageConverterTest {

	/** a value with a property named like one of the result's own */
	public static class Outcome {
		public String exception = "none";
	}

	interface Outcomes {
		Outcome outcome(TestService.Item item);
	}

	private static Connection connection;
	private static Session session;
	private final JsonMessageConverter converter = new JsonMessageConverter();

	@BeforeClass
	public static void start() throws Exception {
		// as a reference or a service does for its interface
		MdpMethodParser.parseMdpInterface(Outcomes.class);
		connection = new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false").createConnection();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@AfterClass
	public static void stop() throws Exception {
		connection.close();
	}

	@Test
	public void resultRoundTripsAsClassNameAndJson() throws Throwable {
		TextMessage message = (TextMessage) converter.toMessage(new MdpInvocationResult(new Outcome()), session);
		assertTrue(message.getText(), message.getText().startsWith("com.dalvonor.mdp.json.MdpInvocationResult:{"));
		// recreate yields the returned value, and its exception field keeping "none" shows it
		// stays apart from the wrapper's own exception.
		Outcome outcome = (Outcome) ((MdpInvocationResult) converter.fromMessage(message)).recreate();
		assertEquals("none", outcome.exception);
	}

	@Test
	public void emptyMessageOfNullReadsAsNull() throws Exception {
		// null becomes a message that reads back as null rather than failing.
		assertNull(converter.fromMessage(converter.toMessage(null, session)));
	}

	@Test
	public void nonTextMessageIsRefused() throws Exception {
		try {
			converter.fromMessage(session.createBytesMessage());
			fail();
		} catch (MdpError e) {
			assertEquals("01020013", e.getErrorCode());
		}
	}

	/** only the mdp message types, and the types the parsed interfaces declare, are read */
	@Test
	public void undeclaredOrUnknownClassesAreRefused() throws Exception {
		// Item is declared only as a parameter of Outcomes, so as the top-level message type it is
		// refused.
		assertRefused("com.dalvonor.mdp.TestService$Item:{\"name\":\"a\"}");
		// Date is not declared by Outcomes, so a parameter type list naming it is refused even
		// though the method name is known.
		assertRefused("org.springframework.remoting.support.RemoteInvocation:"
				+ "{\"methodName\":\"outcome\",\"parameterTypes\":[\"java.util.Date\"],\"arguments\":[0],\"attributes\":null}");
		// A class that cannot be loaded is refused with the same code as an undeclared one.
		assertRefused("org.springframework.remoting.support.RemoteInvocation:"
				+ "{\"methodName\":\"outcome\",\"parameterTypes\":[\"no.such.Type\"],\"arguments\":[0],\"attributes\":null}");
		// A result's valueType is checked in the same way as invocation parameter types.
		assertRefused("com.dalvonor.mdp.json.MdpInvocationResult:{\"value\":0,\"valueType\":\"java.util.Date\",\"exception\":null}");
	}

	private void assertRefused(String text) throws Exception {
		try {
			Object read = converter.fromMessage(session.createTextMessage(text));
			fail("read " + read);
		} catch (MdpException e) {
			assertEquals("01020020", e.getErrorCode());
		}
	}

}
