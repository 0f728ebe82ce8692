/*
 * Tests the new-object and edit forms through the UI. Before launch, location permission and the
 * GPS and network providers are set on the shadow LocationManager. Fixes are delivered with
 * simulateLocation after the location button is tapped. Creation is checked field by field in the
 * server store. The error test covers a blank address, a missing location and GPS being off.
 * Editing must change only the edited fields and updatedAt.
 */
package uz.viloyat.muammolar.inspector

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.app.DatePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.LatLng

@RunWith(AndroidJUnit4::class)
class ObjectFormTest {
    @get:Rule val server = StubServerRule()
    @get:Rule val compose = createEmptyComposeRule()

    private val store get() = server.server.store
    /**
     * A getter, so each use fetches the shadow of the current system LocationManager.
     */
    private val locations get() = shadowOf(appContext.getSystemService(LocationManager::class.java))

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Location allowed, GPS on or off; signs in and opens the new-object form from Ob'ektlar. */
    private fun openNewForm(gps: Boolean): ActivityScenario<MainActivity> {
        // Granted before launch so the location button can ask for a fix straight away.
        shadowOf(appContext as Application).grantPermissions(ACCESS_FINE_LOCATION)
        locations.setProviderEnabled(GPS_PROVIDER, gps)
        // Network is always off, so the gps argument alone decides whether any provider can give a
        // fix.
        locations.setProviderEnabled(NETWORK_PROVIDER, false)
        signIn()
        return ActivityScenario.launch(MainActivity::class.java).also {
            compose.onNodeWithContentDescription("Ob'ektlar").performClick()
            compose.onNodeWithContentDescription("Qo'shish").performClick()
            compose.waitForText("— tanlang —") // the user's mahallas have arrived
        }
    }

    @Test
    fun newObjectIsCreatedWithEveryFieldAndOpensItsDetail() {
        openNewForm(gps = true).use {
            click("Noqonuniy qurilish")
            click("Ekologik xavf")
            click("— tanlang —")
            compose.onNodeWithText("Yunusobod-4").assertDoesNotExist() // the district's, not mine
            click("Minor")
            compose.onNodeWithText("Manzil *").performTextInput("Minor ko'chasi, 7-uy")
            compose.onNodeWithText("Kadastr raqami").performTextInput("10:05:02:01:0099")
            compose.onNodeWithText("Mas'ul tashkilot").performTextInput("Obodonlashtirish")
            compose.onNodeWithText("Mas'ul shaxs").performTextInput("B. Olimov")
            // The row's text carries the date after the colon, so it is found by substring.
            compose.onNodeWithText("Boshlanish sanasi:", substring = true).performScrollTo().performClick()
            (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
                // DatePicker months are zero-based: 4 means May, hence 2026-05-04 below.
                updateDate(2026, 4, 4)
                getButton(BUTTON_POSITIVE).performClick()
            }
            compose.waitForText("Boshlanish sanasi: 2026-05-04")
            click("Joriy joylashuvni olish")
            // Idling first lets the location request register before the fix is simulated; a fix
            // sent earlier would have no listener to reach.
            compose.waitForIdle()
            locations.simulateLocation(Location(GPS_PROVIDER).apply { latitude = 41.3301; longitude = 69.2802 })
            // Latitude is shown with six decimals, so 41.3301 becomes 41.330100.
            compose.waitForText("Lat: 41.330100", substring = true)
            click("Yaratish")

            // The store starts with six objects (see the error test), so the new object is
            // numbered OBJ-0007.
            compose.waitUntil(10_000) { "OBJ-0007" in store.objects }
            val o = store.objects.getValue("OBJ-0007")
            // Comparing one list shows every field side by side on failure; districtId 1 and
            // mahallaId 12 come from choosing Minor.
            assertEquals(
                listOf("ecological_hazard", 1, 12, "Minor ko'chasi, 7-uy", "10:05:02:01:0099", "Obodonlashtirish",
                    "B. Olimov", "2026-05-04", LatLng(41.3301, 69.2802)),
                listOf(o.objectType, o.districtId, o.mahallaId, o.address, o.cadastreNumber, o.responsibleOrg,
                    o.responsiblePerson, o.startDate, o.location),
            )
            compose.waitForText("OBJ-0007") // its detail
        }
    }

    @Test
    fun blankAddressMissingLocationAndNoGpsAreErrors() {
        openNewForm(gps = false).use {
            // Whitespace alone counts as a blank address.
            compose.onNodeWithText("Manzil *").performTextInput("   ")
            click("Yaratish")
            compose.waitForText("Manzilni kiriting")
            compose.onNodeWithText("Manzil *").performTextReplacement("Minor ko'chasi, 7-uy")
            click("Yaratish")
            // Once the address is filled, the missing location is reported next.
            compose.waitForText("Joylashuvni aniqlang (GPS tugmasi)")
            click("Joriy joylashuvni olish")
            // With GPS and network both off, the button reports that no location could be
            // obtained.
            compose.waitForText("Joylashuvni olib bo'lmadi. Ochiq joyga chiqib qayta urining")
            // Still the six starting objects: none of the failed attempts created anything.
            assertEquals(6, store.objects.size)
        }
    }

    @Test
    fun editFormIsFilledFromTheObjectAndSaveKeepsTheOtherFields() {
        // Snapshot taken before editing; after saving, a copy of it with the two edits must equal
        // the stored object.
        val before = store.objects.getValue("OBJ-0001")
        signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("Ob'ektlar").performClick()
            compose.waitForText("OBJ-0001")
            compose.onNodeWithText("OBJ-0001").performClick()
            // The edit action appears only once the detail has loaded.
            compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Tahrirlash")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Tahrirlash").performClick()
            // The coordinates line shows the form was filled from the object; waitForIdle then
            // lets the other fields settle.
            compose.waitForText("Lat: 41.338500   Lng: 69.284700")
            compose.waitForIdle()
            listOf("Tashlab ketilgan qurilish", "Bodomzor", "Bodomzor yo'li, 14-uy", "10:05:01:02:0034",
                "Yunusobod tumani hokimligi", "Sh. Qodirov", "Boshlanish sanasi: 2025-11-10",
            ).forEach { compose.onNodeWithText(it).assertExists() }
            compose.onNodeWithText("Bodomzor yo'li, 14-uy").performTextReplacement("Bodomzor yo'li, 16-uy")
            compose.onNodeWithText("Sh. Qodirov").performTextReplacement("N. Saidov")
            click("Saqlash")

            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Ob'ektni tahrirlash")).fetchSemanticsNodes().isEmpty() }
            compose.waitForText("Bodomzor yo'li, 16-uy") // back on the reloaded detail
            val after = store.objects.getValue("OBJ-0001")
            // updatedAt is taken from the result because saving changes it.
            assertEquals(
                before.copy(address = "Bodomzor yo'li, 16-uy", responsiblePerson = "N. Saidov", updatedAt = after.updatedAt),
                after,
            )
        }
    }
}
