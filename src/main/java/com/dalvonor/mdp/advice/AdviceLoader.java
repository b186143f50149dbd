/*
 * Builds two ordered lists of AOP advice, one for references and one for services, from a
 * classpath properties file, and tears them down again. Each matching key names an AdviceFactory
 * class: the class is instantiated and asked for its advice, the advice is started through
 * AdviceLifecycle if it implements it, and the list is ordered by the integer after the key
 * prefix. Each list is built once and held in a static field, and the unload methods stop the
 * lifecycle advices and empty the list. All public methods are static synchronized, so they share
 * one class lock and never run at the same time.
 */
package com.dalvonor.mdp.advice;

import com.dalvonor.mdp.exception.MdpError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.aopalliance.aop.Advice;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.util.ClassUtils;

/**
 * Advice in MDP, just like advice in spring aop, 作用于service, 　mdp_advice.properties
 * 
 *
 */
public class AdviceLoader {
    private static Logger logger = LoggerFactory.getLogger(AdviceLoader.class);
    private static final String REFERENCE_ADVICE_PREFIX = "reference.advice";
    private static final String SERVICE_ADVICE_PREFIX = "service.advice";
    private static final String DEFAULT_ADVICES = "classpath:/mdp_advice_default.properties";
    private static final String CUSTOMER_ADVICES = "classpath:/mdp_advice.properties";

    /**
     * Null until the first loadReferenceAdvices call; after that, every caller gets the same list
     * instance.
     */
    private static List<Advice> referenceAdvices = null;

    private static List<Advice> serviceAdvices = null;

    /**
     * A failed load throws before the assignment, so the field stays null and the next call tries
     * again.
     */
    public static synchronized List<Advice> loadReferenceAdvices() {
        if (referenceAdvices == null) {
            referenceAdvices = loadAdvices(REFERENCE_ADVICE_PREFIX);
        }
        return referenceAdvices;
    }

    public static synchronized List<Advice> loadServiceAdvices() {
        if (serviceAdvices == null) {
            serviceAdvices = loadAdvices(SERVICE_ADVICE_PREFIX);
        }
        return serviceAdvices;
    }

    /**
     * Destroys every lifecycle advice and then empties the shared list in place, so a caller still
     * holding the returned list sees it empty.
     */
    public static synchronized void unloadReferenceAdvices() {
        if (referenceAdvices != null) {
            Iterator<Advice> iterator = referenceAdvices.iterator();
            while (iterator.hasNext()) {
                Advice advice = iterator.next();
                if (advice instanceof AdviceLifecycle) {
                    ((AdviceLifecycle) advice).destroy();
                }
            }
            referenceAdvices.clear();
        }
    }

    /**
     * Same steps as unloadReferenceAdvices, applied to the service list.
     */
    public static synchronized void unloadServiceAdvices() {
        if (serviceAdvices != null) {
            Iterator<Advice> iterator = serviceAdvices.iterator();
            while (iterator.hasNext()) {
                Advice advice = iterator.next();
                if (advice instanceof AdviceLifecycle) {
                    ((AdviceLifecycle) advice).destroy();
                }
            }
            serviceAdvices.clear();
        }
    }

    /**
     * Reads the whole file again on each call and keeps only keys that start with the prefix and
     * have a non-empty value. A new factory instance is made per key, so a factory that caches its
     * advice per instance still yields a fresh advice on each load.
     */
    private static List<Advice> loadAdvices(String prefix) {
        Map<Integer, Advice> advices = new TreeMap<Integer, Advice>();
        Properties properties = loadAllAdvices();
        Enumeration<?> propertyNames = properties.propertyNames();
        while (propertyNames.hasMoreElements()) {
            try {
                String key = (String) propertyNames.nextElement();
                String adviceFactory = properties.getProperty(key);
                if (key.startsWith(prefix) && StringUtils.isNotEmpty(adviceFactory)) {
                    // The one character after the prefix is skipped and the rest is parsed. For
                    // "service.advice.3" the prefix is 14 characters, substring(15) is "3", and
                    // the index is 3. A key equal to the bare prefix fails here and aborts the
                    // load.
                    int index = Integer.parseInt(key.substring(prefix.length() + 1));
                    Class<?> adviceFactoryClass = ClassUtils.forName(adviceFactory, AdviceLoader.class.getClassLoader());
                    AdviceFactory factory = (AdviceFactory) adviceFactoryClass.newInstance();
                    Advice advice = factory.getAdvice();
                    if (advice instanceof AdviceLifecycle) {
                        ((AdviceLifecycle) advice).init();
                    }
                    // Kept by index, so the list follows the indexes whatever the Properties
                    // enumeration order.
                    advices.put(index, advice);
                    logger.info("loading advice [{}]", advice.getClass().getName());
                }
            } catch (Exception e) {
                // Any failure, whether a bad key, class, cast or index, fails the entire load with
                // 01020011. No partial list is kept: the advices already initialized are destroyed.
                for (Advice advice : advices.values()) {
                    if (advice instanceof AdviceLifecycle) {
                        ((AdviceLifecycle) advice).destroy();
                    }
                }
                throw new MdpError("01020011", e, new Object[0]);
            }
        }
        // TreeMap values come in ascending numeric key order, so indexes 2, 10 and -1 give the
        // order -1, 2, 10. If two keys give the same index, the one enumerated later replaces the
        // earlier one.
        return new ArrayList<Advice>(advices.values());

    }

    // mdp_advice.properties is used if present, otherwise
    // mdp_advice_default.properties
    private static Properties loadAllAdvices() {
        DefaultResourceLoader resourceLoader = new DefaultResourceLoader();

        Resource resource = resourceLoader.getResource(CUSTOMER_ADVICES);
        if (!resource.exists()) {
            resource = resourceLoader.getResource(DEFAULT_ADVICES);
        }

        Properties properties = new Properties();
        try {
            // If the default file is also absent, reading the resource fails with an IOException,
            // which is reported as 01020004.
            PropertiesLoaderUtils.fillProperties(properties, resource);
        } catch (IOException e) {
            throw new MdpError("01020004", e, new Object[0]);
        }

        return properties;
    }

}
