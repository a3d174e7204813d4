/*
 * Runs background tasks on one shared cached pool that starts threads as needed and reuses idle
 * ones.
 */
package com.calretec.action.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程池。任务可长时间运行（如组播收发循环），所以线程数不设上限，空闲线程 60 秒后回收。
 */
public class ThreadPoolUtil {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
