/*
 * Renders a home-screen widget that lists coin prices with their change against an earlier
 * minichart point, and manages its refresh alarm and a shared background service. updateAppWidget
 * reads the coin list for one widget, or a default list, then downloads constants, oracle prices
 * and minicharts on an IO coroutine. It builds one coin_row per coin inside coins_container and
 * pushes the result through AppWidgetManager. Any failure on that path replaces the whole widget
 * with preview rows, and a failure there leaves only an error line. onUpdate and the
 * ACTION_AUTO_UPDATE broadcast both drive updateAppWidget, while onEnabled and boot start
 * WidgetUpdateService and onDisabled stops it.
 */
package com.taltenix.Exir

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import coil.ImageLoader
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import java.io.IOException
import java.net.URL
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The framework delivers widget broadcasts to this provider, and AppWidgetProvider routes the
 * standard ones to onUpdate, onDeleted, onEnabled and onDisabled from within super.onReceive.
 */
class MediumPriceWidgetProvider : AppWidgetProvider() {
    companion object {
        /**
         * The delay before a scheduled alarm fires, 180000 ms, which is 180 seconds as logged in
         * scheduleNextUpdate.
         */
        private const val UPDATE_INTERVAL_MS = 180000L // 3 minutes
        private const val TAG = "MediumPriceWidget"
        /**
         * A custom broadcast action that super.onReceive does not handle, so only the branch in
         * onReceive reacts to it; scheduleNextUpdate and cancelUpdates both put it on their
         * intents.
         */
        private const val ACTION_AUTO_UPDATE = "com.taltenix.Exir.ACTION_AUTO_UPDATE_MEDIUM_WIDGET"

        /**
         * Returns at once; the network and image work runs later on a new IO coroutine, so any
         * number of calls may overlap and the last one to finish sets the widget contents.
         */
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // Every statement below runs off the main thread, which the blocking URL reads and the
            // suspending Coil execute call need.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    Log.d(TAG, "Starting widget update for ID: $appWidgetId")

                    // Load selected coins or use default coins if none are selected
                    val selectedCoins = MediumWidgetConfigureActivity.loadSelectedCoins(context, appWidgetId)
                    // An empty selection falls back to DefaultCoinData, so a freshly placed widget
                    // still shows rows; the same list later builds the query strings and sets the
                    // order of the rows.
                    val coinsToShow = if (selectedCoins.isEmpty()) {
                        Log.d(TAG, "No coins selected, using default coins for preview")
                        // Use default coins for preview when no coins are selected
                        DefaultCoinData.DEFAULT_MEDIUM_WIDGET_COINS.toList()
                    } else {
                        selectedCoins.toList()
                    }
                    Log.d(TAG, "Selected coins: $coinsToShow")

                    // The views are built from scratch on each update, so nothing from an earlier
                    // update survives unless it is set again here.
                    val views = RemoteViews(context.packageName, R.layout.medium_price_widget)
                    
                    // Set up click intent to open the app
                    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                    // The safe call leaves no click handler at all when the package has no launch
                    // intent.
                    intent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    
                    // Use explicit mutability flags (immutable)
                    val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    
                    // appWidgetId is the request code, which keeps one PendingIntent per widget,
                    // so FLAG_UPDATE_CURRENT on one widget does not overwrite another's.
                    val pendingIntent = intent?.let { PendingIntent.getActivity(
                        context, 
                        appWidgetId,
                        it, 
                        pendingFlags
                    ) }
                    
                    // The button and the whole layout open the same launcher activity.
                    pendingIntent?.let {
                        views.setOnClickPendingIntent(R.id.buy_sell_button, it)
                        views.setOnClickPendingIntent(R.id.widget_layout, it)
                    }

                    // Fetch data from Hollaex API
                    Log.d(TAG, "Fetching constants from API")
                    // Each readBytes is a blocking GET of the whole body, and any network or JSON
                    // error jumps to the outer catch and the preview fallback.
                    val constantsUrl = URL("https://api.hollaex.com/v2/constants")
                    // Only the "coins" object is kept; each coin's logo is then looked up in it by
                    // coin code.
                    val constantsJson = JSONObject(constantsUrl.readBytes().toString(Charsets.UTF_8)).getJSONObject("coins")

                    Log.d(TAG, "Fetching prices from API")
                    // Prices and minicharts are requested for exactly the coins in coinsToShow,
                    // joined with commas, for example "btc,eth".
                    val pricesUrl = URL("https://api.hollaex.com/v2/oracle/prices?assets=${coinsToShow.joinToString(",")}")
                    val pricesJson = JSONObject(pricesUrl.readBytes().toString(Charsets.UTF_8))

                    Log.d(TAG, "Fetching minicharts from API")
                    val minichartsUrl = URL("https://api.hollaex.com/v2/minicharts?assets=${coinsToShow.joinToString(",")}")
                    val minichartsJson = JSONObject(minichartsUrl.readBytes().toString(Charsets.UTF_8))

                    // Clear existing views
                    views.removeAllViews(R.id.coins_container)
                    
                    Log.d(TAG, "Processing selected coins")
                    // Rows are added in list order, and one failing coin ends the loop, because
                    // its catch rethrows.
                    coinsToShow.forEach { coinCode ->
                        try {
                            Log.d(TAG, "Processing coin: $coinCode")
                            
                            // Get coin data
                            val coinInfo = constantsJson.getJSONObject(coinCode)
                            // The remote logo URL is the default, and it is replaced below when a
                            // bundled SVG exists.
                            var logoUrl = coinInfo.getString("logo")
                            // getDouble throws when the response lacks this coin, and that sends
                            // the whole update to the fallback.
                            val price = pricesJson.getDouble(coinCode)
                            
                            // Calculate 24h change
                            val minichart = minichartsJson.getJSONArray(coinCode)
                            // Collects the "price" field of each minichart entry in array order.
                            val prices = mutableListOf<Double>()
                            for (i in 0 until minichart.length()) {
                                prices.add(minichart.getJSONObject(i).getDouble("price"))
                            }
                            
                            // Picks the entry 24 places from the end, or the first entry when
                            // there are fewer. With 30 entries the index is 6; with 10 entries it
                            // is 0. An empty array makes prices[0] throw, which leads to the
                            // fallback.
                            val dayAgoPrice = prices[max(prices.size - 24, 0)] // Use 24 hours data
                            // The change as a percentage of the earlier price: 105 against 100
                            // gives 5.0, and 95 against 100 gives -5.0.
                            val changePercent = ((price - dayAgoPrice) / dayAgoPrice * 100)
                            // A change of exactly zero counts as positive, so it shows "+0.00%"
                            // and the up arrow.
                            val isPositive = changePercent >= 0
                            
                            // Format price based on its size
                            val formatter = NumberFormat.getInstance(Locale.US) // Use US locale for consistent formatting
                            // The US locale fixes the comma as the grouping separator and the dot
                            // as the decimal point, whatever the device language.
                            formatter.isGroupingUsed = true
            
                            // Handle price display based on size
                            val priceStr = price.toBigDecimal().stripTrailingZeros().toPlainString()
                            // The digit count of the price written out in full sets the fraction
                            // digits. It is capped at 4 from 0.0001 up. Example: 43250.5 has one
                            // digit and shows "$43,250.5". 0.123456 is cut to four digits and shows
                            // "$0.1235". 43250.0 has none and shows "$43,250.00".
                            if (priceStr.contains(".")) {
                                // stripTrailingZeros removes trailing zeros, so "43250.0" has no
                                // dot and only real fraction digits are counted here.
                                val decimalPart = priceStr.split(".")[1]
                                // A price below 0.0001 keeps all its digits: 0.00001234 has eight
                                // fraction digits and shows "$0.00001234" rather than being
                                // rounded to four.
                                if (decimalPart.length > 4 && price >= 0.0001) {
                                    // Show maximum 4 decimal places
                                    formatter.minimumFractionDigits = 4
                                    formatter.maximumFractionDigits = 4
                                } else {
                                    // Setting both bounds to the digit count prints exactly the
                                    // digits the value has: 2.5 prints "2.5", not "2.50".
                                    formatter.minimumFractionDigits = decimalPart.length
                                    formatter.maximumFractionDigits = decimalPart.length
                                }
                            } else {
                                // No decimal part
                                formatter.minimumFractionDigits = 2
                                // Whole-number prices get two fraction digits, so 100.0 shows
                                // "$100.00".
                                formatter.maximumFractionDigits = 2
                            }
                            
                            // The first "$" is a literal and "${...}" interpolates, so the result
                            // is, for example, "$43,250.5".
                            val formattedPrice = "$${formatter.format(price)}"
                            // Negative values already carry "-" from the format, so only positive
                            // ones get an explicit "+": 5.0 shows "+5.00%" and -3.456 shows
                            // "-3.46%".
                            val formattedChange = "${if (isPositive) "+" else ""}${String.format("%.2f", changePercent)}%"
                            
                            Log.d(TAG, "Creating row for $coinCode: Price=$formattedPrice, Change=$formattedChange")
                            
                            // Create and populate coin row
                            val rowView = RemoteViews(context.packageName, R.layout.coin_row)
                            rowView.setTextViewText(R.id.coin_symbol, coinCode.uppercase())
                            rowView.setTextViewText(R.id.coin_price, formattedPrice)
                            rowView.setTextViewText(R.id.coin_change, formattedChange)
                            
                            // Set arrow image based on price change (up arrow for positive, down arrow for negative)
                            val arrowResourceId = if (isPositive) R.drawable.ic_arrow_up_green else R.drawable.ic_arrow_down_red
                            // The arrow and the text color below both depend on the same
                            // isPositive flag, so they always agree.
                            rowView.setImageViewResource(R.id.change_arrow, arrowResourceId)
                            
                            // Set change text color
                            rowView.setTextColor(R.id.coin_change, if (isPositive) 0xFF32D74B.toInt() else 0xFFFF453A.toInt())

                            // Load coin logo from assets if available, otherwise from URL
                            val lowerCoinCode = coinCode.lowercase()
                            // The SVG is looked up under the lowercase coin code, so "BTC" and
                            // "btc" both find "btc.svg".
                            val localAssetPath = "flutter_assets/assets/static/coin-logos/icons/$lowerCoinCode.svg"
                            
                            // Try to open the asset file to check if it exists
                            try {
                                // Opening and closing the asset only checks that it exists; an
                                // IOException keeps the remote URL.
                                context.assets.open(localAssetPath).close()
                                // If no exception, the asset exists
                                logoUrl = "file:///android_asset/$localAssetPath"
                            } catch (e: IOException) {
                                // Asset doesn't exist, keep the URL
                            }
                            
                            // A new loader with SVG decoding is built for each coin, because both
                            // the bundled icons and the remote logos may be SVG.
                            val imageLoader = ImageLoader.Builder(context)
                                .components {
                                    add(SvgDecoder.Factory())
                                }
                                .build()
                            
                            // The image is decoded to 24 by 24 and cropped to a circle; disabling
                            // hardware bitmaps keeps the result a software bitmap, which can be
                            // handed to RemoteViews.
                            val request = ImageRequest.Builder(context)
                                .data(logoUrl)
                                .size(24, 24)
                                .transformations(CircleCropTransformation())
                                .allowHardware(false)
                                .build()
                            
                            // execute suspends until the load succeeds or fails; a failed load
                            // yields no BitmapDrawable, and the row keeps the layout's default
                            // logo.
                            val result = imageLoader.execute(request)
                            val drawable = result.drawable
                            // Only a BitmapDrawable carries a bitmap that can go into the
                            // RemoteViews; any other drawable type is skipped without error.
                            if (drawable is BitmapDrawable) {
                                rowView.setImageViewBitmap(R.id.coin_logo, drawable.bitmap)
                            }

                            // The row is added only after all its fields are set, so a coin that
                            // throws earlier adds no partial row.
                            views.addView(R.id.coins_container, rowView)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error processing coin $coinCode", e)
                            // Rethrowing after logging sends control to the outer catch, so one
                            // bad coin replaces the whole widget with preview data instead of
                            // skipping that row.
                            throw e
                        }
                    }

                    // Update last update time
                    val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                    val updateTime = dateFormat.format(Date())
                    // The label is followed by the device-local time of this update, in 24-hour
                    // HH:mm:ss form.
                    views.setTextViewText(R.id.last_update, "آخرین بروزرسانی : $updateTime")

                    // Update widget
                    Log.d(TAG, "Updating widget with new data")
                    // Pushes the full view set for this widget ID, replacing whatever it showed
                    // before.
                    appWidgetManager.updateAppWidget(appWidgetId, views)

                } catch (e: Exception) {
                    // Reached on any failure above: a missing coin, a network or JSON error, or a
                    // rethrown coin error.
                    Log.e(TAG, "Error updating widget", e)
                    try {
                        // Fall back to preview data if API fails
                        Log.d(TAG, "Falling back to preview data")
                        // Repeats the click wiring from the main path, so the preview widget still
                        // opens the app.
                        val views = RemoteViews(context.packageName, R.layout.medium_price_widget)
                        
                        // Set up click intent to open the app
                        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                        intent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        // Uses the same request code and flags as the main path, so both resolve
                        // to the same PendingIntent for this widget.
                        val pendingIntent = intent?.let { PendingIntent.getActivity(
                            context, 
                            appWidgetId,
                            it, 
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        ) }
                        pendingIntent?.let {
                            views.setOnClickPendingIntent(R.id.buy_sell_button, it)
                            views.setOnClickPendingIntent(R.id.widget_layout, it)
                        }
                        
                        // Clear existing views
                        views.removeAllViews(R.id.coins_container)
                        
                        // Add preview rows with sample data
                        for (coinCode in DefaultCoinData.DEFAULT_MEDIUM_WIDGET_COINS.toList()) {
                            // Preview rows always use the default coin list, even when the user
                            // chose other coins.
                            val previewData = DefaultCoinData.getPreviewData(coinCode)
                            val rowView = RemoteViews(context.packageName, R.layout.coin_row)
                            
                            rowView.setTextViewText(R.id.coin_symbol, previewData.code)
                            rowView.setTextViewText(R.id.coin_price, previewData.price)
                            // The sign comes only from isPositive and is placed before
                            // changePercent as given, so here a negative change gets an explicit
                            // "-".
                            rowView.setTextViewText(R.id.coin_change, "${if (previewData.isPositive) "+" else "-"}${previewData.changePercent}%")
                            rowView.setTextColor(R.id.coin_change, if (previewData.isPositive) 0xFF32D74B.toInt() else 0xFFFF453A.toInt())
                            
                            // Set arrow image based on price change
                            rowView.setImageViewResource(
                                R.id.change_arrow, 
                                if (previewData.isPositive) R.drawable.ic_arrow_up_green else R.drawable.ic_arrow_down_red
                            )
                            
                            // Use the resource ID to set the logo
                            rowView.setImageViewResource(R.id.coin_logo, previewData.logoResId)
                            
                            // Preview logos come from drawable resources, so no network or image
                            // loading is needed in this path.
                            views.addView(R.id.coins_container, rowView)
                        }
                        
                        // Update the timestamp to indicate it's preview data
                        val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                        val updateTime = dateFormat.format(Date())
                        // The "(Preview)" suffix is the only visible sign that these rows are
                        // sample data.
                        views.setTextViewText(R.id.last_update, "آخرین بروزرسانی : $updateTime (Preview)")
                        
                        // Update widget with preview data
                        appWidgetManager.updateAppWidget(appWidgetId, views)
                    } catch (e2: Exception) {
                        Log.e(TAG, "Error creating preview fallback", e2)
                        // Final fallback - just update the timestamp to show there was an error
                        val errorMessage = "Error: ${e.message ?: "Unknown error"}"
                        // A fresh layout with only the last_update text set, which shows the
                        // message of the first error, e, rather than e2.
                        val views = RemoteViews(context.packageName, R.layout.medium_price_widget)
                        views.setTextViewText(R.id.last_update, errorMessage)
                        appWidgetManager.updateAppWidget(appWidgetId, views)
                    }
                }
            }
        }
        
        /**
         * Sets a one-shot alarm that fires ACTION_AUTO_UPDATE once, UPDATE_INTERVAL_MS after now;
         * it does not repeat by itself.
         */
        fun scheduleNextUpdate(context: Context) {
            try {
                Log.d(TAG, "Scheduling next widget update in ${UPDATE_INTERVAL_MS / 1000} seconds")
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // The explicit component and the action, together with request code 0, define the
                // PendingIntent that cancelUpdates has to rebuild exactly.
                val intent = Intent(context, MediumPriceWidgetProvider::class.java)
                intent.action = ACTION_AUTO_UPDATE
                
                // Immutable PendingIntent
                val pendingIntent = PendingIntent.getBroadcast(
                    context, 
                    0, // the request code cancelUpdates builds, so that it cancels this alarm
                    intent, 
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                
                // Check if we can schedule exact alarms (for Android 12+)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On Android 12 and later exact alarms need permission, so without it the
                    // alarm may fire later than 180 seconds.
                    if (alarmManager.canScheduleExactAlarms()) {
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + UPDATE_INTERVAL_MS,
                            pendingIntent
                        )
                    } else {
                        // Fall back to inexact alarm if we don't have exact alarm permission
                        alarmManager.set(
                            AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + UPDATE_INTERVAL_MS,
                            pendingIntent
                        )
                        // Any exception from AlarmManager below is caught and only logged, so a
                        // failed schedule leaves no alarm and reports no error to the caller.
                        Log.w(TAG, "Cannot schedule exact alarms. Using inexact alarm instead.")
                    }
                } else {
                    // For Android versions before 12
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + UPDATE_INTERVAL_MS,
                        pendingIntent
                    )
                }
                Log.d(TAG, "Next update scheduled successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Error scheduling widget update: ${e.message}", e)
            }
        }
        
        /**
         * Rebuilds a PendingIntent equal to the one from scheduleNextUpdate (same component,
         * action and request code 0), which AlarmManager.cancel needs to match and remove the
         * alarm.
         */
        fun cancelUpdates(context: Context) {
            try {
                Log.d(TAG, "Cancelling scheduled widget updates")
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = Intent(context, MediumPriceWidgetProvider::class.java)
                intent.action = ACTION_AUTO_UPDATE
                
                // Immutable PendingIntent
                val pendingIntent = PendingIntent.getBroadcast(
                    context, 
                    0, 
                    intent, 
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // Cancelling when no alarm is pending has no effect.
                alarmManager.cancel(pendingIntent)
                Log.d(TAG, "Widget updates cancelled successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Error cancelling widget updates: ${e.message}", e)
            }
        }
        
        // Helper method to safely start the service
        private fun safelyStartUpdateService(context: Context) {
            // Both branches on Android 12 and later may start the service, once directly and once
            // through the alarm, and any exception is only logged.
            try {
                Log.d(TAG, "Safely starting widget update service")
                val serviceIntent = Intent(context, WidgetUpdateService::class.java)
                
                // Android 12+ restricts starting foreground services from the background. The
                // start is also handed to ServiceStarterReceiver through a broadcast alarm about one
                // second later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12+
                    // Use alarm to start service as well as the direct start
                    val alarmIntent = Intent(context, ServiceStarterReceiver::class.java)
                    alarmIntent.action = ServiceStarterReceiver.ACTION_START_SERVICE
                    
                    // This targets ServiceStarterReceiver, a different component, so it does not
                    // match or replace the auto-update alarm even though both use request code 0.
                    val pendingIntent = PendingIntent.getBroadcast(
                        context,
                        0,
                        alarmIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    
                    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    // An inexact RTC_WAKEUP alarm, so the one-second delay is a lower bound rather
                    // than a promise.
                    alarmManager.set(
                        AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + 1000, // Start service after 1 second
                        pendingIntent
                    )
                    // The alarm's broadcast is not exempt from the limits on starting a foreground
                    // service from the background, but boot completion is, so it starts here as well.
                    context.startForegroundService(serviceIntent)
                    Log.d(TAG, "Scheduled service start via broadcast on Android 12+")
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8-11
                    // For Android 8-11, can start foreground service directly
                    context.startForegroundService(serviceIntent)
                    Log.d(TAG, "Started foreground service directly on Android 8-11")
                } else {
                    // For older Android versions
                    context.startService(serviceIntent)
                    Log.d(TAG, "Started service normally on older Android")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error starting service: ${e.message}", e)
            }
        }
    }

    /**
     * Called for the IDs in an update broadcast; each ID starts its own independent coroutine.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d(TAG, "onUpdate called with ${appWidgetIds.size} widgets")
        for (appWidgetId in appWidgetIds) {
            Log.d(TAG, "Updating widget ID: $appWidgetId")
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Removes the saved coin selection of each deleted widget, so a later widget that reuses an ID
     * starts from the defaults.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Clean up preferences when widget is deleted
        for (appWidgetId in appWidgetIds) {
            // Prefs for widgets that still exist are left untouched.
            MediumWidgetConfigureActivity.deletePrefs(context, appWidgetId)
        }
    }

    /**
     * Standard widget actions are handled first through super; the two branches below handle only
     * the custom refresh action and boot.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.d(TAG, "onReceive called with action: $action")

        // Always call the superclass implementation
        super.onReceive(context, intent)

        // Handle auto-update action
        if (action == ACTION_AUTO_UPDATE) {
            // Refreshes every instance of this provider, not only the one that scheduled the
            // alarm.
            Log.d(TAG, "Received auto-update action")
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // javaClass is the runtime class, so this lists only widgets bound to this provider.
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, javaClass))
            Log.d(TAG, "Found ${ids.size} widgets to update")
            for (appWidgetId in ids) {
                Log.d(TAG, "Auto-updating widget ID: $appWidgetId")
                updateAppWidget(context, appWidgetManager, appWidgetId)
            }
          
        } 
        // Handle boot completed to restart updates if needed
        else if (action == Intent.ACTION_BOOT_COMPLETED) {
            // The service is started after boot only when at least one widget of this provider
            // exists.
            Log.d(TAG, "Received boot completed action")
            // Check if we have any active widgets
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, javaClass))
            
            // With no widgets of this type, nothing is started here, even if other widget types
            // exist.
            if (ids.isNotEmpty()) {
                Log.d(TAG, "Found ${ids.size} widgets after boot, scheduling updates")
             
                
                // Use a safe method to handle Android 12+ restrictions
                safelyStartUpdateService(context)
            }
        }
    }

    /**
     * Runs when the last instance of this provider is removed.
     */
    override fun onDisabled(context: Context) {
        Log.d(TAG, "onDisabled called - all widgets removed")
        super.onDisabled(context)
        
        // Check if other widget types are present
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Looks up the small and large widget providers, since the service is shared with them.
        val smallWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(context, CoinPriceWidgetProvider::class.java)
        )
        val largeWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(context, LargePriceWidgetProvider::class.java)
        )
        
        // If no widgets remain, stop the service
        if (smallWidgetIds.isEmpty() && largeWidgetIds.isEmpty()) {
            // Stops the service only when no other widget type remains either; otherwise it keeps
            // running for them.
            WidgetUpdateService.stopService(context)
        }
        
        // Specifically cancel updates for this widget type
        cancelUpdates(context)
    }

    /**
     * Runs when the first instance of this provider is added; onUpdate then fills the widget,
     * while this only starts the service.
     */
    override fun onEnabled(context: Context) {
        Log.d(TAG, "onEnabled called - first widget added")
        super.onEnabled(context)
        
        // Start the service with safe method
        safelyStartUpdateService(context)
    }
}
