/*
 * Tests the map screen's osmdroid view. It covers marker placement and colour, status and text
 * filters, tile switching, focusing, zoom, locate-me and opening an object from a marker. The
 * MapView is found by walking the activity's view tree. Markers are read from its overlays, keyed
 * by title. openMap() keeps the scenario so these helpers can reach the activity, and each test
 * closes it with use.
 */
package uz.viloyat.muammolar.inspector

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.LatLng
import stubs.ObjectRecord
import stubs.Seed
import stubs.StubApiServer
import stubs.StubStore
import uz.viloyat.muammolar.inspector.network.ApiClient
import uz.viloyat.muammolar.inspector.ui.theme.StatusAmber
import uz.viloyat.muammolar.inspector.ui.theme.StatusBlue
import uz.viloyat.muammolar.inspector.ui.theme.StatusGreen
import uz.viloyat.muammolar.inspector.ui.theme.StatusRed
import java.nio.file.Files
import java.nio.file.Paths

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // marker icons are drawn bitmaps
@Config(qualifiers = "w411dp-h891dp") // a phone: on the default 470dp the header covers locate-me
class MapTest {
    @get:Rule val server = StubServerRule()
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun openMap(count: Int) {
        signIn()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("Xarita").performClick()
        compose.waitForText("$count ta ob'ekt ko'rsatilmoqda")
    }

    /**
     * Depth-first over the decor view. If more than one MapView exists the last one visited wins,
     * and if none is found lateinit throws.
     */
    private fun map(): MapView {
        lateinit var found: MapView
        fun walk(v: View) {
            if (v is MapView) found = v else if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        scenario.onActivity { walk(it.window.decorView) }
        return found
    }

    /**
     * Markers that share a title would collapse into one entry.
     */
    private fun markers() = map().overlays.filterIsInstance<Marker>().associateBy { it.title }

    /** Colour at the middle of each marker's disc. */
    private fun colours() =
        markers().mapValues { (_, m) -> (m.icon as BitmapDrawable).bitmap.run { Color(getPixel(width / 2, height / 2)) } }

    private fun waitMarkers(vararg ids: String) {
        // The timeout is swallowed so that assertEquals reports the actual marker set rather than
        // a bare timeout.
        runCatching { compose.waitUntil(5_000) { markers().keys == ids.toSet() } }
        assertEquals(ids.toSet(), markers().keys)
    }

    private fun assertView(lat: Double, lng: Double, zoom: Double) = map().run {
        // Each value is rounded to four places, so 41.32619998 becomes 41.3262. Comparing the
        // lists reports all three values when one is off.
        assertEquals(listOf(lat, lng, zoom), listOf(mapCenter.latitude, mapCenter.longitude, zoomLevelDouble).map {
            Math.round(it * 1e4) / 1e4
        })
    }

    @Test
    fun mapShowsFiltersSearchesFocusesAndOpensObjects() {
        shadowOf(appContext as Application).grantPermissions(ACCESS_FINE_LOCATION)
        val lm = shadowOf(appContext.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        openMap(3)
        scenario.use {
            assertEquals(GeoPoint(41.3385, 69.2847), markers().getValue("OBJ-0001").position)
            // A first tap on "Yangi" leaves OBJ-0001 and OBJ-0003. A second tap restores all
            // markers before the text search.
            compose.onNodeWithText("Yangi").performClick() // a status chip filters
            waitMarkers("OBJ-0001", "OBJ-0003")
            compose.onNodeWithText("Yangi").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("minor") // address
            waitMarkers("OBJ-0002")

            compose.onNodeWithContentDescription("Xarita ko'rinishi").performClick()
            compose.waitForIdle()
            assertEquals("EsriWorldImagery", map().tileProvider.tileSource.name())

            // Tapping the count text opens the list panel, where tapping an id centres the map on
            // that object at zoom 17.
            compose.onNodeWithText("1 ta ob'ekt ko'rsatilmoqda").performClick()
            compose.onNodeWithText("OBJ-0002").performClick() // the list panel focuses it
            compose.waitForIdle()
            assertView(41.3262, 69.2814, 17.0)
            compose.onNodeWithContentDescription("Kattalashtirish").performClick()
            compose.waitForIdle()
            assertView(41.3262, 69.2814, 18.0)
            // From 18, two zoom-outs give 16.
            repeat(2) { compose.onNodeWithContentDescription("Kichraytirish").performClick() }
            compose.waitForIdle()
            assertEquals(16.0, map().zoomLevelDouble, 1e-6)

            // The fix is fed in before "Joylashuvim" is tapped, which then centres on 41.31, 69.25
            // at zoom 17.
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 41.31; longitude = 69.25 })
            compose.waitForIdle()
            compose.onNodeWithContentDescription("Joylashuvim").performClick()
            compose.waitForIdle()
            assertView(41.31, 69.25, 17.0)

            // A marker tap opens its object (osmdroid calls the marker's click listener).
            val mv = map()
            val m = markers().getValue("OBJ-0002")
            // The listener is read by reflection from Marker's private field and invoked on the
            // main thread through onActivity.
            val f = Marker::class.java.getDeclaredField("mOnMarkerClickListener").apply { isAccessible = true }
            scenario.onActivity { (f.get(m) as Marker.OnMarkerClickListener).onMarkerClick(m, mv) }
            // Waits until no node described as "Xarita" remains, then for the object's id.
            compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Xarita").fetchSemanticsNodes().isEmpty() }
            compose.waitForText("OBJ-0002") // its detail
        }
    }

    @Test
    fun statusAndRiskDecideColourAndFilterAndUnlocatedObjectsAreDropped() {
        fun rec(n: Int, status: String, risk: Int, lat: Double, lng: Double) = ObjectRecord(
            "OBJ-010$n", "land_dispute", status, risk, 1, 11, "Manzil $n", null, null, null, "2026-01-01",
            LatLng(lat, lng), createdAt = "2026-01-01T00:00:00Z", updatedAt = "2026-01-01T00:00:00Z",
        )
        // Risks 70 and 69 on "under_control" straddle a colour boundary. OBJ-0104 sits at 0.0,
        // 0.0, while OBJ-0105 has latitude 0.0 with a real longitude.
        val extra = listOf(
            rec(1, "new", 90, 41.30, 69.20), rec(2, "under_control", 70, 41.31, 69.21),
            rec(3, "under_control", 69, 41.32, 69.22), rec(4, "under_control", 10, 0.0, 0.0), rec(5, "new", 0, 0.0, 69.23),
        )
        // A server seeded with these too.
        val adapter = StubStore.moshi.adapter(Seed::class.java)
        // Round-trips the seed through the stub's own Moshi adapter, so the extra records are
        // written in the format the server reads.
        val seed = adapter.fromJson(Files.readString(Paths.get("stubs/seed.json")))!!
        val path = Files.createTempFile("seed", ".json")
        Files.writeString(path, adapter.toJson(seed.copy(objects = seed.objects + extra)))
        val own = StubApiServer(path).start()
        ApiClient.baseUrl = own.baseUrl
        try {
            // The seed's 3 objects plus 5 extras give 8, but 7 are shown: only OBJ-0104, with both
            // coordinates zero, is dropped.
            openMap(7)
            scenario.use {
                // "new" is blue whatever the risk, even at 90. For "under_control", risk 70 gives
                // red and 69 gives amber.
                assertEquals(
                    mapOf("OBJ-0001" to StatusRed, "OBJ-0002" to StatusBlue, "OBJ-0003" to StatusGreen, "OBJ-0101" to StatusBlue,
                        "OBJ-0102" to StatusRed, "OBJ-0103" to StatusAmber, "OBJ-0105" to StatusBlue),
                    colours(),
                )
                compose.onNodeWithText("Xavfli").performClick()
                compose.onNodeWithText("Hal qilingan").performClick()
                // After both taps, OBJ-0001, OBJ-0102 and OBJ-0003 are gone: the reds and the
                // green.
                waitMarkers("OBJ-0002", "OBJ-0101", "OBJ-0103", "OBJ-0105")
                compose.onNodeWithText("Nazoratda").performClick()
                // This tap also removes the amber OBJ-0103.
                waitMarkers("OBJ-0002", "OBJ-0101", "OBJ-0105")
                // Lower-case "obj-010" still matches the upper-case ids, leaving OBJ-0101 and
                // OBJ-0105.
                compose.onNode(hasSetTextAction()).performTextInput("obj-010") // id, any case
                waitMarkers("OBJ-0101", "OBJ-0105")
                compose.waitForText("Mahallangizdagi 2 ta ob'ekt")
            }
        } finally {
            own.stop()
        }
    }
}
