package com.dalvonor.mdp;

/**
 * The interface the tests export with &lt;mdp:service&gt; and call through &lt;mdp:reference&gt;.
 */
public interface TestService {

	String echo(String text);

}
