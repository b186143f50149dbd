/*
 * Builds a hash key for per-call statistics from six strings, compared field by field so that keys
 * built from equal strings find the same map entry. Both hashCode and equals go through values(),
 * which keeps the two consistent; null fields are allowed because Arrays.hashCode and
 * Arrays.equals accept null elements.
 */
package com.dalvonor.mdp.advice.service;

import java.util.Arrays;

/**
 * Identifies one line of the call statistics: server, service IP, caller source, caller IP,
 * interface and method.
 */
public class MetricsKey {

    private final String server;
    private final String serviceIP;
    private final String source;
    private final String sourceIp;
    private final String interfaze;
    private final String method;

    public MetricsKey(String server, String serviceIP, String source, String sourceIp, String interfaze, String method) {
        this.server = server;
        this.serviceIP = serviceIP;
        this.source = source;
        this.sourceIp = sourceIp;
        this.interfaze = interfaze;
        this.method = method;
    }

    /**
     * One fixed field order is shared by hashCode and equals, so adding a field here changes both
     * together.
     */
    private Object[] values() {
        return new Object[] { server, serviceIP, source, sourceIp, interfaze, method };
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // MetricsKey.
        if (obj == null || getClass() != obj.getClass())
            return false;
        return Arrays.equals(values(), ((MetricsKey) obj).values());
    }

    @Override
    public String toString() {
        return "MetricsKey [server=" + server + ", serviceIP=" + serviceIP + ", source=" + source + ", sourceIp=" + sourceIp + ", interface=" + interfaze + ", method=" + method + "]";
    }

}
