/*
 * Checks the Ob'ektlar list. Only the user's area is listed, and search finds objects by id
 * regardless of case and by address. A query that matches nothing shows the empty message. The add
 * button opens the new-object form. The screen size is fixed so that all three cards are composed
 * at once, which lets shows assert absence as well as presence.
 */
package uz.viloyat.muammolar.inspector

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp") // a phone screen, tall enough for the three cards
class ObjectsListTest {
    @get:Rule val server = StubServerRule()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Checks a fixed set of four ids: those passed must exist and the rest must not; OBJ-0004 is
     * never expected on this list.
     */
    private fun shows(vararg ids: String) = listOf("OBJ-0001", "OBJ-0002", "OBJ-0003", "OBJ-0004").forEach {
        if (it in ids) compose.onNodeWithText(it).assertExists() else compose.onNodeWithText(it).assertDoesNotExist()
    }

    @Test
    fun listsMyAreaSearchesByIdOrAddressAndAddOpensTheForm() {
        signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("Ob'ektlar").performClick()
            compose.waitForText("OBJ-0001")
            shows("OBJ-0001", "OBJ-0002", "OBJ-0003")
            val search = compose.onNode(hasSetTextAction())
            // A lowercase query still finds OBJ-0002, so id matching ignores case.
            search.performTextReplacement("obj-0002")
            shows("OBJ-0002")
            // Upper-case TEMUR still narrows the list to OBJ-0003.
            search.performTextReplacement("TEMUR")
            shows("OBJ-0003")
            // Yunusobod-4 matches no listed object, so the empty-search message appears.
            search.performTextReplacement("Yunusobod-4")
            compose.onNodeWithText("Qidiruvga mos ob'ekt topilmadi").assertExists()

            compose.onNodeWithContentDescription("Qo'shish").performClick()
            compose.waitForText("Yangi ob'ekt")
            compose.onNodeWithText("Yaratish").assertExists()
        }
    }
}
