package com.dalvonor.mdp;

import com.dalvonor.mdp.annotation.MdpMethod;
import com.dalvonor.mdp.annotation.MessageProperty;
import com.dalvonor.mdp.callback.MdpCallback;

import java.util.List;

/**
 * The interface the tests export with &lt;mdp:service&gt; and call through &lt;mdp:reference&gt;.
 */
public interface TestService {

	String echo(String text);

	List<Item> items(int count);

	int fail(String why);

	void note(String text);

	void countTo(int n, MdpCallback callback);

	void tagged(@MessageProperty(name = "color", jxpath = "color") Item item, @MessageProperty(name = "kind") String kind);

	/** the server name and the request's source property, as the service sees them */
	String context();

	/** both return how many times the service ran them */
	@MdpMethod(cache = true, cacheTtl = 500)
	int cached(String key);

	int uncached(String key);

	class Item {
		private String name;
		private String color;

		public Item() {
		}

		public Item(String name, String color) {
			this.name = name;
			this.color = color;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getColor() {
			return color;
		}

		public void setColor(String color) {
			this.color = color;
		}
	}
}
