/*
 * Callback contract for a transfer: float progress updates, completion, or an error code with
 * optional exception.
 */
package com.jalranex.droidtranslator.retrofit_helper.util_entity

interface FileTransferListener {

    fun onCompleted()

    fun onProgress(progress: Float)

    fun onError(code: Int, exception: Exception?)

}
