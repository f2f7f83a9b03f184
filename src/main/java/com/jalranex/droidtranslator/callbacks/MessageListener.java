/*
 * Click and long-click callbacks, each given an AbstractMessage and its int position.
 */
package com.jalranex.droidtranslator.callbacks;

import com.jalranex.droidtranslator.model.AbstractMessage;

public interface MessageListener {
    void onLongClick(AbstractMessage message, int position);
    void onClick(AbstractMessage message, int position);
}
