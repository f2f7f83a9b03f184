package com.jalranex.droidtranslator.data.codec

// Marker for the payload models stored in a message's blob.
interface ContentModel
