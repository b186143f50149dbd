/*
 * Start and stop hooks that AdviceLoader calls on advices implementing them.
 */
package com.dalvonor.mdp.advice;

public interface AdviceLifecycle {
	
	void init();
	
	void destroy();

}
