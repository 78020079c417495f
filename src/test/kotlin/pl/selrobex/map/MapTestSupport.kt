package pl.selrobex.map

import android.location.Address
import android.location.Geocoder
import androidx.compose.ui.test.onAllNodesWithText
import java.util.Calendar
import java.util.Locale
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import pl.selrobex.AppTest
import pl.selrobex.TestBackend

/**
 * Geocoder answering every lookup with [addresses]. Robolectric's ShadowGeocoder (final) keeps its
 * answers per instance, and the app makes a new Geocoder for each lookup, so it cannot feed them.
 */
@Implements(Geocoder::class)
class FakeGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = addresses.take(maxResults)

    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> = addresses.take(maxResults)

    companion object {
        var addresses: List<Address> = emptyList()

        @JvmStatic @Implementation
        fun isPresent() = true

        fun address(street: String, city: String, lat: Double, lon: Double) = Address(Locale("pl", "PL")).apply {
            thoroughfare = street; locality = city; latitude = lat; longitude = lon
            setAddressLine(0, "$street, $city")
        }
    }
}

/** A fix in the JSON the app posts to `POST location`. */
fun pt(lat: Double, lon: Double, at: Long, accuracy: Double? = 10.0, battery: Int? = 80) =
    """{"lat":$lat,"lon":$lon,"accuracy":$accuracy,"battery":$battery,"recordedAt":$at}"""

/** Turns sharing on and posts [points], as the user's phone would. */
fun TestBackend.User.share(vararg points: String) {
    call("PUT", "me/sharing", """{"enabled":true}""")
    call("POST", "location", """{"points":[${points.joinToString(",")}]}""")
}

fun TestBackend.User.zone(name: String, lat: Double, lon: Double, radiusM: Int = 200, kind: String = "other") =
    call("POST", "me/zones", """{"kind":"$kind","name":"$name","lat":$lat,"lon":$lon,"radiusM":$radiusM}""")

/** Local time [hour]:[minute] [daysAgo] days back, in epoch ms. */
fun at(daysAgo: Int, hour: Int, minute: Int): Long = Calendar.getInstance().apply {
    add(Calendar.DAY_OF_YEAR, -daysAgo)
    set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

abstract class MapAppTest : AppTest() {
    fun start(user: TestBackend.User) {
        signIn(user)
        launch()
    }

    fun MapLibreMap.features(source: String): List<Feature> =
        style?.getSourceAs<GeoJsonSource>(source)?.featureCollection?.features().orEmpty()

    fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
}
