/*
 * Plain mutable holder for an attachment record, with six string fields defaulting to empty. A
 * second set of property names reads and writes those same backing fields.
 */
package com.jalranex.droidtranslator.data.datasource.local.entity2

class Attachment {
    var fileName: String = ""
    var mimeType: String = ""
    var path: String = ""
    var checksum: String = ""
    var url: String = ""
    var thumbnail: String = ""

    // Column-named accessors of the YOUGIVER_PROFILE row, used by the Room DAO.
    var accountId: String get() = fileName; set(value) { fileName = value }
    var name: String get() = mimeType; set(value) { mimeType = value }
    /**
     * phone stores into thumbnail.
     */
    var phone: String get() = thumbnail; set(value) { thumbnail = value }
    var country: String get() = path; set(value) { path = value }
    var city: String get() = checksum; set(value) { checksum = value }
    var address: String get() = url; set(value) { url = value }
}
