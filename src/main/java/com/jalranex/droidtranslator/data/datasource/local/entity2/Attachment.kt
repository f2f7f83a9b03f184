package com.jalranex.droidtranslator.data.datasource.local.entity2

class Attachment {
    /**
     * Every field defaults to an empty string, never null.
     */
    var fileName: String = ""
    var mimeType: String = ""
    var path: String = ""
    var checksum: String = ""
    var url: String = ""
    var thumbnail: String = ""
}
