/*
 * Hands out an RxJava Scheduler, so callers need not name one.
 */
package com.jalranex.droidtranslator.executors

import io.reactivex.Scheduler

interface SchedulerProvider {
    val scheduler: Scheduler
}
