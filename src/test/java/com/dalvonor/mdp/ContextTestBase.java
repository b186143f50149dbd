/*
 * Shares one Spring context across a test class: it is opened before the first test and closed
 * after the last, and subclasses fetch beans from the static field in between.
 */
package com.dalvonor.mdp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Opens test-context.xml once for a test class.
 */
public abstract class ContextTestBase {

	protected static ClassPathXmlApplicationContext context;

	@BeforeClass
	public static void start() {
		context = new ClassPathXmlApplicationContext("com/dalvonor/mdp/test-context.xml");
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	protected static TestService reference(String name) {
		return (TestService) context.getBean(name);
	}

}
