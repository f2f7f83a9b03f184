/*
 * Sorts chat items alphabetically by title, ignoring letter case.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters

import com.jalranex.droidtranslator.presentation.ui.adapters.items.ChatItem

object ChatItemTitleComparator : Comparator<ChatItem> {
    override fun compare(chat1: ChatItem, chat2: ChatItem): Int {
        return chat1.title.compareTo(chat2.title, true)
    }

}
