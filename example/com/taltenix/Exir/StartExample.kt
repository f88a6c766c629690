// Start example: plays the host's part and no more. Robolectric stands for Android, the Flutter
// stand-in (stubs/app) for the Dart side, and the coin API stand-in (stubs/coinapi) for the API.
// It starts MainActivity and prints what the widgets channel answers. See README.md.
package com.taltenix.Exir

import android.appwidget.AppWidgetManager
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.coinapi.CoinApiServer

@RunWith(RobolectricTestRunner::class)
class StartExample {
    private val channel = "com.taltenix.Exir/widgets"

    private fun printAnswer(call: String) = object : MethodChannel.Result {
        override fun success(result: Any?) = println("$call -> $result")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("$call -> error $errorCode: $errorMessage")
        override fun notImplemented() = println("$call -> not implemented")
    }

    @Test
    fun start() {
        CoinApiServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity started: ${activity.lifecycle.currentState}")
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        messenger.setDartHandler(channel) { call, _ -> println("Dart received ${call.method} ${call.arguments}") }

        messenger.callFromDart(channel, "checkWidgetsExist", null, printAnswer("checkWidgetsExist"))
        shadowOf(AppWidgetManager.getInstance(activity)).setRequestPinAppWidgetSupported(true)
        messenger.callFromDart(channel, "launchWidgetPicker", mapOf("widgetSize" to "medium"), printAnswer("launchWidgetPicker medium"))
        shadowOf(Looper.getMainLooper()).idle()
        messenger.callFromDart(channel, "checkWidgetsExist", null, printAnswer("checkWidgetsExist"))
    }
}
