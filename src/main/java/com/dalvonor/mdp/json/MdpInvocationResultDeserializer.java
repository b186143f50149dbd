/*
 * Rebuilds an MdpInvocationResult from its JSON tree, using the recorded type fields to pick the
 * Java types of the value and the exception. The value is read as a parameterized type when
 * genericValueType has type arguments, and otherwise as the class named by valueType. The
 * exception is read as the class named by exceptionType. Both go through the two-argument
 * constructor, which sets valueType and exceptionType again from the rebuilt objects.
 */
package com.dalvonor.mdp.json;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.deser.std.StdDeserializer;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;
import org.springframework.util.ClassUtils;

public class MdpInvocationResultDeserializer extends StdDeserializer<MdpInvocationResult> {

	protected MdpInvocationResultDeserializer(Class<MdpInvocationResult> vc) {
		super(vc);
	}

	@Override
	public MdpInvocationResult deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		MdpInvocationResult deser = null;
		try {
			Object value = null;
			Throwable exception = null;
			ObjectMapper mapper = JsonMessageConverter.getMapper();
			// The whole object is read as a tree so the type fields can be consulted before the
			// value, whatever order the fields arrive in.
			JsonNode jsonNode = jp.readValueAsTree();
			JsonNode valueNode = jsonNode.get("value");
			JsonNode excepNode = jsonNode.get("exception");
			JsonNode genericValueTypeNode = jsonNode.get("genericValueType");
			JsonNode type = jsonNode.get("valueType");

			// A JSON null value stays null without valueType being read.
			if (valueNode.asToken() != JsonToken.VALUE_NULL) {
				if (genericValueTypeNode != null) {
					// Example: rawType java.util.List with actualTypeArguments ["Item"] gives
					// List<Item>, so the elements are read as Item rather than as maps, provided
					// both names pass forDeclaredName.
					if (genericValueTypeNode.has("actualTypeArguments")) {
						// 反序列化泛型类型的返回值
						ParameterizedType parameterizedType = mapper.readValue(genericValueTypeNode, ParameterizedTypeImpl.class);
						JavaType javaType = TypeFactory.defaultInstance().constructType(parameterizedType);
						value = mapper.readValue(valueNode, javaType);
					} else {
						value = mapper.readValue(valueNode, JsonMessageConverter.forDeclaredName(type.asText()));
					}
				} else {
					value = mapper.readValue(valueNode, JsonMessageConverter.forDeclaredName(type.asText()));
				}

			}

			if (excepNode.asToken() != JsonToken.VALUE_NULL) {
				JsonNode excepType = jsonNode.get("exceptionType");
				// asSubclass throws ClassCastException when the named class is not a Throwable.
				exception = mapper.readValue(excepNode, ClassUtils.forName(excepType.asText(), MdpInvocationResultDeserializer.class.getClassLoader()).asSubclass(Throwable.class));
			}
			deser = new MdpInvocationResult(value, exception);
		} catch (ClassNotFoundException e) {
			throw ctxt.instantiationException(_valueClass, e);
		} catch (LinkageError e) {
			throw ctxt.instantiationException(_valueClass, e);
		}
		return deser;
	}

}
