package com.dalvonor.mdp.callback;

/**
 * The single argument is what MdpCallbackInterceptor reads as args[0] and sends back as the reply.
 */
public interface MdpCallback {
    /**
     * mdp异步请求的回调方法，参数是调用的实际方法的返回值
     * 
     * @param object java的对象类型
     */
    void invoke(Object object);
}
