/*
 * Serializable holder for the JMS request message that is being served and the name of the server
 * handling it.
 */
package com.dalvonor.mdp.service;

import java.io.Serializable;

import javax.jms.Message;

public class MdpContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private Message requestMessage;

	private String server;

	public MdpContext() {
	}

	public MdpContext(String server, Message requestMessage) {
		this.server = server;
		this.requestMessage = requestMessage;
	}

	public Message getRequestMessage() {
		return requestMessage;
	}

	public void setRequestMessage(Message requestMessage) {
		this.requestMessage = requestMessage;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

}
