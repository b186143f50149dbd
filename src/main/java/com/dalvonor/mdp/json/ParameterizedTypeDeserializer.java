/*
 * Reads a parameterized type written as rawType plus an actualTypeArguments array of class names,
 * and returns a ParameterizedTypeImpl with no owner type. Every name goes through forDeclaredName,
 * and a rejected or unknown name ends the read with an MdpError.
 */
package com.dalvonor.mdp.json;

import com.dalvonor.mdp.exception.MdpError;

import java.io.IOException;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.deser.std.StdDeserializer;

public class ParameterizedTypeDeserializer extends StdDeserializer<ParameterizedTypeImpl> {

	protected ParameterizedTypeDeserializer(Class<ParameterizedTypeImpl> vc) {
		super(vc);
	}

	@Override
	public ParameterizedTypeImpl deserialize(JsonParser jp, DeserializationContext context) throws IOException, JsonProcessingException {
		try {
			JsonNode jsonNode = jp.readValueAsTree();
			// findValue searches the whole subtree, so the fields are found even when they are
			// nested deeper.
			JsonNode actualTypeArgumentsNodes = jsonNode.findValue("actualTypeArguments");
			JsonNode rawTypeNode = jsonNode.findValue("rawType");
			// Arguments are read as class names only, so an argument that is itself parameterized
			// cannot be expressed.
			Class<?>[] actualTypeArguments = new Class[actualTypeArgumentsNodes.size()];
			int i = 0;
			for (Iterator<JsonNode> iter = actualTypeArgumentsNodes.iterator(); iter.hasNext();) {
				JsonNode actualTypeArgumentsNode = iter.next();
				String actualTypeArgumentClass = actualTypeArgumentsNode.asText();
				actualTypeArguments[i] = JsonMessageConverter.forDeclaredName(actualTypeArgumentClass);
				i++;
			}
			String rawTypeClass = rawTypeNode.asText();
			Class<?> rawType = JsonMessageConverter.forDeclaredName(rawTypeClass);
			return new ParameterizedTypeImpl(actualTypeArguments, rawType, null);
		} catch (ClassNotFoundException e) {
			throw new MdpError("01020020", e, new Object[0]);
		}

	}

}
