/*
 * Carries one int count, fixed at construction; no range or sign check is made.
 */
package com.jalranex.droidtranslator.model.events.messaging;

public class UpdateMessagesCountOnUi {
    private final int count;

    public UpdateMessagesCountOnUi(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
