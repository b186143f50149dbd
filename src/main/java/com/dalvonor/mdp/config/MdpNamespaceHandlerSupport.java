package com.dalvonor.mdp.config;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * The namespace handler for the Mdp implementation of the <code>NamespaceHandler</code> interface.
 */
public class MdpNamespaceHandlerSupport extends NamespaceHandlerSupport {

    /**
     * The element local names "service" and "reference" in this namespace are sent to these
     * parsers.
     */
    public void init() {
        registerBeanDefinitionParser("service", new MdpServiceBeanDefinationParser());
        registerBeanDefinitionParser("reference", new MdpReferenceBeanDefinationParser());
    }
}
