package com.example.panicbutton

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.media.MediaRecorder
import android.os.Looper
import android.telephony.SmsManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WidgetAndHelpersTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun widgetButtonStartsTheAlarm() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val ids = widgets.createWidgets(PanicWidgetProvider::class.java, R.layout.widget_panic_button, 2)
        val trigger = Intent(app, PanicWidgetProvider::class.java).setAction("com.example.panicbutton.ACTION_TRIGGER_PANIC")
        for (id in ids) {
            val click = PendingIntent.getBroadcast(app, id, trigger, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
            assertEquals(id, shadowOf(click).requestCode)
        }
        widgets.getViewFor(ids[1]).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService
        assertEquals(PanicService.ACTION_START, started.action)
        assertEquals(PanicService::class.java.name, started.component!!.className)
        assertEquals("Тривогу активовано з віджета", ShadowToast.getTextOfLatestToast())

        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        val views = ids.map(widgets::getViewFor)
        PanicWidgetProvider.updateAllWidgets(app)
        ids.forEachIndexed { i, id -> assertNotSame(views[i], widgets.getViewFor(id)) }
    }

    @Test
    fun recorderRecordsOneChunkAtATime() {
        val recorder = RecorderManager(app)
        assertNull(recorder.stop())
        val field = RecorderManager::class.java.getDeclaredField("recorder").apply { isAccessible = true }
        val first = recorder.startNewChunk()
        val firstRecorder = shadowOf(field.get(recorder) as MediaRecorder)
        assertEquals(app.filesDir, first.parentFile)
        assertTrue(first.name.matches(Regex("panic_\\d{8}_\\d{6}\\.m4a")))
        assertEquals(first.absolutePath, firstRecorder.outputPath)
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, firstRecorder.state)
        val second = recorder.startNewChunk()
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, firstRecorder.state)
        assertEquals(second, recorder.stop())
        assertNull(recorder.stop())
    }

    @Test
    @Config(shadows = [ShadowSmsSubscription::class])
    fun smsSenderTextsTheNumber() {
        val sms = shadowOf(SmsManager.getDefault())
        SmsSender(app).send("+380501112233", "Допоможіть")
        val sent = sms.lastSentTextMessageParams
        assertEquals("+380501112233", sent.destinationAddress)
        assertEquals("Допоможіть", sent.text)
        assertEquals("SMS_SENT", shadowOf(sent.sentIntent).savedIntent.action)
        val long = "Мене зупинили, потрібна допомога: https://maps.google.com/?q=50.45,30.52"
        SmsSender(app).send("+380501112233", long)
        assertEquals(long, sms.lastSentMultipartTextMessageParams.parts.joinToString(""))
        sms.clearLastSentTextMessageParams()
        SmsSender(app).send(" ", "Допоможіть")
        assertNull(sms.lastSentTextMessageParams)
    }

    @Test
    fun folderWriterCopiesIntoTheTree() {
        val dir = app.getDir("picked", 0)
        val tree = FolderProvider.tree(dir)
        val writer = CloudFolderWriter(app)
        File(dir, "a.m4a").writeText("старий довший вміст")
        val a = File(app.filesDir, "a.m4a").apply { writeText("новий") }
        val b = File(app.filesDir, "b.m4a").apply { writeText("інший") }
        assertTrue(writer.copyFileToTree(tree.toString(), a))
        assertTrue(writer.copyFileToTree(tree.toString(), b))
        assertEquals(listOf("новий", "інший"), listOf(a, b).map { File(dir, it.name).readText() })
        assertEquals(2, dir.list()!!.size)
        assertFalse(writer.copyFileToTree(" ", a))
        assertFalse(writer.copyFileToTree(tree.toString(), File(app.filesDir, "немає.m4a")))

        writer.persistTreePermission(tree)
        val grant = app.contentResolver.persistedUriPermissions.single()
        assertEquals(tree, grant.uri)
        assertTrue(grant.isReadPermission && grant.isWritePermission)
    }
}
