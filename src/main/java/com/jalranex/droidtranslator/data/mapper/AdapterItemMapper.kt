/*
 * Converts a stored UserChatItem into an adapter ChatItem, treating only status "online" as online
 * and a null isService as false.
 */
package com.jalranex.droidtranslator.data.mapper

import com.jalranex.droidtranslator.data.datasource.local.entity.UserChatItem
import com.jalranex.droidtranslator.presentation.ui.adapters.items.ChatItem

object AdapterItemMapper {

    fun UserChatItem.toAdapterItem(): ChatItem {
        return ChatItem(
            this.userId,
            this.fullName,
            this.status == "online",
            this.isService ?: false
        )
    }
}
