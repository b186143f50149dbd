/*
 * Builds the bean definition for a service element: an MdpServiceFactoryBean configured with the
 * shared attributes plus container type, server name, message selector and the target service. The
 * target comes either from the ref attribute or from a nested bean or reference child. It is
 * stored as targetBeanName when it is a bean reference and as target otherwise.
 */
package com.dalvonor.mdp.config;

import com.dalvonor.mdp.service.MdpServiceFactoryBean;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jms.listener.SimpleMessageListenerContainer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * mdp server端定义解析器.
 *
 */
public class MdpServiceBeanDefinationParser extends AbstractMdpBeanDefinationParser {

    private static final String CONTAINER_TYPE_ATTRIBUTE = "container-type";
    private static final String REF_ATTRIBUTE = "ref";
    private static final String SELECTOR_ATTRIBUTE = "selector";
    private static final String SERVER_ATTRIBUTE = "server";

    @Override
    protected Class<MdpServiceFactoryBean> getBeanClass(Element element) {
        return MdpServiceFactoryBean.class;
    }

    @Override
    protected void doParseSpecial(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
        AbstractBeanDefinition beanDefinition = builder.getRawBeanDefinition();
        beanDefinition.setBeanClass(MdpServiceFactoryBean.class);
        String containerType = element.getAttribute(CONTAINER_TYPE_ATTRIBUTE);
        // Empty or default selects DefaultMessageListenerContainer and simple selects
        // SimpleMessageListenerContainer; other values are reported as errors.
        if ("".equals(containerType) || "default".equals(containerType)) {
            builder.addPropertyValue("containerClass", DefaultMessageListenerContainer.class);
        } else if ("simple".equals(containerType)) {
            builder.addPropertyValue("containerClass", SimpleMessageListenerContainer.class);
        } else {
            parserContext.getReaderContext().error(
                    "Invalid 'container-type' attribute: only \"default\" and \"simple\" supported.", element);
        }

        String serverName = element.getAttribute(SERVER_ATTRIBUTE);
        if (!"".equals(serverName)) {
            builder.addPropertyValue("server", serverName);
        }

        String selector = element.getAttribute(SELECTOR_ATTRIBUTE);
        if (!"".equals(selector)) {
            builder.addPropertyValue("selector", selector);
        }

        // Stays null when there is neither a ref attribute nor a nested child, in which case
        // target is set to null.
        Object target = null;
        if (element.hasAttribute(REF_ATTRIBUTE)) {
            target = new RuntimeBeanReference(element.getAttribute(REF_ATTRIBUTE));
        }

        // 对于 description 和 bean 解析
        NodeList nl = element.getChildNodes();
        // Each non-description child element is parsed as a target and replaces the previous one,
        // so with several children the last one wins.
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node instanceof Element) {
                Element subElement = (Element) node;
                String name = subElement.getLocalName();
                if ("description".equals(name)) {
                    builder.getRawBeanDefinition().setDescription(subElement.getTextContent());
                } else {
                    target = parseBeanReference(element, subElement, parserContext, builder);
                }
            }
        }
        // A ref attribute or a nested <ref bean="x"/> yields a RuntimeBeanReference, so only the
        // name x is stored; a nested <bean> yields a parsed definition that is stored as target.
        if (target instanceof RuntimeBeanReference) {
            builder.addPropertyValue("targetBeanName", ((RuntimeBeanReference) target).getBeanName());
        } else {
            builder.addPropertyValue("target", target);
        }
    }

    private Object parseBeanReference(Element parent, Element element, ParserContext parserContext,
            BeanDefinitionBuilder builder) {
        // Combining ref with a nested child is reported as an error before the child is parsed.
        if (parent.hasAttribute(REF_ATTRIBUTE)) {
            parserContext.getReaderContext().error(
                    "nested bean definition/reference cannot be used when attribute 'ref' is specified", parent);
        }
        // Parses the child as a property value of this service's bean definition, through the
        // Spring parser delegate.
        return parsePropertySubElement(parserContext, element, builder.getBeanDefinition());
    }

    private Object parsePropertySubElement(ParserContext context, Element beanDef, BeanDefinition beanDefinition) {
        return context.getDelegate().parsePropertySubElement(beanDef, beanDefinition);
    }

}
