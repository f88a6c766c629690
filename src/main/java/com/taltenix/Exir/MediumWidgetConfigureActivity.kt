/*
 * Lets the user pick up to 16 coins for one medium price widget and saves that choice when
 * confirmed. On start it reads the widget id from the launching intent and loads that widget's
 * saved selection. It then fetches the coin list from a remote constants endpoint on a background
 * coroutine and draws one checkable row per coin on the main thread. Typing in the search box
 * rebuilds the rows from the loaded list, and every checkbox change edits the shared selectedCoins
 * set, which displayCoins also reads for each row's starting state. Confirming saves the set,
 * refreshes the widget, starts the update service and returns the widget id with RESULT_OK.
 */
package com.taltenix.Exir

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.ImageLoader
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import java.io.IOException
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MediumWidgetConfigureActivity : AppCompatActivity() {

    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the launching intent; onCreate finishes
     * early while it is still invalid.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Holds the chosen coin symbols; displayCoins and the checkbox listener both lowercase a
     * symbol before looking it up, adding it or removing it.
     */
    private val selectedCoins = mutableSetOf<String>()
    /**
     * Every coin from the last successful fetch, highest market cap first; it is empty until the
     * fetch returns, so a search typed earlier draws no rows.
     */
    private var allCoins = mutableListOf<Pair<String, JSONObject>>()
    private lateinit var coinsContainer: LinearLayout
    private lateinit var confirmButton: Button
    private lateinit var searchEditText: EditText
    private lateinit var imageLoader: ImageLoader

    companion object {
        /**
         * The limit enforced both by the checkbox listener and by updateConfirmButton.
         */
        private const val MAX_COINS = 16

        /**
         * Reads a widget's stored selection under the MEDIUM type without needing an activity
         * instance.
         */
        fun loadSelectedCoins(context: Context, appWidgetId: Int): Set<String> {
            return WidgetPreferences.loadSelectedCoins(context, appWidgetId, WidgetPreferences.WidgetType.MEDIUM)
        }

        fun deletePrefs(context: Context, appWidgetId: Int) {
            WidgetPreferences.deletePrefs(context, appWidgetId, WidgetPreferences.WidgetType.MEDIUM)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first so that leaving by back, or by the early finish below, reports a cancelled
        // configuration to the widget host; only the confirm handler replaces it with RESULT_OK.
        setResult(RESULT_CANCELED)
        setContentView(R.layout.medium_widget_configure)

        loadingLayout = findViewById(R.id.loading_layout)
        scrollView = findViewById(R.id.scroll_view)

        coinsContainer = findViewById(R.id.coins_container)
        confirmButton = findViewById(R.id.confirm_button)
        searchEditText = findViewById(R.id.search_edit_text)

        // Initialize Coil ImageLoader with SVG support
        imageLoader = ImageLoader.Builder(this)
            .components {
                add(SvgDecoder.Factory())
            }
            .build()

        // A missing extras bundle and a missing key both yield INVALID_APPWIDGET_ID.
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // The saved selection is loaded before the fetch starts, so the rows drawn when it returns
        // already show the stored ticks.
        loadSelectedCoins()
        loadAvailableCoins()
        setupSearchListener()

        confirmButton.setOnClickListener {
            // Saves before refreshing the widget; the result intent carries the same id the host
            // passed in.
            saveSelectedCoins()
            updateWidget()
            Toast.makeText(this, "Widget edited successfully!", Toast.LENGTH_SHORT).show()

            val resultValue = Intent().apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            setResult(RESULT_OK, resultValue)
            finish()
        }
    }

    /**
     * Assigned in onCreate and hidden once the fetch either succeeds or fails.
     */
    private lateinit var loadingLayout: LinearLayout
    lateinit var scrollView: ScrollView

    private fun setupSearchListener() {
        searchEditText.addTextChangedListener(object : TextWatcher {
            // Runs after every edit, so the whole row list is rebuilt on each keystroke.
            override fun afterTextChanged(s: Editable?) {
                filterCoins(s?.toString() ?: "")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    private fun filterCoins(query: String) {
        // An empty query shows the full list in its fetched order. Otherwise a coin is kept when
        // its symbol or fullname contains the query, ignoring case, and the result is sorted again
        // by market cap, with a missing value counting as 0.0. For example, "eth" keeps a coin
        // keyed "eth" and any coin whose fullname contains "Eth".
        val filteredList = if (query.isEmpty()) {
            allCoins
        } else {
            allCoins.filter { (symbol, coinData) ->
                symbol.contains(query, ignoreCase = true) ||
                        coinData.getString("fullname").contains(query, ignoreCase = true)
            }.sortedByDescending { (_, coinData) ->
                coinData.optDouble("market_cap", 0.0)
            }
        }

        displayCoins(filteredList)
    }

    private fun loadAvailableCoins() {
        // The network read runs on the IO dispatcher; views are touched only inside the
        // withContext(Dispatchers.Main) blocks.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val url = java.net.URL("https://api.hollaex.com/v2/constants")
                val response = url.readText()
                val constants = JSONObject(response)
                // Keyed by symbol; each value is the coin's JSON record, which supplies the name,
                // logo, market_cap and active fields used when drawing rows.
                val coins = constants.getJSONObject("coins")

                // Filled apart and handed over on the main thread, where a search reads allCoins.
                val loadedCoins = mutableListOf<Pair<String, JSONObject>>()
                val keys = coins.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val coinData = coins.getJSONObject(key)
                    loadedCoins.add(key to coinData)
                }

                if (loadedCoins.size > 1) {
                    // Highest market_cap comes first; coins without one sort as 0.0, below any
                    // positive cap.
                    loadedCoins.sortByDescending { (_, coinData) ->
                        coinData.optDouble("market_cap", 0.0)
                    }
                }

                withContext(Dispatchers.Main) {
                    allCoins = loadedCoins
                    loadingLayout.visibility = LinearLayout.GONE
                    scrollView.visibility = ScrollView.VISIBLE


                    displayCoins(allCoins)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    loadingLayout.visibility = LinearLayout.GONE
                    Toast.makeText(this@MediumWidgetConfigureActivity,
                        "Error loading coins: ${e.message}",
                        Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun loadSelectedCoins() {
        // Clearing first makes this a replacement rather than a merge.
        selectedCoins.clear()
        val coins = WidgetPreferences.loadSelectedCoins(this, appWidgetId, WidgetPreferences.WidgetType.MEDIUM)
        selectedCoins.addAll(coins)
    }

    private fun saveSelectedCoins() {
        WidgetPreferences.saveSelectedCoins(
            this,
            appWidgetId,
            WidgetPreferences.WidgetType.MEDIUM,
            selectedCoins
        )
    }

    private fun updateWidget() {
        // Redraws this one widget right away, then starts the background update service.
        val appWidgetManager = AppWidgetManager.getInstance(this)
        MediumPriceWidgetProvider.updateAppWidget(
            this,
            appWidgetManager,
            appWidgetId
        )

        WidgetUpdateService.startService(this)
    }

    fun displayCoins(coins: List<Pair<String, JSONObject>>) {
        // Each call throws away and re-inflates every row, so the listeners of earlier rows go
        // away with their views.
        coinsContainer.removeAllViews()

        for ((symbol, coinData) in coins) {
            val coinView = LayoutInflater.from(this).inflate(
                R.layout.coin_selector_item,
                coinsContainer,
                false
            )

            val checkbox = coinView.findViewById<CheckBox>(R.id.coin_checkbox)
            val logoView = coinView.findViewById<ImageView>(R.id.coin_logo)
            val nameView = coinView.findViewById<TextView>(R.id.coin_name)
            val marketCapView = coinView.findViewById<TextView>(R.id.market_cap)

            // The checked state is set before the listener is attached, so restoring it neither
            // adds to selectedCoins nor hits the limit.
            checkbox.isChecked = selectedCoins.contains(symbol.lowercase())
            val fullName = coinData.getString("fullname")
            nameView.text = "$fullName (${symbol.uppercase()})"

            var logoUrl = coinData.getString("logo")
            val logoName = symbol.lowercase()
            // A bundled SVG at this asset path takes precedence over the remote logo; opening and
            // closing it only tests that the file exists.
            val assetPath = "flutter_assets/assets/static/coin-logos/icons/$logoName.svg"
            try {
                assets.open(assetPath).close()
                logoUrl = "file:///android_asset/$assetPath"
            } catch (e: IOException) {
                // No bundled icon; keep the remote logo
            }

            // Coil loads either the asset URL or the remote logo into the row and crops it to a
            // circle; the SvgDecoder registered in onCreate handles .svg sources.
            val request = ImageRequest.Builder(this)
                .data(logoUrl)
                .target(logoView)
                .transformations(CircleCropTransformation())
                .build()

            imageLoader.enqueue(request)

            val marketCap = coinData.optDouble("market_cap", 0.0)
            // For example, 1234567.5 is formatted as $1,234,567.50.
            val formattedMarketCap = NumberFormat.getCurrencyInstance(Locale.US).format(marketCap)
            marketCapView.text = "Market Cap: $formattedMarketCap"

            // Coins without an active flag count as active; inactive coins are dimmed but can
            // still be selected.
            val isActive = coinData.optBoolean("active", true)
            coinView.alpha = if (isActive) 1.0f else 0.5f

            checkbox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    // With 16 already chosen, checking another coin undoes the tick. That reset
                    // calls this listener again with isChecked false, which removes a symbol that
                    // was never added and refreshes the button.
                    if (selectedCoins.size >= MAX_COINS) {
                        checkbox.isChecked = false
                        Toast.makeText(
                            this,
                            "Maximum $MAX_COINS coins can be selected",
                            Toast.LENGTH_SHORT
                        ).show()
                        return@setOnCheckedChangeListener
                    }
                    selectedCoins.add(symbol.lowercase())
                } else {
                    selectedCoins.remove(symbol.lowercase())
                }
                updateConfirmButton()
            }

            coinView.setOnClickListener {
                // Tapping anywhere on the row flips the checkbox, so the tap goes through the same
                // listener and the same limit.
                checkbox.isChecked = !checkbox.isChecked
            }

            coinsContainer.addView(coinView)
        }
    }

    private fun updateConfirmButton() {
        // Enabled for 1 to 16 selections; in this class it is updated only from checkbox changes.
        confirmButton.isEnabled = selectedCoins.isNotEmpty() && selectedCoins.size <= MAX_COINS
    }
}
