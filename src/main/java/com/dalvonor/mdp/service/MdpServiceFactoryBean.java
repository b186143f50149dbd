/*
 * Exposes a service implementation as a JMS listener. afterPropertiesSet builds an instance of the
 * configured listener container class and points it at the first destination, adding the selector
 * if one is given. It resolves the target, by bean name if one is set, and wraps it in any loaded
 * service advices. It then applies the concurrency settings, and a transaction manager when the
 * container is a DefaultMessageListenerContainer. Finally it plugs in an MdpInvokerServiceExporter
 * using JSON conversion and starts the container. The container itself, not the service, is what
 * getObject returns; destroy shuts it down and unloads the service advices.
 */
package com.dalvonor.mdp.service;

import com.dalvonor.mdp.advice.AdviceLoader;
import com.dalvonor.mdp.json.JsonMessageConverter;

import java.util.Iterator;
import java.util.List;

import javax.jms.ConnectionFactory;
import javax.jms.Session;

import org.aopalliance.aop.Advice;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.jms.listener.AbstractMessageListenerContainer;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jms.listener.SimpleMessageListenerContainer;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * MDP服务注册工厂bean
 * 
 */
public class MdpServiceFactoryBean implements FactoryBean, InitializingBean, BeanFactoryAware, BeanClassLoaderAware,
		DisposableBean {

	/**
	 * Used when concurrency is empty: 1 initial consumer and 5 maximum.
	 */
	private static int CONCURRENCY_DEFAULT_INIT = 1;

	private static int CONCURRENCY_DEFAULT_MAX = 5;

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private BeanFactory beanFactory;
	private ClassLoader classLoader;

	private Class<AbstractMessageListenerContainer> containerClass;
	private AbstractMessageListenerContainer container;

	private String server;

	private Class<?> interfaze;
	private String[] destinations;
	private boolean pubSubDomain;
	private String concurrency;
	private boolean transacted = false;
	private String selector;

	private int ttl;

	private Object target;
	private String targetBeanName;

	private ConnectionFactory connectionFactory;

	public Object getObject() throws Exception {

		return container;
	}

	public void afterPropertiesSet() throws Exception {
		// containerClass must have a public no-argument constructor; newInstance reflects on it,
		// so it has to be set before this runs.
		container = containerClass.newInstance();
		container.setConnectionFactory(connectionFactory);
		container.setPubSubDomain(pubSubDomain);
		// Only the first entry is used, so destinations must hold at least one name.
		container.setDestinationName(destinations[0]);

		if (StringUtils.isNotEmpty(selector)) {
			container.setMessageSelector(selector);
		}

		MdpInvokerServiceExporter mdpExporter = new MdpInvokerServiceExporter();

		//解析service目标类，建立service bean和listener的proxy，可以对service进行切面编程，负责日志、监控、验证等功能
		if (StringUtils.isNotEmpty(targetBeanName)) {
			//解析目标bean
			target = beanFactory.getBean(targetBeanName);
		}
		//代理服务接口，提供aop功能
		target = proxyForTarget(interfaze, target);

		// Computed before the container type check, so an unparsable string fails with
		// NumberFormatException even for other container types.
		int[] consumers = parseConcurrency(concurrency);
		// True when containerClass is DefaultMessageListenerContainer or a subclass of it.
		if (DefaultMessageListenerContainer.class.isAssignableFrom(containerClass)) {
			DefaultMessageListenerContainer defaultContainer = (DefaultMessageListenerContainer) container;
			defaultContainer.setConcurrentConsumers(consumers[0]);
			defaultContainer.setMaxConcurrentConsumers(consumers[1]);

			// 只用DefaultMessageListenerContainer提供事务服务
			if (isTransacted()) {
				setTransactionManager(defaultContainer);
			}
		} else if (SimpleMessageListenerContainer.class.isAssignableFrom(containerClass)) {
			// SimpleMessageListenerContainer receives only the initial count; the maximum in
			// consumers[1] is not applied.
			SimpleMessageListenerContainer simpleContainer = (SimpleMessageListenerContainer) container;
			simpleContainer.setConcurrentConsumers(consumers[0]);
		}

		mdpExporter.setService(target);
		// getServer is called after the target may have been proxied, which is why it unwraps AOP
		// proxies when deriving a default name.
		mdpExporter.setServerName(this.getServer());
		mdpExporter.setServiceInterface(interfaze);
		mdpExporter.setBeanClassLoader(classLoader);
		mdpExporter.setMessageConverter(new JsonMessageConverter());
		// Must follow the service and interface setters, since it parses the interface and builds
		// the proxy from them.
		mdpExporter.afterPropertiesSet();

		container.setMessageListener(mdpExporter);
		container.setSessionTransacted(isTransacted());
		// transacted sessions use SESSION_TRANSACTED; otherwise messages are acknowledged automatically
		container.setSessionAcknowledgeMode(isTransacted() ? Session.SESSION_TRANSACTED : Session.AUTO_ACKNOWLEDGE);

		// Initialises the container; it is then started only if it is active but not already
		// running, so a container that started itself is not started twice.
		container.afterPropertiesSet();

		if (!container.isRunning() && container.isActive()) {
			container.start();
		}

		logger.info("exporting mdp service: " + this.interfaze.getCanonicalName());
	}

	private void setTransactionManager(DefaultMessageListenerContainer defaultContainer) {
		// set transaction manager
		ListableBeanFactory appContext = (ListableBeanFactory) beanFactory;
		String[] transManagerNames = appContext.getBeanNamesForType(PlatformTransactionManager.class);
		// Takes the first PlatformTransactionManager bean by name order; if there is none, the
		// container keeps no transaction manager.
		if (transManagerNames != null && transManagerNames.length > 0) {
			PlatformTransactionManager transManager = (PlatformTransactionManager) appContext
					.getBean(transManagerNames[0]);
			defaultContainer.setTransactionManager(transManager);
		}

	}

	/**
	 * 返回服务提供类的代理实例对象，便于扩展
	 * 
	 * @param interfaze
	 * 
	 * @param target
	 * @return
	 */
	private Object proxyForTarget(Class<?> interfaze, Object target) {

		List<Advice> serviceAdvices = AdviceLoader.loadServiceAdvices();
		// With no service advices the raw target is used, with no extra proxy layer.
		if (serviceAdvices.isEmpty()) {
			return target;
		}

		ProxyFactory proxyFactory = new ProxyFactory(target);
		proxyFactory.addInterface(this.getInterfaze());

		// Advices are added in list order around the target, on top of the proxy interface taken
		// from getInterfaze.
		for (Iterator<Advice> iterator = serviceAdvices.iterator(); iterator.hasNext();) {
			Advice advice = iterator.next();
			proxyFactory.addAdvice(advice);
		}
		return proxyFactory.getProxy(classLoader);
	}

	public Class<AbstractMessageListenerContainer> getObjectType() {
		return AbstractMessageListenerContainer.class;
	}

	public boolean isSingleton() {
		return true;
	}

	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}

	public void setBeanClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public void destroy() throws Exception {
		// Null when afterPropertiesSet never ran or failed before creating the container; advices
		// are unloaded in every case.
		if (container != null) {
			container.destroy();
		}
		AdviceLoader.unloadServiceAdvices();
	}

	public Class<AbstractMessageListenerContainer> getContainerClass() {
		return containerClass;
	}

	public void setContainerClass(Class<AbstractMessageListenerContainer> containerClass) {
		this.containerClass = containerClass;
	}

	public String getServer() {
		// Default name: for a target proxied around com.x.FooImpl this yields "com.x.FooImpl", not
		// the proxy class; the value is stored for later calls.
		if (StringUtils.isEmpty(server) && target != null) {
			if (AopUtils.isAopProxy(target)) {
				server = AopUtils.getTargetClass(target).getName();
			} else {
				server = target.getClass().getName();
			}
		}

		return server;
	}

	public void setServer(String server) {
		this.server = server;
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

	public int getTtl() {
		return ttl;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	public ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public String getSelector() {
		return selector;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public boolean isTransacted() {
		return transacted;
	}

	public void setTransacted(boolean transacted) {
		this.transacted = transacted;
	}

	public Object getTarget() {
		return target;
	}

	public void setTarget(Object target) {
		this.target = target;
	}

	public String getTargetBeanName() {
		return targetBeanName;
	}

	public void setTargetBeanName(String targetBeanName) {
		this.targetBeanName = targetBeanName;
	}

	/**
	 * "3-10" gives [3, 10], "4" gives [4, 4], and null or "" gives [1, 5].
	 */
	private int[] parseConcurrency(String concurrency) {
		if (StringUtils.isEmpty(concurrency)) {
			return new int[] { CONCURRENCY_DEFAULT_INIT, CONCURRENCY_DEFAULT_MAX };
		}

		int separatorIndex = concurrency.indexOf('-');
		if (separatorIndex != -1) {
			int[] result = new int[2];
			result[0] = Integer.parseInt(concurrency.substring(0, separatorIndex));
			// Text after the first '-' must itself be an integer, so "1-2-3" throws
			// NumberFormatException.
			result[1] = Integer.parseInt(concurrency.substring(separatorIndex + 1, concurrency.length()));
			return result;
		} else {
			return new int[] { Integer.parseInt(concurrency), Integer.parseInt(concurrency) };
		}
	}

}
