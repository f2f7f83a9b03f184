/*
 * Declares inserting an Attachment and looking one up by file name, with no concrete logic of its
 * own.
 */
package com.jalranex.droidtranslator.data.datasource.local.dao

import com.jalranex.droidtranslator.data.datasource.local.entity2.Attachment

abstract class AttachmentDao {

    abstract fun insertAttachment(attachment: Attachment): Long

    abstract fun findAttachment(fileName: String): Attachment
}
