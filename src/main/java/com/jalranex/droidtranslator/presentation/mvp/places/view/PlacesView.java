/*
 * Callbacks for the place search screen: a result list, a no-results state and a loading state.
 */
package com.jalranex.droidtranslator.presentation.mvp.places.view;

import com.jalranex.droidtranslator.presentation.ui.adapters.location.LocationSearchAdapter;

import java.util.List;

public interface PlacesView {
    void showPlaces(List<LocationSearchAdapter.SearchLocation> places);

    void showNoResults();

    void showLoading();
}
