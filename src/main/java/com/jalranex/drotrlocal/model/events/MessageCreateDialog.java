/*
 * Event with no fields; its type alone carries the signal when posted.
 */
package com.jalranex.drotrlocal.model.events;

public class MessageCreateDialog {
        public MessageCreateDialog() {
            }
}
