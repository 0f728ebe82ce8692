/*
 * Drives the login form through MainActivity against the stub server. A good login must store a
 * session whose token the server recognises. Bad input must show an error and stay on the form.
 */
package uz.viloyat.muammolar.inspector

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import uz.viloyat.muammolar.inspector.data.SessionStore

/** Fills the login form and taps Kirish. */
internal fun ComposeTestRule.logIn(login: String, password: String) {
    // The fields are found by their label text. Replacement, unlike input, overwrites what an
    // earlier call typed, which lets the second test reuse the form.
    onNode(hasSetTextAction() and hasText("Login")).performTextReplacement(login)
    onNode(hasSetTextAction() and hasText("Parol")).performTextReplacement(password)
    onNodeWithText("Kirish").performClick()
}

@RunWith(AndroidJUnit4::class)
class LoginTest {
    @get:Rule val server = StubServerRule()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun validLoginStoresSessionAndOpensBosh() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.logIn("inspektor1", "parol123")
            compose.waitForText("Salom, Aziz Karimov!")
            val session = SessionStore(appContext)
            assertEquals("Yunusobod tumani", session.user?.districtName)
            // The stored header carries the token the server issued.
            val token = session.authHeader()!!.substringAfter("bearer ")
            assertEquals("inspektor1", server.server.store.userForToken(token)?.username)
        }
    }

    @Test
    fun emptyFieldWrongPasswordOrNoServerShowAnErrorAndStay() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.logIn("inspektor1", "")
            // Asserted at once with no waitForText, so this message must show without waiting for
            // the server.
            compose.onNodeWithText("Login va parolni kiriting").assertExists()
            compose.logIn("inspektor1", "xato")
            compose.waitForText("Login yoki parol noto'g'ri")
            // With the server down, the third attempt cannot connect. The message is matched as a
            // substring because it carries more text.
            server.server.stop()
            compose.logIn("inspektor1", "xato")
            compose.waitForText("Serverga ulanib bo'lmadi", substring = true)
            compose.onNodeWithText("Tizimga kirish").assertExists()
            // After all three failures no session may be saved.
            assertFalse(SessionStore(appContext).isLoggedIn())
        }
    }
}
