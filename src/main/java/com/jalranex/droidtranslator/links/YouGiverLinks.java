/*
 * Requests a gift URL for an account and scenario from the REST service, and opens URLs in a
 * Custom Tab. loadGiftLink returns at once. Its outcome reaches subscribers only as a
 * YouGiverLinkResponse posted on the default EventBus, carrying a success flag, the URL or null,
 * and the requested scenario, so listeners can match results to requests. openLink needs a
 * non-null Context and shows a toast instead of launching when the URL is invalid.
 */
package com.jalranex.droidtranslator.links;

import android.content.Context;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.events.other.YouGiverLinkResponse;
import com.jalranex.droidtranslator.retrofit_helper.DrotrRestApiService;
import com.jalranex.droidtranslator.retrofit_helper.models.yougiver.YouGiverGiftResponse;
import com.jalranex.droidtranslator.retrofit_helper.models.yougiver.YouGiverScenarioRequest;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class YouGiverLinks {

    public static void loadGiftLink(String accountId, String scenario) {
        // The id is sent with '@localhost' appended, so 'abc' becomes 'abc@localhost'.
        DrotrRestApiService.getDrotrRestService()
                .getYouGiverGiftUrl(accountId + "@localhost", new YouGiverScenarioRequest(scenario))
                .enqueue(new Callback<YouGiverGiftResponse>() {
                    @Override
                    public void onResponse(Call<YouGiverGiftResponse> call, Response<YouGiverGiftResponse> response) {
                        // success comes from the HTTP status alone, while url needs both a body
                        // and data, so a 2xx reply without data posts success with a null url.
                        boolean success = false;
                        String url = null;
                        if (response != null) {
                            if (response.body() != null && response.body().getData() != null) {
                                url = response.body().getData().getUrl();
                            }
                            success = response.isSuccessful();
                        }
                        YouGiverLinkResponse event = new YouGiverLinkResponse(success, url, scenario);
                        EventBus.getDefault().post(event);
                    }

                    @Override
                    public void onFailure(Call<YouGiverGiftResponse> call, Throwable t) {
                        // Network or conversion failures post the same event type with success
                        // false, so subscribers handle one event for both outcomes.
                        YouGiverLinkResponse event = new YouGiverLinkResponse(false, null, scenario);
                        EventBus.getDefault().post(event);
                    }
                });
    }

    public static void openLink(String url, Context context) {
        if (context == null) {
            return;
        }

        if (!URLUtil.isValidUrl(url)) {
            Toast.makeText(context, context.getResources().getString(R.string.invalid_link), Toast.LENGTH_SHORT).show();
        } else {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .build();
            customTabsIntent.launchUrl(context, Uri.parse(url));
        }
    }
}
