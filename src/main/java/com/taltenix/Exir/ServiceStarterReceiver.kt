/*
 * Starts WidgetUpdateService when a broadcast arrives with ACTION_START_SERVICE and ignores every
 * other action. It uses startForegroundService on API 26 and above and startService below that. An
 * exception from either start is logged and not rethrown.
 */
package com.taltenix.Exir

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class ServiceStarterReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "ServiceStarterReceiver"
        /**
         * Public so that senders can build a matching intent. WidgetBootReceiver sets this action
         * on the broadcast it schedules through AlarmManager.
         */
        const val ACTION_START_SERVICE = "com.taltenix.Exir.ACTION_START_SERVICE"
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_START_SERVICE) {
            Log.d(TAG, "Received broadcast to start service")
            
            // Start the widget update service
            try {
                val serviceIntent = Intent(context, WidgetUpdateService::class.java)
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent)
                    Log.d(TAG, "Started foreground service from broadcast receiver")
                } else {
                    context.startService(serviceIntent)
                    Log.d(TAG, "Started service normally from broadcast receiver")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error starting service from broadcast: ${e.message}", e)
            }
        }
    }
}
