/*
 * Tests the default advice chain on the shared test context through TestService proxies. The first
 * reference advisor is the caching advice and the first service advice counts calls. The cache
 * tests rely on the service returning a new run count on every real execution, so an equal number
 * means the cached value came back. The stat test captures System.err while it calls the private
 * report method by reflection, then matches the printed line.
 */
package com.dalvonor.mdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dalvonor.mdp.advice.AdviceLoader;
import com.dalvonor.mdp.advice.reference.MdpCacheAdvice;
import com.dalvonor.mdp.advice.service.MdpStatAdvice;
import com.dalvonor.mdp.annotation.MdpMethod;
import com.dalvonor.mdp.annotation.parser.MdpMethodParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.aopalliance.intercept.Interceptor;
import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.junit.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.framework.ProxyFactory;

/**
 * The advices of mdp_advice_default.properties: there is no mdp_advice.properties on the test classpath.
 */
public class AdviceTest extends ContextTestBase {

	private static TestService reference() {
		return reference("queueReference");
	}

	@Test
	public void defaultAdvicesWrapReferencesAndServices() {
		assertTrue(((Advised) reference()).getAdvisors()[0].getAdvice() instanceof MdpCacheAdvice);
		assertTrue(AdviceLoader.loadServiceAdvices().get(0) instanceof MdpStatAdvice);
		assertEquals("JMS invoker proxy for destination [test.queue]", reference().toString());
	}

	@Test
	public void cacheServesRepeatedArgumentsUntilTheTtl() throws Exception {
		int first = reference().cached("a");
		assertEquals(first, reference().cached("a"));
		assertNotEquals(first, reference().cached("b"));
		// cached has cacheTtl 500 ms, so after 600 ms the entry for "a" has expired and the
		// service runs again, returning a new count.
		Thread.sleep(600);
		assertNotEquals(first, reference().cached("a"));
		// uncached has no cache setting, so each call reaches the service and the two runs return
		// different counts.
		assertNotEquals(reference().uncached("a"), reference().uncached("a"));
	}

	interface Other {
		@MdpMethod(cache = true, cacheTtl = 500)
		int cached(String key);
	}

	@Test
	public void cacheKeepsSameNamedMethodsOfTwoServicesApart() {
		// Parsed first, as a reference does for its interface, so that Other.cached has a config
		// with caching on.
		MdpMethodParser.parseMdpInterface(Other.class);
		ProxyFactory factory = new ProxyFactory(Other.class, (Interceptor) ((Advised) reference()).getAdvisors()[0].getAdvice());
		factory.addAdvice(new MethodInterceptor() {
			public Object invoke(MethodInvocation invocation) {
				return -1;
			}
		});
		reference().cached("same");
		// The interceptor behind the cache answers -1, so getting -1 shows the entry made for
		// TestService.cached("same") is not served to Other.cached("same").
		assertEquals(-1, ((Other) factory.getProxy()).cached("same"));
	}

	@Test
	public void statCountsCallsPerKeyAndReportsThem() throws Exception {
		reference().echo("one");
		reference().echo("two");

		Method report = MdpStatAdvice.class.getDeclaredMethod("reportMdpStat");
		report.setAccessible(true);
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			report.invoke(AdviceLoader.loadServiceAdvices().get(0));
		} finally {
			System.setErr(err);
		}
		String line = out.toString();
		assertTrue(line, line.contains("Mdp Stat Report:"));
		assertTrue(line, line.matches("(?s).*server=queue-server, serviceIP=\\S+, source=test-client, sourceIp=\\S+, "
				+ "interface=com.dalvonor.mdp.TestService, method=[^\\]]*echo\\(java.lang.String\\)\\]=Metrics \\[invokeCount=2, totalTime=\\d+.*"));
	}

}
