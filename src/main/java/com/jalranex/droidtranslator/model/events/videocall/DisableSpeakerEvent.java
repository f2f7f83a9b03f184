package com.jalranex.droidtranslator.model.events.videocall;

/**
 * Событие для отключения спикера
 */
public class DisableSpeakerEvent {
}
