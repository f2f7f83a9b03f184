/*
 * Turns a stream of typed place queries into autocomplete results for a PlacesView. bindQuery
 * debounces and filters the text and hands each query to PlacesSearcher. The view is notified
 * along the way and receives the final result lists. setApiClient must supply a client before
 * searches can find anything.
 */
package com.jalranex.droidtranslator.presentation.mvp.places.presenter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.jalranex.droidtranslator.presentation.mvp.DisposablePresenter;
import com.jalranex.droidtranslator.presentation.mvp.places.search.PlacesSearcher;
import com.jalranex.droidtranslator.presentation.mvp.places.view.PlacesView;
import com.jalranex.droidtranslator.presentation.ui.adapters.location.LocationSearchAdapter;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class PlacesPresenter extends DisposablePresenter {
    private final PlacesView view;
    private PlacesSearcher searcher;

    public PlacesPresenter(PlacesView view) {
        this.view = view;
        this.searcher = new PlacesSearcher();
    }

    /**
     * Until a client is set, every search fails inside the searcher, and bindQuery turns that
     * failure into no result.
     */
    public void setApiClient(GoogleApiClient apiClient) {
        searcher.setApiClient(apiClient);
    }

    /**
     * A query is searched only after 300 ms without a new keystroke. An empty query shows the
     * no-results state and is not searched. The view callbacks run before distinctUntilChanged, so
     * a query equal to the last one searched still calls showLoading but starts no new search.
     * switchMap drops a search in progress when a newer query arrives.
     */
    public void bindQuery(Observable<String> queryObservable) {
        Flowable<List<LocationSearchAdapter.SearchLocation>> results = queryObservable
                .debounce(300L, TimeUnit.MILLISECONDS)
                .filter((Predicate<String>) s -> {
                    if (s.isEmpty()) {
                        view.showNoResults();
                        return false;
                    } else {
                        view.showLoading();
                    }
                    return true;
                })
                .distinctUntilChanged()
                .toFlowable(BackpressureStrategy.LATEST)
                // A failed search (no client yet, or the prediction call failed) finds nothing, and
                // the next query is still searched.
                .switchMap(s -> searcher.searchPlaces(s).onErrorResumeNext(Flowable.<List<LocationSearchAdapter.SearchLocation>>empty()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        // Only search results reach the view here, on the main thread.
        addDisposable(results.subscribe(view::showPlaces));
    }
}
