/*
 * Turns a client reference XML element into a bean definition for MdpReferenceFactoryBean, copying
 * its optional timeout and source attributes into the definition's property values.
 */
package com.dalvonor.mdp.config;

import com.dalvonor.mdp.reference.MdpReferenceFactoryBean;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * mdp client端定义解析器.
 *
 */
public class MdpReferenceBeanDefinationParser extends AbstractMdpBeanDefinationParser {

    private static final String TIMEOUT_ATTRIBUTE = "timeout";
    private static final String SOURCE_ATTRIBUTE = "source";

    @Override
    protected Class<MdpReferenceFactoryBean> getBeanClass(Element element) {
        return MdpReferenceFactoryBean.class;
    }

    @Override
    protected void doParseSpecial(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
        String timeout = element.getAttribute(TIMEOUT_ATTRIBUTE);
        // DOM getAttribute returns an empty string for an absent attribute, so an empty value
        // means unset and no property is added.
        if (!"".equals(timeout)) {
            builder.addPropertyValue(TIMEOUT_ATTRIBUTE, timeout);
        }

        String source = element.getAttribute(SOURCE_ATTRIBUTE);
        if (!"".equals(source)) {
            builder.addPropertyValue(SOURCE_ATTRIBUTE, source);
        }
    }

}
