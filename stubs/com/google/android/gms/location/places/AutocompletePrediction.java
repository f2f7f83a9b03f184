/* Plain stand-in for Places autocomplete (play-services-places, GeoDataApi era; not served): no places service here, so every search finds nothing. */
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction {
    String getPlaceId();

    CharSequence getFullText(CharacterStyle matchStyle);

    CharSequence getPrimaryText(CharacterStyle matchStyle);
}
