package com.jalranex.droidtranslator.model.events.videocall;

/**
 * Has no fields; only its type carries meaning for receivers.
 */
public class IceConnectionClosed {
    //Событие разъединения канала
}
