/*
 * Runs the test context with an extra advice file on the classpath and checks the advisors it
 * builds. contextWithAdvices swaps the thread's context class loader only while the context is
 * being built, so the advice loading sees the folder's file and later code does not. Recording is
 * the custom advice: a pass-through interceptor that serves as its own factory and notes when its
 * init runs.
 */
package com.dalvonor.mdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalvonor.mdp.advice.AdviceFactory;
import com.dalvonor.mdp.advice.AdviceLifecycle;
import com.dalvonor.mdp.advice.reference.MdpCacheAdvice;

import java.net.URL;
import java.net.URLClassLoader;

import org.aopalliance.aop.Advice;
import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.junit.Test;
import org.springframework.aop.Advisor;
import org.springframework.aop.framework.Advised;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * An mdp_advice.properties on the classpath replaces the default advices.
 */
public class CustomAdviceTest {

	public static class Recording implements AdviceFactory, MethodInterceptor, AdviceLifecycle {
		/**
		 * One shared instance lets the test find the advisor by identity and read its initialized
		 * flag after the context starts.
		 */
		static final Recording INSTANCE = new Recording();
		boolean initialized;

		public Advice getAdvice() {
			return INSTANCE;
		}

		public Object invoke(MethodInvocation invocation) throws Throwable {
			return invocation.proceed();
		}

		public void init() {
			initialized = true;
		}

		public void destroy() {
		}
	}

	/** Opens the test context with the mdp_advice.properties of the given test resource folder on the classpath. */
	static ClassPathXmlApplicationContext contextWithAdvices(String folder) {
		ClassLoader original = Thread.currentThread().getContextClassLoader();
		URL advices = original.getResource("com/dalvonor/mdp/" + folder + "/");
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { advices }, original));
		try {
			return new ClassPathXmlApplicationContext("com/dalvonor/mdp/test-context.xml");
		} finally {
			// Restoring the loader in finally keeps it in place even when building the context
			// throws, which BadAdviceFileTest relies on.
			Thread.currentThread().setContextClassLoader(original);
		}
	}

	@Test
	public void twoAdvicesUnderOnePrefixLoadInIndexOrder() {
		ClassPathXmlApplicationContext context = contextWithAdvices("custom-advice");
		try {
			TestService reference = (TestService) context.getBean("queueReference");
			Advisor[] advisors = ((Advised) reference).getAdvisors();
			// The cache advice still comes first and Recording second, matching the index order of
			// the two entries.
			assertTrue(advisors[0].getAdvice() instanceof MdpCacheAdvice);
			assertSame(Recording.INSTANCE, advisors[1].getAdvice());
			assertTrue(Recording.INSTANCE.initialized);
			assertEquals("echo:custom", reference.echo("custom"));
		} finally {
			context.close();
		}
	}

}
