/*
 * Tests the home screen's greeting, stat figures, navigation tiles and upcoming-task list. The
 * stat figures and list order are read from layout bounds in the unmerged semantics tree. The
 * second test starts its own stub server with four extra tasks to check the list's cap and order.
 */
package uz.viloyat.muammolar.inspector

import androidx.compose.ui.semantics.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.StubApiServer
import uz.viloyat.muammolar.inspector.network.ApiClient
import java.nio.file.Files
import java.nio.file.Paths
import java.time.LocalDate
import kotlin.math.abs

private val SemanticsNode.text get() = config[SemanticsProperties.Text].joinToString("") { it.text }
/**
 * With the unmerged tree, each Text keeps its own node and bounds instead of folding into a
 * clickable parent.
 */
private fun ComposeTestRule.textNodes() =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes()

/** Texts starting with [prefix], top to bottom. */
internal fun ComposeTestRule.textsTopToBottom(prefix: String) =
    textNodes().filter { it.text.startsWith(prefix) }.sortedBy { it.boundsInRoot.top }.map { it.text }

/** The figure shown right above a stat's [label]. */
internal fun ComposeTestRule.statValue(label: String): String {
    val l = textNodes().first { it.text == label }.boundsInRoot
    // The value must be centred within 2 px of the label and end no lower than 1 px below the
    // label's top. maxBy then keeps the nearest one above. For a label with top 300, a candidate
    // ending at 298 beats one ending at 100. If nothing matches, maxBy throws.
    return textNodes().filter { abs(it.boundsInRoot.center.x - l.center.x) < 2 && it.boundsInRoot.bottom <= l.top + 1 }
        .maxBy { it.boundsInRoot.bottom }.text
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1200dp")
class MainScreenTest {
    @get:Rule val server = StubServerRule()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun greetingStatsTilesAndUpcomingTasks() {
        signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Salom, Aziz Karimov!")
            compose.onNodeWithText("Yunusobod tumani").assertExists()
            compose.waitForText("Jami")
            assertEquals(listOf("3", "1", "1"), listOf("Jami", "Bajarilgan", "Kechikkan").map { compose.statValue(it) })
            val tiles = listOf(
                "Ob'ektlar" to hasText("Mahallangizdagi barcha muammoli ob'ektlar"),
                "Xarita" to hasContentDescription("Xarita ko'rinishi"),
                "Topshiriqlar" to hasText("Mening topshiriqlarim"),
                "Profil" to hasText("Mening ko'rsatkichlarim"),
            )
            for ((tile, screen) in tiles) {
                // Waits for the tile again after each return to "Bosh", before tapping it.
                compose.waitForText(tile)
                compose.onNodeWithText(tile).performClick()
                compose.waitUntil(10_000) { compose.onAllNodes(screen).fetchSemanticsNodes().isNotEmpty() }
                compose.onNodeWithContentDescription("Bosh").performClick()
            }
            // The only open task that is not overdue opens its object.
            compose.waitForText("Muddat: 2031-06-30")
            compose.onNodeWithText("OBJ-0002").performClick()
            compose.waitForText("Risk: 45/100")
        }
    }

    @Test
    fun upcomingShowsAtMostThreeOpenOnTimeTasksSoonestFirst() {
        // Adds tasks with ids 6 to 9 on OBJ-0002 for user 1, due 2030-01-01 through 2030-04-01.
        // All are after the server's date of 2026-12-17, so none is overdue.
        val extra = (1..4).joinToString("") {
            """{"id": ${5 + it}, "objectId": "OBJ-0002", "assignedToUserId": 1, "assignedByUserId": 3, "deadline": "2030-0$it-01", "completionPercent": 0, "status": "yangi"},"""
        }
        // The extras go right after the opening bracket, and each ends in a comma ahead of the
        // seed's own tasks. This depends on seed.json spelling `"tasks": [` exactly so.
        val seed = Files.readString(Paths.get("stubs/seed.json")).replace("\"tasks\": [", "\"tasks\": [$extra")
        val busy = StubApiServer(Files.writeString(Files.createTempFile("seed", ".json"), seed)) { LocalDate.of(2026, 12, 17) }.start()
        try {
            ApiClient.baseUrl = busy.baseUrl
            signIn()
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitForText("Yaqin muddatli topshiriqlar")
                // Only the three soonest dates show, so 2030-04-01 and the seed's 2031-06-30 are
                // cut. Appending the "Kechikmoqda" texts checks that no overdue entry appears.
                assertEquals(
                    listOf("Muddat: 2030-01-01", "Muddat: 2030-02-01", "Muddat: 2030-03-01"),
                    compose.textsTopToBottom("Muddat: ") + compose.textsTopToBottom("Kechikmoqda"),
                )
            }
        } finally {
            busy.stop()
        }
    }
}
