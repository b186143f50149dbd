/*
 * Hands out one MdpStatAdvice per factory instance, created on the first getAdvice call;
 * synchronization makes concurrent callers receive the same object.
 */
package com.dalvonor.mdp.advice.service;

import com.dalvonor.mdp.advice.AdviceFactory;

import org.aopalliance.aop.Advice;

/**
 * Statistics advice factory
 *
 */
public class MdpStatAdviceFactory implements AdviceFactory {
    private Advice advice = null;

    @Override
    public synchronized Advice getAdvice() {
        if (advice != null) {
            return advice;
        }
        advice = new MdpStatAdvice();
        return advice;
    }
}
