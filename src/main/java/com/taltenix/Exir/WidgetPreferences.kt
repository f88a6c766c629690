/*
 * Keeps each widget's chosen coin codes as a string set in one private SharedPreferences file. The
 * key is a prefix for the size plus the app widget id, for example "medium_widget_42". Save, load
 * and delete all build the key through getPrefix. The same id under two widget types therefore
 * maps to two separate keys.
 */
package com.taltenix.Exir

import android.content.Context
import android.content.SharedPreferences

object WidgetPreferences {
    private const val PREFS_NAME = "com.taltenix.Exir.widget_preferences"
    private const val SMALL_WIDGET_PREFIX = "small_widget_"
    private const val MEDIUM_WIDGET_PREFIX = "medium_widget_"
    private const val LARGE_WIDGET_PREFIX = "large_widget_"
    
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun saveSelectedCoins(context: Context, appWidgetId: Int, widgetType: WidgetType, coins: Set<String>) {
        val prefix = getPrefix(widgetType)
        // apply writes to disk in the background, but the new value is visible at once to a later
        // loadSelectedCoins.
        getPrefs(context).edit()
            .putStringSet(prefix + appWidgetId, coins)
            .apply()
    }
    
    fun loadSelectedCoins(context: Context, appWidgetId: Int, widgetType: WidgetType): Set<String> {
        val prefix = getPrefix(widgetType)
        val defaultCoins = when (widgetType) {
            WidgetType.SMALL -> setOf("btc")
            WidgetType.MEDIUM -> setOf("btc", "eth", "sol")
            WidgetType.LARGE -> setOf("btc", "eth", "sol")
        }
        
        // An id that was never saved, or whose key was deleted, gets the size's defaults: one coin
        // for small and three for medium and large.
        return getPrefs(context).getStringSet(prefix + appWidgetId, defaultCoins) ?: defaultCoins
    }
    
    fun deletePrefs(context: Context, appWidgetId: Int, widgetType: WidgetType) {
        val prefix = getPrefix(widgetType)
        // Removes only the entry for this widget type. An entry for the same id under another type
        // stays.
        getPrefs(context).edit()
            .remove(prefix + appWidgetId)
            .apply()
    }
    
    private fun getPrefix(widgetType: WidgetType): String {
        return when (widgetType) {
            WidgetType.SMALL -> SMALL_WIDGET_PREFIX
            WidgetType.MEDIUM -> MEDIUM_WIDGET_PREFIX
            WidgetType.LARGE -> LARGE_WIDGET_PREFIX
        }
    }
    
    enum class WidgetType {
        SMALL, MEDIUM, LARGE
    }
}
