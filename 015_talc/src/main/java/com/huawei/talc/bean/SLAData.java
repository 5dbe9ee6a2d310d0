/*
 * Per-service buffer of SLAItem records. add and offer append to a concurrent FIFO queue and poll
 * drains it; both append paths drop null items and any item that arrives once 10000 are already
 * queued.
 */
package com.huawei.talc.bean;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 一个业务一个对象
 */
public class SLAData {

    /**
     * The queue itself is unbounded; the 10000 cap exists only in add and offer.
     */
    private Queue<SLAItem> datas = new ConcurrentLinkedQueue();

    private static final int QUEUE_SIZE_MAX = 10000;

    public void setDatas(Queue<SLAItem> datas) {
        this.datas = datas;
    }

    private String serviceName;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Returns null when the queue is empty.
     */
    public SLAItem poll() {
        return datas.poll();
    }

    public boolean isEmpty() {
        return datas.isEmpty();
    }

    public void add(SLAItem item){
        if (null == item){
            return ;
        }

        // A full queue drops the item silently: with 10000 queued, the 10001st add returns without
        // storing it.
        if(datas.size() >= QUEUE_SIZE_MAX){
            return;
        }
        datas.add(item);
    }


    /**
     * 入队列
     */
    public void offer(SLAItem slaItem) {
        if (null == slaItem) {
            return;
        }

        if (datas.size() >= QUEUE_SIZE_MAX) {
            return;
        }

        boolean of = datas.offer(slaItem);
        if (!of){
            return;
        }
    }
}
