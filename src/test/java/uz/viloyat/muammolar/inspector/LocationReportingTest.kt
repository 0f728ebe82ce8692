/*
 * Checks that location reporting runs only for a signed-in user with fine-location permission,
 * uploads each GPS fix and stops on logout. Robolectric shadows stand in for the application and
 * LocationManager. started() and stopped() read the service intents the app queued. runService()
 * builds and starts the service by hand, and sendFix() feeds a location and drains the main
 * looper. awaitFix() then polls the stub store, since the upload completes off the main thread.
 */
package uz.viloyat.muammolar.inspector

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import uz.viloyat.muammolar.inspector.network.ApiClient
import java.net.ServerSocket

@RunWith(AndroidJUnit4::class)
class LocationReportingTest {
    @get:Rule val server = StubServerRule()
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = shadowOf(appContext as Application)
    private val locations get() = shadowOf(appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private val serviceName = LocationReportingService::class.java.name

    /**
     * Each pull takes the next queued intent, so a call consumes what it reads. any() stops at the
     * first intent naming the service, and a null ends the sequence once the queue is empty.
     */
    private fun started() = generateSequence { app.nextStartedService }.any { it.component?.className == serviceName }
    private fun stopped() = generateSequence { app.nextStoppedService }.any { it.component?.className == serviceName }
    /**
     * Under Robolectric a started service is only recorded, so here it is created and given a
     * start command by hand (flags 0, start id 1).
     */
    private fun runService() = Robolectric.buildService(LocationReportingService::class.java).create().startCommand(0, 1)

    /** A GPS fix [sec] seconds into the run; fixes closer than the 15 s interval are dropped. */
    private fun sendFix(lat: Double, sec: Long) {
        locations.simulateLocation(Location(GPS_PROVIDER).apply {
            latitude = lat; longitude = 69.28; time = sec * 1000; elapsedRealtimeNanos = sec * 1_000_000_000
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s, for an entry under key 1 in the stub store's
     * locations. On timeout it returns quietly and the following assertion fails instead.
     */
    private fun awaitFix() {
        repeat(100) { if (server.server.store.locations[1] != null) return; Thread.sleep(100) }
    }

    @Before fun gps() = locations.setProviderEnabled(GPS_PROVIDER, true)

    @Test
    fun signedInWithPermissionReportsFixesAndStopsOnLogout() {
        app.grantPermissions(ACCESS_FINE_LOCATION)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.logIn("inspektor1", "parol123")
            compose.waitForText("Salom, Aziz Karimov!")
            assertTrue(started())
            val service = runService()
            assertNotNull(shadowOf(service.get()).lastForegroundNotification)
            sendFix(41.3111, 100)
            awaitFix()
            assertEquals(41.3111, server.server.store.locations.getValue(1).last().lat, 1e-9)
            // The result is ignored on purpose: the call drains the stop intents queued so far, so
            // the check after logout counts only a stop caused by logging out.
            stopped()
            compose.onNodeWithContentDescription("Topshiriqlar").performClick()
            compose.onNodeWithText("⎋").performClick()
            compose.waitForText("Tizimga kirish")
            assertTrue(stopped())
            service.destroy()
            assertTrue(locations.locationUpdateListeners.isEmpty())
        }
    }

    @Test
    fun withoutPermissionNothingIsReported() {
        signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Salom, Aziz Karimov!")
            assertFalse(started())
        }
        val service = runService().get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(locations.locationUpdateListeners.isEmpty())
    }

    @Test
    fun aFailedSendIsDroppedAndTheNextFixIsSent() {
        app.grantPermissions(ACCESS_FINE_LOCATION)
        signIn()
        runService()
        // The first fix goes to a server that hangs up; an uncaught failure would fail the test.
        ServerSocket(0).use { dead ->
            ApiClient.baseUrl = "http://127.0.0.1:${dead.localPort}/"
            // Bounds accept() to 10 s, so the test cannot hang if the fix never leads to a
            // request.
            dead.soTimeout = 10_000
            sendFix(41.0, 100)
            // Accepting and closing at once makes the first upload fail mid-request.
            dead.accept().close()
        }
        Thread.sleep(1_000)
        ApiClient.baseUrl = server.server.baseUrl
        // This fix is 100 s after the first, well past the 15 s spacing, so it is not dropped.
        sendFix(41.5, 200)
        awaitFix()
        // Only 41.5 is stored, so the failed 41.0 fix was never resent.
        assertEquals(listOf(41.5), server.server.store.locations.getValue(1).map { it.lat })
    }
}
