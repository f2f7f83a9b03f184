package com.jalranex.droidtranslator.model.events.other;

/**
 * Answer to a YouGiver link request: the link to open for the scenario, null when it failed.
 */
public class YouGiverLinkResponse {

    private final boolean success;
    private final String url;
    private final String scenario;

    public YouGiverLinkResponse(boolean success, String url, String scenario) {
        this.success = success;
        this.url = url;
        this.scenario = scenario;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getUrl() {
        return url;
    }

    public String getScenario() {
        return scenario;
    }
}
