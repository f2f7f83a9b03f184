/*
 * Reads and writes the profile of the current account through the attachment DAO, converting
 * between the stored record and YouGiverProfile.
 */
package com.jalranex.droidtranslator.data.storage

import com.jalranex.droidtranslator.DROTRApp
import com.jalranex.droidtranslator.data.datasource.local.AppRoomDatabase
import com.jalranex.droidtranslator.data.mapper.YouGiverProfileMapper
import com.jalranex.droidtranslator.model.yougiver.YouGiverProfile
import com.jalranex.droidtranslator.util.AppPreferences

object ProfileStorage {
    private val profileDao = AppRoomDatabase.database.attachmentDao()
    /**
     * The account ID is read once, on first use of the object, and then used for every read and
     * write.
     */
    private val accountId: String = AppPreferences.getCurrentUser(DROTRApp.getAppContext())

    fun getProfile(): YouGiverProfile {
        val entity = profileDao.findAttachment(accountId)
        val model = YouGiverProfileMapper.toProfile(entity)
        return model
    }

    fun saveProfile(profile: YouGiverProfile): Long {
        // The passed profile is changed in place, so the stored record always belongs to the
        // current account; the returned value is the row ID of the insert.
        profile.setAccountId(accountId)
        val entity = YouGiverProfileMapper.toRecord(profile)
        return profileDao.insertAttachment(entity)
    }
}
