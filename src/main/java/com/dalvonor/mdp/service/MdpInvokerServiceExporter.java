/*
 * Receives JMS request messages for an exported service interface and calls the service through a
 * traced proxy. For each message, onMessage sets a thread-bound MdpContext and converts the
 * message into a RemoteInvocation. It then finds the method's MdpMethodConfig through a cache
 * keyed by method signature and branches on that config. Synchronous calls produce a reply sent to
 * the request's reply-to destination; callback calls first get a proxied MdpCallback argument;
 * asynchronous calls just invoke. afterPropertiesSet must run after the service and service
 * interface are set, because it parses the interface and builds the proxy.
 */
package com.dalvonor.mdp.service;

import com.dalvonor.mdp.annotation.parser.MdpMethodConfig;
import com.dalvonor.mdp.annotation.parser.MdpMethodParser;
import com.dalvonor.mdp.annotation.parser.MdpServiceConfig;
import com.dalvonor.mdp.callback.MdpCallback;
import com.dalvonor.mdp.callback.MdpCallbackInterceptor;
import com.dalvonor.mdp.exception.MdpMessages;
import com.dalvonor.mdp.json.MdpInvocationResult;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jms.listener.SessionAwareMessageListener;
import org.springframework.jms.support.JmsUtils;
import org.springframework.jms.support.converter.MessageConverter;
import org.springframework.jms.support.converter.SimpleMessageConverter;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationBasedExporter;
import org.springframework.remoting.support.RemoteInvocationResult;
import org.springframework.remoting.support.RemoteInvocationTraceInterceptor;
import org.springframework.util.ClassUtils;

/**
 * 消息服务提供监听器，负责接收客户端请求消息，并返回调用结果
 * 
 */
public class MdpInvokerServiceExporter extends RemoteInvocationBasedExporter
		implements SessionAwareMessageListener, InitializingBean {
	/**
	 * Reply time-to-live used when the method config gives no positive ttl: 10 * 60 * 1000 =
	 * 600000 ms.
	 */
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * 默认调用结果消息响应时间（10分钟）
	 */
	private static final long DEFAULT_RESPONSE_TTL = 10 * 60 * 1000;

	private String serverName;

	/**
	 * Used both to read requests and to write replies; setMessageConverter replaces null with a
	 * SimpleMessageConverter.
	 */
	private MessageConverter messageConverter = new SimpleMessageConverter();

	private boolean ignoreInvalidRequests = true;

	/**
	 * Built by afterPropertiesSet; every invocation goes through this proxy rather than straight
	 * to the service.
	 */
	private Object proxy;

	private MdpServiceConfig mdpServiceConfig;

	/**
	 * Maps a signature key to the interface method, so reflection lookup happens once per distinct
	 * signature.
	 */
	private final Map<String, Method> methodCache = new ConcurrentHashMap<String, Method>();

	public void onMessage(Message requestMessage, Session session) throws JMSException {
		// The context is cleared in the finally block, so a pooled listener thread does not carry
		// it into the next message.
		MdpContext context = new MdpContext(getServerName(), requestMessage);
		MdpContextHolder.setCurrentContext(context);
		try {
			RemoteInvocation invocation = readRemoteInvocation(requestMessage);
			if (invocation != null) {
				MdpMethodConfig mdpMethodConfig = getMethodConfig(invocation);
				// A null config means the method was not found on the service interface, and the
				// message is treated as invalid.
				if (mdpMethodConfig != null) {
					logger.info("invoking mdp service [{}]", mdpMethodConfig.getSource());

					if (mdpMethodConfig.isSync()) {
						//同步调用
						RemoteInvocationResult result = invokeAndCreateResult(invocation, proxy);
						// Stays null when invokeAndCreateResult returned nothing, and is then sent
						// as the reply content.
						MdpInvocationResult mdpResult = null;
						if (result != null) {
							mdpResult = new MdpInvocationResult(result.getValue(), result.getException());
							processGenericReturnType(invocation, mdpResult);
						}
						writeRemoteInvocationResult(requestMessage, session, invocation, mdpResult);
					} else if (mdpMethodConfig.isCallback()) {
						//回调方法
						//屏蔽返回信息
						proxyMdpCallback(requestMessage, session, invocation);
						//调用proxy方法，内部会实例化MdpCallback;
						invokeAndCreateResult(invocation, proxy);
					} else {
						//异步请求
						invokeAndCreateResult(invocation, proxy);
					}
				} else {
					// With ignoreInvalidRequests true this only logs a warning; otherwise the
					// MessageFormatException escapes onMessage to the container.
					onInvalidRequest(requestMessage);
				}
			} else {
				onInvalidRequest(requestMessage);
			}
		} finally {
			MdpContextHolder.resetContext();
		}
	}

	public void setMessageConverter(MessageConverter messageConverter) {
		this.messageConverter = (messageConverter != null ? messageConverter : new SimpleMessageConverter());
	}

	public void setIgnoreInvalidRequests(boolean ignoreInvalidRequests) {
		this.ignoreInvalidRequests = ignoreInvalidRequests;
	}

	public void afterPropertiesSet() {
		//解析service接口Mdp配置
		mdpServiceConfig = MdpMethodParser.parseMdpInterface(this.getServiceInterface());
		proxy = getProxyForService();
	}

	/**
	 * 从request消息中得到方法调用封装RemoteInvocaton
	 * @param requestMessage
	 * @return
	 * @throws JMSException
	 */
	protected RemoteInvocation readRemoteInvocation(Message requestMessage) throws JMSException {

		// Any converted content that is not a RemoteInvocation goes to onInvalidRequest, which
		// returns null or throws.
		Object content = this.messageConverter.fromMessage(requestMessage);
		if (content instanceof RemoteInvocation) {
			return (RemoteInvocation) content;
		} else {
			return onInvalidRequest(requestMessage);
		}
	}

	/**
	 * 根据方法调用的返回结果，向发起人发送响应消息
	 * 
	 * @param invocation
	 * @param result
	 * @throws JMSException
	 */
	public void writeRemoteInvocationResult(Message requestMessage, Session session, RemoteInvocation invocation,
			MdpInvocationResult result) throws JMSException {
		processGenericReturnType(invocation, result);
		Message response = createResponseMessage(requestMessage, session, result);
		// Send the response to the reply-to destination of the request.
		MessageProducer producer = session.createProducer(requestMessage.getJMSReplyTo());

		// 优先级设置，以及响应超时时间设置
		MdpMethodConfig mConfig = getMethodConfig(invocation);
		try {
			// Replies are non-persistent and use the method's priority; for example a ttl of 0
			// falls back to 600000 ms.
			producer.send(response, DeliveryMode.NON_PERSISTENT, mConfig.getPriority(),
					mConfig.getTtl() > 0 ? mConfig.getTtl() : DEFAULT_RESPONSE_TTL);

			logger.info("sending response for {}", mConfig.getSource());
		} finally {
			JmsUtils.closeMessageProducer(producer);
		}
	}

	protected Message createResponseMessage(Message request, Session session, MdpInvocationResult result)
			throws JMSException {
		// Create the messageObject that carries the result.
		Message response = this.messageConverter.toMessage(result, session);

		// Transfer correlation ID.
		String correlation = request.getJMSCorrelationID();
		// Copying the request's correlation ID lets the caller match this reply to its request;
		// when there is none, the reply carries none.
		if (correlation != null) {
			response.setJMSCorrelationID(correlation);
		}
		return response;
	}

	/**
	 * 代理callback方法，（服务提供方需要回调给客户端时客户端指定的回调方法）
	 * 
	 * @param requestMessage
	 * @param session
	 * @param invocation
	 */
	private void proxyMdpCallback(Message requestMessage, Session session, RemoteInvocation invocation) {
		Object[] args = invocation.getArguments();
		Class[] paramTypes = invocation.getParameterTypes();
		// Only the first argument whose declared type is exactly MdpCallback is replaced; subtypes
		// are not matched, and the loop stops after one swap.
		for (int i = 0; i < args.length; i++) {
			if (paramTypes[i] == MdpCallback.class) {
				// 动态代理MdpCallback，用于调用客户端指定的回调方法
				// 传入MdpCallback参数
				args[i] = ProxyFactory.getProxy(MdpCallback.class,
						new MdpCallbackInterceptor(requestMessage, session, invocation, this));
				break;
			}
		}
		// Writes the changed array back so that the later invocation sees the proxied callback.
		invocation.setArguments(args);
	}

	/**
	 * 处理泛型返回值类型<br>
	 * 
	 * @param invocation
	 * @param result
	 */
	private void processGenericReturnType(RemoteInvocation invocation, MdpInvocationResult result) {
		Map attributes = invocation.getAttributes();
		if (attributes == null) {
			return;
		}
		// The attribute key "genericReturnType" is read from the invocation; when it is absent the
		// result is left unchanged.
		Type genericReturnType = (Type) attributes.get("genericReturnType");
		if (genericReturnType != null) {
			result.setGenericValueType(genericReturnType);
		}
	}

	/**
	 * 响应错误异常
	 * @param requestMessage
	 * @return
	 * @throws JMSException
	 */
	protected RemoteInvocation onInvalidRequest(Message requestMessage) throws JMSException {

		if (this.ignoreInvalidRequests) {
			logger.warn("Invalid request message will be discarded: " + requestMessage);
			return null;
		} else {
			throw new MessageFormatException("Invalid request message: " + requestMessage);
		}
	}

	/**
	 * 从方法缓存中获取RemoteInvocation 调用方法对应的方法配置{@link MdpMethodConfig}
	 * 
	 * @param invocation
	 * @return {@link MdpMethodConfig}
	 */
	private MdpMethodConfig getMethodConfig(RemoteInvocation invocation) {
		// cache key: method name followed by its parameter type names
		String nameWithParams = invocation.getMethodName() + ClassUtils.classNamesToString(invocation
				.getParameterTypes());
		Method method = methodCache.get(nameWithParams);
		if (method == null) {
			try {
				// NoSuchMethodException or SecurityException is logged, nothing is cached, and
				// null is returned to the caller.
				method = this.getServiceInterface().getMethod(invocation.getMethodName(), invocation.getParameterTypes());
				methodCache.put(nameWithParams, method);
			} catch (Exception e) {
				logger.error(MdpMessages.getMessage("01020004", invocation), e);
			}
		}
		if (method != null) {
			return mdpServiceConfig.get(method);
		}
		return null;
	}

	/**
	 * get Service proxy,
	 * 
	 * @return
	 */
	protected Object getProxyForService() {
		// Both checks come from Spring's exporter base class and throw IllegalArgumentException
		// when the service or interface is missing or does not match.
		this.checkService();
		this.checkServiceInterface();
		ProxyFactory proxyFactory = new ProxyFactory();
		proxyFactory.addInterface(this.getServiceInterface());
		// The trace interceptor wraps each call so the service invocation is logged under the
		// exporter name.
		proxyFactory.addAdvice(new RemoteInvocationTraceInterceptor(getExporterName()));
		proxyFactory.setTarget(this.getService());
		return proxyFactory.getProxy(this.getBeanClassLoader());
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
}
