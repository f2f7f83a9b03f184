package com.jalranex.droidtranslator.data.codec

// A payload model that LinkSerializer and StickerSerializer write to and read from a blob.
interface SerializableModel : ContentModel
