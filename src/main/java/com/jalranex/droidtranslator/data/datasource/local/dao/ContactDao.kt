/*
 * Declares inserting a Tag and looking up a tag id by name; the lookup's nullable Long lets it
 * come back with no value.
 */
package com.jalranex.droidtranslator.data.datasource.local.dao

import com.jalranex.droidtranslator.data.datasource.local.entity2.Tag

abstract class ContactDao {
    abstract fun insertTag(tag: Tag): Long

    abstract fun findTagId(name: String): Long?


}
