/*
 * Describes one message header property on a method parameter: a required name, plus optional
 * static value and JXPath elements that both default to the empty string.
 */
package com.dalvonor.mdp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface MessageProperty {
	/**
	 * 属性名字，对于方法参数，必须定义；或从对应的参数实例中获取。
	 */
	String name();

	/**
	 * 仅用于方法级别，从对应的参数实例中获取值；或采用此静态定义的值，作为消息head值。 若不存在，则不设定消息head。
	 */
	String value() default "";

	/**
	 * 此参数实例的子属性名字符串，采用apache JXPath来操作。 xpath在注解中，是“值属性”；
	 * 概念是，该注解用于树的叶子节点、非叶子节点；但xpath，实际上是树的子叶子节点，
	 * 采用它的“类型”（类或原生类型值）映射到xml schema的树的这个节点对应的子孙节点的值。
	 */
	String jxpath() default "";
}
