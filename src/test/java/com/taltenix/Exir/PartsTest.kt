/*
 * Tests the smaller pieces one at a time: per-type coin preferences and their defaults, preview
 * data and the three widget previews, the remote views factory behind the medium widget's rows,
 * the icon loader, and the platform-type helpers in Outline and ComponentDialogApiModelOutline0.
 * Work that runs in the background in the app goes through offMainThread. offMainThread starts a
 * plain thread and waits while the main looper keeps turning, so anything the work posts back to
 * the main thread still runs.
 */
package com.taltenix.Exir

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.window.OnBackInvokedCallback
import androidx.activity.ComponentDialog
import androidx.activity.ComponentDialogApiModelOutline0
import androidx.transition.`ImageViewUtils$$ExternalSyntheticApiModelOutline0` as Outline
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PartsTest {
    /** Runs block off the main thread, as a widget host or a coroutine would, while the main looper turns. */
    private fun <T> offMainThread(block: () -> T): T {
        // The worker stores either the value or the thrown exception; getOrThrow rethrows it on
        // the test thread, so a failure inside block fails the test.
        var result: Result<T>? = null
        Thread { result = runCatching(block) }.start()
        waitFor("the worker") { result != null }
        return result!!.getOrThrow()
    }

    @Test
    fun widgetPreferencesKeepAnEntryPerTypeWithDefaultsPerType() {
        // With nothing saved for id 1, small defaults to btc and medium to btc, eth and sol.
        assertEquals(setOf("btc"), WidgetPreferences.loadSelectedCoins(app, 1, WidgetPreferences.WidgetType.SMALL))
        assertEquals(setOf("btc", "eth", "sol"), WidgetPreferences.loadSelectedCoins(app, 1, WidgetPreferences.WidgetType.MEDIUM))
        WidgetPreferences.saveSelectedCoins(app, 1, WidgetPreferences.WidgetType.MEDIUM, setOf("dot"))
        WidgetPreferences.saveSelectedCoins(app, 1, WidgetPreferences.WidgetType.LARGE, setOf("ada"))
        assertEquals(setOf("dot"), WidgetPreferences.loadSelectedCoins(app, 1, WidgetPreferences.WidgetType.MEDIUM))
        // Deleting the medium entry brings back its default and leaves the large entry for the
        // same id untouched.
        WidgetPreferences.deletePrefs(app, 1, WidgetPreferences.WidgetType.MEDIUM)
        assertEquals(setOf("btc", "eth", "sol"), WidgetPreferences.loadSelectedCoins(app, 1, WidgetPreferences.WidgetType.MEDIUM))
        assertEquals(setOf("ada"), WidgetPreferences.loadSelectedCoins(app, 1, WidgetPreferences.WidgetType.LARGE))
    }

    @Test
    fun previewDataIgnoresCaseAndFallsBackToBitcoin() {
        assertEquals("Ethereum", DefaultCoinData.getPreviewData("ETH").fullName)
        // An unknown code returns the very same object as btc, which assertSame checks.
        assertSame(DefaultCoinData.getPreviewData("btc"), DefaultCoinData.getPreviewData("zzz"))
    }

    @Test
    fun theThreePreviewsApplyToRealViews() {
        val parent = FrameLayout(app)
        // Each preview is a RemoteViews; apply inflates it into real views so that the texts can
        // be read.
        val small = WidgetPreviewGenerator.createSmallWidgetPreview(app).apply(app, parent)
        assertEquals("Bitcoin (BTC)", small.text(R.id.btc_label))
        assertEquals("(+$1,053.00)", small.text(R.id.btc_price_change_value))
        assertEquals("Preview", small.text(R.id.last_update))
        assertEquals("Preview", WidgetPreviewGenerator.createMediumWidgetPreview(app).apply(app, parent).text(R.id.last_update))
        val large = WidgetPreviewGenerator.createLargeWidgetPreview(app).apply(app, parent)
        val rows = large.findViewById<ViewGroup>(R.id.coins_container)
        assertEquals(6, rows.childCount)
        assertEquals("DOT", rows.getChildAt(5).text(R.id.coin_symbol))
        assertEquals("+2.45%", rows.getChildAt(5).text(R.id.coin_change))
    }

    @Test
    fun remoteViewsFactoryMakesARowPerSelectedCoinAndKeepsThemWhenAFetchFails() {
        startCoinApi()
        WidgetPreferences.saveSelectedCoins(app, 71, WidgetPreferences.WidgetType.MEDIUM, setOf("shib", "xrp"))
        val factory = CoinListRemoteViewsFactory(app, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 71))
        factory.onCreate()
        // onDataSetChanged fetches prices, so it runs off the main thread, as a widget host would
        // call it.
        offMainThread { factory.onDataSetChanged() }
        // Rows follow the saved set's iteration order, so positions are looked up rather than
        // assumed.
        val order = MediumWidgetConfigureActivity.loadSelectedCoins(app, 71).toList()
        assertEquals(2, factory.count)
        val xrp = offMainThread { factory.getViewAt(order.indexOf("xrp")) }.apply(app, FrameLayout(app))
        assertEquals("XRP", xrp.text(R.id.coin_symbol))
        assertEquals("$0.5423", xrp.text(R.id.coin_price))
        assertEquals("-1.60%", xrp.text(R.id.coin_change))
        assertNull(imageResource(xrp, R.id.coin_logo))
        // For a falling coin the arrow is either absent or not the rising resource; a null
        // drawable also passes.
        assertNotEquals(R.drawable.ic_arrow_up_green, xrp.findViewById<ImageView>(R.id.change_arrow).drawable?.let { imageResource(xrp, R.id.change_arrow) })
        val shib = offMainThread { factory.getViewAt(order.indexOf("shib")) }.apply(app, FrameLayout(app))
        // The shib price keeps eight decimals where xrp shows four.
        assertEquals("$0.00001234", shib.text(R.id.coin_price))
        assertEquals("+2.83%", shib.text(R.id.coin_change))

        // With the API down a refresh keeps the two rows it had.
        withApiDown { offMainThread { factory.onDataSetChanged() } }
        assertEquals(2, factory.count)
    }

    @Test
    fun coinIconLoaderFetchesTheCoinsIcon() {
        startCoinApi()
        // The URL does not depend on the case of the code and ends with the code and ".svg".
        assertEquals(CoinIconLoader.getIconUrl("btc"), CoinIconLoader.getIconUrl("BTC"))
        assertEquals(true, CoinIconLoader.getIconUrl("btc").endsWith("/btc.svg"))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val imageView = ImageView(activity).also { activity.setContentView(it) }
        CoinIconLoader.loadIcon(activity, "eth", imageView)
        waitFor("the icon") { imageView.drawable is BitmapDrawable }

        // preloadIcon returns an icon for a known code and null for an unknown one.
        assertNotNull(offMainThread { runBlocking { CoinIconLoader.preloadIcon(app, "sol") } })
        assertNull(offMainThread { runBlocking { CoinIconLoader.preloadIcon(app, "zzz") } })

        val views = RemoteViews(app.packageName, R.layout.coin_row)
        offMainThread { runBlocking { CoinIconLoader.loadIconIntoRemoteViews(app, "ada", views, R.id.coin_logo) } }
        // After loading into the RemoteViews, the logo slot holds no resource image.
        assertNull(imageResource(views.apply(app, FrameLayout(app)), R.id.coin_logo))
    }

    @Test
    fun transitionOutlineBuildsThePlatformTypes() {
        // Each helper is checked by building a platform object and reading back the values passed
        // in.
        val uri = Uri.parse("https://example.org/register")
        val source = Outline.newWebSourceParamsBuilder(uri).build()
        assertEquals(uri, source.registrationUri)
        val top = Uri.parse("https://example.org")
        assertEquals(listOf(source), Outline.newWebSourceRegistrationRequestBuilder(listOf(source), top).build().sourceParams)
        val trigger = Outline.newWebTriggerParamsBuilder(uri).build()
        assertEquals(top, Outline.newWebTriggerRegistrationRequestBuilder(listOf(trigger), top).build().destination)
        assertNotNull(Outline.newGetTopicsRequestBuilder().build())
        assertEquals("descriptor", Outline.newBinder("descriptor").interfaceDescriptor)
        assertNotNull(Outline.newTracingConfigBuilder().build())
    }

    @Test
    fun activityOutlineBuildsAndSetsThePlatformTypes() {
        val channel = ComponentDialogApiModelOutline0.newNotificationChannel("id", "Name", NotificationManager.IMPORTANCE_LOW)
        assertEquals("id", channel.id)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        val configuration = Configuration()
        ComponentDialogApiModelOutline0.setColorMode(configuration, Configuration.COLOR_MODE_HDR_YES)
        assertEquals(Configuration.COLOR_MODE_HDR_YES, configuration.colorMode)
        val params = WindowManager.LayoutParams()
        ComponentDialogApiModelOutline0.setLayoutInDisplayCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, params.layoutInDisplayCutoutMode)
        val callback = OnBackInvokedCallback { }
        assertSame(callback, ComponentDialogApiModelOutline0.castToOnBackInvokedCallback(callback))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(ComponentDialogApiModelOutline0.getOnBackInvokedDispatcher(ComponentDialog(activity)))
        // 640 and 480 pass through as width and height, and the width is read back.
        assertEquals(640, ComponentDialogApiModelOutline0.newMultiResolutionStreamInfo(640, 480, "0").width)
        assertNotNull(ComponentDialogApiModelOutline0.newUninitializedPropertyMapException())
    }
}
