/*
 * Holds the per-method configurations of one interface, keyed by method name and parameter types,
 * so that a Method looked up at call time finds the config stored at parse time.
 */
package com.dalvonor.mdp.annotation.parser;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MdpServiceConfig {
	private final Map<MethodCacheKey, MdpMethodConfig> mdpMethodConfigs;

	public MdpServiceConfig() {
		mdpMethodConfigs = new HashMap<MethodCacheKey, MdpMethodConfig>();
	}

	/**
	 * Rejects a second entry with the same name and parameter types; return type and declaring
	 * class are not part of the key.
	 */
	public void put(Method method, MdpMethodConfig methodConfig) {
		MethodCacheKey key = new MethodCacheKey(method);
		if (mdpMethodConfigs.containsKey(key)) {
			throw new IllegalArgumentException("Having duplicated method signture: " + method);
		}		
		mdpMethodConfigs.put(key, methodConfig);
	}

	public MdpMethodConfig get(Method method) {
		MethodCacheKey key = new MethodCacheKey(method);
		return mdpMethodConfigs.get(key);
	}

	/**
	 * key类, java的反射找方法时, 是通过名称以及参数匹配精确找到对应的方法, 因此, 我们这里让key类, 也支持这种匹配
	 * 
	 */
	private static class MethodCacheKey {
		private final String name;
		private final Class<?>[] parameterTypes;

		public MethodCacheKey(Method method) {
			this.name = method.getName();
			this.parameterTypes = method.getParameterTypes() != null ? method.getParameterTypes() : new Class[0];
		}

		@Override
		public boolean equals(Object other) {
			if (other == null) {
				return false;
			}

			if (other == this) {
				return true;
			}

			MethodCacheKey otherKey = (MethodCacheKey) other;
			return this.name.equals(otherKey.name) && Arrays.equals(this.parameterTypes, otherKey.parameterTypes);
		}

		@Override
		public int hashCode() {
			// Hashes the name only, so overloads share a bucket and equals tells them apart by
			// their parameter types.
			return name.hashCode();
		}
	}
}
