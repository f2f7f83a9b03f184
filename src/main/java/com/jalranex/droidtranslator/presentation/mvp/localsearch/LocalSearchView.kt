/*
 * Declares three display callbacks, each handed a whole list to show.
 */
package com.jalranex.droidtranslator.presentation.mvp.localsearch

import com.jalranex.droidtranslator.model.DialogsModel
import com.jalranex.droidtranslator.presentation.ui.adapters.items.ChatItem

interface LocalSearchView {

    fun showChats(chats: List<ChatItem>)
    fun showRecentChats(chats: List<ChatItem>)
    /**
     * Unlike the other two, this one receives DialogsModel entries, despite the parameter name
     * chats.
     */
    fun showMessages(chats: List<DialogsModel>)

}
