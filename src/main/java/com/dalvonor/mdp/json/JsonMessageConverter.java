/*
 * Converts between objects and JMS text messages whose body is a class name, a colon, then the
 * object as JSON. toMessage writes any object this way, while fromMessage accepts only
 * RemoteInvocation and MdpInvocationResult bodies. Both go through one static Jackson mapper,
 * whose registered deserializers rebuild invocations, generic result types, results and callbacks.
 * Those deserializers read nested values through getMapper and load named classes through
 * forDeclaredName.
 */
package com.dalvonor.mdp.json;

import com.dalvonor.mdp.annotation.parser.MdpMethodParser;
import com.dalvonor.mdp.callback.MdpCallback;
import com.dalvonor.mdp.exception.MdpError;
import com.dalvonor.mdp.exception.MdpException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.module.SimpleModule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.support.converter.MessageConversionException;
import org.springframework.jms.support.converter.MessageConverter;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.util.ClassUtils;

/**
 * 消息从和JMS message转换
 * <p>
 * JSON Message 格式应该为
 * {classname}:{Json Content}
 * </p>
 * 
 */
public class JsonMessageConverter implements MessageConverter {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Shared by every instance and by the deserializers; its features and module are set in the
	 * constructor, so a converter must exist before they rely on it.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	public JsonMessageConverter() {
		// Objects without serializable properties are written as {} instead of failing, and
		// unknown JSON fields are ignored when reading.
		mapper.getSerializationConfig().disable(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS);
		mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
		// 注册Module
		SimpleModule desModule = new SimpleModule("MdpModule", new Version(1, 0, 0, null));
		desModule.addDeserializer(RemoteInvocation.class, new RemoteInvocationDeserializer(RemoteInvocation.class));
		desModule.addDeserializer(ParameterizedTypeImpl.class, new ParameterizedTypeDeserializer(ParameterizedTypeImpl.class));
		desModule.addDeserializer(MdpInvocationResult.class, new MdpInvocationResultDeserializer(MdpInvocationResult.class));
		desModule.addDeserializer(MdpCallback.class, new MdpCallbackDeserializer(MdpCallback.class));
		mapper.registerModule(desModule);
	}

	@Override
	public Object fromMessage(Message msg) throws JMSException, MessageConversionException {
		if (!(msg instanceof TextMessage)) {
			throw new MdpError("01020013", msg);
		}

		String json = ((TextMessage) msg).getText();
		// toMessage writes an empty message for null
		if (json == null) {
			return null;
		}
		logger.debug("received message content:" + json);
		// Example: the body Foo:{"a":"b:c"} splits at the first colon into Foo and {"a":"b:c"}, so
		// colons inside the JSON are kept.
		int clazzIndex = json.indexOf(":");
		String clazzName = json.substring(0, clazzIndex);
		json = json.substring(clazzIndex + 1);
		try {
			// only the two message types that mdp sends are read
			if (!clazzName.equals(RemoteInvocation.class.getName()) && !clazzName.equals(MdpInvocationResult.class.getName())) {
				throw new ClassNotFoundException(clazzName + " is not an mdp message type");
			}
			Class<?> clazz = ClassUtils.forName(clazzName, JsonMessageConverter.class.getClassLoader());
			// For both allowed types the deserializers registered in the constructor do the
			// reading.
			return mapper.readValue(json, clazz);
		} catch (Exception e) {
			// Any failure, including the type check above, becomes an MdpException carrying the
			// JSON body without its class name.
			throw new MdpException("01020020", e, json);
		}
	}

	@Override
	public Message toMessage(Object arg, Session session) throws JMSException, MessageConversionException {
		if (arg != null) {
			String clazz = arg.getClass().getName();
			try {
				// The runtime class name is written, so the receiving fromMessage accepts the body
				// only when that class is exactly RemoteInvocation or MdpInvocationResult.
				String json = clazz + ":" + mapper.writeValueAsString(arg);
				logger.debug("sending message content:" + json);
				return session.createTextMessage(json);
			} catch (Exception e) {
				throw new MdpException("01020025", e, arg);
			}
		}
		return session.createTextMessage();
	}

	/**
	 * Loads a class that a message names as a value, argument or type argument. Only the types that
	 * {@link MdpMethodParser#isDeclaredType} allows are loaded, so a message cannot make the mapper
	 * build any other class.
	 */
	static Class<?> forDeclaredName(String className) throws ClassNotFoundException {
		// ClassUtils.forName also resolves primitive names such as int and array names such as
		// java.lang.String[]; each result must still pass isDeclaredType.
		Class<?> clazz = ClassUtils.forName(className, JsonMessageConverter.class.getClassLoader());
		if (!MdpMethodParser.isDeclaredType(clazz)) {
			throw new ClassNotFoundException(className + " is not declared by an mdp interface");
		}
		return clazz;
	}

	/**
	 * Lets the deserializers read nested values with the same configuration and module.
	 */
	public static ObjectMapper getMapper() {
		return mapper;
	}
}
