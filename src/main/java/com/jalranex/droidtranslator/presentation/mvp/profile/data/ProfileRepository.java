/*
 * Puts the profile-related network calls and the locally stored profile behind one object. Remote
 * calls go through two Retrofit services created in the constructor, and each returns an
 * Observable passed through the inherited transformer. Local reads and writes go straight to
 * ProfileStorage.INSTANCE. getProfile stores nothing, so a caller that wants a fetched profile
 * kept must pass it to saveProfile.
 */
package com.jalranex.droidtranslator.presentation.mvp.profile.data;

import com.jalranex.droidtranslator.data.storage.ProfileStorage;
import com.jalranex.droidtranslator.model.yougiver.YouGiverProfile;
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter;
import com.jalranex.droidtranslator.retrofit_helper.DrotrRestApiService;
import com.jalranex.droidtranslator.retrofit_helper.IDrotrAPI;
import com.jalranex.droidtranslator.retrofit_helper.IYouGiverAPI;
import com.jalranex.droidtranslator.retrofit_helper.YouGiverRestApiService;
import com.jalranex.droidtranslator.retrofit_helper.models.yougiver.City;
import com.jalranex.droidtranslator.retrofit_helper.models.yougiver.YouGiverProfileResponse;

import io.reactivex.Observable;

import java.util.List;

public class ProfileRepository extends BasePresenter {

    private IYouGiverAPI youGiverApi;
    private IDrotrAPI drotrApi;

    public ProfileRepository() {

        youGiverApi = YouGiverRestApiService.getYouGiverRestService();
        drotrApi = DrotrRestApiService.getDrotrRestService();
    }

    public Observable<List<com.jalranex.droidtranslator.
            retrofit_helper.models.yougiver.Country>> getCountries(String key) {

        return youGiverApi.getAllCountries(key).compose(getTransformer());
    }

    public Observable<List<City>> getCities(String token, String center) {

        return youGiverApi.getCities(token, center).compose(getTransformer());
    }

    public Observable<YouGiverProfileResponse> getProfile() {

        return drotrApi.getYouGiverProfile().compose(getTransformer());
    }

    public YouGiverProfile loadProfile() {

        return ProfileStorage.INSTANCE.getProfile();
    }

    public Observable<retrofit2.Response<Void>> updateProfile(YouGiverProfile profile) {

        // The body is Void, so success can only be read from the returned Retrofit Response, for
        // example from its status code.
        return drotrApi.updateYouGiverProfile(profile).compose(getTransformer());
    }

    public void saveProfile(YouGiverProfile profile) {

        // A null profile is skipped, and the stored one is left as it was.
        if (profile != null)
            ProfileStorage.INSTANCE.saveProfile(profile);
    }
}
