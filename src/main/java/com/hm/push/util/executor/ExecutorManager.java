/*
 * Creates a shared five-thread pool lazily through double-checked locking, and shuts the pools
 * down on release.
 */
package com.hm.push.util.executor;

import com.hm.push.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorManager {

    private volatile ExecutorService cachedExecutor;    // 工作线程池
    private ExecutorService singleExecutor;


    /**
     * 线程执行器
     */
    public ExecutorService getCachedExecutor() {
        if (cachedExecutor == null) {
            // The lock is on the class object, so creation is serialized across all instances even
            // though each instance keeps its own pool.
            synchronized (ExecutorManager.class) {
                if (cachedExecutor == null) {
                    cachedExecutor = Executors.newFixedThreadPool(5);
                }
            }
        }
        return cachedExecutor;
    }


    /**
     * 释放
     */
    public void release() {
        if (singleExecutor != null) {
            try {
                singleExecutor.shutdown();
            } catch (Exception e) {
                Logger.error("executor", "release single thread", e);
            }
        }
        if (cachedExecutor != null) {
            try {
                // shutdown lets queued tasks finish; the field is not cleared, so a later
                // getCachedExecutor returns this shut pool, which refuses new tasks.
                cachedExecutor.shutdown();
            } catch (Exception e) {
                Logger.error("executor", "release cached executor", e);
            }
        }
    }
}
