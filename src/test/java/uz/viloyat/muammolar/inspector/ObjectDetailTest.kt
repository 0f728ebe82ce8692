/*
 * Drives the object detail screen end to end under Robolectric. Each test signs in, launches
 * MainActivity, opens the Ob'ektlar tab and taps an object, then checks both the Compose tree and
 * the server's store. Intents the screen starts are read from the ShadowActivity of the running
 * scenario. Picker and camera results are fed back through receiveResult, so answer must come
 * after the click that started the request. The scenario field is set only inside open, which is
 * why close checks isInitialized first.
 */
package uz.viloyat.muammolar.inspector

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.io.File

@RunWith(AndroidJUnit4::class)
class ObjectDetailTest {
    @get:Rule val server = StubServerRule()
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Assigned only by open, so a test that fails before open leaves it unset.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * A getter, so every assertion reads the server's current state rather than a snapshot taken
     * when the test began.
     */
    private val store get() = server.server.store

    // FileProvider keeps its roots in a static cache, but each Robolectric test has a new cache dir.
    @Before fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /**
     * Guarded because a test that fails before open never launches a scenario.
     */
    @After fun close() { if (::scenario.isInitialized) scenario.close() }

    /** Signs in, opens Ob'ektlar and taps the object, as a user does. */
    private fun open(id: String = "OBJ-0001", beforeTap: () -> Unit = {}) {
        signIn()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("Ob'ektlar").performClick()
        // Waiting for the id first makes sure the list has loaded; clicking earlier would find no
        // node.
        compose.waitForText(id)
        // Runs after the list is shown but before the tap, so a hook such as stopping the server
        // affects only the detail load.
        beforeTap()
        compose.onNodeWithText(id).performClick()
    }

    /**
     * onActivity runs its block on the main thread and returns only when it is done, so a is set
     * before the return; the shadow is that of the activity the scenario currently holds.
     */
    private fun shadow(): ShadowActivity { var a: ShadowActivity? = null; scenario.onActivity { a = shadowOf(it) }; return a!! }

    /**
     * Polls for up to 10 000 ms while Compose advances in between; a condition that stays false
     * fails the test with a timeout.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { condition() }

    /** The next ACTION_VIEW started, past the permission requests that the start also makes. */
    private fun nextView(): Intent? =
        generateSequence { shadow().nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }

    /**
     * Scrolls the node into view first so that rows lower in the detail can be clicked.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Answers the latest activity started for a result, as the picked app would. */
    private fun answer(data: Intent = Intent()): Intent {
        // Takes the request off the queue, so a second call answers the next request; with nothing
        // queued, reading intent throws.
        val request = shadow().nextStartedActivityForResult
        shadow().receiveResult(request.intent, Activity.RESULT_OK, data)
        return request.intent
    }

    /**
     * Three bytes are written so the upload can be recognised by size later: the gallery photo
     * appears as 3 in the photos test.
     */
    private fun file(name: String) = File(appContext.cacheDir, name).apply { writeBytes(byteArrayOf(1, 2, 3)) }

    @Test
    fun viewShowsTheObjectAndBackAndEditWork() {
        open()
        // Every seeded field of OBJ-0001 must show; waitForText tolerates the detail still
        // loading.
        listOf("Nazoratda", "Tashlab ketilgan qurilish", "Bodomzor yo'li, 14-uy", "Yunusobod tumani", "Bodomzor",
            "40%", "Kechikmoqda · 2026-03-15", "Izohlar (2)").forEach { compose.waitForText(it) }
        // Back must return to the list header, and the object must still open after returning.
        compose.onNodeWithContentDescription("Orqaga").performClick()
        compose.waitForText("Mahallangizdagi barcha muammoli ob'ektlar")
        compose.waitForText("OBJ-0001")
        compose.onNodeWithText("OBJ-0001").performClick()
        compose.onNodeWithContentDescription("Tahrirlash").performClick()
        compose.waitForText("Ob'ektni tahrirlash")
    }

    @Test
    fun failedLoadShowsAnError() {
        // The server is stopped after the list is shown but before the tap, so only the detail
        // request fails.
        open(beforeTap = { server.server.stop() })
        compose.waitForText("Ma'lumot yuklanmadi", substring = true)
    }

    @Test
    fun directionsOpenAMapAppAtTheObject() {
        open()
        // Waiting for the risk line ensures the object has loaded before the directions button is
        // used.
        compose.waitForText("Risk: 72/100")
        compose.onNodeWithContentDescription("Yo'nalish").performClick()
        val intent = nextView()!!
        val loc = store.objects.getValue("OBJ-0001").location
        // The coordinates appear twice, the second time with the object id as label; for example,
        // 41.3385, 69.2847 gives geo:41.3385,69.2847?q=41.3385,69.2847(OBJ-0001).
        assertEquals("geo:${loc.lat},${loc.lng}?q=${loc.lat},${loc.lng}(OBJ-0001)", intent.dataString)
    }

    @Test
    fun passportIsDownloadedAndOpened() {
        open()
        compose.waitForText("Risk: 72/100")
        compose.onNodeWithContentDescription("Pasportni yuklab olish").performClick()
        var intent: Intent? = null
        // The download finishes off the UI thread, so the main looper is idled on every poll until
        // the view intent appears.
        waitFor { shadowOf(Looper.getMainLooper()).idle(); intent = nextView(); intent != null }
        assertEquals("text/plain", intent!!.type)
        // The read grant lets the receiving viewer open the content URI.
        assertTrue(intent!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the app's own content resolver proves that the URI resolves to a file
        // containing the object's address.
        val text = appContext.contentResolver.openInputStream(intent!!.data!!)!!.use { String(it.readBytes()) }
        assertTrue(text.contains("Bodomzor yo'li, 14-uy"))
    }

    @Test
    fun statusIsChangedAndShown() {
        open()
        compose.waitForText("Nazoratda")
        // Holat opens the status choices; after picking Hal qilingan, the store must hold the code
        // resolved.
        compose.onNodeWithText("Holat").performClick()
        compose.onNodeWithText("Hal qilingan").performClick()
        waitFor { store.objects.getValue("OBJ-0001").status == "resolved" }
        compose.waitForText("Hal qilingan")
    }

    @Test
    fun photosFromGalleryAndCameraAreUploadedAndAdded() {
        open()
        // Starting from zero photos makes counts of 1 and then 2 prove that each source added
        // exactly one.
        compose.waitForText("Rasmlar (0)")
        click("Galereya")
        // The gallery result carries a file URI, and that file's three bytes are uploaded.
        answer(Intent().setData(Uri.fromFile(file("gallery.jpg"))))
        compose.waitForText("Rasmlar (1)")
        click("Kamera")
        // peek leaves the request queued for answer below; two bytes are written to its
        // EXTRA_OUTPUT URI, playing the camera's part.
        val output = shadow().peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        appContext.contentResolver.openOutputStream(output)!!.use { it.write(byteArrayOf(4, 5)) }
        // An empty result is enough for the camera, because the picture is already at the output
        // URI.
        answer()
        compose.waitForText("Rasmlar (2)")
        val photos = store.objects.getValue("OBJ-0001").photos
        // Each photo URL contains /files/<upload id>/, which maps it back to its upload; sizes [3,
        // 2] confirm both the order (gallery, then camera) and the content.
        assertEquals(listOf(3, 2), photos.map { url -> store.uploads.single { url.contains("/files/${it.id}/") }.bytes.size })
    }

    @Test
    fun documentNeedsANameAndIsUploadedWithItsType() {
        open()
        compose.waitForText("Hujjatlar (0)")
        click("Hujjat qo'shish")
        // Tapping Qo'shish with an empty name must show the validation message instead of
        // uploading anything.
        compose.onNodeWithText("Qo'shish").performClick()
        compose.onNodeWithText("Hujjat nomini kiriting").assertExists()
        // hasSetTextAction limits the match to the editable field labelled Hujjat nomi.
        compose.onNode(hasSetTextAction() and hasText("Hujjat nomi")).performTextInput("Ruxsatnoma")
        compose.onNodeWithText("Hujjat turi").performClick()
        // Shartnoma is the label shown; the store must record the type code shartnoma.
        compose.onNodeWithText("Shartnoma").performClick()
        compose.onNodeWithText("Fayl tanlash").performClick()
        answer(Intent().setData(Uri.fromFile(file("akt.pdf"))))
        compose.onNodeWithText("Qo'shish").performClick()
        compose.waitForText("Hujjatlar (1)")
        val doc = store.objects.getValue("OBJ-0001").documents.single()
        assertEquals("Ruxsatnoma" to "shartnoma", doc.name to doc.type)
        // Exactly one upload means the rejected first attempt sent no file.
        assertEquals(1, store.uploads.size)
    }

    @Test
    fun activeTaskIsMarkedDone() {
        open()
        compose.waitForText("Bajarildi deb belgilash")
        click("Bajarildi deb belgilash")
        // Task 1 in the store must reach tugatildi; the screen then shows 100% and hides the
        // button.
        waitFor { store.tasks.getValue(1).status == "tugatildi" }
        compose.waitForText("100%")
        assertEquals(100, store.tasks.getValue(1).completionPercent)
        compose.onNodeWithText("Bajarildi deb belgilash").assertDoesNotExist()
    }

    @Test
    fun commentIsPostedAndBlankOneIsNot() {
        open()
        compose.waitForText("Izohlar (2)")
        // With the field empty, the send icon must be disabled, so a blank comment cannot be
        // posted.
        assertFalse(compose.onNodeWithContentDescription("Yuborish").fetchSemanticsNode().let { isEnabled().matches(it) })
        compose.onNode(hasSetTextAction() and hasText("Izoh yozing...")).performScrollTo().performTextInput("Tekshirildi")
        compose.onNodeWithContentDescription("Yuborish").performClick()
        compose.waitForText("Izohlar (3)")
        // The new comment is appended last to OBJ-0001's comment list.
        assertEquals("Tekshirildi", store.comments.getValue("OBJ-0001").last().text)
    }
}
