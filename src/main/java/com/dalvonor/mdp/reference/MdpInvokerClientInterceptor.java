/*
 * Client-side AOP interceptor that turns a proxied method call into a JMS request message and,
 * depending on the method's MdpMethodConfig, either waits for the reply or sends without waiting.
 * Synchronous calls and asynchronous callback calls share one lazily started response channel: a
 * connection, a temporary queue, and consumer sessions whose listener routes each reply to
 * processResponseMessage. Replies find their caller through a numeric correlation ID that keys a
 * ResponseTub in a concurrent map. Requests also carry properties taken from annotated arguments,
 * method annotations, and the client host, IP and source.
 */
package com.dalvonor.mdp.reference;

import com.dalvonor.mdp.annotation.MessageProperty;
import com.dalvonor.mdp.annotation.parser.MdpMethodConfig;
import com.dalvonor.mdp.annotation.parser.MdpServiceConfig;
import com.dalvonor.mdp.callback.DefaultMdpCallback;
import com.dalvonor.mdp.callback.MdpCallback;
import com.dalvonor.mdp.constants.MessagePropertiesConstants;
import com.dalvonor.mdp.exception.MdpException;
import com.dalvonor.mdp.exception.MdpMessages;
import com.dalvonor.mdp.json.MdpInvocationResult;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageFormatException;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.jms.connection.ConnectionFactoryUtils;
import org.springframework.jms.connection.JmsResourceHolder;
import org.springframework.jms.remoting.JmsInvokerClientInterceptor;
import org.springframework.jms.support.JmsUtils;
import org.springframework.jms.support.converter.MessageConversionException;
import org.springframework.jms.support.converter.MessageConverter;
import org.springframework.jms.support.destination.DestinationResolver;
import org.springframework.jms.support.destination.DynamicDestinationResolver;
import org.springframework.remoting.RemoteAccessException;
import org.springframework.remoting.RemoteInvocationFailureException;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.util.ClassUtils;

public class MdpInvokerClientInterceptor extends JmsInvokerClientInterceptor implements
		MethodInterceptor, ExceptionListener {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final DestinationResolver destinationResolver = new DynamicDestinationResolver();

	/**
	 * Destination names, trimmed before they are resolved; synchronous calls and callback calls
	 * refuse more than one.
	 */
	private String[] destinations;

	private boolean pubSubDomain;

	/**
	 * Number of response consumers, parsed with Integer.parseInt when the response channel starts,
	 * so it must hold a decimal integer.
	 */
	private String concurrency;

	private boolean transacted = false;

	private String source;

	/**
	 * When above zero, this overrides the per-method timeout, in milliseconds.
	 */
	private long timeout;

	private MessageConverter messageConverter = null;

	/**
	 * Shared response-channel connection; non-null means the channel is started, and getConnection
	 * then reuses it for sending.
	 */
	private Connection connection = null;

	/**
	 * Temporary queue set as JMSReplyTo on requests that expect a reply; the first consumer
	 * session creates it.
	 */
	private TemporaryQueue responseQueue = null;

	private List<Session> sessions;

	private List<MessageConsumer> consumers;

	/**
	 * Starts at 0; each request that expects a reply takes the next value and sends it as its
	 * decimal string.
	 */
	private final AtomicLong correlationIDGenerator = new AtomicLong(0);

	/**
	 * Pending replies keyed by correlation ID; synchronous entries are removed on reply, timeout
	 * or send failure, while callback entries stay for further replies.
	 */
	private final ConcurrentMap<Long, ResponseTub> responseTubs = new ConcurrentHashMap<Long, ResponseTub>();

	private MdpServiceConfig mdpServiceConfig;

	/**
	 * Cached after the first successful lookup; a failed lookup leaves it null, so the next call
	 * tries again.
	 */
	private String hostName;

	private String hostIP;

	@Override
	public Object invoke(MethodInvocation methodInvocation) throws Throwable {
		// toString on the proxy is answered locally, without any JMS traffic.
		if (AopUtils.isToStringMethod(methodInvocation.getMethod())) {
			return "JMS invoker proxy for destination ["
					+ StringUtils.join(this.destinations) + "]";
		}

		logger.info("invoking mdp service [{}]", methodInvocation.getMethod());

		RemoteInvocation invocation = createRemoteInvocation(methodInvocation);
		// The per-method config decides sync or async, timeout, ttl, priority and the message
		// properties.
		MdpMethodConfig methodConfig = mdpServiceConfig.get(methodInvocation
				.getMethod());

		MdpInvocationResult result = null;
		try {
			result = executeRequest(invocation, methodConfig);
		} catch (MdpException ex) {
			throw new RemoteAccessException("falied to access mdp service ["
					+ methodInvocation.getMethod() + "]", ex);
		}

		// recreate either returns the reply value or throws; when the result records an invocation
		// target exception the thrown exception passes through unchanged, and anything else is
		// wrapped as RemoteInvocationFailureException.
		try {
			return recreateMdpInvocationResult(result);
		} catch (Throwable ex) {
			if (result.hasInvocationTargetException()) {
				throw ex;
			} else {
				throw new RemoteInvocationFailureException(
						"Error when invoking mdp service ["
								+ methodInvocation.getMethod() + "]", ex);
			}
		}
	}

	protected MdpInvocationResult executeRequest(RemoteInvocation invocation,
			MdpMethodConfig methodConfig) throws MdpException {
		boolean sync = methodConfig.isSync();
		if (sync) {
			return syncRequest(invocation, methodConfig);
		} else {
			return asyncRequest(invocation, methodConfig);
		}
	}

	private MdpInvocationResult syncRequest(RemoteInvocation invocation,
			MdpMethodConfig methodConfig) throws MdpException {
		// Starts the response channel before sending, because the reply needs responseQueue and
		// its listeners.
		initIfNecessary();
		// 同步方法不支持多destination
		if (destinations.length > 1) {
			throw new MdpException("01020030",
					invocation.getMethodName(),
					ClassUtils.classNamesToString(invocation.getParameterTypes()));
		}

		// Example: with this.timeout at 0 and a method timeout of 3000, the thread waits up to
		// 3000 ms for the reply.
		long timeout = this.timeout > 0 ? this.timeout : methodConfig
				.getTimeout();
		long ttl = methodConfig.getTtl();
		int priority = methodConfig.getPriority();
		// Synchronous requests are sent non-persistent; asyncRequest sends persistent ones.
		int deliveryMode = DeliveryMode.NON_PERSISTENT;
		Session session = null;
		MessageProducer producer = null;
		ResponseTub respTub = null;
		Long correlationID = null;

		Lock lock = null;
		Condition condition = null;
		try {
			// The session and producer live only for this send and are closed in finally.
			session = getConnection().createSession(false,
					Session.AUTO_ACKNOWLEDGE);

			Message message = createRequestMessage(session, invocation,
					methodConfig);
			// Example: the first call gets ID 0 and sends correlation ID "0"; the reply must carry
			// the same string for processResponseMessage to find the tub.
			correlationID = correlationIDGenerator.getAndIncrement();
			message.setJMSCorrelationID(Long.toString(correlationID));

			message.setJMSReplyTo(responseQueue);

			Destination destination = resolveDestination(session,
					destinations[0].trim());

			// The tub is registered before the send so that an immediate reply already finds it;
			// each call gets its own lock and condition.
			respTub = new ResponseTub();
			lock = new ReentrantLock();
			condition = lock.newCondition();
			respTub.syncLock = lock;
			respTub.syncCondition = condition;
			responseTubs.put(correlationID, respTub);

			producer = session.createProducer(destination);

			producer.send(message, deliveryMode, priority, ttl);
		} catch (JMSException e) {
			// A failed send removes the tub so that no stale entry stays in the map.
			if (correlationID != null) {
				responseTubs.remove(correlationID);
			}
			throw new MdpException("01020055", e,
					invocation.getMethodName(),
					ClassUtils.classNamesToString(invocation.getParameterTypes()));
		} finally {
			JmsUtils.closeMessageProducer(producer);
			JmsUtils.closeSession(session);
		}

		if (respTub != null) {
			lock.lock();
			try {
				// The result is checked under the lock before waiting, because the listener may
				// already have stored it and signalled before this thread took the lock; without
				// the check that signal is lost and the call waits out the full timeout.
				if (respTub.result == null) {
					try {
						condition.await(timeout, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						logger.error("synchronized invocation thread is interrupted.", e);
						Thread.currentThread().interrupt();
					}
				}
				// A result still null here means a timeout or an interrupt; removing the tub makes
				// a late reply only log a warning.
				if (respTub.result == null) {
					// remove respTub anyway
					responseTubs.remove(correlationID);
					throw new MdpException("01020050", invocation);
				}
			} finally {
				lock.unlock();
			}
			logger.info("response for [{}]", invocation.getMethodName());
		}

		return respTub.result;
	}

	private MdpInvocationResult asyncRequest(RemoteInvocation invocation,
			MdpMethodConfig methodConfig) throws MdpException {
		long ttl = methodConfig.getTtl();
		int priority = methodConfig.getPriority();
		int deliveryMode = DeliveryMode.PERSISTENT;

		boolean callback = methodConfig.isCallback();
		// 异步带回调方法不支持多destination
		if (callback && destinations.length > 1) {
			throw new MdpException("01020065",
					invocation.getMethodName(),
					ClassUtils.classNamesToString(invocation.getParameterTypes()));
		}

		Session sessionToClose = null;
		Connection connectionToClose = null;
		MessageProducer producer = null;
		ResponseTub respTub = null;
		Long correlationID = null;
		MdpCallback targetCallback = null;

		try {
			// Uses a session bound to the current transaction when ConnectionFactoryUtils finds
			// one; otherwise it returns null and a session is made below.
			Session sessionToUse = ConnectionFactoryUtils.doGetTransactionalSession(
					getConnectionFactory(), new JmsTemplateResourceFactory(
							transacted), false);

			if (sessionToUse == null) {
				// a connection made for this call only, not the response channel's, is closed after it
				Connection connectionToUse = getConnection();
				connectionToClose = (connectionToUse != connection ? connectionToUse : null);
				sessionToClose = connectionToUse.createSession(
						this.transacted, this.transacted ? Session.SESSION_TRANSACTED
								: Session.AUTO_ACKNOWLEDGE);
				sessionToUse = sessionToClose;
			}

			// The caller's callback argument is swapped for a placeholder before any message is
			// built, so the placeholder is what gets serialized and the real callback stays local.
			targetCallback = replaceCallback(invocation, callback);

			for (int i = 0; i < destinations.length; i++) {
				try {
					Destination destination = resolveDestination(sessionToUse,
							destinations[i].trim());

					Message message = createRequestMessage(sessionToUse,
							invocation, methodConfig);
					// Only callback requests get a correlation ID and reply queue; sends without a
					// callback set neither and need no response channel.
					if (callback) {
						initIfNecessary();
						correlationID = correlationIDGenerator.getAndIncrement();
						message.setJMSCorrelationID(Long.toString(correlationID));
						message.setJMSReplyTo(responseQueue);
					}

					// stored before the send, so a quick first reply finds it
					if (targetCallback != null) {
						respTub = new ResponseTub();
						respTub.callback = targetCallback;
						responseTubs.put(correlationID, respTub);
					}

					producer = sessionToUse.createProducer(destination);

					producer.send(message, deliveryMode, priority, ttl);
				} finally {
					// The producer is closed after each destination, and the next destination gets
					// a new one.
					JmsUtils.closeMessageProducer(producer);
				}
			}

			// Commits only a session this method must commit itself; a session joined to an outer
			// transaction is left to that transaction.
			if (sessionToUse.getTransacted() && isSessionLocallyTransacted(sessionToUse, transacted)) {
				// Locally transacted session -> commit.
				JmsUtils.commitIfNecessary(sessionToUse);
			}

			// Returns at once with an empty result; callback replies are handled later by
			// processResponseMessage.
			return new MdpInvocationResult(null);
		} catch (JMSException e) {
			throw new MdpException("01020070", invocation
					.getMethodName(), ClassUtils
					.classNamesToString(invocation.getParameterTypes()));
		} finally {
			JmsUtils.closeSession(sessionToClose);
			JmsUtils.closeConnection(connectionToClose);
		}
	}

	/**
	 * Returns the first MdpCallback among the arguments and replaces it in the array with
	 * DefaultMdpCallback.INSTANCE, or returns null when callbacks are off or none is found.
	 * Example: arguments [order, cb] become [order, INSTANCE] and cb is returned.
	 */
	private MdpCallback replaceCallback(RemoteInvocation invocation,
			boolean callback) {
		MdpCallback targetCallback = null;
		if (callback) {
			Object[] arguments = invocation.getArguments();
			if (arguments != null) {
				for (int i = 0; i < arguments.length; i++) {
					if (arguments[i] instanceof MdpCallback) {
						targetCallback = (MdpCallback) arguments[i];
						arguments[i] = DefaultMdpCallback.INSTANCE;
						break;
					}
				}
			}
			// 更改反序列化内容
			invocation.setArguments(arguments);
		}
		return targetCallback;
	}

	/**
	 * Runs on a response-channel listener thread for each reply; an MdpException thrown here is
	 * only logged by that listener.
	 */
	protected void processResponseMessage(Message message) throws MdpException {
		try {
			String correlationID = message.getJMSCorrelationID();
			// A reply without a correlation ID cannot be matched and goes to onInvalidResponse.
			if (correlationID == null) {
				onInvalidResponse(message);
				return;
			}

			// 回调方式可能有多次回复, 保留其ResponseTub
			ResponseTub respTub = responseTubs.get(Long.valueOf(correlationID));
			if (respTub != null) {
				if (respTub.callback != null) {
					// 回调方式
					try {
						// Any failure while decoding or inside the callback is wrapped as an
						// MdpException.
						MdpInvocationResult result = extractMdpInvocationResult(message);
						Object response = result.recreate();
						logger.info("invoke callback: {}", respTub.callback
								.getClass().getName());
						respTub.callback.invoke(response);
					} catch (Throwable e) {
						throw new MdpException("01020080", e, message);
					}
				} else {
					// 同步方式
					responseTubs.remove(Long.valueOf(correlationID));
					MdpInvocationResult result = null;
					try {
						// A decode failure is stored as the result instead of thrown, so the
						// waiting caller still wakes and receives the failure from recreate.
						result = extractMdpInvocationResult(message);
					} catch (Exception e1) {
						// 不抛出异常，通过result表示异常
						result = new MdpInvocationResult(e1);
						logger.error(MdpMessages.getMessage("01020020", message), e1);
					}

					// Stores the result and signals under the caller's lock, pairing with the null
					// check before await in syncRequest.
					respTub.syncLock.lock();
					try {
						respTub.result = result;
						respTub.syncCondition.signal();
					} finally {
						respTub.syncLock.unlock();
					}
				}
			} else {
				// No tub means the ID was never registered here or was already removed, for
				// example after a synchronous timeout.
				logger.warn("Invalid response message correlationID:{}",
						correlationID);
			}
		} catch (JMSException e) {
			throw new MdpException("01020040", e);
		}
	}

	/**
	 * Adds the method's generic parameter and return types under the attribute keys that
	 * RemoteInvocationDeserializer reads, so arguments such as List<Long> can be rebuilt with
	 * their element types.
	 */
	@Override
	protected RemoteInvocation createRemoteInvocation(
			MethodInvocation methodInvocation) {
		RemoteInvocation remoteInvocation = super
				.createRemoteInvocation(methodInvocation);

		Method method = methodInvocation.getMethod();
		Type[] genericParameterTypes = method.getGenericParameterTypes();
		Type genericReturnType = method.getGenericReturnType();

		Map attributes = new HashMap();
		attributes.put("genericParameterTypes", genericParameterTypes);
		attributes.put("genericReturnType", genericReturnType);

		remoteInvocation.setAttributes(attributes);
		return remoteInvocation;
	}

	/**
	 * True only when transacted is set and the session is not part of a transaction managed
	 * through the connection factory.
	 */
	protected boolean isSessionLocallyTransacted(Session session, boolean transacted) {
		return (transacted && !ConnectionFactoryUtils.isSessionTransactional(session,
				getConnectionFactory()));
	}

	/**
	 * Builds the message with the inherited converter, then adds the message properties.
	 */
	private Message createRequestMessage(Session session,
			RemoteInvocation invocation, MdpMethodConfig methodConfig)
			throws MessageConversionException, JMSException {
		Message message = super.createRequestMessage(session, invocation);

		processMessageProperty(message, invocation, methodConfig);
		return message;
	}

	public void afterPropertiesSet() {

	}

	/**
	 * Example: concurrency "3" yields one started connection with three sessions, each with a
	 * consumer on the same temporary queue, which the first session creates. This interceptor is
	 * the connection's exception listener, so a failing connection tears the channel down and the
	 * next call that expects a reply rebuilds it.
	 */
	private void initResponseChannel() throws MdpException {
		int concurrentConsumers = Integer.parseInt(concurrency);
		sessions = new ArrayList<Session>(concurrentConsumers);
		consumers = new ArrayList<MessageConsumer>(concurrentConsumers);
		try {
			connection = getConnectionFactory().createConnection();
			connection.setExceptionListener(this);
			connection.start();
			for (int i = 0; i < concurrentConsumers; i++) {
				Session session = connection.createSession(false,
						Session.AUTO_ACKNOWLEDGE);
				sessions.add(session);
				if (responseQueue == null) {
					responseQueue = session.createTemporaryQueue();
				}

				MessageConsumer consumer = session.createConsumer(responseQueue);
				consumer.setMessageListener(new MessageListener() {
					public void onMessage(Message message) {
						try {
							processResponseMessage(message);
						} catch (MdpException e) {
							logger.error(MdpMessages.getMessage("01020040",
											message), e);
						}
					}
				});
				consumers.add(consumer);
			}
		} catch (Throwable e) {
			freeJmsResourceIfError();
			logger.error(MdpMessages.getMessage("01020035"), e);
			throw new MdpException("01020035");
		}
	}

	/**
	 * Closes consumers, then sessions, then the connection, stopping it before closing, and nulls
	 * each field so that initIfNecessary treats the channel as down.
	 */
	private void freeJmsResourceIfError() {
		for (MessageConsumer consumer : consumers) {
			JmsUtils.closeMessageConsumer(consumer);
		}
		consumers = null;
		responseQueue = null;

		for (Session session : sessions) {
			JmsUtils.closeSession(session);
		}
		sessions = null;

		JmsUtils.closeConnection(connection, true);
		connection = null;
	}

	/**
	 * The method is synchronized, so concurrent callers start the channel at most once until
	 * freeJmsResourceIfError clears connection.
	 */
	private synchronized void initIfNecessary() throws MdpException {
		if (connection != null) {
			return;
		}

		synchronized (this) {
			if (connection != null) {
				return;
			}

			initResponseChannel();
		}
	}

	/**
	 * Falls back to a fresh connection from the factory while the response channel is not started;
	 * asyncRequest closes such a connection after use.
	 */
	private Connection getConnection() throws JMSException {
		return connection != null ? connection : getConnectionFactory()
				.createConnection();
	}

	/**
	 * Called by the JMS provider when the response connection fails; the resources are dropped so
	 * the channel can be rebuilt.
	 */
	public void onException(JMSException exception) {
		logger.error("Error on JMS connection", exception);
		freeJmsResourceIfError();
	}

	private Destination resolveDestination(Session session, String destination)
			throws JMSException {
		return destinationResolver.resolveDestinationName(session,
				destination, pubSubDomain);
	}

	/**
	 * Parameter annotation lists are walked in step with the arguments by position, so list k
	 * applies to argument k. Example: a MessageProperty with name orderId and jxpath id on an
	 * order argument sets property orderId to the order's id bean property.
	 */
	private void processMessageProperty(Message message, RemoteInvocation invocation,
			MdpMethodConfig methodConfig) throws JMSException {
		Object args[] = invocation.getArguments();
		List<List<MessageProperty>> paramAnnotations = methodConfig.getParamAnnotations();
		if (paramAnnotations != null && paramAnnotations.size() > 0) {
			int argIndex = 0;
			for (List<MessageProperty> msgProps : paramAnnotations) {
				Object arg = args[argIndex];
				if (msgProps != null && msgProps.size() > 0) {
					for (MessageProperty msgProp : msgProps) {
						// 1: 设置属性值为null
						if (arg == null) {
							message.setObjectProperty(msgProp.name(), null);
							continue;
						}
						// 2: 设置当前参数为属性值
						if (StringUtils.isEmpty(msgProp.jxpath())) {
							message.setObjectProperty(msgProp.name(), arg);
							continue;
						}
						// 3:利用apache commons jxpath获取属性值
						// 参数为javabean，获取某个javabean成员变量的值或者方法的返回值作为属性值
						JXPathContext jxpathContext = JXPathContext.newContext(arg);
						// Lenient mode returns null for a path that does not exist instead of
						// throwing.
						jxpathContext.setLenient(true);
						message.setObjectProperty(msgProp.name(), jxpathContext
								.getValue(msgProp.jxpath()));
					}
				}
				argIndex++;
			}
		}

		// method level annotations
		List<MessageProperty> methodAnnos = methodConfig.getMethodAnnotations();
		// Method-level properties use the annotation's fixed value and are set after the parameter
		// properties, so they win on equal names.
		if (methodAnnos != null && methodAnnos.size() > 0) {
			for (MessageProperty msgProp : methodAnnos) {
				message.setObjectProperty(msgProp.name(), msgProp.value());
			}
		}

		// Client host, IP and source are set last and override any property of the same name set
		// above.
		message.setStringProperty(MessagePropertiesConstants.MSG_PROPERTY_CLIENT_HOST, getHostName());
		message.setStringProperty(MessagePropertiesConstants.MSG_PROPERTY_CLIENT_IP, getHostIP());
		message.setStringProperty(MessagePropertiesConstants.MSG_PROPERTY_SOURCE, getSource());
	}

	public void setDestinations(String[] destinations) {
		this.destinations = destinations;
	}

	public void setPubSubDomain(boolean pubSubDomain) {
		this.pubSubDomain = pubSubDomain;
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

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public void setMdpServiceConfig(MdpServiceConfig mdpServiceConfig) {
		this.mdpServiceConfig = mdpServiceConfig;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * When unset, the source takes the host name and keeps it; it stays null if that lookup fails.
	 */
	public String getSource() {
		if (source == null) {
			// 设置为本机主机名
			source = getHostName();
		}
		return source;
	}

	private String getHostName() {
		if (hostName == null) {
			try {
				hostName = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				logger.error("Error when geting Mdp client host name", e);
			}
		}
		return hostName;
	}

	private String getHostIP() {
		if (hostIP == null) {
			try {
				hostIP = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				logger.error("Error when geting Mdp client host ip", e);
			}
		}
		return hostIP;
	}

	/**
	 * Keeps its own reference so that extractMdpInvocationResult decodes replies with the same
	 * converter the superclass uses for requests.
	 */
	@Override
	public void setMessageConverter(MessageConverter messageConverter) {
		super.setMessageConverter(messageConverter);
		this.messageConverter = messageConverter;
	}

	public MessageConverter getMessageConverter() {
		return this.messageConverter;
	}

	/**
	 * Only an MdpInvocationResult is accepted; any other decoded content goes to
	 * onInvalidMdpResponse, which throws MessageFormatException.
	 */
	protected MdpInvocationResult extractMdpInvocationResult(Message responseMessage)
			throws JMSException {
		Object content = this.messageConverter.fromMessage(responseMessage);
		if (content instanceof MdpInvocationResult) {
			return (MdpInvocationResult) content;
		}
		return onInvalidMdpResponse(responseMessage);
	}

	protected Object recreateMdpInvocationResult(MdpInvocationResult result)
			throws Throwable {
		return result.recreate();
	}

	protected MdpInvocationResult onInvalidMdpResponse(Message responseMessage)
			throws JMSException {

		// 将非MdpInvocationResult的response message视为无效的response message
		throw new MessageFormatException("Invalid response message: "
				+ responseMessage);
	}

	/**
	 * Per-request meeting point: a synchronous call fills syncLock and syncCondition and waits for
	 * result, while a callback call fills only callback, and processResponseMessage tells the two
	 * apart by whether callback is null.
	 */
	private static class ResponseTub {
		Lock syncLock;

		Condition syncCondition;

		MdpInvocationResult result;

		MdpCallback callback;
	}

	/**
	 * Supplies connections and sessions to ConnectionFactoryUtils.doGetTransactionalSession; the
	 * sessions it creates are transacted exactly when the interceptor is.
	 */
	private class JmsTemplateResourceFactory implements ConnectionFactoryUtils.ResourceFactory {

		private final boolean transacted;

		public JmsTemplateResourceFactory(boolean transacted) {
			this.transacted = transacted;
		}

		public Connection getConnection(JmsResourceHolder holder) {
			return holder.getConnection();
		}

		public Session getSession(JmsResourceHolder holder) {
			return holder.getSession();
		}

		public Connection createConnection() throws JMSException {
			return getConnectionFactory().createConnection();
		}

		public Session createSession(Connection con) throws JMSException {
			return con.createSession(this.transacted,
					this.transacted ? Session.SESSION_TRANSACTED
							: Session.AUTO_ACKNOWLEDGE);
		}

		public boolean isSynchedLocalTransactionAllowed() {
			return this.transacted;
		}
	}
}
