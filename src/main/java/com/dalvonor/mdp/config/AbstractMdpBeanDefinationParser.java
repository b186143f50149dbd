/*
 * Reads the attributes shared by the mdp service and reference XML elements, turns them into
 * property values on the bean definition, then hands the element to doParseSpecial for
 * subclass-specific attributes. DOM returns unset attributes as empty strings, and these are
 * skipped so that the bean keeps its own defaults. The exceptions are destination-type and
 * connection-factory, which set a value even when absent.
 */
package com.dalvonor.mdp.config;

import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.ManagedSet;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

public abstract class AbstractMdpBeanDefinationParser extends AbstractSingleBeanDefinitionParser {

    protected static final String INTERFACE_ATTRIBUTE = "interface";
    protected static final String DESTINATION_ATTRIBUTE = "destination";
    protected static final String DESTINATION_TYPE_ATTRIBUTE = "destination-type";
    protected static final String CONCURRENCY_ATTRIBUTE = "concurrency";
    protected static final String CONNECTION_FACTORY_ATTRIBUTE = "connection-factory";
    protected static final String TTL_ATTRIBUTE = "ttl";
    protected static final String DESTINATION_TYPE_QUEUE = "queue";
    protected static final String DESTINATION_TYPE_TOPIC = "topic";
    protected static final String DESTINATIONS = "destinations";
    protected static final String INTERFACES = "interfaces";
    private static final String TRANSACTED_ATTRIBUTE = "transacted";

    /**
     * Lets elements without an id still register, under a generated bean name.
     */
    @Override
    protected boolean shouldGenerateIdAsFallback() {
        return true;
    }

    @Override
    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
        String interfaceAttr = element.getAttribute(INTERFACE_ATTRIBUTE);
        if (!"".equals(interfaceAttr)) {
            builder.addPropertyValue("interfaze", interfaceAttr);
        }

        String destinationAttr = element.getAttribute(DESTINATION_ATTRIBUTE);
        if (!"".equals(destinationAttr)) {
            // destinations 类型为class java.util.LinkedHashSet,
            ManagedSet set = new ManagedSet(1);
            set.setMergeEnabled(false);
            set.setSource(element);
            set.add(destinationAttr);
            builder.addPropertyValue(DESTINATIONS, set);
        }

        String destinationTypeAttr = element.getAttribute(DESTINATION_TYPE_ATTRIBUTE);
        // Empty or queue selects point-to-point (pubSubDomain false) and topic selects
        // publish/subscribe; any other value is reported as an error and sets nothing.
        if ("".equals(destinationTypeAttr) || DESTINATION_TYPE_QUEUE.equals(destinationTypeAttr)) {
            builder.addPropertyValue("pubSubDomain", false);
        } else {
            if (DESTINATION_TYPE_TOPIC.equals(destinationTypeAttr)) {
                builder.addPropertyValue("pubSubDomain", true);
            } else {
                parserContext.getReaderContext().error(
                        "'destination-type' attribute is neithor 'queue', nor 'topic', or default empty", element);
            }
        }

        String concurrency = element.getAttribute(CONCURRENCY_ATTRIBUTE);
        if (!"".equals(concurrency)) {
            // Concurrency here and ttl below are passed as raw strings, and conversion is left to
            // the target bean's property types.
            builder.addPropertyValue(CONCURRENCY_ATTRIBUTE, concurrency);
        }

        String transacted = element.getAttribute(TRANSACTED_ATTRIBUTE);
        if (!"".equals(transacted)) {
            // Boolean.valueOf yields true only for "true" in any letter case; "yes" or "1" become
            // false.
            builder.addPropertyValue(TRANSACTED_ATTRIBUTE, Boolean.valueOf(transacted));
        }

        String ttl = element.getAttribute(TTL_ATTRIBUTE);
        if (!"".equals(ttl)) {
            builder.addPropertyValue(TTL_ATTRIBUTE, ttl);
        }

        // Falls back to a bean named connectionFactory when the attribute is absent; a present but
        // blank value is reported as an error, and that blank name is still used for the
        // reference.
        String connectionFactoryBeanName = "connectionFactory";
        if (element.hasAttribute(CONNECTION_FACTORY_ATTRIBUTE)) {
            connectionFactoryBeanName = element.getAttribute(CONNECTION_FACTORY_ATTRIBUTE);
            if (!StringUtils.hasText(connectionFactoryBeanName)) {
                parserContext.getReaderContext().error(
                        "mdp service 'connection-factory' attribute contains empty value.", element);
            }
        }
        builder.addPropertyValue("connectionFactory", new RuntimeBeanReference(connectionFactoryBeanName));

        // Runs after the shared properties are set, so subclasses receive a builder that already
        // holds them.
        doParseSpecial(element, parserContext, builder);
    }

    protected abstract void doParseSpecial(Element element, ParserContext parserContext, BeanDefinitionBuilder builder);
}
