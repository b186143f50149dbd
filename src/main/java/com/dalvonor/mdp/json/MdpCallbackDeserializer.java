/*
 * Reads any JSON given for an MdpCallback as the single DefaultMdpCallback instance, so a callback
 * is never rebuilt from message content.
 */
package com.dalvonor.mdp.json;

import com.dalvonor.mdp.callback.DefaultMdpCallback;
import com.dalvonor.mdp.callback.MdpCallback;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.deser.std.StdDeserializer;

public class MdpCallbackDeserializer extends StdDeserializer<MdpCallback> {

	/**
	 * Protected, so it is created by JsonMessageConverter in the same package.
	 */
	protected MdpCallbackDeserializer(Class<MdpCallback> vc) {
		super(vc);
	}

	@Override
	public MdpCallback deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		return DefaultMdpCallback.INSTANCE;
	}

}
