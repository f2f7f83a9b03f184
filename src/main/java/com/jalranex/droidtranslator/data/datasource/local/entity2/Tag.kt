/*
 * Mutable holder for a single tag name, empty until set.
 */
package com.jalranex.droidtranslator.data.datasource.local.entity2

class Tag {
    var name: String = ""
}
