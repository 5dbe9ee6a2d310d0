package com.huawei.raft.server.core.service;

import java.util.concurrent.CompletableFuture;

/**
 * description: for services who quit leader by dealing with given future
 */
public interface QuitableByFuture<T> extends InitStoppableService {

    /**
     * set the local future
     *
     * @param quitCompletableFuture local future which stays uncompleted when alive
     */
    void setQuitCompletableFuture(CompletableFuture<T> quitCompletableFuture);

    /**
     * complete given local completableFuture
     *
     * @param given result by certain service
     */
    void completeGivenFuture(T given);
}
