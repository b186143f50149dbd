/*
 * Counts service invocations and their total elapsed time, grouped by server, this host's address,
 * message source, client IP, interface and method. invoke reads these from the current MdpContext
 * and its request JMS message, times proceed, and records the sample in a finally block, so calls
 * that throw are counted too. init starts one scheduler thread that logs the whole metrics map
 * every 300 seconds. Entries are never removed, so the figures are running totals since the advice
 * was created.
 */
package com.dalvonor.mdp.advice.service;

import com.dalvonor.mdp.advice.AdviceLifecycle;
import com.dalvonor.mdp.constants.MessagePropertiesConstants;
import com.dalvonor.mdp.service.MdpContext;
import com.dalvonor.mdp.service.MdpContextHolder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdpStatAdvice implements MethodInterceptor, AdviceLifecycle {

    private final Logger logger = LoggerFactory.getLogger(MdpStatAdvice.class);

    private static final long MDP_STAT_REPORT_RATE = 300;
    public static final String MDP_STAT_TOPIC = "mdp.stat.topic";
    private ScheduledExecutorService scheduler = null;
    // 本机IP
    private String serviceIP;
    private final Map<MetricsKey, Metrics> metricsMap = new ConcurrentHashMap<MetricsKey, Metrics>();

    public Object invoke(MethodInvocation invocation) throws Throwable {
        MdpContext context = MdpContextHolder.currentContext();
        // Needs a current context that holds a request message. getStringProperty may throw a
        // JMSException, which propagates before the target method runs.
        Message msg = context.getRequestMessage();
        String server = context.getServer();
        String source = msg.getStringProperty(MessagePropertiesConstants.MSG_PROPERTY_SOURCE);
        String sourceIp = msg.getStringProperty(MessagePropertiesConstants.MSG_PROPERTY_CLIENT_IP);
        String interfaze = invocation.getMethod().getDeclaringClass().getName();
        String method = invocation.getMethod().toString();

        MetricsKey key = new MetricsKey(server, getServiceIP(), source, sourceIp, interfaze, method);
        // 请求到接收到返回的时间差
        long beforeInvokeTime = System.currentTimeMillis();
        Object result = null;
        try {
            result = invocation.proceed();
        } finally {
            // 结束发送调用结果的时间差
            long elapsedTime = System.currentTimeMillis() - beforeInvokeTime;

            addServiceMetrics(key, elapsedTime);
        }
        return result;
    }

    private void addServiceMetrics(MetricsKey key, long elapsedTime) {
        Metrics metrics = metricsMap.get(key);
        if (metrics == null) {
            metrics = new Metrics(key);
            // two first calls with one key keep the same counters
            Metrics existing = metricsMap.putIfAbsent(key, metrics);
            metrics = (existing != null ? existing : metrics);
        }
        metrics.add(elapsedTime);
    }

    /**
     * Resolved on first use and then cached. While resolution keeps failing, each call tries again
     * and the key carries a null IP.
     */
    private String getServiceIP() {
        if (serviceIP == null) {
            try {
                serviceIP = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                // serviceIP stays null if the local host cannot be resolved
            }
        }
        return serviceIP;
    }

    @Override
    public void init() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                reportMdpStat();
            }
        }, MDP_STAT_REPORT_RATE, MDP_STAT_REPORT_RATE, TimeUnit.SECONDS);
    }

    @Override
    public void destroy() {
        // Stops future reports; calls counted since the last report are not logged.
        scheduler.shutdown();
    }

    /**
     * Logs through the map's toString, which prints each key with its Metrics. Nothing is reset
     * after a report.
     */
    private void reportMdpStat() {

        if (metricsMap.isEmpty()) {
            return;
        }

        logger.info("Mdp Stat Report:{}", metricsMap);

    }

}
