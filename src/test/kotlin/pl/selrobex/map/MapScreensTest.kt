/*
 * Runs the map, people, history and zones screens end to end through MainActivity against
 * TestBackend, with FakeGeocoder shadowing address lookups. Each test seeds the server through
 * TestBackend users (zones, shared fixes, audience and zone calls), sets FakeGeocoder.addresses
 * where it needs addresses, and starts as user a. It then checks what was drawn by reading the
 * MapLibre map's feature sets, such as j-people, j-labels, j-circles, j-track and j-dots, and its
 * camera target. Live events and camera flights finish asynchronously, so every check polls with
 * waitFor instead of asserting once.
 */
package pl.selrobex.map

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.geojson.Point
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.selrobex.TestBackend

/**
 * The map, people, history and zone screens, each driven from MainActivity against the backend
 * replacement (on a phone-sized screen).
 */
@Config(shadows = [FakeGeocoder::class], qualifiers = "w411dp-h891dp")
class MapScreensTest : MapAppTest() {
    /**
     * Both points share a longitude and sit 0.01° of latitude apart, so a camera fitting both must
     * land strictly between their latitudes.
     */
    private val home = LatLng(52.2297, 21.0122)
    private val park = LatLng(52.2397, 21.0122)

    /**
     * Equal within 1e-6 degrees on both axes; a null target, meaning no camera position yet, never
     * matches.
     */
    private fun near(a: LatLng?, b: LatLng) = a != null && Math.abs(a.latitude - b.latitude) < 1e-6 &&
        Math.abs(a.longitude - b.longitude) < 1e-6

    private fun MapLibreMap.target() = cameraPosition?.target

    @Test fun mapTabPlacesMembersAndRefitsOnRecentre() {
        val (a, b, fid) = TestBackend.family()
        val c = TestBackend.register().also { it.join(a.invite(fid)) }
        b.zone("Szkoła", home.latitude, home.longitude)
        b.share(pt(home.latitude, home.longitude, System.currentTimeMillis() - 60_000))
        start(a)
        val map = map()
        // b's minute-old fix lies inside b's own Szkoła zone, and b's pin must be placed before
        // anything else is checked.
        waitFor { map.features("j-people").any { it.getStringProperty("uid") == b.userId } }
        // One located member: the camera flies to that member.
        waitFor { near(map.target(), home) }
        // Only the start of the label icon name, the zone with its owner's name, is checked; the
        // text after that colon is not.
        assertTrue(map.features("j-labels").single().getStringProperty("icon").startsWith("label:Szkoła · ${b.name}:"))
        assertEquals(1, map.features("j-circles").size)

        // A second member starts sharing: the live event places the pin and the camera fits both.
        c.share(pt(park.latitude, park.longitude, System.currentTimeMillis()))
        waitFor { map.features("j-people").size == 2 }
        // With pins at home and at park, the fitted centre must lie at least 0.001° inside each
        // end of their 0.01° span.
        waitFor { map.target()!!.latitude in home.latitude + 0.001..park.latitude - 0.001 }

        // A strip tile selects the person and the map flies there; the recentre button refits.
        compose.onNodeWithText(b.name).performClick()
        // Selecting b's tile flies to home. The recentre button then refits both pins, which moves
        // the target north of home.
        waitFor { near(map.target(), home) }
        compose.onNodeWithContentDescription("Wyśrodkuj wszystkich").performClick()
        waitFor { map.target()!!.latitude > home.latitude + 0.001 }
        waitFor { gone("w strefie Szkoła") }

        // A member who pauses sharing stays on the map, faded.
        b.call("PUT", "me/sharing", """{"enabled":false}""")
        waitFor {
            map.features("j-people").single { it.getStringProperty("uid") == b.userId }
                .getNumberProperty("op").toFloat() == 0.55f
        }
    }

    @Test fun mapTabHintWhenNobodyShares() {
        val (a, _, _) = TestBackend.family()
        start(a)
        waitForText("Nikt nie udostępnia jeszcze pozycji i nie ma stref")
    }

    @Test fun personCardShowsStatusAddressAndAudienceSwitch() {
        // The only geocoder address sits at home, next to both b and c (c is 0.0001° away), so
        // both selections must resolve it.
        FakeGeocoder.addresses = listOf(FakeGeocoder.address("Marszałkowska", "Warszawa", home.latitude, home.longitude))
        val (a, b, fid) = TestBackend.family()
        val c = TestBackend.register().also { it.join(a.invite(fid)) }
        b.zone("Szkoła", home.latitude, home.longitude)
        // b's accuracy of 12 and battery of 15 reappear on the card as "bateria 15% · dokładność
        // ±12 m".
        b.share(pt(home.latitude, home.longitude, System.currentTimeMillis() - 60_000, accuracy = 12.0, battery = 15))
        c.share(pt(home.latitude + 0.0001, home.longitude + 0.0001, System.currentTimeMillis() - 60_000))
        start(a)
        val map = map()
        waitFor { map.features("j-people").size == 2 }
        // The strip tile selects the person: status, nearby address, battery and accuracy. The
        // address is looked up again for another person at the same rounded spot.
        compose.onNodeWithText(c.name).performClick()
        waitFor { compose.onAllNodesWithText("w pobliżu: Marszałkowska, Warszawa", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(b.name).performClick()
        waitFor { !gone("w strefie Szkoła · bateria 15%") }
        waitFor { compose.onAllNodesWithText("w pobliżu: Marszałkowska, Warszawa", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("bateria 15% · dokładność ±12 m").assertExists()

        // The switch hides my location from that person (PUT me/location-audience/{id}).
        compose.onNode(isToggleable()).performClick()
        waitFor {
            a.call("GET", "me/location-audience").jsonArray.single { it.jsonObject["userId"]!!.jsonPrimitive.content == b.userId }
                .jsonObject["allowed"]!!.jsonPrimitive.content == "false"
        }

        // "Historia" opens the History tab on that person's day.
        compose.onNodeWithText(" Historia").performClick()
        // b shared a single fix today, so the day summary shows no stops.
        waitFor { compose.onAllNodesWithText("postoje: 0", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun historyShowsTheDayWithStopsAndSummary() {
        FakeGeocoder.addresses = listOf(FakeGeocoder.address("Marszałkowska", "Warszawa", park.latitude, park.longitude))
        val (a, b, _) = TestBackend.family()
        val mid = LatLng(home.latitude + 0.01, home.longitude)
        val far = LatLng(home.latitude + 0.02, home.longitude)
        b.zone("Szkoła", home.latitude, home.longitude)
        // Day 1 is shown under "Wczoraj". The track stays at home 09:00–09:12, then moves 0.01°
        // north at 09:20 and 0.02° at 09:30 and 09:50. The 09:40 fix, 0.07° north with 500 m
        // accuracy, is dropped. 0.02° of latitude is about 2.2 km, so the summary is 2,2 km with
        // two stops.
        b.share(
            pt(home.latitude, home.longitude, at(1, 9, 0)), pt(home.latitude, home.longitude, at(1, 9, 5)),
            pt(home.latitude, home.longitude, at(1, 9, 12)), pt(mid.latitude, mid.longitude, at(1, 9, 20)),
            pt(far.latitude, far.longitude, at(1, 9, 30)),
            pt(home.latitude + 0.07, home.longitude, at(1, 9, 40), accuracy = 500.0),
            pt(far.latitude, far.longitude, at(1, 9, 50)),
        )
        start(a)
        compose.onNodeWithText("Historia").performClick()
        waitForText(b.name)
        compose.onNodeWithText(b.name).performClick()
        compose.onNodeWithText("Wczoraj").performClick()
        waitForText("2,2 km · 09:00–09:50 · postoje: 2")
        waitForText("strefa Szkoła")
        waitForText("Marszałkowska, Warszawa")
        compose.onNodeWithText("09:00–09:12 · 12 min").assertExists()
        compose.onNodeWithText("09:30–09:50 · 20 min").assertExists()

        val map = map()
        // No gap splits the day, so there is one track. The dots are the start and the two stops
        // in order. The person pin sits at far, the last kept fix, not at the dropped 09:40 fix.
        assertEquals(1, map.features("j-track").size)
        assertEquals(listOf("start", "stop:0", "stop:1"), map.features("j-dots").map { it.getStringProperty("id") })
        assertEquals(far.latitude, (map.features("j-people").single().geometry() as Point).latitude(), 1e-9)
        // A stop row selects the stop and the map flies to it.
        compose.onNodeWithText("strefa Szkoła").performClick()
        waitFor { near(map.target(), home) }
    }

    @Test fun zonesPageEditorSearchSaveDeleteAndErrors() {
        // An empty address list makes the first search find nothing.
        FakeGeocoder.addresses = emptyList()
        val (a, _, _) = TestBackend.family()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        start(a)
        compose.onNodeWithContentDescription("Menu").performClick()
        waitForText("Moje strefy")
        compose.onNodeWithText("Moje strefy").performClick()
        waitForText("Dodaj strefę")
        compose.onNodeWithText("Dodaj strefę").performClick()

        // A new zone starts on my position (currentLocation's GPS fix).
        val map = map()
        // simulateLocation only reaches a registered listener, so the editor's GPS request must be
        // seen first; the granted permission and the enabled provider above let that request
        // happen.
        waitFor { shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = park.latitude; longitude = park.longitude; time = System.currentTimeMillis(); accuracy = 5f
        })
        waitFor { near(map.target(), park) }

        // Address search: nothing found, then several hits to pick from.
        val searchButton = hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
            !hasText("", substring = true) and hasAnySibling(hasSetTextAction())
        compose.onNodeWithText("Szukaj adresu…").performTextInput("Marszałkowska 1")
        compose.onNode(searchButton).performClick()
        waitForText("Nie znaleziono takiego adresu")
        // Two hits make the editor offer a list, and picking the Warszawa one flies the map to
        // home.
        FakeGeocoder.addresses = listOf(
            FakeGeocoder.address("Marszałkowska 1", "Warszawa", home.latitude, home.longitude),
            FakeGeocoder.address("Marszałkowska 1", "Kraków", 50.06, 19.94),
        )
        compose.onNode(searchButton).performClick()
        waitForText("Marszałkowska 1, Kraków")
        compose.onNodeWithText("Marszałkowska 1, Warszawa").performClick()
        waitFor { near(map.target(), home) }

        compose.onNodeWithText("Nazwa").performTextInput("Praca")
        compose.onNodeWithText("Dodaj").performClick()
        waitFor { a.call("GET", "me/zones").jsonArray.size == 1 }
        val saved = a.call("GET", "me/zones").jsonArray.single().jsonObject
        assertEquals("Praca", saved["name"]!!.jsonPrimitive.content)
        assertEquals(home.latitude, saved["lat"]!!.jsonPrimitive.content.toDouble(), 1e-6)
        // No radius was set in the editor, so the saved 150 is the value it started with.
        assertEquals("150", saved["radiusM"]!!.jsonPrimitive.content)

        // The page lists the new zone; a tap edits it, and delete asks first.
        waitForText("Praca")
        compose.onNodeWithText("Praca").performClick()
        waitForText("Usuń strefę")
        compose.onNodeWithText("Usuń strefę").performClick()
        waitForText("Usuń")
        compose.onNodeWithText("Usuń").performClick()
        waitFor { a.call("GET", "me/zones").jsonArray.isEmpty() }
        waitFor { gone("Praca") }

        // home_exists: a home made elsewhere while the editor is open.
        compose.onNodeWithText("Dodaj dom").performClick()
        waitForText("Dodaj")
        a.zone("Dom", home.latitude, home.longitude, kind = "home")
        compose.onNodeWithText("Dodaj").performClick()
        waitForText("Masz już strefę Dom – zmień ją zamiast dodawać drugą")

        // zone_limit: at most 20 zones.
        compose.onNodeWithText("Anuluj").performClick()
        compose.onNodeWithText("Dodaj strefę").performClick()
        // The Dom zone plus these 19 make 20 on the server, so the editor's save would be the
        // 21st.
        repeat(19) { a.zone("Strefa $it", home.latitude, home.longitude) }
        compose.onNodeWithText("Nazwa").performTextInput("Dwudziesta pierwsza")
        compose.onNodeWithText("Dodaj").performClick()
        waitForText("Możesz mieć najwyżej 20 stref")
    }
}
