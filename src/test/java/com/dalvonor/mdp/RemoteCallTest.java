package com.dalvonor.mdp;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class RemoteCallTest {

	private static ClassPathXmlApplicationContext context;

	@BeforeClass
	public static void start() {
		context = new ClassPathXmlApplicationContext("com/dalvonor/mdp/test-context.xml");
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	private static TestService reference(String name) {
		return (TestService) context.getBean(name);
	}

	@Test
	public void syncCallReturnsTheServiceResult() {
		assertEquals("echo:hi", reference("queueReference").echo("hi"));
	}

}
