/*
 * Runs a home-screen panic widget whose button sends a broadcast back to this provider. That
 * broadcast starts PanicService in the foreground with its start action and shows a toast. Button
 * bindings are rebuilt when the system requests a widget update and when other code calls
 * updateAllWidgets.
 */
package com.example.panicbutton

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.Toast
import androidx.core.content.ContextCompat

class PanicWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        onUpdateStatic(context, appWidgetManager, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class handles the standard widget broadcasts, such as routing updates to
        // onUpdate, before the custom action is checked.
        super.onReceive(context, intent)
        if (intent.action == ACTION_TRIGGER_PANIC) {
            val startIntent = Intent(context, PanicService::class.java).apply { action = PanicService.ACTION_START }
            // The service is started as a foreground service, so it may start even though the app
            // itself is not in the foreground.
            ContextCompat.startForegroundService(context, startIntent)
            Toast.makeText(context, "Тривогу активовано з віджета", Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        private const val ACTION_TRIGGER_PANIC = "com.example.panicbutton.ACTION_TRIGGER_PANIC"

        /**
         * Rebinds every placed instance of this widget; if none are placed, the ID array is empty
         * and nothing happens.
         */
        fun updateAllWidgets(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, PanicWidgetProvider::class.java))
            onUpdateStatic(context, manager, ids)
        }

        private fun onUpdateStatic(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
            appWidgetIds.forEach { widgetId ->
                val intent = Intent(context, PanicWidgetProvider::class.java).apply {
                    action = ACTION_TRIGGER_PANIC
                }
                // Each widget's ID is its request code, so every widget gets its own pending
                // intent, and the update flag refreshes an existing one.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    widgetId,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                // Only the click handler is set, so the layout's other content stays as the layout
                // file defines it.
                val views = RemoteViews(context.packageName, R.layout.widget_panic_button).apply {
                    setOnClickPendingIntent(R.id.widgetPanicButton, pendingIntent)
                }
                appWidgetManager.updateAppWidget(widgetId, views)
            }
        }
    }
}
