/*
 * Tests the Topshiriqlar list on a tall screen so that every task is composed. It checks the
 * ordering, that refresh picks up a change made directly in the store, and logout from the list
 * header. It also checks that a failed refresh shows the error rather than the empty message.
 */
package uz.viloyat.muammolar.inspector

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.*
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.ObjectUpdateRequest
import uz.viloyat.muammolar.inspector.data.SessionStore

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1200dp")
class TaskListTest {
    @get:Rule val server = StubServerRule()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Waits for a task address so the list has loaded before any test acts on it.
     */
    private fun launchOnTasks(): ActivityScenario<MainActivity> {
        signIn()
        return ActivityScenario.launch(MainActivity::class.java).also {
            compose.waitForText("Salom, Aziz Karimov!")
            compose.onNodeWithContentDescription("Topshiriqlar").performClick()
            compose.waitForText("Bodomzor yo'li, 14-uy")
        }
    }

    @Test
    fun myTasksOverdueFirstThenByDeadlineRefreshAndLogout() {
        launchOnTasks().use {
            compose.onNodeWithText("Minor ko'chasi, 3-uy orqasi").assertExists()
            // Task 1 is overdue although task 3's deadline is earlier.
            assertEquals(listOf("OBJ-0001", "OBJ-0003", "OBJ-0002"), compose.textsTopToBottom("OBJ-"))
            // The change goes straight into the store, so only the ↻ refresh can bring it onto the
            // screen.
            server.server.store.updateObject("OBJ-0002", ObjectUpdateRequest(address = "Minor ko'chasi, 5-uy"))
            compose.onNodeWithText("↻").performClick()
            compose.waitForText("Minor ko'chasi, 5-uy")
            // ⎋ logs out from the list and returns to the login screen.
            compose.onNodeWithText("⎋").performClick()
            compose.waitForText("Tizimga kirish")
            assertFalse(SessionStore(appContext).isLoggedIn())
        }
    }

    @Test
    fun failedRefreshShowsTheErrorNotAnEmptyList() {
        launchOnTasks().use {
            // Stopped after the first load, so only the refresh fails.
            server.server.stop()
            compose.onNodeWithText("↻").performClick()
            compose.waitForText("Ma'lumot yuklanmadi", substring = true)
            // The empty-list message must not appear in place of the error.
            compose.onNodeWithText("Sizga tayinlangan topshiriq yo'q").assertDoesNotExist()
        }
    }
}
