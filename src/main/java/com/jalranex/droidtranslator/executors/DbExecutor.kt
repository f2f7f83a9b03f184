/*
 * Runs database work on a process-wide ThreadPoolExecutor whose threads are named drotr_db_0,
 * drotr_db_1 and so on. Tasks enter through execute into an unbounded LinkedBlockingQueue.
 * ThreadPoolExecutor adds threads beyond the core size only when the queue refuses a task, so this
 * pool runs a single thread and queued tasks wait in FIFO order.
 */
package com.jalranex.droidtranslator.executors

import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object DbExecutor : TaskExecutor {

    private var threadCount = 2

    private val keepAliveUnit = TimeUnit.SECONDS
    private val keepAliveTime = 10L
    private val workQueue: BlockingQueue<Runnable> = LinkedBlockingQueue()
    private val threadFactory: ThreadFactory = DbThreadFactory()
    private val executor = ThreadPoolExecutor(
        1,
        computePoolSize(),
        keepAliveTime,
        keepAliveUnit,
        workQueue,
        threadFactory
    )

    override fun execute(runnable: Runnable?) {
        // Rejects null here with IllegalArgumentException before ThreadPoolExecutor would throw
        // NullPointerException.
        runnable ?: throw IllegalArgumentException("Runnable to execute cannot be null")
        executor.execute(runnable)
    }

    private class DbThreadFactory : ThreadFactory {
        /**
         * Numbers threads from 0 in creation order.
         */
        private var counter = 0

        override fun newThread(runnable: Runnable): Thread {
            return Thread(runnable, "${threadName}_${counter++}")
        }

        companion object {
            private const val threadName = "drotr_db"
        }
    }

    /**
     * The result becomes the maximum pool size. For example, 8 processors give 8 / 3 = 2 and 12
     * give 4, while six or fewer give 2.
     */
    private fun computePoolSize(): Int {
        val corePoolSize = Runtime.getRuntime()
            .availableProcessors()
        return if (corePoolSize > 6) {
            corePoolSize / 3
        } else {
            2
        }
    }
}
