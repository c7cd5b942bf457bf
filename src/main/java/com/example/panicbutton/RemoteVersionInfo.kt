/*
 * Holds a remote release's version code, name, APK location and changelog.
 */
package com.example.panicbutton

data class RemoteVersionInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val changelog: String
)
