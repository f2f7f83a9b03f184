package com.jalranex.droidtranslator.model.events.videocall;

/**
 * Событие смены камеры
 */
public class SwitchCamera {
}
