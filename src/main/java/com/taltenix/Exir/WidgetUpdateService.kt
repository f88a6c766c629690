/*
 * Keeps placed widgets refreshed from a foreground service. startService launches it, as a
 * foreground service from API 26 on. onStartCommand then shows the notification, cancels any
 * pending cycle and runs updateRunnable at once, and updateRunnable reposts itself on the
 * main-thread handler every interval. The cycle, onStartCommand and onDestroy share that one
 * handler and runnable, so removing the runnable's callbacks is what ends the cycle. Each pass
 * asks AppWidgetManager for the ids bound to each of the three providers and redraws them, reading
 * a saved coin code per widget for the small size only.
 */
package com.taltenix.Exir

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * Foreground service that refreshes every placed widget of the three sizes, at start and then
 * every UPDATE_INTERVAL_MS, until it is stopped.
 */
class WidgetUpdateService : Service() {
    companion object {
        private const val TAG = "WidgetUpdateService"
        private const val UPDATE_INTERVAL_MS = 180000L // 3 minutes, as the providers
        private const val CHANNEL_ID = "widget_updates"
        private const val NOTIFICATION_ID = 1001

        /**
         * From API 26 a service started through startForegroundService must call startForeground
         * soon after, which onStartCommand does as its first step.
         */
        fun startService(context: Context) {
            val serviceIntent = Intent(context, WidgetUpdateService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        }

        fun stopService(context: Context) {
            Log.d(TAG, "Stopping widget update service")
            context.stopService(Intent(context, WidgetUpdateService::class.java))
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private val updateRunnable = object : Runnable {
        // Refreshes, then queues itself again after UPDATE_INTERVAL_MS, so the cycle continues
        // until removeCallbacks cancels it in onStartCommand or onDestroy.
        override fun run() {
            updateAllWidgets()
            handler.postDelayed(this, UPDATE_INTERVAL_MS)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, createNotification())
        // A repeated start restarts the cycle instead of adding a second one.
        handler.removeCallbacks(updateRunnable)
        // Called directly rather than posted, so the first pass happens inside this call and the
        // next one is queued 180000 ms later.
        updateRunnable.run()
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again with a null intent, which restarts the cycle.
        return START_STICKY
    }

    override fun onDestroy() {
        // The handler is bound to the main looper, so without this it would keep running passes
        // after the service is destroyed.
        handler.removeCallbacks(updateRunnable)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotification(): Notification {
        // Notification channels exist only from API 26; creating one again with the same id on
        // each start makes no second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.widget_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = getString(R.string.widget_notification_channel_description)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.notification)
            .setContentTitle(getString(R.string.widget_notification_title))
            .setContentText(getString(R.string.widget_notification_content))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
    }

    private fun updateAllWidgets() {
        val appWidgetManager = AppWidgetManager.getInstance(this)
        for (appWidgetId in appWidgetManager.getAppWidgetIds(ComponentName(this, CoinPriceWidgetProvider::class.java))) {
            // Only the small provider takes a per-widget coin code; the medium and large providers
            // are called with the id alone.
            val coinCode = CoinWidgetConfigureActivity.loadCoinPreference(this, appWidgetId)
            CoinPriceWidgetProvider.updateAppWidget(this, appWidgetManager, appWidgetId, coinCode)
        }
        for (appWidgetId in appWidgetManager.getAppWidgetIds(ComponentName(this, MediumPriceWidgetProvider::class.java))) {
            MediumPriceWidgetProvider.updateAppWidget(this, appWidgetManager, appWidgetId)
        }
        for (appWidgetId in appWidgetManager.getAppWidgetIds(ComponentName(this, LargePriceWidgetProvider::class.java))) {
            LargePriceWidgetProvider.updateAppWidget(this, appWidgetManager, appWidgetId)
        }
    }
}
