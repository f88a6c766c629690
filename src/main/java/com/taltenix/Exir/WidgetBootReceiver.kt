package com.taltenix.Exir

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class WidgetBootReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "WidgetBootReceiver"
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        // Only ACTION_BOOT_COMPLETED is handled; every other action is ignored.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            Log.d(TAG, "Device boot completed, restarting widget updates")
            
            // Wait a few seconds before checking for widgets
            Thread.sleep(5000)
            
            // Check if we have widgets before starting the service
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val smallWidgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(context, CoinPriceWidgetProvider::class.java)
            )
            val mediumWidgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(context, MediumPriceWidgetProvider::class.java)
            )
            val largeWidgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(context, LargePriceWidgetProvider::class.java)
            )
            
            // One instance of any of the three providers is enough to restart updates.
            val hasWidgets = smallWidgetIds.isNotEmpty() || mediumWidgetIds.isNotEmpty() || largeWidgetIds.isNotEmpty()
            
            if (hasWidgets) {
                Log.d(TAG, "Widgets found, starting update service")
                // The service start is attempted first, and its failures are swallowed, so the
                // update broadcast below is always sent.
                safelyStartUpdateService(context)
                
                // Also trigger an update for all widgets
                val updateIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                context.sendBroadcast(updateIntent)
                Log.d(TAG, "Sent broadcast to update all widgets")
            } else {
                Log.d(TAG, "No widgets found, not starting update service")
            }
        }
    }
    
    // Safely start the update service with API-specific handling
    private fun safelyStartUpdateService(context: Context) {
        try {
            Log.d(TAG, "Safely starting widget update service")
            val serviceIntent = Intent(context, WidgetUpdateService::class.java)
            
            // On API 31+ an alarm also fires a broadcast to ServiceStarterReceiver about 1 s later,
            // and that receiver calls startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+ has stricter restrictions on service starting
                // Use a broadcast as well
                val broadcastIntent = Intent(context, ServiceStarterReceiver::class.java).apply {
                    // The action must equal ACTION_START_SERVICE, or ServiceStarterReceiver
                    // ignores the broadcast.
                    action = ServiceStarterReceiver.ACTION_START_SERVICE
                }
                
                // Use an immutable PendingIntent
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    broadcastIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                
                // Schedule the broadcast with AlarmManager
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // set() is inexact, so delivery can come later than the 1000 ms offset. Request
                // code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
                // a newer alarm replaces a pending one instead of stacking.
                alarmManager.set(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 1000, // 1 second delay
                    pendingIntent
                )
                // The alarm's broadcast is not exempt from the limits on starting a foreground
                // service from the background, but boot completion is, so it starts here as well.
                context.startForegroundService(serviceIntent)
                
                Log.d(TAG, "Scheduled service start via broadcast on Android 12+")
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8-11: start the foreground service directly
                context.startForegroundService(serviceIntent)
                Log.d(TAG, "Started foreground service directly on Android 8-11")
            } else {
                // Older devices can start services directly
                context.startService(serviceIntent)
                Log.d(TAG, "Started service normally on older Android")
            }
        } catch (e: Exception) {
            // Errors are logged only; the boot broadcast itself never fails.
            Log.e(TAG, "Error starting service: ${e.message}", e)
        }
    }
}
