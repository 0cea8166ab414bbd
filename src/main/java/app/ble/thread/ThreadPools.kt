/*
 * Shared, lazily created executors: a main-thread executor that posts to a main-looper Handler, a
 * single-thread executor with an unbounded queue, and a fixed pool of three threads.
 */
package app.ble.thread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object ThreadPools {
    val mainExecutor: Executor by lazy { MainThreadExecutor() }
    val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    val singleThreadExecutor by lazy {
        ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
    }

    val workerPool by lazy {
        Executors.newFixedThreadPool(3)
    }

    class MainThreadExecutor : Executor {
        override fun execute(command: Runnable) {
            // Runnables always go through the main looper in post order, even when execute is
            // called from the main thread.
            mainHandler.post(command)
        }
    }
}
