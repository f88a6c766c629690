/*
 * Calls MainActivity's widgets method channel the way Dart would, through the engine's binary
 * messenger. launchWidgetPicker pins a widget of the asked size when the launcher supports
 * pinning, and otherwise opens that size's configure screen. checkWidgetsExist reports each size,
 * and a pinned widget is reported back to Dart. A last test checks two JS bridge helpers that
 * build strings from JavaScriptBridgeJS names. JUnit makes a new instance per test, so each test
 * gets a freshly set-up activity.
 */
package com.taltenix.Exir

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import com.pichillilorenzo.flutter_inappwebview_android.plugin_scripts_js.JavaScriptBridgeJS
import io.flutter.plugin.common.MethodCall
import jsbridge.JsBridgeNameBuilder
import jsbridge.JsUtilVarAppender
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger

    /**
     * Passes a Reply as the channel result, so the test can read the value or the notImplemented
     * flag MainActivity answered with.
     */
    private fun call(method: String, arguments: Any? = null) =
        Reply().also { messenger.callFromDart("com.taltenix.Exir/widgets", method, arguments, it) }

    private fun ids(provider: Class<*>) = widgets.getAppWidgetIds(ComponentName(app, provider))

    @Test
    fun launchWidgetPickerAsksTheLauncherToPinTheChosenSize() {
        shadowOf(widgets).setRequestPinAppWidgetSupported(true)
        val sizes = mapOf(
            "small" to CoinPriceWidgetProvider::class.java,
            "medium" to MediumPriceWidgetProvider::class.java,
            "large" to LargePriceWidgetProvider::class.java
        )
        for ((size, provider) in sizes) {
            val reply = call("launchWidgetPicker", mapOf("widgetSize" to size))
            assertEquals(true, reply.value)
            // Each pin request adds one widget to the provider of the asked size.
            assertEquals(size, 1, ids(provider).size)
        }
        // With no widgetSize the small provider is pinned, so it now holds two widgets.
        call("launchWidgetPicker", emptyMap<String, Any>())
        assertEquals(2, ids(CoinPriceWidgetProvider::class.java).size)
    }

    @Test
    fun launchWidgetPickerOpensTheConfigureScreenWithoutPinning() {
        shadowOf(widgets).setRequestPinAppWidgetSupported(false)
        // An unknown size such as "other" falls back to the small configure screen.
        val screens = mapOf(
            "small" to CoinWidgetConfigureActivity::class.java,
            "medium" to MediumWidgetConfigureActivity::class.java,
            "large" to LargeWidgetConfigureActivity::class.java,
            "other" to CoinWidgetConfigureActivity::class.java
        )
        for ((size, screen) in screens) {
            // Without pinning the call answers false, and the screen it starts carries a widget id
            // extra.
            assertEquals(false, call("launchWidgetPicker", mapOf("widgetSize" to size)).value)
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            assertTrue(started.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID))
        }
    }

    @Test
    fun checkWidgetsExistReportsEachSizeAndUnknownMethodsAreNotImplemented() {
        val none = mapOf("small" to false, "medium" to false, "large" to false)
        assertEquals(none, call("checkWidgetsExist").value)
        // Binding id 7 to the medium provider is enough to turn only the medium flag true.
        shadowOf(widgets).bindAppWidgetId(7, ComponentName(app, MediumPriceWidgetProvider::class.java))
        assertEquals(none + ("medium" to true), call("checkWidgetsExist").value)
        // A method name the channel does not handle is answered with notImplemented.
        assertTrue(call("refresh").notImplemented)
    }

    @Test
    fun anAddedWidgetToastsAndTellsDartItsSize() {
        val received = mutableListOf<MethodCall>()
        messenger.setDartHandler("com.taltenix.Exir/widgets") { methodCall, _ -> received.add(methodCall) }
        shadowOf(widgets).setRequestPinAppWidgetSupported(true)

        call("launchWidgetPicker", mapOf("widgetSize" to "large"))
        // The pin callback arrives after the call has returned, so the test polls until Dart has
        // received something.
        waitFor("the pin callback") { received.isNotEmpty() }

        assertEquals("Widget added successfully!", ShadowToast.getTextOfLatestToast())
        assertEquals("widgetAdded", received.single().method)
        assertEquals("large", received.single().argument<String>("widgetSize"))
    }

    @Test
    fun jsBridgeCallsAppendTheNamesAndSuffixToTheBuilder() {
        val builder = StringBuilder("window.")
        // buildBridgeCall appends the bridge name and the suffix and returns the text.
        // appendUtilVarCall appends the util variable name and the suffix and returns the same
        // builder.
        assertEquals("window.${JavaScriptBridgeJS.get_JAVASCRIPT_BRIDGE_NAME()}.callHandler",
            JsBridgeNameBuilder.buildBridgeCall(builder, ".callHandler"))
        val utils = StringBuilder("var u = ")
        assertSame(utils, JsUtilVarAppender.appendUtilVarCall(utils, ";"))
        assertEquals("var u = ${JavaScriptBridgeJS.JAVASCRIPT_UTIL_VAR_NAME()};", utils.toString())
    }
}
