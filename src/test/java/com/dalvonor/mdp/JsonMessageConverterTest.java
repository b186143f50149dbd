package com.dalvonor.mdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvonor.mdp.TestService.Item;
import com.dalvonor.mdp.exception.MdpError;
import com.dalvonor.mdp.json.JsonMessageConverter;

import javax.jms.Connection;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JsonMessageConverterTest {

	private static Connection connection;
	private static Session session;
	private final JsonMessageConverter converter = new JsonMessageConverter();

	@BeforeClass
	public static void start() throws Exception {
		connection = new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false").createConnection();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@AfterClass
	public static void stop() throws Exception {
		connection.close();
	}

	@Test
	public void objectRoundTripsAsClassNameAndJson() throws Exception {
		TextMessage message = (TextMessage) converter.toMessage(new Item("a", "red"), session);
		assertTrue(message.getText(), message.getText().startsWith("com.dalvonor.mdp.TestService$Item:{"));
		Item item = (Item) converter.fromMessage(message);
		assertEquals("a", item.getName());
		assertEquals("red", item.getColor());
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

}
