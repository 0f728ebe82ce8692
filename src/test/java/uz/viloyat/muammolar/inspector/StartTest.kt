/*
 * Checks which first screen MainActivity picks: the login screen when no session is stored, and
 * Bosh with its greeting and Kechikkan figure after signIn.
 */
package uz.viloyat.muammolar.inspector

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val server = StubServerRule()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun withoutSessionOpensLogin() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Tizimga kirish").assertExists()
            compose.onNodeWithText("Kirish").assertExists()
        }
    }

    @Test
    fun withStoredSessionOpensBosh() {
        signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Salom, Aziz Karimov!")
            compose.waitForText("Kechikkan")
        }
    }
}
