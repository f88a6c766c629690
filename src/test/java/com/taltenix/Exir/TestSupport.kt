package com.taltenix.Exir

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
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

/** Places a widget under the given id, as the launcher binds it. */
fun placeWidget(provider: Class<out AppWidgetProvider>, id: Int): Int {
    shadowOf(widgets).bindAppWidgetId(id, ComponentName(app, provider))
    return id
}

/** Delivers a broadcast to one receiver as Android does: a new instance, then onReceive. */
fun deliver(receiver: Class<out BroadcastReceiver>, intent: Intent) =
    receiver.getDeclaredConstructor().newInstance().onReceive(app, intent.setClass(app, receiver))

/** The update broadcast Android sends a provider for its widgets. */
fun sendUpdate(provider: Class<out AppWidgetProvider>, vararg ids: Int) = deliver(
    provider, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
)

/** The resource a view's image was made from, or null when it came from elsewhere (a loaded logo). */
fun imageResource(view: View, id: Int): Int? =
    shadowOf((view.findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap).createdFromResId.takeIf { it > 0 }

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** Waits until the widget has a view that meets the condition, then returns that view. */
fun awaitWidget(widgetId: Int, condition: (View) -> Boolean): View {
    var view: View? = null
    waitFor("widget $widgetId to render") { shadowOf(widgets).getViewFor(widgetId)?.takeIf(condition)?.also { view = it } != null }
    return view!!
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
