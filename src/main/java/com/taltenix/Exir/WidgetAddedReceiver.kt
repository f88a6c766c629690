/*
 * Handles a broadcast without checking its action. It shows a toast, then works out a size label
 * from which widget providers currently have placed instances. It passes that label to
 * MainActivity.notifyWidgetAdded.
 */
package com.taltenix.Exir

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

class WidgetAddedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("HollaExWidgets", "Widget added to home screen")
        
        // Show a toast to confirm widget addition
        Toast.makeText(context, "Widget added successfully!", Toast.LENGTH_SHORT).show()
        
        // Notify MainActivity about the widget addition
        val widgetType = determineWidgetSize(context)
        // Called statically with one of three labels: "small", "medium" or "large".
        MainActivity.notifyWidgetAdded(widgetType)
    }
    
    /**
     * Checks the providers in a fixed order (small, medium, large) and returns the first one that
     * has any instances. That may not be the widget just added. For example, one small and two
     * large widgets give "small".
     */
    private fun determineWidgetSize(context: Context): String {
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
        
        return when {
            smallWidgetIds.isNotEmpty() -> {
                Log.d("HollaExWidgets", "Small widget detected with ${smallWidgetIds.size} instances")
                "small"
            }
            mediumWidgetIds.isNotEmpty() -> {
                Log.d("HollaExWidgets", "Medium widget detected with ${mediumWidgetIds.size} instances")
                "medium"
            }
            largeWidgetIds.isNotEmpty() -> {
                Log.d("HollaExWidgets", "Large widget detected with ${largeWidgetIds.size} instances")
                "large"
            }
            else -> "small" // Default fallback
        }
    }
}
