/*
 * Backs the test services. echo, items and fail give results a caller can check, and note and
 * tagged push what arrived into the received queue. cached and uncached both return the next value
 * of one shared run counter. tagged and context read JMS string properties from the current
 * request message held by MdpContextHolder.
 */
package com.dalvonor.mdp;

import com.dalvonor.mdp.callback.MdpCallback;
import com.dalvonor.mdp.service.MdpContext;
import com.dalvonor.mdp.service.MdpContextHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;

/**
 * Records what its one-way methods receive, so a test can see a call arrive.
 */
public class TestServiceImpl implements TestService {

	/**
	 * A blocking queue, so that listener threads can add while test threads poll with a timeout.
	 */
	final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	/**
	 * Shared by cached and uncached, so every real run yields a new number and a repeated number
	 * reveals a cache hit.
	 */
	private final AtomicInteger runs = new AtomicInteger();

	public String echo(String text) {
		return "echo:" + text;
	}

	public List<Item> items(int count) {
		List<Item> items = new ArrayList<Item>();
		for (int i = 0; i < count; i++) {
			items.add(new Item("item" + i, "red"));
		}
		return items;
	}

	public int fail(String why) {
		throw new IllegalArgumentException(why);
	}

	public void note(String text) {
		received.add(text);
	}

	public void countTo(int n, MdpCallback callback) {
		for (int i = 1; i <= n; i++) {
			callback.invoke(i);
		}
	}

	public void tagged(Item item, String kind) {
		received.add(property("color") + "/" + property("kind"));
	}

	public String context() {
		return MdpContextHolder.currentContext().getServer() + "/" + property("source");
	}

	public int cached(String key) {
		return runs.incrementAndGet();
	}

	public int uncached(String key) {
		return runs.incrementAndGet();
	}

	private String property(String name) {
		MdpContext context = MdpContextHolder.currentContext();
		try {
			return context.getRequestMessage().getStringProperty(name);
		} catch (JMSException e) {
			// JMSException is checked, and wrapping it lets property be used in methods that
			// declare no exceptions.
			throw new IllegalStateException(e);
		}
	}

}
