package com.dalvonor.mdp;

public class TestServiceImpl implements TestService {

	public String echo(String text) {
		return "echo:" + text;
	}

}
