/*
 * Validates a new room name and sends the rename through RoomManager on WorkExecutor, reporting
 * back on the main thread. The peerId and current name are fixed at construction.
 */
package com.jalranex.droidtranslator.presentation.mvp.renameroom

import com.jalranex.droidtranslator.executors.WorkExecutor
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter2
import com.jalranex.droidtranslator.xmpp.RoomManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class RenameRoomPresenter(
        private val view: RenameRoomView,
        private val roomManager: RoomManager,
        private val peerId: String,
        private val name: String

) : BasePresenter2() {

    fun rename(newName: String) {
        // With name "Team", entering "Team" or "" shows the invalid-name message and sends
        // nothing; " " is not empty and is sent.
        if (name == newName || newName.isEmpty()) {
            view.showInvalidName()
            return
        }
        sendRename(newName)
    }

    private fun sendRename(newName: String) {
        val disposable = roomManager.renameRoom(peerId, newName)
                .subscribeOn(Schedulers.from(WorkExecutor))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRenameSuccess, this::onRenameError)
        addDisposable(disposable)
    }

    private fun onRenameSuccess(renamed: Boolean?) {
        view.hideProgress()
        // A null or false result only hides the progress.
        if (renamed == true) {
            view.showRoomName(peerId)
        }
    }

    private fun onRenameError(error: Throwable) {
        view.hideProgress()
        // Errors are only logged; the view gets no error message.
        error.printStackTrace()
    }

}
