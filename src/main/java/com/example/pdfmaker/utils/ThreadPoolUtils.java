/*
 * Shares one executor of 2 to 5 threads and a 3-task queue; tasks submitted while both are full
 * are silently dropped.
 */
package com.example.pdfmaker.utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolUtils {
    public static final ThreadPoolExecutor THREADPOOL;
    static{
        THREADPOOL = new ThreadPoolExecutor(2,5,3, TimeUnit.SECONDS,new ArrayBlockingQueue<Runnable>(3),new ThreadPoolExecutor.DiscardPolicy());
    }
}
