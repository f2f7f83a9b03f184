/*
 * Lets the user pick a place, either from a map fragment's reported location or from a text
 * search, and returns it to the caller as an activity result. Text changes from the search field
 * go to the presenter, which is built with this activity as its view and is given the Places API
 * client only once that client connects. The presenter then drives showLoading, showNoResults and
 * showPlaces. Choosing a result looks up its coordinates and moves the map camera. The map
 * fragment and the search path both write selectedLatLng, address and locationDescription; the
 * last one to run wins, and sending needs selectedLatLng to be set.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.location.CurrentLocation;
import com.jalranex.droidtranslator.presentation.mvp.places.presenter.PlacesPresenter;
import com.jalranex.droidtranslator.presentation.mvp.places.view.PlacesView;
import com.jalranex.droidtranslator.presentation.ui.adapters.location.EditTextObservable;
import com.jalranex.droidtranslator.presentation.ui.adapters.location.LocationSearchAdapter;
import com.jalranex.droidtranslator.presentation.ui.fragments.LocationFragment;

import java.util.List;

public class LocationActivity extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, PlacesView, LocationSearchAdapter.OnLocationSelectedListener,
        LocationFragment.OnLocationResultListener {
    /**
     * The presenter has no API client until onConnected hands it one, so its Places work depends
     * on that callback.
     */
    private PlacesPresenter presenter = new PlacesPresenter(this);
    private LocationFragment locationFragment;
    private EditText searchEditText;
    private View clearSearchButton;
    private LocationSearchAdapter resultsAdapter;
    private GoogleApiClient apiClient;
    private Handler handler;
    private ImageView myLocationButton;
    private View searchResultContainer;
    private View selectedPlaceContainer;
    private TextView selectedPlaceTitle;
    private TextView selectedPlaceSubtitle;
    private LatLng selectedLatLng;
    private String locationDescription;
    private String address;

    /**
     * The handler is bound to the main looper, so the view callbacks that post through it touch
     * views on the UI thread whatever thread calls them.
     */
    public LocationActivity() {
        this.resultsAdapter = new LocationSearchAdapter(this);
        this.handler = new Handler(Looper.getMainLooper());
    }

    private void initViews() {
        this.selectedPlaceContainer = findViewById(R.id.selected_place_container);
        this.selectedPlaceTitle = (TextView) findViewById(R.id.selected_place_title);
        this.selectedPlaceSubtitle = (TextView) findViewById(R.id.selected_place_subtitle);
        this.searchEditText = (EditText) findViewById(R.id.search_edit_text);
        this.clearSearchButton = findViewById(R.id.btn_search_clear);
        this.searchResultContainer = findViewById(R.id.search_result_container);
        this.myLocationButton = (ImageView) findViewById(R.id.btn_my_location);
    }

    private void setupMyLocationButton() {
        // The fragment is created in onCreate, so the null check only matters for a click that
        // lands before that.
        this.myLocationButton.setOnClickListener((view) -> {
            if (this.locationFragment != null) {
                this.locationFragment.checkPermissionAndLocate();
            }
        });
    }

    /**
     * The factory takes longitude first, so the arguments are swapped relative to this method's
     * parameters. Replace swaps out any earlier fragment, and the field keeps pointing at the one
     * now shown, for the my-location button and moveCamera.
     */
    private void showLocationFragment(double latitude, double longitude) {
        this.locationFragment = LocationFragment.newInstance(longitude, latitude);
        this.getSupportFragmentManager().beginTransaction().replace(R.id.location_fragment, this.locationFragment).commit();
    }

    @SuppressLint({"CheckResult"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.localtion_activity_layout);
        this.initViews();
        // initViews must run first, because the listeners below use the fields it fills.
        RecyclerView results = (RecyclerView) this.findViewById(R.id.search_result_list);
        results.setLayoutManager(new LinearLayoutManager(this));
        results.setAdapter(this.resultsAdapter);
        this.clearSearchButton.setOnClickListener((view) -> {
            this.searchEditText.setText("");
            com.jalranex.droidtranslator.util.AppUtils.hideKeyboard(this, this.searchEditText.getApplicationWindowToken());
        });
        // Tapping the field only reopens the result list when the adapter already holds results
        // from an earlier search.
        this.searchEditText.setOnClickListener((view) -> {
            if (this.resultsAdapter.getItemCount() > 0) {
                this.searchResultContainer.setVisibility(View.VISIBLE);
            }

        });
        this.searchEditText.setOnFocusChangeListener((view, focused) -> {
            if (!focused) {
                this.searchResultContainer.setVisibility(View.GONE);
            }

        });
        this.findViewById(R.id.btn_send_location).setOnClickListener((view) -> this.sendSelectedLocation());
        this.presenter.bindQuery(EditTextObservable.textChanges(this.searchEditText));
        this.setupToolbar();
        // The map starts at coordinates 0,0 until a location or a search result moves it.
        this.showLocationFragment(0.0D, 0.0D);
        this.setupMyLocationButton();
        // Only the geo data API is added. onConnected fires after connect succeeds and passes the
        // client to the presenter.
        this.apiClient = (new GoogleApiClient.Builder(this)).addApi(Places.GEO_DATA_API).addConnectionCallbacks(this).build();
        this.apiClient.connect();
    }

    private void sendSelectedLocation() {
        // Sending does nothing until a point has been chosen, so the activity stays open without
        // setting a result.
        if (this.selectedLatLng == null) {
            return;
        }
        android.content.Intent resultData = new Intent();
        resultData.putExtra("LONGITUDE", this.selectedLatLng.longitude);
        resultData.putExtra("LATITUDE", this.selectedLatLng.latitude);
        resultData.putExtra("LOCATION_DESCRIPTION", this.locationDescription);
        resultData.putExtra("ADDRESS", this.address);
        this.setResult(RESULT_OK, resultData);
        this.finish();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.location_toolbar);
        this.setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setTitle(R.string.send_location_title);
        }

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        this.onBackPressed();
        return true;
    }

    /**
     * A null location hides the selected-place card but keeps any earlier selection. The
     * description joins whichever parts exist: city and country give "City, Country", city only
     * gives "City", country only gives "Country", and neither gives an empty string.
     */
    public void onLocationReady(CurrentLocation currentLocation) {
        if (currentLocation == null) {
            this.selectedPlaceContainer.setVisibility(View.GONE);
        } else {
            this.myLocationButton.setVisibility(View.VISIBLE);
            this.address = currentLocation.getAddress();
            this.selectedLatLng = currentLocation.getPoint();
            this.locationDescription = "";
            if (!TextUtils.isEmpty(currentLocation.getCity())) {
                this.locationDescription = currentLocation.getCity();
                if (!TextUtils.isEmpty(currentLocation.getCountry())) {
                    this.locationDescription = this.locationDescription + ", ";
                }
            }

            if (!TextUtils.isEmpty(currentLocation.getCountry())) {
                this.locationDescription = this.locationDescription + currentLocation.getCountry();
            }

            this.selectedPlaceTitle.setText(this.address);
            this.selectedPlaceSubtitle.setText(this.locationDescription);
            this.selectedPlaceContainer.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The presenter is destroyed before the client it was given is disconnected.
     */
    protected void onDestroy() {
        this.presenter.destroy();
        this.apiClient.disconnect();
        com.jalranex.droidtranslator.util.AppUtils.hideKeyboard(this, this.searchEditText.getApplicationWindowToken());
        super.onDestroy();
    }

    public void onConnected(Bundle connectionHint) {
        this.presenter.setApiClient(this.apiClient);
    }

    public void onConnectionSuspended(int resultCode) {
        Log.e("LOG_TAG", "onConnectionSuspended " + resultCode);
    }

    /**
     * The result's name is used as the place id. The address and city are shown at once, but
     * selectedLatLng changes only if the asynchronous lookup succeeds. Until then, or on failure,
     * sending uses the previous point, or nothing if none was set.
     */
    public void onLocationSelected(LocationSearchAdapter.SearchLocation location) {
        this.searchResultContainer.setVisibility(View.GONE);
        com.jalranex.droidtranslator.util.AppUtils.hideKeyboard(this, this.searchEditText.getApplicationWindowToken());
        Places.GeoDataApi.getPlaceById(this.apiClient, location.getName()).setResultCallback((result) -> {
            if (result.getStatus().isSuccess()) {
                this.selectedLatLng = result.get(0).getLatLng();
                this.locationFragment.moveCamera(this.selectedLatLng);
            }
            // The buffer is released whether or not the lookup succeeded.
            result.release();
        });
        this.address = location.getAddress();
        this.locationDescription = location.getCity();
        this.selectedPlaceTitle.setText(this.address);
        this.selectedPlaceSubtitle.setText(this.locationDescription);
        this.selectedPlaceContainer.setVisibility(View.VISIBLE);
    }

    public void showNoResults() {
        this.handler.post(() -> {
            this.searchResultContainer.setVisibility(View.GONE);
            this.clearSearchButton.setVisibility(View.GONE);
        });
    }

    public void showLoading() {
        this.handler.post(() -> this.clearSearchButton.setVisibility(View.VISIBLE));
    }

    /**
     * Unlike the two methods above, this touches views directly, so it relies on being called on
     * the UI thread.
     */
    public void showPlaces(List<LocationSearchAdapter.SearchLocation> places) {
        this.searchResultContainer.setVisibility(View.VISIBLE);
        this.resultsAdapter.setLocations(places);
    }
}
