package com.example.panicbutton

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnHomeScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = Ui(activity).apply { idle() }
        assertTrue(ui.allText(), "ТРИВОГА: почати запис" in ui.allText())
        assertTrue("Статус: Запис не йде" in ui.allText())
    }
}
