/*
 * Maps a YouGiverProfile to and from an Attachment record, storing each profile field in an
 * Attachment column with a different name. toProfile and toRecord must keep the same pairs so that
 * a round trip restores every field.
 */
package com.jalranex.droidtranslator.data.mapper

import com.jalranex.droidtranslator.data.datasource.local.entity2.Attachment
import com.jalranex.droidtranslator.model.yougiver.YouGiverProfile

object YouGiverProfileMapper {
    fun toProfile(entity: Attachment): YouGiverProfile {
        return YouGiverProfile().apply {
            accountId = entity.fileName
            name = entity.mimeType
            phone = entity.thumbnail
            country = entity.path
            city = entity.checksum
            address = entity.url
        }
    }

    fun toRecord(profile: YouGiverProfile): Attachment {
        val r = Attachment()
        r.fileName = profile.accountId
        r.mimeType = profile.name
        r.thumbnail = profile.phone
        r.path = profile.country
        r.checksum = profile.city
        r.url = profile.address
        return r
    }
}
