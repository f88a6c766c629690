/*
 * Keeps home-screen widgets showing one coin's current price, its change against an earlier chart
 * point and its logo, fetched from three endpoints of a public exchange API. The provider's update
 * callback and its own alarm broadcast both go through updateAppWidget, which reads each widget's
 * saved coin, downloads coin details, price and mini-chart on an IO coroutine, then pushes
 * RemoteViews twice: first the text and colors, then again with the logo bitmap. If any step
 * throws, the widget shows bundled preview data instead, and if that also throws, a bare error
 * message. scheduleNextUpdate and cancelUpdates build the same broadcast PendingIntent, so a
 * cancel removes the pending alarm. Adding the first widget, or booting with widgets present,
 * starts WidgetUpdateService; removing the last widget stops it only when no medium or large
 * widgets remain.
 */
package com.taltenix.Exir

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import coil.ImageLoader
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.IOException
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

/**
 * Implementation of the App Widget functionality.
 */
class CoinPriceWidgetProvider : AppWidgetProvider() {

    /**
     * Members live in the companion so they can be called without a provider instance, and they
     * share the tag, interval and action below.
     */
    companion object {
        private const val TAG = "CoinPriceWidget"
        private const val UPDATE_INTERVAL_MS = 180000L // 180 seconds (3 minutes)
        /**
         * scheduleNextUpdate, cancelUpdates and onReceive must all use this exact string, or the
         * alarm's broadcast is ignored and cancel misses the alarm.
         */
        private const val ACTION_AUTO_UPDATE = "com.taltenix.Exir.ACTION_AUTO_UPDATE_COIN_WIDGET"
        
        /**
         * Returns at once; the widget changes later, when the coroutine finishes. A blank
         * selectedCoin is replaced by the default small-widget coin, both for the live fetch and
         * for the preview fallback.
         */
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            selectedCoin: String
        ) {
            // Each call starts its own coroutine on the IO dispatcher because URL.readText blocks
            // while downloading. Widgets updated in one loop therefore load in parallel, and their
            // order of completion is not fixed.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    Log.d(TAG, "Starting widget update for ID: $appWidgetId")
                    
                    // Always use a selected coin - either from settings or the default
                    val coinToUse = if (selectedCoin.isBlank()) {
                        Log.d(TAG, "No coin selected, using default coin for preview")
                        DefaultCoinData.DEFAULT_SMALL_WIDGET_COIN
                    } else {
                        selectedCoin
                    }
                    Log.d(TAG, "Using coin: $coinToUse")
                    
                    // Load all necessary data
                    // 1. Get coin info
                    var url = java.net.URL("https://api.hollaex.com/v2/constants")
                    var json = url.readText()
                    // getJSONObject and getString throw JSONException when the coin code or a
                    // field is absent. An unknown code therefore skips straight to the preview
                    // fallback in the catch below.
                    val infoJSON = JSONObject(json).getJSONObject("coins").getJSONObject(coinToUse)
                    val coinName = infoJSON.getString("fullname")
                    val coinLogoUrl = infoJSON.getString("logo")

                    // 2. Get current price
                    url = java.net.URL("https://api.hollaex.com/v2/oracle/prices?assets=${coinToUse}")
                    json = url.readText()
                    // The price response is an object keyed by the coin code; a missing key throws
                    // here as well.
                    val coinPrice = JSONObject(json).getDouble(coinToUse)

                    // 3. Get price change data
                    url = java.net.URL("https://api.hollaex.com/v2/minicharts?assets=${coinToUse}")
                    json = url.readText()
                    // The chart points are kept in array order, and only their "price" fields are
                    // read; the comparison below takes the last one as the newest.
                    val minichartsArray = JSONObject(json).getJSONArray(coinToUse)
                    val prices = mutableListOf<Double>()
                    for (i in 0 until minichartsArray.length()) {
                        prices.add(minichartsArray.getJSONObject(i).getDouble("price"))
                    }

                    // Calculate price change percentage (compare current price with the price 24 entries back)
                    val lastDayPrice = prices[max(prices.size - 24, 0)]
                    // The reference price is prices[max(size − 24, 0)]. With 30 points that is
                    // index 6; with 10 points it is the first. An empty array throws
                    // IndexOutOfBoundsException, which is caught below. Example: current 110
                    // against a reference of 100 gives a difference of 10 and a change of 10%.
                    val priceDifference = coinPrice - lastDayPrice
                    val percentageDifference =
                        (priceDifference / lastDayPrice) * 100

                    // A change of exactly zero counts as positive, so it shows "+0.00%", green and
                    // an up arrow.
                    val isPositive = percentageDifference >= 0

                    // Format the change percentage - no + or - symbol (handled elsewhere)
                    var changePercent = String.format("%.2f", abs(percentageDifference))
                    
                    // Locale.US fixes "." as the decimal separator and "," for grouping, whatever
                    // the device language.
                    val formatter = NumberFormat.getInstance(Locale.US)
                    formatter.isGroupingUsed = true

                    // Match the fraction digits to the coin price written out in full, at most 4
                    // unless the price is below 0.0001, which 4 digits would show as zero
                    val priceParts = coinPrice.toBigDecimal().stripTrailingZeros().toPlainString().split(".")
                    // The plain form has no exponent, so splitting on "." yields the fraction
                    // digits. 64250.5 gives 1 digit. 0.123456 has 6 digits and is at least 0.0001,
                    // so it is cut to 4 and shows "0.1235". 0.00001234 keeps all 8 digits. 100.0
                    // strips to "100", which has no ".", so it gets 2 digits.
                    if (priceParts.size == 2) {
                        if (priceParts[1].length > 4 && coinPrice >= 0.0001) {
                            formatter.minimumFractionDigits = 4
                            formatter.maximumFractionDigits = 4
                        } else {
                            formatter.minimumFractionDigits = priceParts[1].length
                            formatter.maximumFractionDigits = priceParts[1].length
                        }
                    } else {
                        // fallback if no decimal part
                        formatter.minimumFractionDigits = 2
                        // Example: a price of 110 shows as "$110.00", and a difference of 10 shows
                        // as "$10.00".
                        formatter.maximumFractionDigits = 2
                    }

                    // Calculate price difference and format values
                    val dollarDiff = "$${formatter.format(abs(priceDifference))}"
                    // The difference reuses the price's digit settings and is formatted without
                    // its sign; the "+" or "-" is added when the text is set.
                    val formatedCoinPrice = "$${formatter.format(coinPrice)}"

                    // Create intents
                    val mainAppIntent = context.packageManager
                        .getLaunchIntentForPackage(context.packageName)
                    // getLaunchIntentForPackage can return null, and then the widget is left
                    // without a tap action. NEW_TASK is set because the activity is started from
                    // outside any existing task.
                    mainAppIntent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    val pendingIntent =
                        mainAppIntent?.let {
                            // The widget id is the request code, so each widget has its own
                            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes it on later
                            // updates. FLAG_IMMUTABLE is given because Android 12 requires every
                            // PendingIntent to state its mutability.
                            PendingIntent.getActivity(
                                context,
                                appWidgetId,
                                it,
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                            )
                        }
                    
                    // Create widget views
                    val views = RemoteViews(context.packageName, R.layout.btc_price_widget)
                    // Every coin uses the same layout; the label combines the full name with the
                    // upper-cased code, for example "Name (BTC)".
                    views.setTextViewText(R.id.btc_label, "${coinName} (${coinToUse.uppercase()})")
                    views.setTextViewText(R.id.btc_price, formatedCoinPrice)
                    // The percentage was formatted from its absolute value, so this prefix is the
                    // only sign shown.
                    val prefix = if (isPositive) "+" else "-"
                    views.setTextViewText(
                        R.id.btc_price_change, "${prefix}${changePercent}%"
                    )
                    // Shows, for example, "(+$10.00)" for a rise of 10 on a price formatted with 2
                    // digits.
                    views.setTextViewText(
                        R.id.btc_price_change_value, "(${if (isPositive) "+" else "-"}${dollarDiff})"
                    )

                    // Set the last update timestamp
                    val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
                    // The time uses the device locale in 24-hour form and records when this
                    // refresh ran, not when the API last priced the coin.
                    val currentTime = sdf.format(Date())
                    views.setTextViewText(R.id.last_update, "Updated: $currentTime")

                    // Set colors based on value
                    val textColor =
                        if (isPositive) Color.parseColor("#32D74B") else Color.parseColor("#FF453A")
                    // Only the amount text takes the green or red color. The percentage stays
                    // white because its container gets the colored background below.
                    views.setTextColor(R.id.btc_price_change_value, textColor)
                    views.setTextColor(R.id.btc_price_change, Color.WHITE)

                    // Set percentage background and image
                    views.setInt(
                        R.id.btc_price_change_container,
                        "setBackgroundResource",
                        if (isPositive) {
                            R.drawable.percentage_background_green
                        } else {
                            R.drawable.percentage_background_red
                        }
                    )
                    views.setImageViewResource(
                        R.id.price_change_arrow,
                        if (isPositive) {
                            R.drawable.ic_arrow_up
                        } else {
                            R.drawable.ic_arrow_down
                        }
                    )

                    // Set click intent for entire widget
                    if (pendingIntent != null) {
                        // The tap action is on the root layout, so a tap anywhere on the widget
                        // opens the app.
                        views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent)
                    }

                    // Set coin name and symbol
                    views.setTextViewText(R.id.coin_name, coinName)
                    // After these are set, the views are pushed once so the price appears before
                    // any logo work begins.
                    views.setTextViewText(R.id.coin_symbol, coinToUse.uppercase())
                    
                    // Update the widget
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                    
                    // Now try to load and set the actual coin image
                    val symbol = coinToUse.lowercase()
                    // Logo loading comes after the first push so that a slow image fetch does not
                    // hold back the price. An exception thrown from here still reaches the catch
                    // below, which replaces the live values just shown with preview data.
                    var logoUrl = coinLogoUrl
                    val assetPath = "flutter_assets/assets/static/coin-logos/icons/$symbol.svg"
                    try {
                        // Opening and at once closing the stream only checks that the bundled SVG
                        // exists. IOException means it is missing, and the API's logo URL is used
                        // instead.
                        context.assets.open(assetPath).close()
                        logoUrl = "file:///android_asset/$assetPath"
                    } catch (_: IOException) {
                        // fallback to remote URL
                    }

                    // A new loader is built on each update, with the SVG decoder added because the
                    // bundled icons are .svg files.
                    val imageLoader = ImageLoader.Builder(context)
                        .components {
                            add(SvgDecoder.Factory())
                        }
                        .build()

                    // The logo is decoded at 24×24 and cropped to a circle, which keeps the bitmap
                    // small enough to send through RemoteViews.
                    val request = ImageRequest.Builder(context)
                        .data(logoUrl)
                        .size(24, 24)
                        .transformations(CircleCropTransformation())
                        .allowHardware(false) // RemoteViews needs a software bitmap
                        .build()

                    // execute suspends inside this coroutine, and its result may hold a null
                    // drawable when loading fails.
                    val result = imageLoader.execute(request)
                    val drawable = result.drawable

                    // Only a BitmapDrawable can be set on the RemoteViews. The whole view set,
                    // text included, is pushed again with the bitmap; any other result leaves the
                    // first push on screen without the logo.
                    if (drawable is BitmapDrawable) {
                        val bitmap = drawable.bitmap
                        views.setImageViewBitmap(R.id.coin_logo, bitmap)
                        appWidgetManager.updateAppWidget(appWidgetId, views)
                    }
                } catch (e: Exception) {
                    // Everything above, whether a network error, a JSON error or an empty chart,
                    // ends here.
                    Log.e(TAG, "Error updating widget", e)
                    // Instead of showing an error, fall back to the previewData approach
                    try {
                        Log.d(TAG, "Falling back to preview data")
                        // Create a basic views with preview data
                        val views = RemoteViews(context.packageName, R.layout.btc_price_widget)
                        
                        // Always set a valid coin code
                        val coinToUse = if (selectedCoin.isBlank()) DefaultCoinData.DEFAULT_SMALL_WIDGET_COIN else selectedCoin
                        
                        // Set up the click intent
                        val mainAppIntent = context.packageManager
                            .getLaunchIntentForPackage(context.packageName)
                        // The tap action is rebuilt with the same request code as the live path,
                        // so it replaces the same PendingIntent.
                        mainAppIntent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        val pendingIntent = mainAppIntent?.let {
                            PendingIntent.getActivity(
                                context,
                                appWidgetId,
                                it,
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                            )
                        }
                        
                        // Get preview data
                        val previewData = DefaultCoinData.getPreviewData(coinToUse)
                        
                        // Preview values are shown as given, already formatted, with no network
                        // access.
                        views.setTextViewText(R.id.btc_label, "${previewData.fullName} (${previewData.code})")
                        views.setTextViewText(R.id.btc_price, previewData.price)
                        
                        // Set percentage change and prefix
                        val prefix = if (previewData.isPositive) "+" else "-"
                        // The sign comes from previewData.isPositive, just as it comes from the
                        // computed change in the live path.
                        views.setTextViewText(R.id.btc_price_change, "$prefix${previewData.changePercent}%")
                        views.setTextColor(R.id.btc_price_change, Color.WHITE)
                        views.setTextColor(R.id.btc_price_change_value, 
                            if (previewData.isPositive) Color.parseColor("#32D74B") else Color.parseColor("#FF453A"))
                        
                        // Set percentage background and image
                        views.setInt(
                            R.id.btc_price_change_container,
                            "setBackgroundResource",
                            if (previewData.isPositive) {
                                R.drawable.percentage_background_green
                            } else {
                                R.drawable.percentage_background_red
                            }
                        )
                        views.setImageViewResource(
                            R.id.price_change_arrow,
                            if (previewData.isPositive) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down
                        )
                        
                        // Set logo
                        views.setImageViewResource(R.id.coin_logo, previewData.logoResId)
                        
                        // Set click intent
                        if (pendingIntent != null) {
                            views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent)
                        }
                        
                        // Update the widget
                        appWidgetManager.updateAppWidget(appWidgetId, views)
                    } catch (previewError: Exception) {
                        // Reached only if building the preview itself throws.
                        Log.e(TAG, "Error creating preview fallback", previewError)
                        // Last resort - show error message
                        val views = RemoteViews(context.packageName, R.layout.btc_price_widget)
                        // This shows the message of the first exception, not the preview error, in
                        // a fresh view set where only the price text is filled in.
                        views.setTextViewText(R.id.btc_price, "Error: ${e.message ?: "Unknown error"}")
                        appWidgetManager.updateAppWidget(appWidgetId, views)
                    }
                }
            }
        }
        
        /**
         * Sets a single alarm that fires once, UPDATE_INTERVAL_MS from now, and returns without
         * scheduling when no widgets of this provider exist. Every failure is logged, never
         * thrown.
         */
        fun scheduleNextUpdate(context: Context) {
            try {
                // Check if we have active widgets before scheduling
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, CoinPriceWidgetProvider::class.java))
                
                if (widgetIds.isEmpty()) {
                    Log.d(TAG, "No widgets to update, skipping scheduling")
                    return
                }
                
                Log.d(TAG, "Scheduling next widget update in ${UPDATE_INTERVAL_MS / 1000} seconds")
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = Intent(context, CoinPriceWidgetProvider::class.java)
                intent.action = ACTION_AUTO_UPDATE
                
                // Request code 0, the one cancelUpdates builds, so that it cancels this alarm
                val requestCode = 0
                
                // AlarmManager replaces an alarm whose PendingIntent matches, so repeated calls
                // keep only one pending update.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                
                // Use different alarm approach based on Android version
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12+
                    // On Android 12 and newer, exact alarms need permission; without it, the alarm
                    // falls back to set(), which the system may delay.
                    if (alarmManager.canScheduleExactAlarms()) {
                        // We have permission for exact alarms
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + UPDATE_INTERVAL_MS,
                            pendingIntent
                        )
                    } else {
                        // Fall back to inexact alarm
                        alarmManager.set(
                            AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + UPDATE_INTERVAL_MS,
                            pendingIntent
                        )
                        Log.w(TAG, "Cannot schedule exact alarms. Using inexact alarm instead.")
                    }
                } else {
                    // Android 11 and below
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + UPDATE_INTERVAL_MS,
                        pendingIntent
                    )
                }
                
                // All three branches use RTC_WAKEUP, so the alarm can wake the device when it
                // fires.
                Log.d(TAG, "Next update scheduled successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Error scheduling widget update: ${e.message}", e)
            }
        }
        
        /**
         * Removes the alarm set by scheduleNextUpdate; calling it when no alarm is pending is
         * harmless.
         */
        fun cancelUpdates(context: Context) {
            try {
                Log.d(TAG, "Cancelling scheduled widget updates")
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = Intent(context, CoinPriceWidgetProvider::class.java)
                intent.action = ACTION_AUTO_UPDATE
                
                // The match uses the component, the action and request code 0. If any one of them
                // differs from scheduleNextUpdate, the alarm stays scheduled.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                
                // cancel only removes the alarm; widgets already drawn keep their last content.
                alarmManager.cancel(pendingIntent)
                Log.d(TAG, "Widget updates cancelled successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Error cancelling widget updates: ${e.message}", e)
            }
        }
        
        // Helper function to safely start the service
        private fun safelyStartUpdateService(context: Context) {
            // Every branch runs inside this try, so a refused start, such as
            // ForegroundServiceStartNotAllowedException on Android 12+, is logged instead of
            // crashing the broadcast receiver.
            try {
                Log.d(TAG, "Safely starting widget update service")
                // One explicit intent serves all three start paths below.
                val serviceIntent = Intent(context, WidgetUpdateService::class.java)
                
                // Android 12+ handling - startForegroundService is allowed only from some broadcasts
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Also start it through an alarm for Android 12+
                    
                    // Create a broadcast receiver intent to start the service
                    val broadcastIntent = Intent(context, ServiceStarterReceiver::class.java)
                    // This PendingIntent also uses request code 0, but it targets a different
                    // component, so it cannot replace or cancel the auto-update alarm.
                    broadcastIntent.action = ServiceStarterReceiver.ACTION_START_SERVICE
                    
                    // Wrap with a pending intent
                    val pendingIntent = PendingIntent.getBroadcast(
                        context,
                        0,
                        broadcastIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    
                    // Use an alarm to trigger the broadcast quickly
                    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    // An inexact alarm about one second out, so the system may deliver it later
                    // than that.
                    alarmManager.set(
                        AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + 1000, // Trigger in 1 second
                        pendingIntent
                    )
                    
                    // The alarm's broadcast is not exempt from the limits on starting a foreground
                    // service from the background, but boot completion is, so it starts here as well.
                    context.startForegroundService(serviceIntent)
                    Log.d(TAG, "Scheduled service start via broadcast on Android 12+")
                } 
                // Android 8-11 handling
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // For Android 8-11, use startForegroundService directly
                    context.startForegroundService(serviceIntent)
                    // From Android 8 on, startForegroundService is used so that the service may
                    // run in the background once it has called startForeground.
                    Log.d(TAG, "Started foreground service directly on Android 8-11")
                } 
                // Android 7 and below
                else {
                    // Standard service start for older Android versions
                    context.startService(serviceIntent)
                    // Below Android 8 there are no background start limits, so a plain start is
                    // enough.
                    Log.d(TAG, "Started service normally on older Android")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error starting service: ${e.message}", e)
            }
        }
    }

    /**
     * Called by the system for the given widget ids. Each widget refreshes with its own saved
     * coin, and a blank preference falls back to the default coin.
     */
    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray
    ) {
        Log.d(TAG, "onUpdate called with ${appWidgetIds.size} widgets")
        for (appWidgetId in appWidgetIds) {
            // The coin is read on each update rather than cached, so a change made in the
            // configure activity takes effect on the next refresh.
            val coinCode = CoinWidgetConfigureActivity.loadCoinPreference(context, appWidgetId)
            Log.d(TAG, "Updating widget ID: $appWidgetId with coin: $coinCode")
            updateAppWidget(context, appWidgetManager, appWidgetId, coinCode)
        }
    }

    /**
     * Clears the saved coin of each removed widget so that a reused id does not inherit an old
     * choice.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // When the user deletes each widget, delete the preferences associated with it
        for (appWidgetId in appWidgetIds) {
            CoinWidgetConfigureActivity.deleteCoinPreference(context, appWidgetId)
        }
    }

    /**
     * Handles two actions beyond the standard widget broadcasts: the auto-update alarm and device
     * boot.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.d(TAG, "onReceive called with action: $action")
        
        // The base class runs first and routes the standard widget actions to onUpdate, onDeleted,
        // onEnabled and onDisabled; the custom actions are not among them.
        super.onReceive(context, intent)
        
        // Refreshes every widget of this provider, looked up fresh, because the alarm intent
        // carries no widget ids. This handler does not schedule another alarm.
        if (action == ACTION_AUTO_UPDATE) {
            Log.d(TAG, "Received auto-update action")
            // This is called when our alarm triggers
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // javaClass here is this provider's class, the same component the widgets are
            // registered under.
            val thisWidget = ComponentName(context, javaClass)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)
            
            Log.d(TAG, "Found ${appWidgetIds.size} widgets to update")
            for (appWidgetId in appWidgetIds) {
                val coinCode = CoinWidgetConfigureActivity.loadCoinPreference(context, appWidgetId)
                Log.d(TAG, "Auto-updating widget ID: $appWidgetId with coin: $coinCode")
                updateAppWidget(context, appWidgetManager, appWidgetId, coinCode)
            }
        }
        
        // After a reboot, the service is started only when at least one widget of this provider
        // exists.
        if (action == Intent.ACTION_BOOT_COMPLETED) {
            Log.d(TAG, "Received boot completed action")
            // When device boots, restart the service that will update widgets
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val thisWidget = ComponentName(context, javaClass)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)
            
            if (appWidgetIds.isNotEmpty()) {
                Log.d(TAG, "Found ${appWidgetIds.size} widgets after boot, scheduling updates")
                // Start the service instead of scheduling updates
                safelyStartUpdateService(context)
            }
        }
    }

    /**
     * Runs when the last widget of this provider is removed. Widgets of the medium and large
     * providers are checked so that the shared service keeps running while any of them remain.
     */
    override fun onDisabled(context: Context) {
        Log.d(TAG, "onDisabled called - all widgets removed")
        super.onDisabled(context)
        
        // Check if any widgets remain for other provider types
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val mediumWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(context, MediumPriceWidgetProvider::class.java)
        )
        val largeWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(context, LargePriceWidgetProvider::class.java)
        )
        
        // If no widgets remain, stop the service
        if (mediumWidgetIds.isEmpty() && largeWidgetIds.isEmpty()) {
            // The service is stopped only when both other widget types have no instances left.
            WidgetUpdateService.stopService(context)
        }
        
        // Also cancel any existing updates for this widget type
        cancelUpdates(context)
    }

    /**
     * Runs when the first widget of this provider is added, and starts the update service through
     * the same version-specific path used at boot.
     */
    override fun onEnabled(context: Context) {
        Log.d(TAG, "onEnabled called - first widget added")
        super.onEnabled(context)
        
        // Start the service instead of scheduling updates
        safelyStartUpdateService(context)
    }
}
