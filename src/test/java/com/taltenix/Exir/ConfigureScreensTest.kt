/*
 * Drives the three widget configure screens through Robolectric. On the small screen, tapping a
 * coin in the list saves it; the medium and large screens save a set of ticked coins on confirm.
 * open builds the launch intent, smallScreen and multiScreen wait until the coins have loaded from
 * the API, and assertResultOk checks what a finished configure screen must leave. The tests cover
 * the inactive-coin dialog, reconfiguring, missing ids, failed or abandoned loads, search,
 * selection limits and the confirm rules.
 */
package com.taltenix.Exir

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConfigureScreensTest {
    @Before
    fun api() = startCoinApi()

    /**
     * configure = false leaves the intent without an action, as when an existing widget is edited.
     * A null widgetId leaves the extra out, and the screens answer that by closing cancelled.
     */
    private fun <T : Activity> open(screen: Class<T>, widgetId: Int?, configure: Boolean = true): T {
        val intent = Intent(app, screen)
        if (configure) intent.action = AppWidgetManager.ACTION_APPWIDGET_CONFIGURE
        widgetId?.let { intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it) }
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /**
     * A finished configure screen must close with RESULT_OK, echo the widget id in its result
     * intent and have started WidgetUpdateService.
     */
    private fun assertResultOk(activity: Activity, widgetId: Int) {
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(widgetId, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertEquals(WidgetUpdateService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    private fun smallScreen(widgetId: Int, configure: Boolean = true): Pair<CoinWidgetConfigureActivity, ListView> {
        val activity = open(CoinWidgetConfigureActivity::class.java, widgetId, configure)
        val list = activity.findViewById<ListView>(R.id.coinList)
        // The list fills only after the coin load returns, so the test polls until it is visible
        // and has an adapter.
        waitFor("the coin list") { list.visibility == View.VISIBLE && list.adapter != null }
        return activity to list
    }

    private fun tap(list: ListView, code: String) {
        // first throws when the code is not in the list, so a missing coin fails the test here.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as CoinWidgetConfigureActivity.CoinInfo).code == code }
        // performItemClick goes through the list's item click listener, the same path a user tap
        // takes.
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
    }

    @Test
    fun smallScreenListsCoinsByMarketCapAndATapSavesRedrawsAndReturnsOk() {
        val id = placeWidget(CoinPriceWidgetProvider::class.java, 51)
        val (activity, list) = smallScreen(id)
        val codes = (0 until list.adapter.count).map { (list.adapter.getItem(it) as CoinWidgetConfigureActivity.CoinInfo).code }
        assertEquals(listOf("btc", "eth", "sol", "xrp", "ada", "dot", "ltc", "shib"), codes)
        val row = list.adapter.getView(0, null, list)
        assertEquals("Bitcoin (BTC)", row.text(R.id.coinName))
        assertEquals("Market Cap: $850,000,000,000.00", row.text(R.id.marketCap))

        tap(list, "eth")
        assertEquals("eth", CoinWidgetConfigureActivity.loadCoinPreference(app, id))
        assertEquals("Widget edited successfully!", ShadowToast.getTextOfLatestToast())
        assertResultOk(activity, id)
        assertEquals("Ethereum (ETH)", awaitWidget(id) { it.text(R.id.btc_label).isNotEmpty() }.text(R.id.btc_label))
    }

    @Test
    fun anInactiveCoinAsksFirstAndCancelKeepsTheScreen() {
        val (activity, list) = smallScreen(placeWidget(CoinPriceWidgetProvider::class.java, 52))
        // In the order above, row 6 is ltc; it is drawn at half alpha, and tapping it opens a
        // dialog instead of saving.
        assertEquals(0.5f, list.adapter.getView(6, null, list).alpha)
        tap(list, "ltc")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Cancelling keeps the screen open and the preference at its default btc.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        assertEquals("btc", CoinWidgetConfigureActivity.loadCoinPreference(app, 52))

        // Tapping ltc again and confirming saves it and finishes the screen as a plain tap would.
        tap(list, "ltc")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("ltc", CoinWidgetConfigureActivity.loadCoinPreference(app, 52))
        assertResultOk(activity, 52)
    }

    /** A short screen, so that the list scrolls to the selection. */
    @Test
    @Config(qualifiers = "h240dp")
    fun reconfiguringSelectsTheSavedCoinAndSetsNoResult() {
        // A coin saved beforehand for id 53 makes this an edit of an existing widget rather than a
        // new one.
        CoinWidgetConfigureActivity.saveCoinPreference(app, 53, "ada")
        val (activity, list) = smallScreen(placeWidget(CoinPriceWidgetProvider::class.java, 53), configure = false)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // ada is row 4, and on a 240dp-high screen the list has to scroll for it to become the
        // first visible row.
        assertEquals(4, list.firstVisiblePosition)
        tap(list, "dot")
        assertTrue(activity.isFinishing)
        // Without the configure action a tap still finishes the screen, but the result stays at
        // Activity's default RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun aScreenWithoutAWidgetIdClosesCancelledAndAFailedLoadShowsAToast() {
        // Each screen opened with no EXTRA_APPWIDGET_ID finishes at once with RESULT_CANCELED.
        for (screen in listOf(CoinWidgetConfigureActivity::class.java, MediumWidgetConfigureActivity::class.java, LargeWidgetConfigureActivity::class.java)) {
            val activity = open(screen, null)
            assertTrue(activity.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        }
        // With the API down, the small screen shows a fixed message, while the medium screen's
        // message is a prefix followed by the error text.
        withApiDown {
            open(CoinWidgetConfigureActivity::class.java, 54)
            waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "Failed to load coins" }
            open(MediumWidgetConfigureActivity::class.java, 54)
            waitFor("the toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Error loading coins: ") == true }
        }
    }

    /** The API takes each screen's request and drops it only after the screen is closed. */
    @Test
    fun aScreenClosedWhileItsCoinsLoadIsLeftAlone() {
        withApiDown {
            // The screens' requests arrive on this socket. accept returns once a screen has sent
            // its request, the screen is destroyed while it waits, and only then is the connection
            // closed so that the load fails.
            ServerSocket(443, 50, InetAddress.getByName("127.0.0.1")).use { api ->
                for (screen in listOf(CoinWidgetConfigureActivity::class.java, MediumWidgetConfigureActivity::class.java, LargeWidgetConfigureActivity::class.java)) {
                    val screenController = Robolectric.buildActivity(screen, Intent(app, screen).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 55)).setup()
                    val request = api.accept()
                    screenController.pause().stop().destroy()
                    request.close()
                }
            }
        }
        // A second of real time lets the failed loads return, and idling runs what they posted; a
        // toast now would mean a destroyed screen still reacted.
        Thread.sleep(1000)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    private fun <T : Activity> multiScreen(screen: Class<T>, widgetId: Int): T {
        val activity = open(screen, widgetId)
        // Waits for at least one row, since the container fills only after the coin load.
        waitFor("the coin list") { activity.findViewById<LinearLayout>(R.id.coins_container).childCount > 0 }
        return activity
    }

    private fun Activity.rows(): List<View> =
        findViewById<LinearLayout>(R.id.coins_container).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }

    /**
     * Matches on the "(SYMBOL)" ending of the name, so row("sol") finds "Solana (SOL)".
     */
    private fun Activity.row(code: String) = rows().first { it.text(R.id.coin_name).endsWith("(${code.uppercase()})") }

    private fun Activity.check(code: String) = row(code).findViewById<CheckBox>(R.id.coin_checkbox)

    @Test
    fun searchFiltersBySymbolOrName() {
        for (screen in listOf(MediumWidgetConfigureActivity::class.java, LargeWidgetConfigureActivity::class.java)) {
            val activity = multiScreen(screen, 61)
            assertEquals(8, activity.rows().size)
            val search = activity.findViewById<EditText>(R.id.search_edit_text)
            // The filter runs on each text change. SOL matches by symbol, "coin" matches by name
            // and gives Bitcoin and Litecoin, and an empty query restores all 8.
            search.setText("SOL")
            assertEquals(listOf("Solana (SOL)"), activity.rows().map { it.text(R.id.coin_name) })
            search.setText("coin")
            assertEquals(listOf("Bitcoin (BTC)", "Litecoin (LTC)"), activity.rows().map { it.text(R.id.coin_name) })
            search.setText("")
            assertEquals(8, activity.rows().size)
        }
    }

    @Test
    fun eachMultiScreenRefusesOneCoinPastItsLimit() {
        // Sixteen saved codes, fifteen of them unknown to the API, put the medium screen at its
        // limit of 16 while only btc shows ticked.
        WidgetPreferences.saveSelectedCoins(app, 62, WidgetPreferences.WidgetType.MEDIUM, (1..15).map { "c$it" }.toSet() + "btc")
        val medium = multiScreen(MediumWidgetConfigureActivity::class.java, 62)
        assertTrue(medium.check("btc").isChecked)
        // One more tick is refused: the box stays clear and a toast names the limit.
        medium.check("eth").performClick()
        assertFalse(medium.check("eth").isChecked)
        assertEquals("Maximum 16 coins can be selected", ShadowToast.getTextOfLatestToast())

        val large = multiScreen(LargeWidgetConfigureActivity::class.java, 63)
        // On the large screen a tap on the row toggles its box as well. xrp added to the defaults
        // btc, eth and sol reaches the limit of 4, so ada is refused.
        large.row("xrp").performClick()
        assertTrue(large.check("xrp").isChecked)
        large.check("ada").performClick()
        assertFalse(large.check("ada").isChecked)
        assertEquals("Maximum 4 coins can be selected", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun confirmSavesUnderTheScreensTypeRedrawsAndReturnsOk() {
        val medium = multiScreen(MediumWidgetConfigureActivity::class.java, placeWidget(MediumPriceWidgetProvider::class.java, 64))
        // Medium starts from btc, eth and sol; ticking sol clears it and ticking dot adds it,
        // leaving btc, eth and dot.
        medium.check("sol").performClick()
        medium.check("dot").performClick()
        medium.findViewById<Button>(R.id.confirm_button).performClick()
        assertEquals(setOf("btc", "eth", "dot"), MediumWidgetConfigureActivity.loadSelectedCoins(app, 64))
        // Each screen saves under its own widget type, so the large entry for the same id keeps
        // its default.
        assertEquals(setOf("btc", "eth", "sol"), LargeWidgetConfigureActivity.loadSelectedCoins(app, 64))
        assertResultOk(medium, 64)
        awaitWidget(64) { it.findViewById<LinearLayout>(R.id.coins_container).childCount == 3 }

        val large = multiScreen(LargeWidgetConfigureActivity::class.java, placeWidget(LargePriceWidgetProvider::class.java, 65))
        large.check("eth").performClick()
        large.findViewById<Button>(R.id.confirm_button).performClick()
        assertEquals(setOf("btc", "sol"), LargeWidgetConfigureActivity.loadSelectedCoins(app, 65))
        assertEquals(setOf("btc", "eth", "sol"), MediumWidgetConfigureActivity.loadSelectedCoins(app, 65))
        assertResultOk(large, 65)
        // Clearing eth leaves btc and sol, and the large widget redraws with two rows.
        awaitWidget(65) { it.findViewById<LinearLayout>(R.id.coins_container).childCount == 2 }
    }

    @Test
    fun confirmNeedsACoinOnTheMediumScreenButNotOnTheLarge() {
        for ((screen, enabledWithNone) in listOf(MediumWidgetConfigureActivity::class.java to false, LargeWidgetConfigureActivity::class.java to true)) {
            val activity = multiScreen(screen, 66)
            val confirm = activity.findViewById<Button>(R.id.confirm_button)
            // Clearing the three defaults leaves no coin. Medium then disables confirm and large
            // keeps it enabled; ticking ada enables it on both.
            for (code in listOf("btc", "eth", "sol")) activity.check(code).performClick()
            assertEquals(screen.simpleName, enabledWithNone, confirm.isEnabled)
            activity.check("ada").performClick()
            assertTrue(confirm.isEnabled)
        }
    }
}
