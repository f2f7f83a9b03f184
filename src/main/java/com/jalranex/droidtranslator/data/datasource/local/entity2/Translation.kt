package com.jalranex.droidtranslator.data.datasource.local.entity2

class Translation {
    var original: String = ""
    var translated: String = ""
    var sourceLanguage: String = ""
    var targetLanguage: String = ""
    var transcription: String = ""
    var romanization: String = ""
    var notes: String = ""
    var example: String = ""
    /**
     * position defaults to 0, and every text field defaults to empty, never null.
     */
    var position: Int = 0
}
