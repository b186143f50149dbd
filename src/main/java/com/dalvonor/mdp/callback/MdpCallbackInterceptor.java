/*
 * Intercepts calls on a server-side callback proxy and turns each callback invocation into a reply
 * message for the original request.
 */
package com.dalvonor.mdp.callback;

import com.dalvonor.mdp.json.MdpInvocationResult;
import com.dalvonor.mdp.service.MdpInvokerServiceExporter;

import javax.jms.Message;
import javax.jms.Session;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.remoting.support.RemoteInvocation;

public class MdpCallbackInterceptor implements MethodInterceptor {

    private final Message requestMessage;

    private final Session session;

    /**
     * The remote invocation being served, distinct from the intercepted callback call that invoke
     * receives under the same name.
     */
    private final RemoteInvocation invocation;

    private final MdpInvokerServiceExporter serviceExporter;

    public MdpCallbackInterceptor(Message requestMessage, Session session, RemoteInvocation invocation,
            MdpInvokerServiceExporter serviceExporter) {
        this.requestMessage = requestMessage;
        this.session = session;
        this.invocation = invocation;
        this.serviceExporter = serviceExporter;
    }

    /**
     * {@inheritDoc}
     */
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Object[] args = invocation.getArguments();
        // The first callback argument becomes the result, and each call writes its own reply, so a
        // service may call back several times; the intercepted method must have at least one
        // argument.
        serviceExporter.writeRemoteInvocationResult(requestMessage, session, this.invocation,
                new MdpInvocationResult(args[0]));
        // 方法本身不写结果包了，这样就支持了多次回调
        return null;
    }

}
