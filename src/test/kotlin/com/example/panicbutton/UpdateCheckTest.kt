package com.example.panicbutton

import androidx.compose.runtime.mutableStateOf
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun versionFile(text: String) = File(tmp.root, "version.json").apply { writeText(text) }

    private fun json(code: Int, name: String) =
        """{"versionCode":$code,"versionName":"$name","apkUrl":"https://example.com/p.apk","changelog":"Виправлення"}"""

    /** Runs the check directly; returns the status text and updateAvailable (set true beforehand). */
    private fun check(url: String): Pair<String, Boolean> {
        updateInfoUrl = url
        val checking = mutableStateOf(false)
        val status = mutableStateOf("")
        val available = mutableStateOf(true)
        runBlocking {
            checkForUpdatesAction(RuntimeEnvironment.getApplication(), checking, status, mutableStateOf(null), available)
        }
        assertFalse(checking.value)
        return status.value to available.value
    }

    @Test
    fun aboutScreenOffersNewerBuild() = UpdateServer(versionFile(json(122, "1.2.2"))).use { server ->
        updateInfoUrl = server.url
        val ui = Ui(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        ui.open("Про застосунок")
        ui.click("Перевірити оновлення")
        waitUntil { "Нова версія: 1.2.2" in ui.allText() }
        val text = ui.allText()
        assertTrue(text, "Доступна нова версія 1.2.2" in text && "Виправлення" in text)
        assertTrue(text, "Завантажити оновлення" in text)
    }

    @Test
    fun sameVersionIsUpToDate() = UpdateServer(versionFile(json(121, "1.2.1"))).use { server ->
        val (status, available) = check(server.url)
        assertTrue(status, "остання версія" in status)
        assertFalse(available)
    }

    @Test
    fun unreachableOrMalformedGiveError() {
        val stopped = UpdateServer(versionFile("")).apply { close() }.url
        UpdateServer(versionFile("<html>не json</html>")).use { server ->
            for (url in listOf(stopped, server.url)) {
                val (status, available) = check(url)
                assertTrue(status, status.startsWith("Помилка"))
                assertFalse(available)
            }
        }
    }
}
