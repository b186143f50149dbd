/*
 * Hands out one MdpCacheAdvice per factory instance, created on the first getAdvice call;
 * synchronization makes concurrent callers receive the same object.
 */
package com.dalvonor.mdp.advice.reference;

import com.dalvonor.mdp.advice.AdviceFactory;

import org.aopalliance.aop.Advice;

/**
 * cache advice factory
 *
 */
public class MdpCacheAdviceFactory implements AdviceFactory {

    private Advice advice = null;

    @Override
    public synchronized Advice getAdvice() {
        if (advice != null) {
            return advice;
        }
        advice = new MdpCacheAdvice();
        return advice;
    }
}
