package com.dalvonor.mdp.advice;

import org.aopalliance.aop.Advice;

/**
 * Instantiated reflectively by AdviceLoader, so implementations need a public no-argument
 * constructor.
 */
public interface AdviceFactory {
	
	/**
	 * 返回MDP的advice. 例如：拦截器, 
	 * 需要保证多个线程调用此方法时获取的是同一个Advice.
	 * 
	 * @return Advice
	 */
	Advice getAdvice();
	
}
