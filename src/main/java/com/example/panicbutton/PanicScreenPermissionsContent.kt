/*
 * A Compose panel shows four readiness lines and buttons that open the matching system settings
 * screens. The caller supplies the microphone/location, notification and battery flags. SMS
 * permission is queried here instead, so it is read again on each recomposition. Every status line
 * uses the theme's primary color when the condition holds and its error color when it does not.
 * The first button only raises the caller-owned showSmsPermissionHelp flag. The outlined buttons
 * each pass the context to a separate open…Silently helper.
 */
package com.example.panicbutton

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

@Composable
fun PanicScreenPermissionsContent(
    context: Context,
    hasAllMainPermissions: Boolean,
    notificationsGranted: Boolean,
    batteryOptimizationsDisabled: Boolean,
    showSmsPermissionHelp: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Швидке налаштування 1.2.1",
            style = MaterialTheme.typography.titleMedium
        )

        Spacer(Modifier.height(8.dp))

        Text(
            text = "Щоб Panic Button стабільно працював на Realme, Xiaomi та інших телефонах, бажано окремо видати дозволи, відкрити доступ до фонової роботи та вимкнути обмеження батареї.",
            style = MaterialTheme.typography.bodyMedium
        )

        Spacer(Modifier.height(12.dp))

        // Computed during composition, so the label changes only when this composable recomposes,
        // for example after a parent state change.
        val smsPermissionGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.SEND_SMS
        ) == PackageManager.PERMISSION_GRANTED

        Text(
            text = "SMS: ${if (smsPermissionGranted) "надано" else "не надано"}",
            color = if (smsPermissionGranted) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.error
            }
        )

        // One caller flag covers both microphone and location, so either one missing shows the
        // "check permissions" wording.
        Text(
            text = "Мікрофон і геолокація: ${if (hasAllMainPermissions) "надано" else "перевірте дозволи"}",
            color = if (hasAllMainPermissions) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.error
            }
        )

        // The caller decides what counts as granted; this line only renders the boolean.
        Text(
            text = "Сповіщення: ${if (notificationsGranted) "надано" else "не надано"}",
            color = if (notificationsGranted) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.error
            }
        )

        // True means battery optimization is already off, which is the desired state and so gets
        // the primary color.
        Text(
            text = "Батарея: ${if (batteryOptimizationsDisabled) "обмеження вимкнено" else "потрібно вимкнути оптимізацію"}",
            color = if (batteryOptimizationsDisabled) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.error
            }
        )

        Spacer(Modifier.height(12.dp))

        // Any no-argument function fits onClick, so an instance of ShowSmsPermissionHelpAction can
        // be passed here. A new instance is created on every recomposition, and each one writes to
        // the same state.
        Button(
            onClick = ShowSmsPermissionHelpAction(showSmsPermissionHelp),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Як даю SMS на Realme / Xiaomi")
        }

        Spacer(Modifier.height(8.dp))

        // Each outlined button does nothing itself and hands the context to the named helper.
        OutlinedButton(
            onClick = {
                openAppDetailsSilently(context)
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Відкрити налаштування застосунку")
        }

        Spacer(Modifier.height(8.dp))

        OutlinedButton(
            onClick = {
                openBackgroundAutostartSettingsSilently(context)
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Відкрити автозапуск / фонову роботу")
        }

        Spacer(Modifier.height(8.dp))

        OutlinedButton(
            onClick = {
                openBatteryOptimizationSettingsSilently(context)
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Відкрити оптимізацію батареї")
        }

        Spacer(Modifier.height(8.dp))

        OutlinedButton(
            onClick = {
                openNotificationSettingsSilently(context)
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Відкрити сповіщення")
        }
    }
}
