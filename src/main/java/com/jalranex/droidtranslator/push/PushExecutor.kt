/*
 * Shared holder of one single-thread executor, so tasks submitted to it run one at a time in
 * submission order, plus factories for message builders and parsers.
 */
package com.jalranex.droidtranslator.push

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object PushExecutor {

    @JvmStatic
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    @JvmStatic
    fun newTask(): MessageFactory {
        return MessageFactory()
    }

    @JvmStatic
    fun newParser(): FcmMessagesParser {
        return FcmMessagesParser()
    }

}
