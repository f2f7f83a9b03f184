/*
 * Screen callbacks for the outcome of a room rename.
 */
package com.jalranex.droidtranslator.presentation.mvp.renameroom

interface RenameRoomView {

    fun showRoomName(name: String)
    fun hideProgress()
    fun showInvalidName()

}
