package com.jalranex.drotrlocal.db.dao;

import com.jalranex.drotrlocal.db.entity.TranscriptSegment;

/**
 * The translations table: the translated text of a message.
 */
public interface TranslationDao {

    long insert(TranscriptSegment transcript);

    /** The translation saved for the message, or null when there is none. */
    TranscriptSegment getByMessage(long messageId);

    void deleteByMessage(long messageId);
}
