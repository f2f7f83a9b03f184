package com.jalranex.droidtranslator.data.datasource.local.entity

import com.jalranex.droidtranslator.data.datasource.local.entity2.Message2

/** The MESSAGES row; the codec mappers name it MessageEntity. */
typealias MessageEntity = Message2
