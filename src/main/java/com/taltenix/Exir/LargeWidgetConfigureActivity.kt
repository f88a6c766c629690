/*
 * Lets the user choose up to four coins for one large price widget, then saves the choice and
 * redraws that widget. onCreate reads the widget id from the launching intent, restores the stored
 * selection into selectedCoins, and starts an IO coroutine that fetches the HollaEx constants
 * endpoint and sorts the coins by market cap before handing them to the main thread as allCoins.
 * displayCoins builds one row per coin, and each row's checkbox edits selectedCoins. The search
 * box re-renders a filtered subset through filterCoins. Nothing is persisted until the confirm
 * button saves the set, updates the widget and returns RESULT_OK.
 */
package com.taltenix.Exir

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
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
import java.net.URL
import java.text.NumberFormat
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class LargeWidgetConfigureActivity : AppCompatActivity() {
    lateinit var loadingLayout: LinearLayout
    lateinit var scrollView: ScrollView
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the intent extra, and is then the key for
     * every preference read and write.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Checkbox edits store symbols lowercased, and displayCoins looks up the lowercased symbol, so
     * "BTC" and "btc" count as one entry.
     */
    private val selectedCoins = mutableSetOf<String>()
    /**
     * Each pair is an API key with its JSON entry. The list is empty until the load finishes and
     * is then replaced whole on the main thread, so a search typed before that shows no rows.
     */
    var allCoins = mutableListOf<Pair<String, JSONObject>>()
    private lateinit var coinsContainer: LinearLayout
    private lateinit var confirmButton: Button
    private lateinit var searchEditText: EditText
    private lateinit var imageLoader: ImageLoader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setting CANCELED first means backing out, or the early finish below, tells the host the
        // widget was not configured.
        setResult(RESULT_CANCELED)
        setContentView(R.layout.large_widget_configure)

        loadingLayout = findViewById(R.id.loading_layout)
        scrollView = findViewById(R.id.scroll_view)
        coinsContainer = findViewById(R.id.coins_container)
        confirmButton = findViewById(R.id.confirm_button)
        searchEditText = findViewById(R.id.search_edit_text)

        // Initialize ImageLoader with SVG support
        imageLoader = ImageLoader.Builder(this)
            .components {
                add(SvgDecoder.Factory())
            }
            .build()

        // A missing extras bundle or a missing key both fall back to INVALID_APPWIDGET_ID.
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Without a valid id there is no preference key and no widget to update.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // Load previously selected coins before loading the list
        loadSelectedCoins()

        // Returns at once; the rows appear later when the coroutine posts back to the main thread.
        loadAvailableCoins()

        // Saves whatever selectedCoins holds, including restored symbols that are not in the
        // fetched list.
        confirmButton.setOnClickListener {
            saveSelectedCoins()
            updateWidget()
            Toast.makeText(this, "Widget edited successfully!", Toast.LENGTH_SHORT).show()

            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            setResult(RESULT_OK, resultValue)
            finish()
        }

        setupSearchListener()
    }

    private fun setupSearchListener() {
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Runs once per edit with the whole current text, so every keystroke rebuilds the
            // list.
            override fun afterTextChanged(s: Editable?) {
                filterCoins(s?.toString() ?: "")
            }
        })
    }

    /**
     * An empty query reuses allCoins, which is already sorted. Otherwise a coin matches when the
     * query is a case-insensitive substring of its symbol or full name, so "bt" matches the symbol
     * "btc".
     */
    private fun filterCoins(query: String) {
        val filteredCoins =
            if (query.isEmpty()) {
                allCoins
            } else {
                allCoins
                    .filter { (symbol, coin) ->
                        symbol.contains(query, ignoreCase = true) ||
                                coin
                                    .getString("fullname")
                                    .contains(query, ignoreCase = true)
                    }.sortedByDescending { it.second.optDouble("market_cap", 0.0) }
            }

        displayCoins(filteredCoins)
    }

    private fun loadAvailableCoins() {
        // The network read runs on the IO dispatcher because readText blocks until the whole body
        // has arrived.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val url = URL("https://api.hollaex.com/v2/constants")
                val responseText = url.readText()
                val coins =
                    JSONObject(responseText)
                        .getJSONObject("coins")

                // Convert coins to list and sort initially, apart from allCoins, which a search
                // reads on the main thread
                val loadedCoins = mutableListOf<Pair<String, JSONObject>>()
                coins.keys().forEach { symbol ->
                    loadedCoins.add(Pair(symbol, coins.getJSONObject(symbol)))
                }
                // Entries without market_cap count as 0.0, so they sort to the end.
                loadedCoins.sortByDescending { it.second.optDouble("market_cap", 0.0) }

                // Views are touched only here on the main thread. Assigning allCoins here also
                // keeps it from being read by a search while the list is still being built.
                withContext(Dispatchers.Main) {
                    allCoins = loadedCoins
                    loadingLayout.visibility = View.GONE
                    scrollView.visibility = View.VISIBLE
                    displayCoins(allCoins)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    loadingLayout.visibility = View.GONE
                    Toast
                        .makeText(
                            this@LargeWidgetConfigureActivity,
                            "Error loading coins: ${e.message}",
                            Toast.LENGTH_LONG
                        ).show()
                }
            }
        }
    }

    /**
     * Clears and re-inflates every row on each call, and enqueues a new logo request for each coin
     * every time.
     */
    fun displayCoins(coins: List<Pair<String, JSONObject>>) {
        coinsContainer.removeAllViews()
        coins.forEach { (symbol, coinData) ->
            val inflater = LayoutInflater.from(this)
            val view = inflater.inflate(R.layout.coin_selector_item, coinsContainer, false)

            val checkbox = view.findViewById<CheckBox>(R.id.coin_checkbox)
            val logoView = view.findViewById<ImageView>(R.id.coin_logo)
            val nameView = view.findViewById<TextView>(R.id.coin_name)
            val marketCapView = view.findViewById<TextView>(R.id.market_cap)

            // The checked state is set before the listener is attached, so restoring a selection
            // does not fire the listener or change selectedCoins.
            checkbox.isChecked = selectedCoins.contains(symbol.lowercase())
            nameView.text = "${coinData.getString("fullname")} (${symbol.uppercase()})"

            // Try to load local SVG first, then fallback to API URL
            val apiLogoUrl = coinData.getString("logo")
            val localLogoPath = "flutter_assets/assets/static/coin-logos/icons/${symbol.lowercase()}.svg"
            // Checks for a bundled asset by opening and closing it. An IOException means the asset
            // is absent, and the API logo URL is used instead.
            val logoUrl =
                try {
                    assets.open(localLogoPath).close()
                    "file:///android_asset/$localLogoPath" // Local file path
                } catch (e: IOException) {
                    apiLogoUrl // Fallback to API URL
                }

            // Load logo using IMAGE LOADER
            val request =
                ImageRequest
                    .Builder(this)
                    .data(logoUrl)
                    .target(logoView)
                    .transformations(CircleCropTransformation())
                    .build()

            imageLoader.enqueue(request)

            // Display market cap
            val marketCap = coinData.optDouble("market_cap", 0.0)
            // Formats with US currency rules, so 1234567.8 shows as "$1,234,567.80".
            marketCapView.text =
                "Market Cap: ${NumberFormat.getCurrencyInstance(
                    Locale.US
                ).format(marketCap)}"

            // Show inactive coins with different styling
            val isActive = coinData.optBoolean("active", true)
            // Inactive coins are only dimmed and can still be selected.
            view.alpha = if (isActive) 1.0f else 0.5f

            // Checking a fifth coin while four are selected sets the box back to false. That
            // re-enters this listener with isChecked false, and removing a symbol that is not in
            // the set changes nothing. The outer call then returns without adding the symbol.
            checkbox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    if (selectedCoins.size >= MAX_COINS) {
                        checkbox.isChecked = false
                        Toast
                            .makeText(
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

            // Tapping anywhere on the row toggles the box, so it goes through the same limit
            // check.
            view.setOnClickListener { checkbox.isChecked = !checkbox.isChecked }

            coinsContainer.addView(view)
        }
    }

    /**
     * Clears first, so the set holds only the stored selection for this id and type.
     */
    private fun loadSelectedCoins() {
        selectedCoins.clear()
        selectedCoins.addAll(
            WidgetPreferences.loadSelectedCoins(this, appWidgetId, WidgetPreferences.WidgetType.LARGE)
        )
    }

    private fun saveSelectedCoins() {
        WidgetPreferences.saveSelectedCoins(this, appWidgetId, WidgetPreferences.WidgetType.LARGE, selectedCoins)
    }

    /**
     * Redraws this widget instance right away, then starts the update service.
     */
    private fun updateWidget() {
        val appWidgetManager = AppWidgetManager.getInstance(this)
        LargePriceWidgetProvider.updateAppWidget(
            this,
            appWidgetManager,
            appWidgetId
        )
        WidgetUpdateService.startService(this)
    }

    /**
     * Zero selections still leave the button enabled. It is disabled only when the count goes
     * above MAX_COINS.
     */
    private fun updateConfirmButton() {
        confirmButton.isEnabled =
            selectedCoins.size <= MAX_COINS
    }

    companion object {
        /**
         * The limit shared by the checkbox listener and updateConfirmButton.
         */
        private const val MAX_COINS = 4

        /**
         * Gives other code read access to the large-widget selection for an id without creating
         * this activity.
         */
        fun loadSelectedCoins(
            context: Context,
            appWidgetId: Int
        ): Set<String> {
            return WidgetPreferences.loadSelectedCoins(context, appWidgetId, WidgetPreferences.WidgetType.LARGE)
        }

        /**
         * Removes the stored large-widget selection for the given id.
         */
        fun deletePrefs(
            context: Context,
            appWidgetId: Int
        ) {
            WidgetPreferences.deletePrefs(context, appWidgetId, WidgetPreferences.WidgetType.LARGE)
        }
    }
}
