package com.jalranex.droidtranslator.model.events.videocall;

/**
 * Has no fields; only its type carries meaning for receivers.
 */
public class SwitchSpeaker {
    //событие переключения динамика
}
