/*
 * Rebuilds a Spring RemoteInvocation from a JSON tree that holds methodName, parameterTypes,
 * arguments and an optional attributes object. Parameter type names are resolved to classes first.
 * Each argument is then read with the shared mapper, either as a parameterized JavaType when its
 * attributes.genericParameterTypes entry carries actualTypeArguments, or as the plain parameter
 * class. The generic return type is read the same way and is the only attribute put back on the
 * result. Class lookup failures surface as instantiation exceptions from the context.
 */
package com.dalvonor.mdp.json;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.deser.std.StdDeserializer;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.type.JavaType;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.util.ClassUtils;

public class RemoteInvocationDeserializer extends StdDeserializer<RemoteInvocation> {

	/**
	 * Takes the handled class, which StdDeserializer keeps as _valueClass for error reporting.
	 */
	protected RemoteInvocationDeserializer(Class<RemoteInvocation> vc) {
		super(vc);
	}

	@Override
	public RemoteInvocation deserialize(final JsonParser jp,
			final DeserializationContext context)
			throws IOException, JsonProcessingException {

		RemoteInvocation invocation = new RemoteInvocation();
		String methodName = null;
		Class<?>[] parameterTypes = null;
		Object[] arguments = null;
		Type genericReturnType = null;
		JsonNode jsonNode = jp.readValueAsTree();

		methodName = jsonNode.get("methodName").getTextValue();

		try {
			ObjectMapper mapper = JsonMessageConverter.getMapper();

			// 解析parameterTypes
			ArrayNode _parameterTypesNodes = (ArrayNode) jsonNode.get("parameterTypes");
			// The count of declared parameter types sets the length of both parameterTypes and
			// arguments, so the JSON arguments array is read by these same indexes.
			int size = _parameterTypesNodes.size();
			parameterTypes = new Class[_parameterTypesNodes.size()];
			for (int i = 0; i < size; i++) {
				JsonNode _parameterTypesNode = _parameterTypesNodes.get(i);
				// Only string entries are resolved; any other entry leaves a null class at that
				// index.
				if (_parameterTypesNode.asToken() == JsonToken.VALUE_STRING) {
					parameterTypes[i] = JsonMessageConverter.forDeclaredName(_parameterTypesNode
							.asText());
				}
			}

			arguments = new Object[size];

			// 解析arguments
			ArrayNode _argumentsNodes = (ArrayNode) jsonNode.get("arguments");

			// 解析attributes
			JsonNode _attributesNodes = jsonNode.get("attributes");

			// A missing or JSON null attributes object means there is no generic information, so
			// every argument is read against its plain class in the else branch and
			// genericReturnType stays null.
			if (_attributesNodes != null && _attributesNodes.asToken() != JsonToken.VALUE_NULL) {
				ArrayNode _genericParameterTypes = (ArrayNode) _attributesNodes
						.get("genericParameterTypes");
				JsonNode _genericReturnTypeNode = _attributesNodes
						.get("genericReturnType");

				TypeFactory typeFactory = TypeFactory.defaultInstance();
				// 解析attribute中的genericParameterTypes
				for (int i = 0; i < size; i++) {
					JsonNode _genericParameterType = _genericParameterTypes.get(i);
					// Example: an entry with actualTypeArguments for List<Long> becomes a
					// ParameterizedTypeImpl and then a JavaType, so the list elements come back as
					// Long rather than as the mapper's default types.
					if (_genericParameterType.has("actualTypeArguments")) {
						ParameterizedType parameterizedType = mapper
								.readValue(_genericParameterType,
										ParameterizedTypeImpl.class);
						JavaType javaType = typeFactory
								.constructType(parameterizedType);
						arguments[i] = mapper.readValue(_argumentsNodes
								.get(i),
								javaType);
					} else {
						arguments[i] = mapper.readValue(_argumentsNodes.get(i),
								parameterTypes[i]);
					}
				}

				// 解析attribute中的genericReturnType
				if (_genericReturnTypeNode.has("actualTypeArguments")) {
					genericReturnType = mapper.readValue(_genericReturnTypeNode,
							ParameterizedTypeImpl.class);
				} else {
					String _returnType = _genericReturnTypeNode.asText();
					// A void return is left as null rather than resolved to a class.
					if (!"void".equals(_returnType)) {
						genericReturnType = ClassUtils.forName(_returnType,
								RemoteInvocationDeserializer.class
										.getClassLoader());
					}
				}
			} else {
				for (int i = 0; i < size; i++) {
					arguments[i] = mapper.readValue(_argumentsNodes.get(i), parameterTypes[i]);
				}
			}

			invocation.setMethodName(methodName);
			invocation.setParameterTypes(parameterTypes);
			invocation.setArguments(arguments);

			// genericReturnType is put even when it is null, so the key is present on every
			// invocation this method builds.
			Map attributes = new HashMap();
			attributes.put("genericReturnType", genericReturnType);

			invocation.setAttributes(attributes);
		} catch (ClassNotFoundException e) {
			// Class lookup failures, such as those from ClassUtils.forName, are reported as a
			// failure to build _valueClass.
			throw context.instantiationException(_valueClass, e);
		} catch (LinkageError e) {
			throw context.instantiationException(_valueClass, e);
		}

		return invocation;
	}
}
