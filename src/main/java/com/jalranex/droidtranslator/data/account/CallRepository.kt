/*
 * Records call IDs as Tag rows through the contact DAO, storing each ID as the tag's name; hasCall
 * reports true once a tag with that ID can be found.
 */
package com.jalranex.droidtranslator.data.account

import com.jalranex.droidtranslator.data.datasource.local.AppRoomDatabase
import com.jalranex.droidtranslator.data.datasource.local.entity2.Tag

object CallRepository {
    @JvmField val instance = this

    private val callDao = AppRoomDatabase.database.contactDao()

    fun saveCall(callId: String) {
        callDao.insertTag(
            Tag().apply {
                name = callId
            }
        )
    }

    fun hasCall(callId: String): Boolean {
        return callDao.findTagId(callId) != null
    }
}
