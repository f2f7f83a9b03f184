package com.jalranex.droidtranslator.model.events.videocall;

/**
 * Stateless, so one instance could be reused for every post.
 */
public class HideCallNotification {
    //убрать нотификацию о звонке
}
