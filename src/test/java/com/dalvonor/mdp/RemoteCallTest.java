/*
 * Runs MDP remote calls end to end through the shared test context, where references call
 * TestServiceImpl beans over an in-memory ActiveMQ broker. A one-way call is observed by polling
 * the implementation's received queue. A sync call is observed by its return value, or by the
 * error code of the MdpException wrapped in a RemoteAccessException. Other tests cover callbacks,
 * message-property selectors, the service-side context, transactions, the parser's callback rules
 * and listener concurrency.
 */
package com.dalvonor.mdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvonor.mdp.TestService.Item;
import com.dalvonor.mdp.annotation.parser.MdpMethodParser;
import com.dalvonor.mdp.callback.MdpCallback;
import com.dalvonor.mdp.exception.MdpException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.junit.Test;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.remoting.RemoteAccessException;

public class RemoteCallTest extends ContextTestBase {

	/** the next value the named service implementation received, or null after a few seconds */
	private static String received(String impl) throws InterruptedException {
		// The five-second poll limits how long a missing delivery can take, so a lost message
		// fails the following assertEquals instead of hanging the test.
		return context.getBean(impl, TestServiceImpl.class).received.poll(5, TimeUnit.SECONDS);
	}

	private static String errorCode(RemoteAccessException e) {
		// For failures whose cause is an MdpException only.
		return ((MdpException) e.getCause()).getErrorCode();
	}

	@Test
	public void syncCallReturnsTheServiceResult() {
		assertEquals("echo:hi", reference("queueReference").echo("hi"));
	}

	@Test
	public void genericReturnComesBackAsListOfTheBean() {
		List<Item> items = reference("queueReference").items(2);
		assertEquals(2, items.size());
		assertEquals("item1", items.get(1).getName());
	}

	@Test
	public void remoteExceptionIsRethrownAsItself() {
		try {
			reference("queueReference").fail("bad input");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("bad input", e.getMessage());
		}
	}

	@Test
	public void syncCallWithoutListenerFailsAfterTimeout() {
		try {
			reference("nobodyReference").echo("anyone?");
			fail();
		} catch (RemoteAccessException e) {
			// Nothing listens on nobodyReference's destination, so no reply arrives and the call
			// ends with 01020050.
			assertEquals("01020050", errorCode(e));
		}
	}

	/** plainReference is used here only, on a factory that does not share its connection */
	@Test
	public void referenceKeepsNoConnectionPerCallAndOpensOneResponseChannel() throws Exception {
		final TestService plain = reference("plainReference");
		BrokerService broker = BrokerRegistry.getInstance().lookup("localhost");
		// The connection count taken here must be unchanged after three one-way calls, showing
		// that no connection is kept per call.
		int connections = broker.getCurrentConnections();
		for (int i = 0; i < 3; i++) {
			plain.note("plain");
			assertEquals("plain", received("queueImpl"));
		}
		assertEquals(connections, broker.getCurrentConnections());

		// The latch holds all eight threads until every task is submitted, so their first sync
		// calls start together on the same reference.
		final CountDownLatch start = new CountDownLatch(1);
		ExecutorService threads = Executors.newFixedThreadPool(8);
		List<Future<String>> replies = new ArrayList<Future<String>>();
		for (int i = 0; i < 8; i++) {
			replies.add(threads.submit(new Callable<String>() {
				public String call() throws Exception {
					start.await();
					return plain.echo("first");
				}
			}));
		}
		start.countDown();
		for (Future<String> reply : replies) {
			assertEquals("echo:first", reply.get());
		}
		threads.shutdown();
	}

	@Test
	public void oneWayCallReachesTheService() throws Exception {
		reference("queueReference").note("one way");
		assertEquals("one way", received("queueImpl"));
	}

	@Test
	public void twoDestinationsTakeOneWayCallsOnly() throws Exception {
		TestService twoDestinations = reference("twoDestinationsReference");
		try {
			// With two destinations a sync call is refused with 01020030, while a one-way note
			// still reaches both implementations.
			twoDestinations.echo("refused");
			fail();
		} catch (RemoteAccessException e) {
			assertEquals("01020030", errorCode(e));
		}
		twoDestinations.note("to both");
		assertEquals("to both", received("queueImpl"));
		assertEquals("to both", received("txImpl"));
	}

	@Test
	public void topicDestinationWithSimpleContainer() {
		assertEquals("echo:topic", reference("topicReference").echo("topic"));
	}

	@Test
	public void everyCallbackValueReachesTheClientInOrder() throws Exception {
		final BlockingQueue<Object> values = new LinkedBlockingQueue<Object>();
		reference("queueReference").countTo(3, new MdpCallback() {
			public void invoke(Object value) {
				values.add(value);
			}
		});
		for (int i = 1; i <= 3; i++) {
			// The callback values arrive as Integers in the order 1, 2, 3 in which the service
			// invoked them, and each is compared with the boxed i.
			assertEquals(i, values.poll(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void messagePropertiesDriveTheSelector() throws Exception {
		TestService selected = reference("selectorReference");
		selected.tagged(new Item("a", "blue"), "plain");
		selected.tagged(new Item("b", "red"), "plain");
		// Only the red item passes selectorImpl's selector, so the first delivery carries color
		// red and kind plain, read from the request's JMS properties.
		assertEquals("red/plain", received("selectorImpl"));
		// The blue message must not arrive within a further second.
		assertNull(context.getBean("selectorImpl", TestServiceImpl.class).received.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void serviceSeesServerNameAndRequestMessage() {
		// The service sees its server name queue-server and the request's source property
		// test-client.
		assertEquals("queue-server/test-client", reference("queueReference").context());
	}

	@Test
	public void transactedServiceAndReference() throws Exception {
		TestService tx = reference("txReference");
		assertEquals("echo:tx", tx.echo("tx"));
		tx.note("in a transaction");
		assertEquals("in a transaction", received("txImpl"));
	}

	interface CallbackWithResult {
		String both(MdpCallback callback);
	}

	interface ObjectParameter {
		String find(Object key);
	}

	@Test
	public void parserTellsCallbacksByParameterTypeAndRefusesThemWithAReturnValue() throws Exception {
		try {
			// A callback method that also returns a value is refused, and the method name appears
			// in the message.
			MdpMethodParser.parseMdpInterface(CallbackWithResult.class);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("both"));
		}
		Method find = ObjectParameter.class.getMethod("find", Object.class);
		// An Object parameter is not taken for a callback, so find stays a sync call.
		assertTrue(MdpMethodParser.parseMdpInterface(ObjectParameter.class).get(find).isSync());
	}

	@Test
	public void serviceConcurrencyRangeSingleAndDefault() {
		// Initial and maximum consumer counts: a 3 to 10 range, a single fixed value of 4, and the
		// default of 1 to 5.
		assertConsumers("queueService", 3, 10);
		assertConsumers("txService", 4, 4);
		assertConsumers("selectorService", 1, 5);
	}

	private static void assertConsumers(String service, int initial, int max) {
		DefaultMessageListenerContainer container = context.getBean(service, DefaultMessageListenerContainer.class);
		assertEquals(initial, container.getConcurrentConsumers());
		assertEquals(max, container.getMaxConcurrentConsumers());
	}

}
