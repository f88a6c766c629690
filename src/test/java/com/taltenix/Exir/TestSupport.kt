package com.taltenix.Exir

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubs.coinapi.CoinApiServer

val app: Application get() = RuntimeEnvironment.getApplication()
val widgets: AppWidgetManager get() = AppWidgetManager.getInstance(app)

/** Runs the main looper until the condition holds; widget updates run on other threads. */
fun waitFor(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun startCoinApi() = CoinApiServer.start()

/** The API stand-in is stopped while block runs, so the code finds the API unreachable. */
fun withApiDown(block: () -> Unit) {
    CoinApiServer.stop()
    try { block() } finally { CoinApiServer.start() }
}

/** Places a widget as a launcher would, which also sends the provider its first update. */
fun placeWidget(provider: Class<out AppWidgetProvider>, layout: Int): Int =
    shadowOf(widgets).createWidget(provider, layout)

fun widgetView(widgetId: Int): View = shadowOf(widgets).getViewFor(widgetId)

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** Waits until the widget's view holds the text the condition wants, then returns the view. */
fun awaitWidget(widgetId: Int, viewId: Int, condition: (String) -> Boolean): View {
    waitFor("widget $widgetId to render") { condition(widgetView(widgetId).text(viewId)) }
    return widgetView(widgetId)
}

/** Plays the Dart side's reply: what the native handler answered. */
class Reply : MethodChannel.Result {
    @Volatile var answered = false
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false
    var thread: Thread? = null

    override fun success(result: Any?) = answer { value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer { this.errorCode = errorCode }
    override fun notImplemented() = answer { notImplemented = true }

    private fun answer(set: () -> Unit) {
        set()
        thread = Thread.currentThread()
        answered = true
    }
}
