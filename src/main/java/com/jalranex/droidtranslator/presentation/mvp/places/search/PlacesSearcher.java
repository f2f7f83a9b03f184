/*
 * Runs one Google Places autocomplete lookup per call and maps the predictions to
 * LocationSearchAdapter.SearchLocation items. The lookup needs a GoogleApiClient set beforehand.
 * Each prediction buffer passes through two filters and a map, and whichever step ends its path
 * releases the buffer. A failed status or a zero count therefore emits nothing, and a missing
 * client emits an error.
 */
package com.jalranex.droidtranslator.presentation.mvp.places.search;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter;
import com.jalranex.droidtranslator.presentation.ui.adapters.location.LocationSearchAdapter;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PlacesSearcher extends BasePresenter {
    /**
     * This stays null until setApiClient is called. The searcher does not create a client itself.
     */
    private GoogleApiClient apiClient;

    public void setApiClient(GoogleApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public Flowable<List<LocationSearchAdapter.SearchLocation>> searchPlaces(final String query) {
        // The lookup passes no bounds or type filter and blocks the subscribing thread for up to
        // 10 seconds. The chain must therefore be subscribed off the main thread, as
        // PlacesPresenter does with the io scheduler.
        return Flowable.<AutocompletePredictionBuffer>create(emitter -> {
                    if (apiClient != null) {
                        emitter.onNext(
                                Places.GeoDataApi
                                        .getAutocompletePredictions(apiClient, query, null, null)
                                        .await(10L, TimeUnit.SECONDS));
                    } else {
                        emitter.onError(new Throwable("No api client instance."));
                    }
                },
                BackpressureStrategy.LATEST)
                .filter((Predicate<AutocompletePredictionBuffer>) buffer -> {
                    // A buffer rejected here is released before it is dropped. Accepted
                    // buffers continue down the chain.
                    if (buffer.getStatus().isSuccess()) return true;
                    else buffer.release();
                    return false;
                })
                .filter((Predicate<AutocompletePredictionBuffer>) buffer -> {
                    // An empty buffer is released here, so a query with no predictions emits no
                    // list, not even an empty one.
                    if (buffer.getCount() > 0) return true;
                    buffer.release();
                    return false;
                })
                .map(buffer -> {
                    // Each prediction becomes one SearchLocation, with the place ID in name, the
                    // full text in address and the primary text in city; null means no style
                    // spans. For example, three predictions give a list of three.
                    final List<LocationSearchAdapter.SearchLocation> results = new ArrayList<>();
                    try {
                        for (int i = 0, count = buffer.getCount(); i < count; i++) {
                            AutocompletePrediction item = buffer.get(i);
                            LocationSearchAdapter.SearchLocation searchLocation = new LocationSearchAdapter.SearchLocation();
                            searchLocation.setName(item.getPlaceId());
                            searchLocation.setAddress(item.getFullText(null).toString());
                            searchLocation.setCity(item.getPrimaryText(null).toString());
                            results.add(searchLocation);
                        }
                    } finally {
                        // The buffer is released even if a getter throws partway through the loop.
                        buffer.release();
                    }
                    return results;
                });
    }
}
