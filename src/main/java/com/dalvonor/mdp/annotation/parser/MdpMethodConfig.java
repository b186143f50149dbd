/*
 * Holds one interface method's call settings, filled in through setters after construction and
 * read back through the getters. Only the described Method is fixed when the object is created.
 * The rest start from defaults: timeout and cache TTL from MdpMethod's constants, a ttl of 0, the
 * JMS default priority and caching off. The two annotation lists stay null until they are set.
 */
package com.dalvonor.mdp.annotation.parser;

import com.dalvonor.mdp.annotation.MdpMethod;
import com.dalvonor.mdp.annotation.MessageProperty;

import java.lang.reflect.Method;
import java.util.List;

import javax.jms.Message;

/**
 * The configuration of one MDP interface method, built by MdpMethodParser. Without @MdpMethod the
 * values keep the annotation's own defaults.
 */
public class MdpMethodConfig {
	private final Method source;
	/**
	 * sync and callback start false, the Java default, until a setter changes them.
	 */
	private boolean sync;
	private boolean callback;
	private long timeout = MdpMethod.DEFAULT_TIMEOUT;
	private long ttl = 0;
	private int priority = Message.DEFAULT_PRIORITY;
	private boolean cache = false;
	private long cacheTtl = MdpMethod.DEFAULT_CACHE_TTL;
	/**
	 * Null until setParamAnnotations runs; the getter returns the stored list itself, so a caller
	 * that changes it changes this config too.
	 */
	private List<List<MessageProperty>> paramAnnotations;
	private List<MessageProperty> methodAnnotations;

	public MdpMethodConfig(Method source) {
		this.source = source;
	}

	public Method getSource() {
		return source;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public boolean isCallback() {
		return callback;
	}

	public void setCallback(boolean callback) {
		this.callback = callback;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public long getTtl() {
		return ttl;
	}

	public void setTtl(long ttl) {
		this.ttl = ttl;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean isCache() {
		return cache;
	}

	public void setCache(boolean cache) {
		this.cache = cache;
	}

	public long getCacheTtl() {
		return cacheTtl;
	}

	public void setCacheTtl(long cacheTtl) {
		this.cacheTtl = cacheTtl;
	}

	public List<List<MessageProperty>> getParamAnnotations() {
		return paramAnnotations;
	}

	public void setParamAnnotations(List<List<MessageProperty>> paramAnnotations) {
		this.paramAnnotations = paramAnnotations;
	}

	public List<MessageProperty> getMethodAnnotations() {
		return methodAnnotations;
	}

	public void setMethodAnnotations(List<MessageProperty> methodAnnotations) {
		this.methodAnnotations = methodAnnotations;
	}
}
