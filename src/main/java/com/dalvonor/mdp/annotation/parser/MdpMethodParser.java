/*
 * Turns an MDP service interface into an MdpServiceConfig by reflecting over its public methods
 * once and caching the result per interface. For each method it decides whether the method is
 * synchronous (non-void return) or callback-style (has an MdpCallback parameter), rejects methods
 * that are both, copies MdpMethod options and collects MessageProperty annotations per parameter.
 * It also records every class named in method signatures in a shared static set, which
 * isDeclaredType consults. getMdpServiceConfig only returns configs that parseMdpInterface has
 * already built.
 */
package com.dalvonor.mdp.annotation.parser;

import com.dalvonor.mdp.annotation.MdpMethod;
import com.dalvonor.mdp.annotation.MessageProperties;
import com.dalvonor.mdp.annotation.MessageProperty;
import com.dalvonor.mdp.callback.MdpCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.ClassUtils;

public class MdpMethodParser {

    /**
     * Cache of parsed configurations keyed by interface; it is filled only at the end of a
     * successful parseMdpInterface, so a failed parse leaves no entry.
     */
    private static Map<Class<?>, MdpServiceConfig> methodMap = new ConcurrentHashMap<Class<?>, MdpServiceConfig>();

    /** The parameter and return types, with their type arguments, of every parsed interface's methods. */
    private static Set<Class<?>> declaredTypes = ConcurrentHashMap.newKeySet();

    /**
     * Synchronized so that concurrent callers build a given interface only once; a later caller
     * gets the cached entry.
     */
    public synchronized static MdpServiceConfig parseMdpInterface(Class<?> mdpInterface) {
        MdpServiceConfig mdpServiceConfig = methodMap.get(mdpInterface);
        if (mdpServiceConfig != null) {
            return mdpServiceConfig;
        }
        mdpServiceConfig = new MdpServiceConfig();
        Method[] methods = mdpInterface.getMethods();
        for (int i = 0; i < methods.length; i++) {
            MdpMethodConfig methodConfig = new MdpMethodConfig(methods[i]);
            Class<?> returnType = methods[i].getReturnType();
            boolean sync = false;
            boolean callback = false;
            // A non-void return type marks the method synchronous; for example String get(long) is
            // sync and void put(Foo) is not.
            if (!(returnType == void.class)) {
                sync = true;
            }
            methodConfig.setSync(sync);
            Class<?>[] parameterTypes = methods[i].getParameterTypes();
            // Recorded before the signature checks below, so the types of a method that is then
            // rejected stay in declaredTypes.
            addDeclaredType(methods[i].getGenericReturnType());
            for (Type type : methods[i].getGenericParameterTypes()) {
                addDeclaredType(type);
            }
            if (parameterTypes != null) {
                // Matches a parameter whose declared type is MdpCallback or a subtype of it. Only
                // the first match matters.
                for (int j = 0; j < parameterTypes.length; j++) {
                    // 简单判断就找到了,对于多个参数我们不做过多的假设
                    // 例如开发人员是不是会有多个reply方法,而我们未处理到了
                    // 例如顺序反转,我们也未处理等等
                    if (MdpCallback.class.isAssignableFrom(parameterTypes[j])) {
                        // A callback parameter makes the method callback-style; for example void
                        // query(String, MdpCallback) gets callback true and sync false.
                        callback = true;
                        break;
                    }
                }
                methodConfig.setCallback(callback);
                // The two reply styles are mutually exclusive: such a signature fails the whole
                // interface parse, and nothing is cached for it.
                if (sync && callback) {
                    throw new IllegalArgumentException("Wrong method signature: " + methods[i] + "of " + mdpInterface.getName() + ", the mdp method can't have returning value " + "and MdpCallback type parameter at same time.");
                }
                // Without MdpMethod the config keeps MdpMethodConfig's own defaults; with it, all
                // five attributes are copied, including annotation defaults.
                if (methods[i].isAnnotationPresent(MdpMethod.class)) {
                    MdpMethod mdpMethodAnnotation = methods[i].getAnnotation(MdpMethod.class);
                    methodConfig.setTimeout(mdpMethodAnnotation.timeout());
                    methodConfig.setTtl(mdpMethodAnnotation.ttl());
                    methodConfig.setPriority(mdpMethodAnnotation.priority());
                    methodConfig.setCache(mdpMethodAnnotation.cache());
                    methodConfig.setCacheTtl(mdpMethodAnnotation.cacheTtl());
                }
                parseMethodMsgPropertyAnnotations(methods[i], methodConfig);
            }
            mdpServiceConfig.put(methods[i], methodConfig);
        }
        methodMap.put(mdpInterface, mdpServiceConfig);
        return mdpServiceConfig;
    }

    /**
     * Returns null for an interface not yet passed to parseMdpInterface.
     */
    public static MdpServiceConfig getMdpServiceConfig(Class<?> mdpInterface) {
        return methodMap.get(mdpInterface);
    }

    /**
     * Whether a class named in a message may be read: a type that a parsed interface's method
     * declares, or a subtype of one, or a String or primitive wrapper.
     */
    public static boolean isDeclaredType(Class<?> clazz) {
        if (clazz == String.class || ClassUtils.isPrimitiveOrWrapper(clazz)) {
            return true;
        }
        // ClassUtils.isAssignable(type, clazz) accepts clazz when it is type or a subtype of it;
        // declaring List admits ArrayList, and declaring Object admits every class.
        for (Class<?> type : declaredTypes) {
            if (ClassUtils.isAssignable(type, clazz)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks generic types recursively: Map<String, List<Foo>> adds Map, String, List and Foo;
     * wildcards, type variables and generic array types are not Class instances and add nothing.
     */
    private static void addDeclaredType(Type type) {
        if (type instanceof ParameterizedType) {
            addDeclaredType(((ParameterizedType) type).getRawType());
            for (Type argument : ((ParameterizedType) type).getActualTypeArguments()) {
                addDeclaredType(argument);
            }
        } else if (type instanceof Class) {
            declaredTypes.add((Class<?>) type);
        }
    }

    /**
     * Builds one list per parameter in declaration order, so index i matches argument i, and
     * unannotated parameters get an empty list; method-level annotations go into a separate list.
     */
    private static void parseMethodMsgPropertyAnnotations(Method method, MdpMethodConfig methodConfig) {
        Annotation[][] paramAnnotations = method.getParameterAnnotations();
        List<List<MessageProperty>> paramMsgProperties = new ArrayList<List<MessageProperty>>();
        for (int paramIndex = 0; paramIndex < paramAnnotations.length; paramIndex++) {
            Annotation[] annos = paramAnnotations[paramIndex];
            List<MessageProperty> simpleMsgPropertyAnnations = parseSimpleMsgPropertyAnnations(annos);
            paramMsgProperties.add(simpleMsgPropertyAnnations);
        }
        methodConfig.setParamAnnotations(paramMsgProperties);
        Annotation[] methodAnnotations = method.getAnnotations();
        List<MessageProperty> methodMsgProps = parseSimpleMsgPropertyAnnations(methodAnnotations);
        methodConfig.setMethodAnnotations(methodMsgProps);
    }

    /**
     * Flattens MessageProperties containers and single MessageProperty annotations into one list
     * in encounter order, ignoring other annotations. Returns a shared immutable empty list when
     * there are no annotations at all, and otherwise a new, possibly empty ArrayList.
     */
    private static List<MessageProperty> parseSimpleMsgPropertyAnnations(Annotation[] annos) {
        if (annos != null && annos.length > 0) {
            List<MessageProperty> paramAnnoList = new ArrayList<MessageProperty>();
            for (int annoIndex = 0; annoIndex < annos.length; annoIndex++) {
                if (annos[annoIndex] instanceof MessageProperties) {
                    MessageProperties msgProps = (MessageProperties) annos[annoIndex];
                    for (MessageProperty msgProp : msgProps.value()) {
                        paramAnnoList.add(msgProp);
                    }
                } else if (annos[annoIndex] instanceof MessageProperty) {
                    paramAnnoList.add((MessageProperty) annos[annoIndex]);
                }
            }
            return paramAnnoList;
        }
        return Collections.emptyList();
    }
}
