/*
 * Checks the pure rules behind the map screens: analyze turning a day's fixes into segments,
 * distance and stops; zoneAt choosing among overlapping zones; and personStatus building a
 * member's status. Fixes come from p as metre offsets north of a fixed point and minute offsets
 * after t0, so expected distances and times can be read straight off the inputs. personStatus is
 * called inside setContent under MaterialTheme, so its results are collected from a composition
 * before they are asserted.
 */
package pl.selrobex.map

import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.selrobex.AppTest
import pl.selrobex.data.LocationPoint
import pl.selrobex.data.Member
import pl.selrobex.data.MemberLocation
import pl.selrobex.data.Zone
import pl.selrobex.ui.Brand
import pl.selrobex.ui.PersonStatus
import pl.selrobex.ui.StatusKind
import pl.selrobex.ui.analyze
import pl.selrobex.ui.personStatus
import pl.selrobex.ui.zoneAt

/** The rules the map screens rest on: HistoryScreen's analyze, zoneAt and personStatus. */
class MapRulesTest : AppTest() {
    /**
     * A fixed epoch-millisecond base, so every fix's recordedAt is t0 plus whole minutes.
     */
    private val t0 = 1_700_000_000_000L

    /** A fix [north] metres north of 52°N 21°E, [min] minutes after t0. */
    private fun p(north: Double, min: Int, accuracy: Double? = 10.0) =
        LocationPoint(52.0 + north / 111_250.0, 21.0, accuracy, null, t0 + min * 60_000L)

    @Test fun analyzeDropsInaccurateFixesOnly() {
        // Accuracy 150 and 100 bracket the cut. The 150 m fix 5 km away is dropped, while the null
        // and 100 m fixes are kept. That leaves four fixes in one segment, zero distance, one
        // stop, and the 12-minute fix as last.
        val r = analyze(listOf(p(0.0, 0), p(5000.0, 2, accuracy = 150.0), p(0.0, 4, accuracy = null),
            p(0.0, 6, accuracy = 100.0), p(0.0, 12)), isToday = false)
        assertEquals(4, r.segments.single().size)
        assertEquals(0f, r.distanceM)
        assertEquals(1, r.stops.size)
        assertEquals(t0 + 12 * 60_000L, r.last!!.recordedAt)
    }

    @Test fun analyzeSplitsAtGapsAndCountsOnlyRealSteps() {
        // The fixes at 10 and 50 minutes are 40 minutes apart, so the segments are [0,10] and
        // [50], and only the 1000 m step inside the first one counts.
        val gap = analyze(listOf(p(0.0, 0), p(1000.0, 10), p(2000.0, 50)), isToday = false)
        assertEquals(listOf(2, 1), gap.segments.map { it.size })
        assertEquals(1000f, gap.distanceM, 15f)   // nothing measured across the 40-min gap
        // A stay before a gap lasts until the next fix: 10:10 to 10:50.
        val stop = gap.stops.single()
        assertEquals(t0 + 10 * 60_000L, stop.fromMs)
        assertEquals(t0 + 50 * 60_000L, stop.toMs)

        // The 20 m steps are ignored as drift, but the 45 m step from 40 to 85 counts, giving
        // about 45 m rather than 85.
        val drift = analyze(listOf(p(0.0, 0), p(20.0, 1), p(40.0, 2), p(85.0, 3)), isToday = false)
        assertEquals(45f, drift.distanceM, 2f)    // the 20 m steps are GPS drift
    }

    @Test fun analyzeStopsNeedTenMinutesWithin100m() {
        // Three fixes within 90 m over ten minutes make one stop from t0 to minute 10. Its
        // latitude is the mean of 0, 50 and 90 m, that is 140/3 m north. The 300 m fix ends it.
        val ten = analyze(listOf(p(0.0, 0), p(50.0, 5), p(90.0, 10), p(300.0, 12)), isToday = false).stops.single()
        assertEquals(t0, ten.fromMs)
        assertEquals(t0 + 10 * 60_000L, ten.toMs)
        assertEquals(52.0 + 140.0 / 3 / 111_250.0, ten.lat, 1e-9)
        // A stay of nine minutes is too short. A 120 m excursion breaks the stay even though the
        // fix returns to the start.
        assertTrue(analyze(listOf(p(0.0, 0), p(50.0, 9), p(300.0, 10)), isToday = false).stops.isEmpty())
        assertTrue(analyze(listOf(p(0.0, 0), p(120.0, 5), p(0.0, 15)), isToday = false).stops.isEmpty())
        // Today the last stay is kept open however short, if it has more than one fix.
        val walk = listOf(p(0.0, 0), p(1000.0, 1), p(1000.0, 3))
        // The walk ends with two fixes at one spot two minutes apart. It is kept as an open-ended
        // stop only when isToday is true, and not at all with a single trailing fix.
        assertTrue(analyze(walk, isToday = true).stops.single().openEnded)
        assertTrue(analyze(walk, isToday = false).stops.isEmpty())
        assertTrue(analyze(walk.take(2), isToday = true).stops.isEmpty())
    }

    @Test fun zoneAtPrefersOwnZoneThenTheSmallest() {
        val own = Zone("z1", "u1", "home", "Dom", 52.0, 21.0, 500)
        val other = Zone("z2", "u2", "other", "Szkoła", 52.0, 21.0, 100)
        // Both zones cover the point. u1 gets its own 500 m zone over the smaller one, while u3,
        // owning neither, gets the 100 m zone.
        assertEquals(own, zoneAt(listOf(other, own), "u1", 52.0, 21.0))
        assertEquals(other, zoneAt(listOf(other, own), "u3", 52.0, 21.0))
    }

    @Test fun personStatusBranches() {
        val now = t0
        val kid = Member("u1", "Ala", "child", sharing = true)
        val mum = Member("u2", "Ewa", "parent", sharing = true)
        val members = listOf(kid, mum)
        val school = Zone("z2", "u2", "other", "Szkoła", 52.0, 21.0, 200)
        // A location record for the kid; by default it is a minute old, at 80% battery, at the
        // school zone's centre.
        fun rec(sharing: Boolean = true, ago: Long = 60_000, battery: Int? = 80, trip: String? = null, north: Double = 0.0) =
            MemberLocation("u1", "Ala", "child", sharing, LocationPoint(52.0 + north / 111_250.0, 21.0, 5.0, battery, now - ago), trip)
        // One case per branch: sharing paused; a trip at battery 20; a fix exactly 30 minutes old
        // and 1 km away; the same fix one millisecond younger; sharing off with no record; a
        // record with no fix; and no record at all.
        val cases = listOf(
            kid to rec(sharing = false),
            kid to rec(trip = "Dom", battery = 20),
            kid to rec(ago = 30 * 60_000L, battery = 21, north = 1000.0),
            kid to rec(ago = 30 * 60_000L - 1, north = 1000.0),
            kid.copy(sharing = false) to null,
            kid to rec().copy(location = null),
            kid to null,
        )
        val out = mutableListOf<PersonStatus>()
        // out.clear() at the start of the composition keeps a recomposition from appending a
        // second set of results.
        launch().onActivity { a ->
            a.setContent { MaterialTheme { out.clear(); cases.forEach { (m, l) -> out += personStatus(m, l, listOf(school), now, members) } } }
        }
        compose.waitUntil { out.size == cases.size }
        val paused = out[0]
        // Paused sharing still reports the last zone together with its owner's name, Ewa (owner
        // u2), and an age of one minute.
        assertEquals("wstrzymane · ostatnio w strefie Szkoła · Ewa", paused.line)
        assertEquals("1 min", paused.time)
        assertFalse(paused.dot == Brand.online || paused.dot == Brand.stale)
        val trip = out[1]
        assertEquals("w drodze do: Dom · bateria 20%", trip.line)
        // Battery 20 counts as low, while 21 in the next case does not.
        assertTrue(trip.lowBattery)
        assertEquals(StatusKind.InZone, trip.kind)
        assertEquals(Brand.online, trip.dot)
        // At exactly 30 minutes the fix is stale and 1 km outside the 200 m zone. One millisecond
        // younger keeps the online dot and gives the Moving kind.
        val old = out[2]
        assertEquals("poza strefami", old.line)
        assertEquals(Brand.stale, old.dot)
        assertEquals(StatusKind.Stale, old.kind)
        assertFalse(old.lowBattery)
        assertEquals(Brand.online, out[3].dot)
        assertEquals(StatusKind.Moving, out[3].kind)
        assertEquals("dziecko · lokalizacja wyłączona", out[4].line)
        assertEquals("dziecko · brak pozycji", out[5].line)
        assertEquals("dziecko", out[6].line)
        // With no record at all, the line is only "dziecko" and no dot is drawn.
        assertNull(out[6].dot)
    }
}
