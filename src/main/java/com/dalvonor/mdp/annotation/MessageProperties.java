/*
 * Groups several MessageProperty entries on one method parameter; the parser flattens them, in
 * declared order, into that parameter's property list.
 */
package com.dalvonor.mdp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface MessageProperties {
    /**
     * head 简单属性
     */
    MessageProperty[] value();

}
