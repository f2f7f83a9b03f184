/*
 * Holds one long duration set at construction. No unit or range check is applied, so negative
 * values pass through.
 */
package com.jalranex.droidtranslator.model.events.videocall;

/**
 * Событие обновляет продолжительность звонка
 */
public class UpdateCallDuration {
    private long duration;

    public UpdateCallDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }
}
