/*
 * Turns a stored UserChatItem into the list's ChatItem through AdapterItemMapper's toAdapterItem;
 * JvmStatic lets Java call it statically.
 */
package com.jalranex.droidtranslator.data.mapper

import com.jalranex.droidtranslator.data.datasource.local.entity.UserChatItem
import com.jalranex.droidtranslator.data.mapper.AdapterItemMapper.toAdapterItem
import com.jalranex.droidtranslator.presentation.ui.adapters.items.ChatItem

object DialogItemMapper {

    @JvmStatic
    fun toChatItem(item: UserChatItem): ChatItem = item.toAdapterItem()
}
