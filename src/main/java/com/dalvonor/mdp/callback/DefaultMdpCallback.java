/*
 * Singleton MdpCallback whose invoke ignores its argument; the private constructor keeps INSTANCE
 * as its only instance.
 */
package com.dalvonor.mdp.callback;

/**
 * 缺省Callback值
 *
 */
public class DefaultMdpCallback implements MdpCallback {
    
    private static final long serialVersionUID = 1L;

    /** 单例对象*/
    public static final DefaultMdpCallback INSTANCE = new DefaultMdpCallback();

    /** 单例模式，私有构造器 */
    private DefaultMdpCallback() {

    }

    /**
     * {@inheritDoc}
     */
    public void invoke(Object object) {
        //skip this method.
    }

}
