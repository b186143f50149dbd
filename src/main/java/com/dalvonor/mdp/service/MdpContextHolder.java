/*
 * Keeps one MdpContext per thread in a named ThreadLocal, so code running during a call can look
 * up the current request.
 */
package com.dalvonor.mdp.service;

import org.springframework.core.NamedThreadLocal;

public class MdpContextHolder {

	private static final ThreadLocal currentContext = new NamedThreadLocal("Current Mdp Context");

	/**
	 * Fails with IllegalStateException when no context has been set on this thread, instead of
	 * returning null.
	 */
	public static MdpContext currentContext() throws IllegalStateException {
		MdpContext context = (MdpContext) currentContext.get();
		if (context == null) {
			throw new IllegalStateException("Cannot find current context");
		}
		return context;
	}

	/**
	 * Passing null clears the slot; in both cases the previous context, or null, is returned.
	 */
	public static Object setCurrentContext(MdpContext context) {
		MdpContext oldContext = (MdpContext) currentContext.get();
		if (context != null) {
			currentContext.set(context);
		} else {
			currentContext.remove();
		}
		return oldContext;
	}

	public static void resetContext() {
		currentContext.remove();
	}
}
