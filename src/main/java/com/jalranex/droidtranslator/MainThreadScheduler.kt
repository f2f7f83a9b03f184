/*
 * Supplies the Android main-thread RxJava scheduler through SchedulerProvider, fetching it from
 * AndroidSchedulers on each access.
 */
package com.jalranex.droidtranslator

import com.jalranex.droidtranslator.executors.SchedulerProvider

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers

class MainThreadScheduler : SchedulerProvider {

    override val scheduler: Scheduler
        get() = AndroidSchedulers.mainThread()
}
