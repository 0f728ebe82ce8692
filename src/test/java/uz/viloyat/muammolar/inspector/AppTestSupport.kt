package uz.viloyat.muammolar.inspector

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import stubs.StubApiServer
import uz.viloyat.muammolar.inspector.data.SessionStore
import uz.viloyat.muammolar.inspector.network.ApiClient
import java.nio.file.Paths
import java.time.LocalDate

/** A fresh stubs/ server for each test, with ApiClient pointed at it. */
class StubServerRule(private val today: LocalDate = LocalDate.of(2026, 12, 17)) : ExternalResource() {
    lateinit var server: StubApiServer

    override fun before() {
        server = StubApiServer(Paths.get("stubs/seed.json")) { today }.start()
        ApiClient.baseUrl = server.baseUrl
    }

    override fun after() = server.stop()
}

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** Signs in through the real API and stores the session, as LoginScreen does. */
fun signIn(username: String = "inspektor1", password: String = "parol123"): SessionStore =
    SessionStore(appContext).also { store -> runBlocking { store.save(ApiClient.service.login(username, password)) } }

/** Waits, running the main looper, until a node with [text] shows (network answers arrive off-thread). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
