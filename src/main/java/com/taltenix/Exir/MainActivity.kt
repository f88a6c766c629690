/*
 * Connects the Flutter side to Android home-screen price widgets and passkeys through two method
 * channels set up when the engine is configured. The widgets channel handles two calls: one asks
 * the launcher to pin a widget of a given size, or opens a configure screen when pinning is
 * unsupported, and the other reports which widget sizes are on the home screen. The widgets
 * channel is kept in a companion field so notifyWidgetAdded can call into Dart later.
 */
package com.taltenix.Exir

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity: FlutterFragmentActivity() {
    private val CHANNEL = "com.taltenix.Exir/widgets"
    private val PASSKEY_CHANNEL = "exir/passkeys"
    private val TAG = "HollaExWidgets"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // Passkeys
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PASSKEY_CHANNEL)
            .setMethodCallHandler(PasskeyMethodHandler(this))

        // Storing the channel lets notifyWidgetAdded reach Dart from outside this activity; each
        // engine configuration replaces the stored instance.
        val channel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).also { methodChannelInstance = it }

        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "launchWidgetPicker" -> {
                    try {
                        // A missing argument becomes "small", and any unrecognised value such as
                        // "tiny" also reaches the small provider through the else branch.
                        val widgetSize = call.argument<String>("widgetSize") ?: "small"
                        Log.d(TAG, "Launching widget picker for size: $widgetSize")

                        val appWidgetManager = AppWidgetManager.getInstance(this)
                        
                        val provider = when(widgetSize) {
                            "medium" -> ComponentName(this, MediumPriceWidgetProvider::class.java)
                            "large" -> ComponentName(this, LargePriceWidgetProvider::class.java)
                            else -> ComponentName(this, CoinPriceWidgetProvider::class.java)
                        }

                        // Ask the launcher to pin the widget; WidgetAddedReceiver is notified once it is added.
                        if (appWidgetManager.isRequestPinAppWidgetSupported) {
                            // Request code 0 with FLAG_UPDATE_CURRENT makes every pin request
                            // share one PendingIntent, and the intent carries no extras, so it
                            // does not tell the receiver which size was requested.
                            val successCallback = PendingIntent.getBroadcast(
                                this,
                                0,
                                Intent(this, WidgetAddedReceiver::class.java),
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                            )

                            appWidgetManager.requestPinAppWidget(provider, null, successCallback)
                            // True means the pin request was issued; the launcher still asks the
                            // user, who may decline.
                            result.success(true)
                        } else {
                            val intent = when (widgetSize) {
                                "medium" -> Intent(this, MediumWidgetConfigureActivity::class.java)
                                "large" -> Intent(this, LargeWidgetConfigureActivity::class.java)
                                else -> Intent(this, CoinWidgetConfigureActivity::class.java)
                            }
                            // No widget id has been allocated on this path, so the screen closes
                            // at once and Dart is told that no widget was added.
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                            startActivity(intent)
                            result.success(false)
                        }
                    } catch (e: Exception) {
                        // Any failure in either branch is reported to Dart as a WIDGET_ERROR, with
                        // the exception message as the error details.
                        Log.e(TAG, "Error launching widget picker", e)
                        result.error("WIDGET_ERROR", "Failed to launch widget picker: ${e.message}", e.message)
                    }
                }
                "checkWidgetsExist" -> {
                    try {
                        val installedWidgets = checkWidgetsExist(this)
                        result.success(installedWidgets)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error checking widgets", e)
                        result.error("WIDGET_ERROR", "Failed to check widgets: ${e.message}", e.message)
                    }
                }
                else -> {
                    // Method names other than the two above are answered as not implemented.
                    result.notImplemented()
                }
            }
        }
    }

    companion object {
        /**
         * Stays null until configureFlutterEngine has run.
         */
        private var methodChannelInstance: MethodChannel? = null

        /**
         * Does nothing if the widgets channel has not been set up yet.
         */
        fun notifyWidgetAdded(widgetSize: String = "small") {
            methodChannelInstance?.invokeMethod("widgetAdded", mapOf("widgetSize" to widgetSize))
        }

        /**
         * A null context gives an empty map rather than three false entries. Otherwise each key is
         * true when at least one widget of that provider exists. For example, two small widgets
         * and nothing else give small true, medium false and large false.
         */
        fun checkWidgetsExist(context: Context?): Map<String, Boolean> {
            if (context == null) return emptyMap()
            val appWidgetManager = AppWidgetManager.getInstance(context)
            return mapOf(
                "small" to appWidgetManager.getAppWidgetIds(ComponentName(context, CoinPriceWidgetProvider::class.java)).isNotEmpty(),
                "medium" to appWidgetManager.getAppWidgetIds(ComponentName(context, MediumPriceWidgetProvider::class.java)).isNotEmpty(),
                "large" to appWidgetManager.getAppWidgetIds(ComponentName(context, LargePriceWidgetProvider::class.java)).isNotEmpty()
            )
        }
    }
}
