/*
 * Shows a map that starts either at a position passed in through the arguments or at the device's
 * own position, which it gets from the fused location provider. Each time the camera comes to
 * rest, it reverse-geocodes the centre and hands the address to the host activity. onCreate builds
 * the Play Services client, reads the arguments and asks for the map. onStart connects the client,
 * and onConnected then either locates the device or moves to the given position. currentLatLng,
 * map and ignoreCameraMove are shared by the map callbacks, the location callbacks and the public
 * methods. The client and the map arrive in either order, so camera moves wait for whichever comes
 * last.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.location.CurrentLocation;
import com.jalranex.droidtranslator.util.MapBoundsCalculator;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Acts as its own callback target for the client's connection events and for location updates.
 */
public class LocationFragment extends SupportMapFragment
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private GoogleApiClient googleApiClient;

    /**
     * Set from the arguments or from a location fix. animateToCurrent centres on it.
     */
    private LatLng currentLatLng;

    /**
     * The host activity, which is required by onAttach and cleared in onDetach.
     */
    private OnLocationResultListener listener;

    /**
     * True when the arguments gave no position, so onConnected must find the device.
     */
    private boolean needsDefaultLocation;

    /**
     * Null until the getMapAsync callback runs, so every camera call has to wait for it.
     */
    private GoogleMap map;

    /**
     * A one-shot flag: moveCamera sets it, and the next camera-idle event clears it instead of
     * geocoding.
     */
    private boolean ignoreCameraMove = false;

    /**
     * readArguments treats (0, 0) as absent. (48.85, 2.35) or (40.7, -74.0) is used, but (0, 0)
     * falls back to locating the device.
     */
    public static LocationFragment newInstance(double latitude, double longitude) {
        Bundle args = new Bundle();
        args.putDouble("LATITUDE", latitude);
        args.putDouble("LONGITUDE", longitude);
        LocationFragment fragment = new LocationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("Location_Updates", "onConnected");
        // The connection can finish before or after the map is ready. animateToCurrent copes with
        // a missing map, and the map-loaded callback repeats the move.
        if (needsDefaultLocation) {
            checkPermissionAndLocate();
        } else {
            animateToCurrent();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("Location_Updates", "onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("Location_Updates", "onConnectionFailed");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Connection and failure callbacks are routed to this fragment. The connection itself
        // starts only in onStart.
        googleApiClient = new GoogleApiClient.Builder(getContext())
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Needs the arguments that newInstance sets, and must run before any callback reads
        // currentLatLng.
        readArguments();
        getMapAsync(googleMap -> {
            map = googleMap;
            map.getUiSettings().setMapToolbarEnabled(false);
            map.setOnCameraIdleListener(
                    () -> {
                        // Skip the camera move caused by moveCamera()
                        if (ignoreCameraMove) {
                            ignoreCameraMove = false;
                        } else {
                            reverseGeocode(map.getCameraPosition().target);
                        }
                    }
            );
            // Repeats the move once the map has loaded, covering a position that was set while map
            // was still null. Moves based on bounds need a map that has been laid out.
            map.setOnMapLoadedCallback(() -> {
                if (currentLatLng != null) {
                    animateToCurrent();
                }
            });
        });
    }

    public void locateUser() {
        // A cached fix is used directly. Without one, updates are requested so onLocationChanged
        // runs when a fix arrives; they stay registered until the removal call in onDestroy().
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (lastLocation == null) {
            // One update is enough, because only a single fix is needed to centre the map.
            LocationRequest locationRequest = LocationRequest.create()
                    .setNumUpdates(1);
            LocationServices.FusedLocationApi
                    .requestLocationUpdates(googleApiClient, locationRequest, this);
        } else {
            onLocationChanged(lastLocation);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored, which leaves the camera where it is.
        if (location != null) {
            currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            animateToCurrent();
        }
    }

    private void readArguments() {
        double latitude = getArguments().getDouble("LATITUDE", 0);
        double longitude = getArguments().getDouble("LONGITUDE", 0);
        // A pair of zeros, which is also what missing keys give, counts as "not given".
        if (latitude != 0 || longitude != 0) {
            currentLatLng = new LatLng(latitude, longitude);
            needsDefaultLocation = false;
        } else {
            needsDefaultLocation = true;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails at attach time, with a
            // ClassCastException that names the host.
            listener = (OnLocationResultListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }

    }

    /**
     * The map must already be delivered. The flag is set before the move, so the idle event this
     * move causes does not start a geocode. Zoom level 16 is fixed.
     */
    public void moveCamera(LatLng latLng) {
        ignoreCameraMove = true;
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
    }

    @Override
    public void onDetach() {
        // With the listener null, geocode results that arrive late are dropped.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        connectClient();
    }

    protected void connectClient() {
        // Connect the client.
        if (isPlayServicesAvailable() && googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    private boolean isPlayServicesAvailable() {
        // Check that Google Play services is available
        int resultCode =
                GooglePlayServicesUtil.
                        isGooglePlayServicesAvailable(getContext());
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {

            Log.d("Location_Updates",
                    "Google Play services is available.");
            return true;
        } else {
            Log.d("Location Updates", "Google Play services is don't available.");
            return false;
        }
    }

    public void checkPermissionAndLocate() {
        // Below API 23 the permission is granted at install, so the device is located at once.
        // Request code 16 ties the prompt to the case in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23 && android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission
                .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 16);
        } else {
            locateUser();
        }

    }

    /**
     * A null result, meaning no address or a failed lookup, produces no listener call, and neither
     * does a result that arrives after the fragment was detached. Stream errors are only printed.
     */
    private void reverseGeocode(LatLng latLng) {
        geocodeAsync(latLng)
                .subscribe(
                        location -> {
                            if (location != null && listener != null) {
                                listener.onLocationReady(location);
                            }
                        },
                        Throwable::printStackTrace
                );
    }

    private Observable<CurrentLocation> geocodeAsync(final LatLng latLng) {
        // The geocoder call blocks, so it runs on the computation scheduler and the result is
        // delivered on the main thread for the listener.
        return Observable.fromCallable(
                (Callable<CurrentLocation>) () -> {
                    Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
                    List<Address> addresses = null;
                    CurrentLocation currentLocation = null;
                    try {
                        // Get the address list
                        addresses = geocoder.getFromLocation(
                                latLng.latitude,
                                latLng.longitude,
                                // Get just a single address.
                                1);
                        if (null != addresses && addresses.size() > 0) {
                            currentLocation = new CurrentLocation();
                            // Format the first line of address
                            String addressText = String.format(
                                    "%s, %s",
                                    addresses.get(0).getThoroughfare(),
                                    addresses.get(0).getSubThoroughfare());

                            currentLocation.setAddress(addressText);
                            currentLocation.setCity(addresses.get(0).getLocality());
                            currentLocation.setState(addresses.get(0).getAdminArea());
                            currentLocation.setCountry(addresses.get(0).getCountryName());
                            currentLocation.setPostalCode(addresses.get(0).getPostalCode());
                            currentLocation.setKnownName(addresses.get(0).getFeatureName());
                            // Stores the queried camera target, not a position taken from the
                            // returned address.
                            currentLocation.setPoint(latLng);
                        }
                    } catch (IOException e) {
                        // A lookup failure, such as having no network, leaves currentLocation
                        // null.
                        e.printStackTrace();
                    }
                    return currentLocation;
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    private void animateToCurrent() {
        // Returns early until the map exists. The map-loaded callback calls again later.
        if (map == null) return;
        int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.map_inset_margin);

        // Fits bounds that MapBoundsCalculator builds around currentLatLng with the value 300,
        // padded by map_inset_margin pixels. ignoreCameraMove is not set here, so the idle event
        // that follows geocodes the new centre.
        CameraUpdate positionUpdate = CameraUpdateFactory.newLatLngBounds(MapBoundsCalculator.boundsAround(currentLatLng, 300), dimensionPixelSize);
        map.moveCamera(positionUpdate);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 16: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissionAndLocate();

                } else {
                    // When permission is denied, the map stays where it is and no location is
                    // requested.
                    Toast.makeText(getContext(), R.string.no_permission_location, Toast.LENGTH_SHORT).show();

                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDestroy() {
        // Updates are removed through the client, so this must happen before disconnect. Nulling
        // the client afterwards stops connectClient from using it.
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        googleApiClient.disconnect();
        googleApiClient = null;
        super.onDestroy();
    }

    /**
     * Implemented by the host activity. It receives one call on the main thread for each
     * successful geocode.
     */
    public interface OnLocationResultListener {
        void onLocationReady(CurrentLocation currentLocation);
    }
}
