/* Plain stand-in for Places autocomplete (play-services-places, GeoDataApi era; not served): no places service here, so every search finds nothing. */
package com.google.android.gms.location.places;

/** Restricts the kinds of predictions; the app passes none. */
public final class AutocompleteFilter {
    private AutocompleteFilter() {
    }
}
