/*
 * Marker over Executor, implemented by DbExecutor and WorkExecutor.
 */
package com.jalranex.droidtranslator.executors

import java.util.concurrent.Executor

interface TaskExecutor : Executor
