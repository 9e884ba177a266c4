/*
 * Wraps a reverse-geocoding call that asks for one result, so callers get an Address or null
 * without handling exceptions.
 */
package `fun`.welmetra.app.ui.screens

import android.content.Context
import android.location.Address
import android.location.Geocoder
import java.util.Locale

/**
 * Looks up the first address for the given coordinates, or null if none is found or the lookup fails.
 */
internal fun reverseGeocodeAddress(context: Context, lat: Double, lng: Double): Address? {
    // Any exception thrown while creating the Geocoder or querying it becomes null.
    return runCatching {
        val geocoder = Geocoder(context, Locale.getDefault())
        @Suppress("DEPRECATION")
        geocoder.getFromLocation(lat, lng, 1)?.firstOrNull()
    }.getOrNull()
}
