/*
 * Demonstrates the three call styles against example.xml: greeting is the client proxy and Greeter
 * is the exported implementation. After each asynchronous call, main waits on a CountDownLatch for
 * up to ten seconds, so the one-way note and the three callback values can print before the
 * context closes.
 */
package com.dalvonor.mdp.example;

import com.dalvonor.mdp.callback.MdpCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Exports Greeter with &lt;mdp:service&gt; and calls it through &lt;mdp:reference&gt; on a broker
 * inside this JVM (see example.xml): a sync call, a one-way call and a callback call.
 */
public class Example {

	public interface GreetingService {
		String hello(String name);

		void note(String text);

		void countTo(int n, MdpCallback callback);
	}

	public static class Greeter implements GreetingService {
		/**
		 * Static so that main can wait on it without holding the Greeter bean the container
		 * created.
		 */
		static final CountDownLatch noted = new CountDownLatch(1);

		public String hello(String name) {
			return "Hello, " + name + "!";
		}

		public void note(String text) {
			System.out.println("service got one-way note: " + text);
			noted.countDown();
		}

		public void countTo(int n, MdpCallback callback) {
			for (int i = 1; i <= n; i++) {
				callback.invoke(i);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("com/dalvonor/mdp/example/example.xml");
		try {
			GreetingService greeting = (GreetingService) context.getBean("greetingService");

			System.out.println("sync call returned: " + greeting.hello("world"));

			greeting.note("sent one way");
			Greeter.noted.await(10, TimeUnit.SECONDS);

			// Counts down once per callback value, so countTo(3) brings it to zero.
			final CountDownLatch counted = new CountDownLatch(3);
			greeting.countTo(3, new MdpCallback() {
				public void invoke(Object value) {
					System.out.println("client callback got: " + value);
					counted.countDown();
				}
			});
			counted.await(10, TimeUnit.SECONDS);
		} finally {
			// Closing in finally shuts the context down even when a call throws.
			context.close();
		}
	}
}
