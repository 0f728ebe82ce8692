/*
 * Checks the Profil tab: the user card, the statistics, the dark mode toggle and logout.
 * SessionStore is read directly to confirm what logout clears and what it keeps. launchOnProfile
 * expects an existing session, because it waits for the Bosh greeting before switching tabs.
 */
package uz.viloyat.muammolar.inspector

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.*
import androidx.compose.ui.semantics.*
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import uz.viloyat.muammolar.inspector.data.SessionStore

@RunWith(AndroidJUnit4::class)
class ProfileTest {
    @get:Rule val server = StubServerRule()
    @get:Rule val compose = createEmptyComposeRule()

    private fun launchOnProfile(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            compose.waitForText("Salom, Aziz Karimov!")
            compose.onNodeWithContentDescription("Profil").performClick()
            compose.waitForText("Mening ko'rsatkichlarim")
        }

    private fun logOut() {
        // Scrolled to the end, the button clears the floating tab bar.
        compose.onNode(hasScrollAction()).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 5000f) }
        compose.onNodeWithText("Chiqish").performClick()
        compose.waitForText("Tizimga kirish")
    }

    @Test
    fun cardStatsInfoDarkModeAndLogout() {
        signIn()
        launchOnProfile().use {
            listOf("Aziz Karimov", "@inspektor1", "Inspektor", "Yunusobod tumani", "2", "1.0")
                .forEach { compose.onNodeWithText(it).assertExists() }
            // Jami is awaited first because the statistics arrive after the card; the other values
            // are read once it shows 3.
            compose.waitUntil(10_000) { compose.statValue("Jami") == "3" }
            // (40 + 10 + 100) / 3 tasks
            assertEquals(listOf("1", "1", "50%"), listOf("Bajarilgan", "Kechikkan", "O'rtacha").map { compose.statValue(it) })
            // The toggle's description changes to Yorug' rejim once dark mode is on.
            compose.onNodeWithContentDescription("Qorong'i rejim").performClick()
            compose.onNodeWithContentDescription("Yorug' rejim").assertExists()
            logOut()
            // Logout removes the stored session.
            assertFalse(SessionStore(appContext).isLoggedIn())
        }
    }

    @Test
    fun darkModeIsKeptAcrossRestartAndLogout() {
        signIn()
        // Dark mode is switched on in one launch; the next launch must show it still on.
        launchOnProfile().use { compose.onNodeWithContentDescription("Qorong'i rejim").performClick() }
        launchOnProfile().use {
            compose.onNodeWithContentDescription("Yorug' rejim").assertExists()
            logOut()
        }
        // The dark mode setting survives logout.
        assertTrue(SessionStore(appContext).darkMode)
    }
}
