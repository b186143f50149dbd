/*
 * Declares the per-method options that the parser copies into each method's configuration: failure
 * timeout, message priority, message time-to-live and two deprecated cache settings, all read at
 * runtime through reflection.
 */
package com.dalvonor.mdp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.jms.Message;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MdpMethod {

	/**
	 * Evaluates to 2 * 60 * 1000 = 120000.
	 */
	public static final long DEFAULT_TIMEOUT = 2L * 60 * 1000;

	/**
	 * Evaluates to 5 * 60 * 1000 = 300000.
	 */
	public static final long DEFAULT_CACHE_TTL = 5L * 60 * 1000;

	/**
	 * 失败超时时间
	 * 
	 * @return
	 */
	public long timeout() default DEFAULT_TIMEOUT;

	/**
	 * 优先级
	 * 
	 * @return
	 */
	public int priority() default Message.DEFAULT_PRIORITY;

	/**
	 * 存活期
	 * 
	 * @return
	 */
	public long ttl() default 0;

	/**
	 * 是否缓存
	 * 
	 * @return
	 */
	@Deprecated
	public boolean cache() default false;

	/**
	 * 缓存TTL
	 * 
	 * @return
	 */
	@Deprecated
	public long cacheTtl() default DEFAULT_CACHE_TTL;
}
