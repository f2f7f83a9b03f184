package com.jalranex.droidtranslator.retrofit_helper.models.yougiver;

/**
 * Names the gift scenario a YouGiver link is asked for.
 */
public class YouGiverScenarioRequest {
    private String scenario;

    public YouGiverScenarioRequest(String scenario) {
        this.scenario = scenario;
    }
}
