/*
 * Builds the client-side proxy for a remote MDP service interface. Once Spring has set the
 * properties and the bean class loader, afterPropertiesSet copies the settings into a new
 * MdpInvokerClientInterceptor. It then wraps the interface in an AOP proxy that runs any loaded
 * reference advices before that interceptor. getObject hands out that single proxy, and destroy
 * unloads the reference advices.
 */
package com.dalvonor.mdp.reference;

import com.dalvonor.mdp.advice.AdviceLoader;
import com.dalvonor.mdp.annotation.MdpMethod;
import com.dalvonor.mdp.annotation.parser.MdpMethodParser;
import com.dalvonor.mdp.annotation.parser.MdpServiceConfig;
import com.dalvonor.mdp.json.JsonMessageConverter;

import java.util.Iterator;
import java.util.List;

import javax.jms.ConnectionFactory;

import org.aopalliance.aop.Advice;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * MDP服务引用工厂bean
 * 
 */
public class MdpReferenceFactoryBean implements FactoryBean, InitializingBean, BeanClassLoaderAware, DisposableBean {
	private ClassLoader classLoader;
	/**
	 * Built once in afterPropertiesSet and returned by getObject, so it is null until
	 * initialisation has run.
	 */
	private Object proxy;

	private Class<?> interfaze;
	private String[] destinations;

	private boolean pubSubDomain = false;

	/**
	 * Kept as a string and passed on to the interceptor unchanged, together with the other
	 * connection settings.
	 */
	private String concurrency = "1";
	private boolean transacted = false;
	private long timeout = MdpMethod.DEFAULT_TIMEOUT;

	private String source;

	private ConnectionFactory connectionFactory;
	private MdpInvokerClientInterceptor interceptor;

	/**
	 * Returns the same proxy on every call, which matches isSingleton returning true.
	 */
	public Object getObject() throws Exception {
		return proxy;
	}

	public Class<?> getObjectType() {
		return this.interfaze;
	}

	public boolean isSingleton() {
		return true;
	}

	/**
	 * Property values are copied into the interceptor here, so a setter called after this point
	 * has no effect on the proxy.
	 */
	public void afterPropertiesSet() throws Exception {
		initMdpInvokerClientInterceptor();

		ProxyFactory proxyFactory = new ProxyFactory();
		proxyFactory.addInterface(this.getInterfaze());

		// Advices are added in list order, so the first loaded advice is the outermost one around
		// each call.
		List<Advice> referenceAdvices = AdviceLoader.loadReferenceAdvices();
		for (Iterator<Advice> iterator = referenceAdvices.iterator(); iterator.hasNext();) {
			Advice advice = iterator.next();
			proxyFactory.addAdvice(advice);
		}

		// Added last, so it sits innermost and receives each call only after every reference
		// advice has run.
		proxyFactory.addAdvice(interceptor);
		// Uses the class loader passed to setBeanClassLoader; if that was never called, the field
		// is still null.
		proxy = proxyFactory.getProxy(classLoader);

	}

	public void setBeanClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public void destroy() throws Exception {
		AdviceLoader.unloadReferenceAdvices();
	}

	/**
	 * Builds a fresh interceptor on each call, and each one gets its own new JsonMessageConverter.
	 */
	private void initMdpInvokerClientInterceptor() {
		interceptor = new MdpInvokerClientInterceptor();
		interceptor.setConnectionFactory(connectionFactory);
		interceptor.setDestinations(destinations);
		interceptor.setPubSubDomain(pubSubDomain);
		interceptor.setConcurrency(concurrency);
		interceptor.setTimeout(timeout);
		interceptor.setSource(source);
		interceptor.setTransacted(transacted);

		//解析配置中的interface
		MdpServiceConfig mdpServiceConfig = MdpMethodParser.parseMdpInterface(this.interfaze);
		// The parsed per-method configuration is handed to the interceptor as it is.
		interceptor.setMdpServiceConfig(mdpServiceConfig);
		interceptor.setMessageConverter(new JsonMessageConverter());
	}

	public Class<?> getInterfaze() {
		return interfaze;
	}

	public void setInterfaze(Class<?> interfaze) {
		this.interfaze = interfaze;
	}

	public String[] getDestinations() {
		return destinations;
	}

	public void setDestinations(String[] destinations) {
		this.destinations = destinations;
	}

	public boolean isPubSubDomain() {
		return pubSubDomain;
	}

	public void setPubSubDomain(boolean pubSubDomain) {
		this.pubSubDomain = pubSubDomain;
	}

	public String getConcurrency() {
		return concurrency;
	}

	public void setConcurrency(String concurrency) {
		this.concurrency = concurrency;
	}

	public boolean isTransacted() {
		return transacted;
	}

	public void setTransacted(boolean transacted) {
		this.transacted = transacted;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
	
	public String getSource() {
		return source;
	}
	
	public void setSource(String source) {
		this.source = source;
	}

	public ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}
}
