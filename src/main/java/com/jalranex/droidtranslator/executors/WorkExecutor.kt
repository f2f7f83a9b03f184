/*
 * Runs general background work on a shared ThreadPoolExecutor whose threads are named drotr_0,
 * drotr_1 and so on. The core size is half the processor count, at least 1, and the maximum is the
 * full count. With the unbounded queue, threads are added only up to the core size, and further
 * tasks wait in FIFO order.
 */
package com.jalranex.droidtranslator.executors

import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object WorkExecutor : TaskExecutor {

    private var poolSize = 2

    /**
     * Must stay above executor, because object properties initialize in order. Below it,
     * computePoolSize and the maximum would read 0, and ThreadPoolExecutor would throw.
     */
    private val cpuCount = Runtime.getRuntime().availableProcessors()

    private val keepAliveUnit = TimeUnit.SECONDS
    private val keepAliveTime = 10L
    private val workQueue: BlockingQueue<Runnable> = LinkedBlockingQueue()
    private val threadFactory: ThreadFactory = WorkThreadFactory()
    private val executor = ThreadPoolExecutor(
        computePoolSize(),
        cpuCount,
        keepAliveTime,
        keepAliveUnit,
        workQueue,
        threadFactory
    )

    override fun execute(runnable: Runnable?) {
        // Null fails fast with IllegalArgumentException.
        runnable ?: throw IllegalArgumentException("Runnable to execute cannot be null")
        executor.execute(runnable)
    }

    private class WorkThreadFactory : ThreadFactory {
        private var counter = 0

        override fun newThread(runnable: Runnable): Thread {
            return Thread(runnable, "${threadName}_${counter++}")
        }

        companion object {
            private const val threadName = "drotr"
        }
    }

    /**
     * For example, 8 processors give a core of 4, 3 give 1, and a single processor gives 1.
     */
    private fun computePoolSize(): Int {
        return if (cpuCount > 1) {
            cpuCount / 2
        } else {
            1
        }
    }
}
