/*
 * Holds the app's settings with defaults: no contact, Drive folder or account, two-minute chunks
 * kept as text, and the external microphone not preferred.
 */
package com.example.panicbutton

data class PanicSettings(
    val contactNumber: String = "",
    val messageTemplate: String = "У мене проблема. Мене зупинили. Моє місцезнаходження: {map}",
    val driveTreeUri: String = "",
    val chunkMinutes: String = "2",
    val serviceStatus: String = "Запис не йде",
    val googleAccountEmail: String = "",
    val googleFolderId: String = "",
    val preferExternalMic: Boolean = false
)
