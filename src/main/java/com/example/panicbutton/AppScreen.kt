package com.example.panicbutton

/**
 * Screens the app can show.
 */
enum class AppScreen { HOME, SETTINGS, ABOUT, INSTRUCTIONS }
