package uz.viloyat.muammolar.inspector

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TabBarTest {
    @get:Rule val server = StubServerRule()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Centre of the tab's bounds in root coordinates, the same space that performTouchInput on the
     * root uses.
     */
    private fun tab(name: String) = compose.onNodeWithContentDescription(name).fetchSemanticsNode().boundsInRoot.center

    private fun drag(from: Offset, to: Offset) = compose.onRoot().performTouchInput {
        // The middle move keeps y fixed, so the finger slides along the bar instead of jumping.
        down(from); moveTo(Offset((from.x + to.x) / 2, from.y)); moveTo(to); up()
    }

    private fun profileScroll() =
        compose.onNode(hasScrollAction()).fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].value()

    @Test
    fun tapOrDragOnThePillSelectsATab() {
        signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Salom, Aziz Karimov!")
            compose.onNodeWithContentDescription("Profil").performClick()
            compose.waitForText("Mening ko'rsatkichlarim")
            // The tab under the point where the finger lifts is selected.
            drag(tab("Profil"), tab("Topshiriqlar"))
            compose.waitForText("Mening topshiriqlarim")
            // A drag past the pill's end selects the last tab.
            val bosh = tab("Bosh")
            // width - 1 is the last pixel inside the root, to the right of every tab.
            drag(bosh, Offset(compose.onRoot().fetchSemanticsNode().size.width - 1f, bosh.y))
            compose.waitForText("Mening ko'rsatkichlarim")
        }
    }

    @Test
    fun eachTabKeepsItsOwnStack() {
        signIn()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Salom, Aziz Karimov!")
            compose.onNodeWithContentDescription("Profil").performClick()
            compose.waitForText("Mening ko'rsatkichlarim")
            compose.onNodeWithText("Chiqish").performScrollTo()
            val scrolled = profileScroll()
            // A positive offset proves the scroll really moved, so the later equality is
            // meaningful.
            assertTrue(scrolled > 0f)
            compose.onNodeWithContentDescription("Topshiriqlar").performClick()
            compose.waitForText("Mening topshiriqlarim")
            compose.onNodeWithContentDescription("Profil").performClick()
            compose.waitForText("Mening ko'rsatkichlarim")
            assertEquals(scrolled, profileScroll())
            // One entry per tab above Bosh: Back goes to Bosh, not to the tab visited before.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForText("Salom, Aziz Karimov!")
        }
    }
}
