package com.taltenix.Exir

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class WidgetProvidersTest {
    /**
     * Tests that need the API unreachable stop it only inside withApiDown, which starts it again
     * afterwards.
     */
    @Before
    fun api() = startCoinApi()

    @Test
    fun smallWidgetShowsTheChosenCoinFromTheApi() {
        val id = placeWidget(CoinPriceWidgetProvider::class.java, 11)
        CoinWidgetConfigureActivity.saveCoinPreference(app, id, "eth")
        sendUpdate(CoinPriceWidgetProvider::class.java, id)
        // A coin_logo whose bitmap did not come from a resource means a loaded logo has replaced
        // the placeholder, so the API answer has been applied and this is not an earlier render.
        val view = awaitWidget(id) { imageResource(it, R.id.coin_logo) == null }
        assertEquals("Ethereum (ETH)", view.text(R.id.btc_label))
        assertEquals("Ethereum", view.text(R.id.coin_name))
        assertEquals("ETH", view.text(R.id.coin_symbol))
        assertEquals("$2,450.25", view.text(R.id.btc_price))
        assertEquals("-2.41%", view.text(R.id.btc_price_change))
        assertEquals("(-$60.50)", view.text(R.id.btc_price_change_value))
        // A negative change needs the red text #FF453A, the down arrow and the red percentage
        // background together.
        assertEquals(Color.parseColor("#FF453A"), view.findViewById<TextView>(R.id.btc_price_change_value).currentTextColor)
        assertEquals(R.drawable.ic_arrow_down, imageResource(view, R.id.price_change_arrow))
        assertEquals(R.drawable.percentage_background_red,
            shadowOf(view.findViewById<View>(R.id.btc_price_change_container).background).createdFromResId)
        // The small widget shows the time as HH:mm.
        assertTrue(view.text(R.id.last_update).matches(Regex("Updated: \\d\\d:\\d\\d")))

        // A tap anywhere on the layout must start MainActivity; nextStartedActivity reads the
        // intent that was fired.
        view.findViewById<View>(R.id.widget_layout).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun smallWidgetShowsPreviewDataWhenTheApiFailsOrDoesNotKnowTheCoin() {
        val unknown = placeWidget(CoinPriceWidgetProvider::class.java, 12)
        CoinWidgetConfigureActivity.saveCoinPreference(app, unknown, "zzz")
        sendUpdate(CoinPriceWidgetProvider::class.java, unknown)
        // An unknown coin still renders, so the wait only needs a non-empty price. Bitcoin at
        // $45,000.00 with +2.34% is preview data; the API's BTC change is +2.73%.
        val view = awaitWidget(unknown) { it.text(R.id.btc_price).isNotEmpty() }
        assertEquals("Bitcoin (BTC)", view.text(R.id.btc_label))
        assertEquals("$45,000.00", view.text(R.id.btc_price))
        assertEquals("+2.34%", view.text(R.id.btc_price_change))
        assertEquals(R.drawable.ic_arrow_up, imageResource(view, R.id.price_change_arrow))

        // With the API stopped, a direct update for ETH shows the preview price $2,450.00, not the
        // API's $2,450.25.
        withApiDown {
            val eth = placeWidget(CoinPriceWidgetProvider::class.java, 13)
            CoinPriceWidgetProvider.updateAppWidget(app, widgets, eth, "eth")
            assertEquals("$2,450.00", awaitWidget(eth) { it.text(R.id.btc_price).isNotEmpty() }.text(R.id.btc_price))
        }
    }

    /**
     * The rows are the children of coins_container, in display order.
     */
    private fun rows(view: View): List<View> =
        view.findViewById<ViewGroup>(R.id.coins_container).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }

    @Test
    fun mediumWidgetShowsARowPerSelectedCoinInOrder() {
        val id = placeWidget(MediumPriceWidgetProvider::class.java, 21)
        // A saved set need not keep the order given here, so the test reads back the loaded order
        // and only requires the rows to follow it.
        WidgetPreferences.saveSelectedCoins(app, id, WidgetPreferences.WidgetType.MEDIUM, setOf("xrp", "btc", "shib"))
        sendUpdate(MediumPriceWidgetProvider::class.java, id)
        val view = awaitWidget(id) { rows(it).isNotEmpty() }
        val order = MediumWidgetConfigureActivity.loadSelectedCoins(app, id).map { it.uppercase() }
        assertEquals(order, rows(view).map { it.text(R.id.coin_symbol) })
        val xrp = rows(view)[order.indexOf("XRP")]
        // Prices below one dollar keep more decimals: four for XRP here and eight for SHIB
        // ($0.00001234).
        assertEquals("$0.5423", xrp.text(R.id.coin_price))
        assertEquals("-1.60%", xrp.text(R.id.coin_change))
        // 0xFFFF453A is a Long literal in Kotlin, so toInt() is needed to compare it with the Int
        // ARGB colour; this is the same red the small widget uses.
        assertEquals(0xFFFF453A.toInt(), xrp.findViewById<TextView>(R.id.coin_change).currentTextColor)
        assertEquals(R.drawable.ic_arrow_down_red, imageResource(xrp, R.id.change_arrow))
        val btc = rows(view)[order.indexOf("BTC")]
        assertEquals("+2.73%", btc.text(R.id.coin_change))
        assertEquals(0xFF32D74B.toInt(), btc.findViewById<TextView>(R.id.coin_change).currentTextColor)
        assertEquals(R.drawable.ic_arrow_up_green, imageResource(btc, R.id.change_arrow))
        assertEquals("$0.00001234", rows(view)[order.indexOf("SHIB")].text(R.id.coin_price))
        // The medium widget's update label ends with the time including seconds, HH:mm:ss.
        assertTrue(view.text(R.id.last_update).matches(Regex("آخرین بروزرسانی : \\d\\d:\\d\\d:\\d\\d")))
    }

    @Test
    fun oneUnknownCoinSendsTheMediumWidgetToPreviewRows() {
        val id = placeWidget(MediumPriceWidgetProvider::class.java, 22)
        WidgetPreferences.saveSelectedCoins(app, id, WidgetPreferences.WidgetType.MEDIUM, setOf("btc", "zzz"))
        sendUpdate(MediumPriceWidgetProvider::class.java, id)
        // A single unknown coin among the selected ones makes the whole widget show the three
        // preview rows instead of the API data, and the update label ends in "(Preview)".
        val view = awaitWidget(id) { it.text(R.id.last_update).endsWith("(Preview)") }
        assertEquals(listOf("BTC", "ETH", "SOL"), rows(view).map { it.text(R.id.coin_symbol) })
        assertEquals(listOf("$45,000.00", "$2,450.00", "$98.75"), rows(view).map { it.text(R.id.coin_price) })
    }

    @Test
    fun largeWidgetShowsAChartRowPerSelectedCoin() {
        val id = placeWidget(LargePriceWidgetProvider::class.java, 23)
        WidgetPreferences.saveSelectedCoins(app, id, WidgetPreferences.WidgetType.LARGE, setOf("eth", "btc", "shib"))
        sendUpdate(LargePriceWidgetProvider::class.java, id)
        val view = awaitWidget(id) { rows(it).isNotEmpty() }
        val order = LargeWidgetConfigureActivity.loadSelectedCoins(app, id).map { it.uppercase() }
        assertEquals(order, rows(view).map { it.text(R.id.coin_symbol) })
        val eth = rows(view)[order.indexOf("ETH")]
        assertEquals("$2,450.25", eth.text(R.id.coin_price))
        assertEquals("-2.41%", eth.text(R.id.coin_change))
        assertEquals(0xFFFF453A.toInt(), eth.findViewById<TextView>(R.id.coin_change).currentTextColor)
        assertEquals("+2.73%", rows(view)[order.indexOf("BTC")].text(R.id.coin_change))
        assertEquals("$0.00001234", rows(view)[order.indexOf("SHIB")].text(R.id.coin_price))
        // Each large row carries a chart bitmap 300 pixels wide, and a coin logo loaded from
        // outside the resources.
        val chart = eth.findViewById<ImageView>(R.id.chart_image).drawable as BitmapDrawable
        assertEquals(300, chart.bitmap.width)
        assertNull(imageResource(eth, R.id.coin_logo))
        assertTrue(view.text(R.id.last_update).startsWith("آخرین بروزرسانی : "))

        // On the large widget a tap on the root view opens MainActivity.
        view.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun largeWidgetShowsPreviewRowsWhenTheApiIsUnreachable() = withApiDown {
        val id = placeWidget(LargePriceWidgetProvider::class.java, 24)
        sendUpdate(LargePriceWidgetProvider::class.java, id)
        val view = awaitWidget(id) { it.text(R.id.last_update) == "Preview" }
        assertEquals(listOf("BTC", "ETH", "SOL", "XRP", "ADA", "DOT"), rows(view).map { it.text(R.id.coin_symbol) })
        assertEquals("+0.87%", rows(view)[3].text(R.id.coin_change))
        view.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun cancelUpdatesCancelsTheAlarmThatScheduleNextUpdateSet() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // With no small widget placed, scheduling sets no alarm.
        CoinPriceWidgetProvider.scheduleNextUpdate(app)
        assertTrue("no small widget, no alarm", alarms.scheduledAlarms.isEmpty())
        // Once a small widget is placed, each provider's schedule must leave exactly one alarm, so
        // single() also proves that each cancel removed the previous one.
        placeWidget(CoinPriceWidgetProvider::class.java, 31)
        val providers = listOf(
            Triple(CoinPriceWidgetProvider::scheduleNextUpdate, CoinPriceWidgetProvider::cancelUpdates, "COIN"),
            Triple(MediumPriceWidgetProvider::scheduleNextUpdate, MediumPriceWidgetProvider::cancelUpdates, "MEDIUM"),
            Triple(LargePriceWidgetProvider::scheduleNextUpdate, LargePriceWidgetProvider::cancelUpdates, "LARGE")
        )
        for (exact in listOf(true, false)) {
            // When exact alarms are allowed, the alarm must be allow-while-idle, and when they are
            // not it must not be; both states are tried for all three providers.
            ShadowAlarmManager.setCanScheduleExactAlarms(exact)
            for ((schedule, cancel, size) in providers) {
                schedule(app)
                val alarm = alarms.scheduledAlarms.single()
                // Each size has its own action, for example ...ACTION_AUTO_UPDATE_MEDIUM_WIDGET,
                // which is what cancel has to match.
                assertEquals("com.taltenix.Exir.ACTION_AUTO_UPDATE_${size}_WIDGET", shadowOf(alarm.operation).savedIntent.action)
                assertEquals(exact, alarm.isAllowWhileIdle)
                cancel(app)
                assertTrue("$size alarm cancelled", alarms.scheduledAlarms.isEmpty())
            }
        }
    }

    @Test
    fun theAutoUpdateAlarmRefreshesEveryPlacedWidgetOfItsProvider() {
        val first = placeWidget(CoinPriceWidgetProvider::class.java, 32)
        val second = placeWidget(CoinPriceWidgetProvider::class.java, 33)
        CoinWidgetConfigureActivity.saveCoinPreference(app, second, "shib")
        CoinPriceWidgetProvider.scheduleNextUpdate(app)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Firing the one alarm must refresh every placed small widget. The first has no saved coin
        // and falls back to Bitcoin, while the second shows SHIB.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        val btc = awaitWidget(first) { it.text(R.id.btc_label).isNotEmpty() }
        assertEquals("Bitcoin (BTC)", btc.text(R.id.btc_label))
        assertEquals("+2.73%", btc.text(R.id.btc_price_change))
        // The API's positive BTC change gives the green #32D74B text, the up arrow and the green
        // background.
        assertEquals(Color.parseColor("#32D74B"), btc.findViewById<TextView>(R.id.btc_price_change_value).currentTextColor)
        assertEquals(R.drawable.ic_arrow_up, imageResource(btc, R.id.price_change_arrow))
        assertEquals(R.drawable.percentage_background_green,
            shadowOf(btc.findViewById<View>(R.id.btc_price_change_container).background).createdFromResId)
        assertEquals("$0.00001234", awaitWidget(second) { it.text(R.id.btc_price).isNotEmpty() }.text(R.id.btc_price))
    }

    @Test
    fun removingAWidgetForgetsOnlyItsOwnCoins() {
        CoinWidgetConfigureActivity.saveCoinPreference(app, 41, "eth")
        CoinWidgetConfigureActivity.saveCoinPreference(app, 42, "sol")
        for (type in WidgetPreferences.WidgetType.values()) {
            WidgetPreferences.saveSelectedCoins(app, 41, type, setOf("dot"))
        }
        val deleted = Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 41)
        // The delete broadcast for id 41 goes to each provider in turn. The small provider resets
        // only 41's single coin to "btc" and leaves id 42 and 41's medium set alone.
        deliver(CoinPriceWidgetProvider::class.java, deleted)
        assertEquals("btc", CoinWidgetConfigureActivity.loadCoinPreference(app, 41))
        assertEquals("sol", CoinWidgetConfigureActivity.loadCoinPreference(app, 42))
        assertEquals(setOf("dot"), MediumWidgetConfigureActivity.loadSelectedCoins(app, 41))

        deliver(MediumPriceWidgetProvider::class.java, deleted)
        // The medium provider's delete returns 41's medium selection to the default btc, eth, sol
        // while the large selection stays; the large provider's delete then resets the large one.
        assertEquals(setOf("btc", "eth", "sol"), MediumWidgetConfigureActivity.loadSelectedCoins(app, 41))
        assertEquals(setOf("dot"), LargeWidgetConfigureActivity.loadSelectedCoins(app, 41))
        deliver(LargePriceWidgetProvider::class.java, deleted)
        assertEquals(setOf("btc", "eth", "sol"), LargeWidgetConfigureActivity.loadSelectedCoins(app, 41))
    }
}
