/*
 * Holds running counters for one MetricsKey: add raises invokeCount by one, adds elapsedTime to
 * totalTime and stamps lastTimestamp with the current time. The counters are AtomicLong, so
 * concurrent adds lose no increments, while lastTimestamp is a plain field where the last writer
 * wins. The mean per call follows as totalTime divided by invokeCount: samples of 10, 20 and 30
 * give 3 calls and 60 in total, so a mean of 20.
 */
package com.dalvonor.mdp.advice.service;

import java.util.concurrent.atomic.AtomicLong;

public class Metrics {

    private MetricsKey key;
    // 总调用次数
    private AtomicLong invokeCount = new AtomicLong(0L);

    // 总消耗时间
    private AtomicLong totalTime = new AtomicLong(0L);

    // 最后接收到的时间
    private long lastTimestamp;

    public Metrics() {

    }

    public Metrics(MetricsKey key) {
        this.key = key;
    }

    public void add(long elapsedTime) {
        invokeCount.addAndGet(1L);
        totalTime.addAndGet(elapsedTime);
        lastTimestamp = System.currentTimeMillis();
    }

    public MetricsKey getKey() {
        return key;
    }

    public void setKey(MetricsKey key) {
        this.key = key;
    }

    public AtomicLong getInvokeCount() {
        return invokeCount;
    }

    /**
     * Replaces the counter object itself, so a caller still holding the old one no longer sees
     * later adds.
     */
    public void setInvokeCount(AtomicLong invokeCount) {
        this.invokeCount = invokeCount;
    }

    public AtomicLong getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(AtomicLong totalTime) {
        this.totalTime = totalTime;
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public void setLastTimestamp(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    @Override
    public String toString() {
        return "Metrics [invokeCount=" + invokeCount + ", totalTime=" + totalTime + ", lastTimestamp=" + lastTimestamp + "]";
    }

}
