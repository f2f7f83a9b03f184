package com.jalranex.droidtranslator.model.events.videocall;

//Событие при завершении звонка
public class EndCallEvent {
}
