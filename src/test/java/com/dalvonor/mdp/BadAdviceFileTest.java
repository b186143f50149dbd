/*
 * Opens the test context with the bad-advice folder on the classpath and expects bean creation to
 * fail with error code 01020011.
 */
package com.dalvonor.mdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalvonor.mdp.exception.MdpError;

import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;

/**
 * Its own test class, so AdviceLoader has loaded nothing before.
 */
public class BadAdviceFileTest {

	@Test
	public void keySuffixThatIsNoNumberFailsTheLoad() {
		try {
			CustomAdviceTest.contextWithAdvices("bad-advice").close();
			fail();
		} catch (BeanCreationException e) {
			Throwable cause = e;
			// Spring may wrap the MdpError several levels deep, so the loop walks the cause chain
			// until it reaches it.
			while (!(cause instanceof MdpError)) {
				cause = cause.getCause();
			}
			assertEquals("01020011", ((MdpError) cause).getErrorCode());
		}
	}

}
