/*
 * Drives MainActivity through its Compose UI with the Ui helper. It checks what reaches AppPrefs,
 * which services start, the document tree picker and the permission requests. Each test launches
 * fresh activities through launch(), and AppPrefs is seeded or read directly to set up and verify
 * state.
 */
package com.example.panicbutton

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPrefs(app)

    private fun launch(): Pair<Activity, Ui> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity to Ui(activity).apply { idle() }
    }

    @Test
    fun startsOnHomeScreenAndDrawerReachesEachScreen() {
        // The status is seeded in prefs before launch so the home screen shows it.
        runBlocking { prefs.setServiceStatus("Запис не йде") }
        val (_, ui) = launch()
        assertTrue(ui.allText(), "Статус: Запис не йде" in ui.allText())
        // Each drawer item is paired with text that only its screen shows. The list ends on the
        // home item, so the loop finishes back on home.
        for ((item, shown) in listOf(
            "Налаштування" to "Номер для SMS",
            "Про застосунок" to "Версія: 1.2.1",
            "Інструкція" to "Як користуватися",
            "Головна" to "ТРИВОГА: почати запис",
        )) {
            ui.open(item)
            assertTrue(item + ui.allText(), shown in ui.allText())
        }
    }

    @Test
    fun homeButtonsStartTheServiceWithTheirActions() {
        val (_, ui) = launch()
        val started = shadowOf(app)
        for ((button, action) in listOf(
            "ТРИВОГА: почати запис" to PanicService.ACTION_START,
            "Зупинити запис" to PanicService.ACTION_STOP,
            "Тест мікрофона (5 с)" to PanicService.ACTION_TEST_MIC,
        )) {
            ui.click(button)
            // Started services are queued, so each click is matched with the next intent in order.
            val intent = started.nextStartedService
            assertEquals(PanicService::class.java.name, intent.component!!.className)
            assertEquals(action, intent.action)
        }
    }

    @Test
    fun settingsFormSavesAndComesBack() {
        // Only chunkMinutes is set. The wait below makes sure the form shows it before any field
        // is typed into.
        runBlocking { prefs.save(PanicSettings(chunkMinutes = "7")) }
        val (_, ui) = launch()
        ui.open("Налаштування")
        waitUntil { "7" in ui.node("Тривалість фрагмента").let(ui::textOf) }
        ui.type("Номер для SMS", "+380501112233")
        // A blank message and an empty chunk are replaced on save by message_hint and "2".
        ui.type("Текст SMS", " ")
        ui.type("Тривалість фрагмента", "")
        ui.click("Зберегти")
        // SaveSettingsAction shows this toast only after save returns, so prefs are already
        // written when it appears.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Налаштування збережено" }
        val saved = runBlocking { prefs.settingsFlow.first() }
        assertEquals("+380501112233", saved.contactNumber)
        assertEquals(app.getString(R.string.message_hint), saved.messageTemplate)
        assertEquals("2", saved.chunkMinutes)

        // A new activity must load the saved number back into the form.
        val (_, again) = launch()
        again.open("Налаштування")
        waitUntil { "+380501112233" in again.node("Номер для SMS").let(again::textOf) }
    }

    @Test
    fun pickedFolderIsKeptAndSaved() {
        val (activity, ui) = launch()
        ui.open("Налаштування")
        ui.click("Вибрати папку")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        val tree = Uri.parse("content://com.example.docs/tree/root")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
        // SavePickedFolderAction saves the picked tree URI in a coroutine, so the test waits for
        // it.
        waitUntil { runBlocking { prefs.settingsFlow.first().driveTreeUri } == tree.toString() }
        // The picker result must also leave a persisted write permission on the tree.
        assertTrue(app.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isWritePermission })
    }

    @Test
    fun permissionButtonAsksOnlyForMissingOnes() {
        val (activity, ui) = launch()
        val all = arrayOf(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.BLUETOOTH_CONNECT,
        )
        // With every listed permission granted, the button has nothing to request and only shows a
        // toast.
        shadowOf(app).grantPermissions(*all)
        ui.open("Налаштування")
        ui.click("Надати дозволи")
        assertEquals(app.getString(R.string.permissions_all_granted), ShadowToast.getTextOfLatestToast())

        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS)
        ui.click("Надати дозволи")
        // After SEND_SMS is denied, it is the only permission requested.
        assertEquals(listOf(Manifest.permission.SEND_SMS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }
}
