/*
 * Lets the user pick the coin that one home-screen price widget shows. onCreate marks the result
 * as cancelled, reads the widget id, and then starts loadCoins. loadCoins fetches the coin list
 * from the HollaEx constants endpoint on an IO coroutine, sorts it, and hands it to the list on
 * the main thread. A tap on a row leads to saveCoinAndFinish, which stores the choice, redraws the
 * widget, starts the update service and closes the screen. The coin code is kept in
 * SharedPreferences under one key per widget id, and the companion functions read and write that
 * key.
 */
package com.taltenix.Exir

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CoinWidgetConfigureActivity : AppCompatActivity() {
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent has no id, and onCreate then closes the
     * screen at once.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * True for any intent action other than the configure action, including a null action. It
     * decides whether RESULT_OK is sent and whether the saved coin is brought into view.
     */
    private var isReconfiguring = false
    private lateinit var loadingLayout: LinearLayout
    private lateinit var listView: ListView
    /**
     * Row positions in the list map straight to indexes here, which lets the click listener use
     * coins[position].
     */
    private val coins = mutableListOf<CoinInfo>()
    private var adapter: CoinListAdapter? = null

    companion object {
        private const val PREFS_NAME = "com.taltenix.Exir.CoinWidget"
        /**
         * The preference key is this prefix plus the widget id, so widget 42 is stored under
         * "coin_widget_42".
         */
        private const val PREF_PREFIX_KEY = "coin_widget_"
        
        private const val MAX_COINS = 1

        fun saveCoinPreference(context: Context, appWidgetId: Int, coinCode: String) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_PREFIX_KEY + appWidgetId, coinCode)
                .apply()
        }

        /**
         * Returns "btc" when the key is missing and also when the stored value is null.
         */
        fun loadCoinPreference(context: Context, appWidgetId: Int): String =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_PREFIX_KEY + appWidgetId, "btc")
                ?: "btc"

        fun deleteCoinPreference(context: Context, appWidgetId: Int) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(PREF_PREFIX_KEY + appWidgetId)
                .apply()
        }

        /**
         * Passes through to WidgetPreferences with the SMALL widget type, which is a separate
         * store from the single coin key above.
         */
        fun loadSelectedCoins(context: Context, appWidgetId: Int): Set<String> {
            return WidgetPreferences.loadSelectedCoins(context, appWidgetId, WidgetPreferences.WidgetType.SMALL)
        }

        fun deletePrefs(context: Context, appWidgetId: Int) {
            WidgetPreferences.deletePrefs(context, appWidgetId, WidgetPreferences.WidgetType.SMALL)
        }
    }

    /**
     * Holds one entry of the "coins" object in the constants response; every field is required
     * when parsing.
     */
    data class CoinInfo(
        val code: String,
        val fullName: String,
        val incrementUnit: Double,
        val isActive: Boolean,
        val logoUrl: String,
        val marketCap: Double
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * The result is set to cancelled first, so leaving by Back or by an early finish tells the
         * widget host that setup did not complete.
         */
        setResult(RESULT_CANCELED)
        setContentView(R.layout.coin_widget_configure)

        loadingLayout = findViewById(R.id.loadingLayout)
        listView = findViewById(R.id.coinList)

        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Check if we're reconfiguring an existing widget
        isReconfiguring = intent?.action != AppWidgetManager.ACTION_APPWIDGET_CONFIGURE

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        /**
         * The listener below only fires once the adapter has rows, and by then coins has been
         * filled.
         */
        loadCoins()

        listView.setOnItemClickListener { _, _, position, _ ->
            val selectedCoin = coins[position]
            
            // Check if the coin is active
            if (!selectedCoin.isActive) {
                // An inactive coin needs confirmation first; Cancel only closes the dialog and
                // keeps the picker open.
                AlertDialog.Builder(this)
                    .setTitle("Warning")
                    .setMessage("This coin is currently inactive. The widget may not display price updates correctly.")
                    .setPositiveButton("Continue") { dialog, _ ->
                        dialog.dismiss()
                        saveCoinAndFinish(selectedCoin)
                    }
                    .setNegativeButton("Cancel") { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
            } else {
                saveCoinAndFinish(selectedCoin)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        adapter?.cleanup()
        adapter = null
    }

    /**
     * The code is saved before the widget update, so any later loadCoinPreference call for this
     * widget returns the new choice.
     */
    private fun saveCoinAndFinish(selectedCoin: CoinInfo) {
        saveCoinPreference(selectedCoin)

        // Update this specific widget immediately
        val appWidgetManager = AppWidgetManager.getInstance(this)
        CoinPriceWidgetProvider.updateAppWidget(this, appWidgetManager, appWidgetId, selectedCoin.code)
        
        WidgetUpdateService.startService(this)
        
        // Show success message
        Toast.makeText(this, "Widget edited successfully!", Toast.LENGTH_SHORT).show()
        
        // Only set result for new widget creation
        if (!isReconfiguring) {
            // A new widget only counts as configured when RESULT_OK comes back with its own widget
            // id.
            val resultValue = Intent().apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            setResult(RESULT_OK, resultValue)
        }
        finish()
    }

    private fun loadCoins() {
        loadingLayout.visibility = View.VISIBLE
        listView.visibility = View.GONE

        // readText blocks on the network, which is why the fetch runs on Dispatchers.IO.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val url = URL("https://api.hollaex.com/v2/constants")
                val response = url.readText()
                val constants = JSONObject(response)
                val coinsObj = constants.getJSONObject("coins")

                coins.clear()
                // If any entry lacks one of the six fields, the JSON getters throw and the whole
                // load goes to the catch block. The list is then left hidden.
                coinsObj.keys().forEach { code ->
                    val coinData = coinsObj.getJSONObject(code)
                    val coinInfo = CoinInfo(
                        code = coinData.getString("code"),
                        fullName = coinData.getString("fullname"),
                        incrementUnit = coinData.getDouble("increment_unit"),
                        isActive = coinData.getBoolean("active"),
                        logoUrl = coinData.getString("logo"),
                        marketCap = coinData.getDouble("market_cap")
                    )
                    coins.add(coinInfo)
                }

                // Sort coins by market cap in descending order
                if (coins.size > 1) {
                    // Market caps 5, 20 and 10 end up ordered 20, 10, 5.
                    coins.sortByDescending { it.marketCap }
                }

                // Views are changed only on the main thread, so the adapter is built and swapped
                // in here.
                withContext(Dispatchers.Main) {
                    adapter = CoinListAdapter(this@CoinWidgetConfigureActivity, coins)
                    listView.adapter = adapter
                    loadingLayout.visibility = View.GONE
                    listView.visibility = View.VISIBLE
                    
                    // If reconfiguring, select the current coin
                    if (isReconfiguring) {
                        val currentCoin = loadCoinPreference(this@CoinWidgetConfigureActivity, appWidgetId)
                        // Returns -1 when the saved code, for example the "btc" default, is not in
                        // the fetched list. In that case no row is brought into view.
                        val position = coins.indexOfFirst { it.code == currentCoin }
                        if (position != -1) {
                            listView.setSelection(position)
                        }
                    }
                }
            } catch (e: Exception) {
                // On failure the spinner is hidden, but the list stays GONE and the result stays
                // cancelled, so the user sees an empty screen.
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        this@CoinWidgetConfigureActivity,
                        "Failed to load coins",
                        Toast.LENGTH_SHORT
                    ).show()
                    loadingLayout.visibility = View.GONE
                }
            }
        }
    }

    private fun saveCoinPreference(coinInfo: CoinInfo) {
        Companion.saveCoinPreference(this, appWidgetId, coinInfo.code)
    }

}
