package com.jalranex.droidtranslator.model.events.other;

//поделиться приложением
public class RecommendApp {
}
