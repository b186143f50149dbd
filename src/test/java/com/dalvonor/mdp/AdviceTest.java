package com.dalvonor.mdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dalvonor.mdp.advice.AdviceLoader;
import com.dalvonor.mdp.advice.reference.MdpCacheAdvice;
import com.dalvonor.mdp.advice.service.MdpStatAdvice;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.springframework.aop.framework.Advised;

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
		Thread.sleep(600);
		assertNotEquals(first, reference().cached("a"));
		assertNotEquals(reference().uncached("a"), reference().uncached("a"));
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
