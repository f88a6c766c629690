/*
 * Keeps a large home-screen widget showing one row per chosen coin, with price, percent change and
 * a line chart, and falls back to preview rows when any step fails. System callbacks and the
 * custom auto-update broadcast lead to updateAppWidget, which runs updateWidgetInBackground on an
 * IO coroutine. That coroutine fetches three JSON answers, builds each row with createChartBitmap
 * and a Coil-loaded logo, and pushes the finished RemoteViews. scheduleNextUpdate and
 * cancelUpdates build the same broadcast PendingIntent (same action, request code 0), so a new
 * alarm replaces the old one and cancel finds it. onEnabled and boot start WidgetUpdateService
 * through safelyStartUpdateService, and onDisabled stops that service only when no small or medium
 * widget remains.
 */
package com.taltenix.Exir

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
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
 * Implementation of App Widget functionality with chart display.
 */
class LargePriceWidgetProvider : AppWidgetProvider() {
    
    /**
     * Everything sits in the companion so it can be called without a provider instance;
     * createChartBitmap is internal, so other code in the module can draw the same chart.
     */
    companion object {
        private const val TAG = "LargePriceWidget"
        private const val ACTION_AUTO_UPDATE = "com.taltenix.Exir.ACTION_AUTO_UPDATE_LARGE_WIDGET"
        /**
         * Serves both as the alarm delay and, divided by 1000, in the log: 180000 ms shows as 180
         * seconds.
         */
        private const val UPDATE_INTERVAL_MS = 180000L // 3 minutes
        
        /**
         * Returns at once, and the widget changes only when the coroutine ends. Calls are neither
         * joined nor cancelled, so two overlapping calls for one widget each push their views, and
         * the one that finishes last stays.
         */
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            CoroutineScope(Dispatchers.IO).launch {
                updateWidgetInBackground(appWidgetId, context, appWidgetManager)
            }
        }
        
        /**
         * Draws a chart_item row per selected coin from the API, or the preview rows when any
         * step fails.
         */
        private suspend fun updateWidgetInBackground(
            appWidgetId: Int,
            context: Context,
            appWidgetManager: AppWidgetManager
        ) {
            // The request code is appWidgetId, so each widget gets its own click PendingIntent.
            // When the package has no launch activity, intent is null and no click handler is set
            // on either path below.
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            intent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val pendingIntent = intent?.let {
                PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
            try {
                Log.d(TAG, "Starting widget update for ID: $appWidgetId")
                val selectedCoins = LargeWidgetConfigureActivity.loadSelectedCoins(context, appWidgetId)
                // An empty saved selection falls back to the six default coins, in the set's
                // order.
                val coinsToShow = if (selectedCoins.isEmpty()) {
                    DefaultCoinData.DEFAULT_LARGE_WIDGET_COINS.toList()
                } else {
                    selectedCoins.toList()
                }

                val views = RemoteViews(context.packageName, R.layout.large_price_widget)
                pendingIntent?.let { views.setOnClickPendingIntent(R.id.widget_layout, it) }

                // These blocking reads run on the IO dispatcher. Any network or JSON error jumps
                // to the catch, so no partial widget is pushed.
                val constantsJson = JSONObject(URL("https://api.hollaex.com/v2/constants").readText()).getJSONObject("coins")
                // For example, ["btc","eth"] becomes "btc,eth". The same list goes to both price
                // and minichart queries, so each coin is looked up in all three answers by the
                // same key.
                val assets = coinsToShow.joinToString(",")
                val pricesJson = JSONObject(URL("https://api.hollaex.com/v2/oracle/prices?assets=$assets").readText())
                val minichartsJson = JSONObject(URL("https://api.hollaex.com/v2/minicharts?assets=$assets").readText())

                // Empties the container of whatever the layout inflates with, so it holds only the
                // rows added below.
                views.removeAllViews(R.id.coins_container)
                // One loader serves every row of this update, and the SVG decoder lets the .svg
                // logos decode.
                val imageLoader = ImageLoader.Builder(context)
                    .components {
                        add(SvgDecoder.Factory())
                    }
                    .build()

                // One coin missing from any answer throws and sends the whole widget to the
                // preview rows below.
                for (coinCode in coinsToShow) {
                    val coinInfo = constantsJson.getJSONObject(coinCode)
                    val price = pricesJson.getDouble(coinCode)
                    val minichart = minichartsJson.getJSONArray(coinCode)
                    val prices = mutableListOf<Double>()
                    for (i in 0 until minichart.length()) {
                        prices.add(minichart.getJSONObject(i).getDouble("price"))
                    }
                    // Takes the entry 24 from the end, or the first when there are fewer than 24.
                    // With 30 points this is prices[6]. An empty minichart makes this index throw
                    // and sends the widget to the fallback.
                    val dayAgoPrice = prices[max(prices.size - 24, 0)]
                    // For example, price 110 against dayAgoPrice 100 gives 10.0. Zero counts as
                    // positive, so a flat coin shows "+0.00%".
                    val changePercent = (price - dayAgoPrice) / dayAgoPrice * 100
                    val isPositive = changePercent >= 0

                    // Fraction digits as in the medium rows: those of the price, at most 4 from
                    // 0.0001 up.
                    val formatter = NumberFormat.getInstance(Locale.US)
                    formatter.isGroupingUsed = true
                    // Traces: 45000.0 becomes "45000", which has no dot, so 2 digits and
                    // "$45,000.00". 2450.5 gives 1 digit, "$2,450.5". 0.54231 gives 5, capped to
                    // 4, "$0.5423".
                    val priceStr = price.toBigDecimal().stripTrailingZeros().toPlainString()
                    val digits = if (priceStr.contains(".")) priceStr.split(".")[1].length else 2
                    // Below 0.0001 there is no cap. For example, 0.00001234 prints plainly with 8
                    // fraction digits, so tiny prices keep their significant digits.
                    val fractionDigits = if (price >= 0.0001) minOf(digits, 4) else digits
                    formatter.minimumFractionDigits = fractionDigits
                    formatter.maximumFractionDigits = fractionDigits

                    val rowView = RemoteViews(context.packageName, R.layout.chart_item)
                    rowView.setTextViewText(R.id.coin_symbol, coinCode.uppercase())
                    rowView.setTextViewText(R.id.coin_price, "$${formatter.format(price)}")
                    rowView.setTextViewText(
                        R.id.coin_change,
                        "${if (isPositive) "+" else ""}${String.format("%.2f", changePercent)}%"
                    )
                    // The same two colors are used for the chart stroke in createChartBitmap, so
                    // the text and the line always agree.
                    rowView.setTextColor(R.id.coin_change, if (isPositive) 0xFF32D74B.toInt() else 0xFFFF453A.toInt())
                    rowView.setImageViewBitmap(R.id.chart_image, createChartBitmap(context, prices, isPositive))

                    // Bundled SVG logo first, else the logo URL from the constants.
                    val localAssetPath = "flutter_assets/assets/static/coin-logos/icons/${coinCode.lowercase()}.svg"
                    // Opening and closing the asset only tests that it exists. An IOException
                    // means it is not bundled.
                    val logoUrl = try {
                        context.assets.open(localAssetPath).close()
                        "file:///android_asset/$localAssetPath"
                    } catch (e: IOException) {
                        // A missing "logo" key throws JSONException, which this catch does not
                        // take. It reaches the outer catch and the widget falls back to preview
                        // rows.
                        coinInfo.getString("logo")
                    }
                    val request = ImageRequest.Builder(context)
                        .data(logoUrl)
                        .size(24, 24)
                        .transformations(CircleCropTransformation())
                        .allowHardware(false)
                        .build()
                    // execute suspends until the image loads. When the load fails or yields no
                    // BitmapDrawable, the row keeps the layout's own logo image.
                    val drawable = imageLoader.execute(request).drawable
                    if (drawable is BitmapDrawable) {
                        rowView.setImageViewBitmap(R.id.coin_logo, drawable.bitmap)
                    }
                    // Rows are added in coinsToShow order, and the result is pushed once after the
                    // loop.
                    views.addView(R.id.coins_container, rowView)
                }

                // Time of day only, in the device's default locale, appended to the fixed label
                // text.
                val updateTime = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
                views.setTextViewText(R.id.last_update, "آخرین بروزرسانی : $updateTime")
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                Log.e(TAG, "Error updating widget", e)
                // First fallback: the preview layout, with the same click intent as a live update.
                try {
                    Log.d(TAG, "Falling back to preview data")
                    val views = WidgetPreviewGenerator.createLargeWidgetPreview(context)
                    pendingIntent?.let { views.setOnClickPendingIntent(R.id.widget_layout, it) }
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                } catch (e2: Exception) {
                    Log.e(TAG, "Error creating preview fallback", e2)
                    // Last resort: a bare layout whose label shows e, the first failure, not e2.
                    val views = RemoteViews(context.packageName, R.layout.large_price_widget)
                    views.setTextViewText(R.id.last_update, "Error: ${e.message ?: "Unknown error"}")
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                }
            }
        }

        /**
         * Draws the series as one stroked polyline on a fixed 300×100 bitmap with 8 px padding.
         * The lowest price sits at the bottom and the highest at the top.
         */
        internal fun createChartBitmap(context: Context, prices: List<Double>, isPositive: Boolean): Bitmap {
            val width = 300
            val height = 100
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            
            val paint = Paint().apply {
                color = if (isPositive) 0xFF32D74B.toInt() else 0xFFFF453A.toInt()
                isAntiAlias = true
                style = Paint.Style.STROKE
                strokeWidth = 2f
            }
            
            // An empty list gives 0.0 for both, the loop below adds no points, and the bitmap
            // stays blank.
            val minPrice = prices.minOrNull() ?: 0.0
            val maxPrice = prices.maxOrNull() ?: 0.0
            // A flat series has no spread, so a range of 0.1% of the price is used instead. Every
            // point then has price − minPrice = 0 and lies on the bottom line (y = 92). Only an
            // all-zero series keeps a range of 0 and is drawn centered.
            val priceRange = if (maxPrice == minPrice) maxPrice * 0.001 else maxPrice - minPrice
            
            val path = Path()
            val padding = 8f
            val chartWidth = width - (2 * padding)
            
            prices.forEachIndexed { index, price ->
                val x = padding + (index * (chartWidth / (prices.size - 1)))
                val y = if (priceRange == 0.0) {
                    height / 2f
                } else {
                    ((height - padding) - (price - minPrice) / priceRange * (height - (2 * padding))).toFloat()
                }
                
                if (index == 0) {
                    path.moveTo(x.toFloat(), y)
                } else {
                    path.lineTo(x.toFloat(), y)
                }
            }
            
            // The paint is STROKE only, so the path is drawn as a line with no fill under it.
            canvas.drawPath(path, paint)
            return bitmap
        }
        
        /**
         * Schedules the next widget update using alarm manager
         */
        fun scheduleNextUpdate(context: Context) {
            // Any failure, such as the exact-alarm call being refused, is logged, and no alarm is
            // set.
            try {
                Log.d(TAG, "Scheduling next widget update in ${UPDATE_INTERVAL_MS/1000} seconds")
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                
                // Create intent for the next update
                val intent = Intent(context, LargePriceWidgetProvider::class.java).apply {
                    // onReceive matches on this action to refresh every instance of this widget.
                    action = ACTION_AUTO_UPDATE
                }
                
                // Request code 0, the one cancelUpdates builds, so that it cancels this alarm and
                // a new one replaces it. FLAG_IMMUTABLE is needed because API 31+ requires a
                // mutability flag.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                
                // Schedule the next update based on Android version
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // For Android 12+ (API 31+)
                    if (alarmManager.canScheduleExactAlarms()) {
                        // Exact and allowed to fire in idle, so the next refresh comes about 3
                        // minutes after the call.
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
                    // For older Android versions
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
         * Cancels any pending alarm for widget updates
         */
        fun cancelUpdates(context: Context) {
            try {
                Log.d(TAG, "Cancelling scheduled widget updates")
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = Intent(context, LargePriceWidgetProvider::class.java).apply {
                    action = ACTION_AUTO_UPDATE
                }
                
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                
                // Cancels the alarm whose PendingIntent matches this one in component, action and
                // request code, the one scheduleNextUpdate sets.
                alarmManager.cancel(pendingIntent)
                Log.d(TAG, "Widget updates cancelled successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Error cancelling widget updates: ${e.message}", e)
            }
        }
        
        /**
         * Safely starts the widget update service, handling Android 12+ restrictions
         */
        private fun safelyStartUpdateService(context: Context) {
            try {
                Log.d(TAG, "Safely starting widget update service")
                val serviceIntent = Intent(context, WidgetUpdateService::class.java)
                
                // On Android 12+ the start is also handed to ServiceStarterReceiver through an
                // inexact alarm about one second later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Android 12+ restrictions prevent starting foreground services from background
                    // Use alarm manager to start the service as well
                    val pendingIntent = PendingIntent.getBroadcast(
                        context,
                        0,
                        Intent(context, ServiceStarterReceiver::class.java).apply {
                            // The broadcast goes to ServiceStarterReceiver, which receives this
                            // action when the alarm fires.
                            action = ServiceStarterReceiver.ACTION_START_SERVICE
                        },
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    
                    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    // An inexact alarm, so the one-second delay is only a lower bound.
                    alarmManager.set(
                        AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + 1000,  // 1 second delay
                        pendingIntent
                    )
                    // The alarm's broadcast is not exempt from the limits on starting a foreground
                    // service from the background, but boot completion is, so it starts here as well.
                    context.startForegroundService(serviceIntent)
                    Log.d(TAG, "Scheduled service start via broadcast on Android 12+")
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Android 8-11
                    context.startForegroundService(serviceIntent)
                    Log.d(TAG, "Started foreground service directly on Android 8-11")
                } else {
                    // Pre-Android 8
                    context.startService(serviceIntent)
                    Log.d(TAG, "Started service normally on older Android")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error starting service: ${e.message}", e)
            }
        }
    }
    
    /**
     * Each id starts its own background update, so widgets refresh independently and in no fixed
     * order.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called with ${appWidgetIds.size} widgets")
        // Update all instances of this widget when requested by the system
        for (appWidgetId in appWidgetIds) {
            Log.d(TAG, "Updating widget ID: $appWidgetId")
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }
    
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Clean up shared preferences for deleted widgets
        for (appWidgetId in appWidgetIds) {
            // Drops each deleted widget's saved coin selection, so a reused id starts from the
            // defaults.
            LargeWidgetConfigureActivity.deletePrefs(context, appWidgetId)
        }
    }
    
    override fun onEnabled(context: Context) {
        Log.d(TAG, "onEnabled called - first widget added")
        // Enter relevant functionality when the first widget is created
        super.onEnabled(context)
        
        // Safely start the update service
        safelyStartUpdateService(context)
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.d(TAG, "onReceive called with action: $action")
        
        // The base class dispatches the standard widget broadcasts to onUpdate, onDeleted,
        // onEnabled and onDisabled. The custom action passes through it untouched and is handled
        // below.
        super.onReceive(context, intent)
        
        // Handle auto-update action to refresh all widgets
        if (action == ACTION_AUTO_UPDATE) {
            Log.d(TAG, "Received auto-update action")
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // javaClass names this provider, so only large-widget ids are returned, not those of
            // the small or medium widgets.
            val thisWidget = ComponentName(context, javaClass)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)
            
            Log.d(TAG, "Found ${appWidgetIds.size} widgets to update")
            for (appWidgetId in appWidgetIds) {
                Log.d(TAG, "Auto-updating widget ID: $appWidgetId")
                updateAppWidget(context, appWidgetManager, appWidgetId)
            }
        } else if (action == Intent.ACTION_BOOT_COMPLETED) {
            // Reschedule updates after device boot
            Log.d(TAG, "Received boot completed action")
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val thisWidget = ComponentName(context, javaClass)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)
            
            // Starts the service after boot only when at least one large widget exists.
            if (appWidgetIds.isNotEmpty()) {
                Log.d(TAG, "Found ${appWidgetIds.size} widgets after boot, scheduling updates")
                safelyStartUpdateService(context)
            }
        }
    }
    
    override fun onDisabled(context: Context) {
        Log.d(TAG, "onDisabled called - all widgets removed")
        // Enter relevant functionality when the last widget is deleted
        super.onDisabled(context)
        
        // Check if any other widgets are still active before stopping service
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Looks up the small and medium providers. If either still has a widget, the shared
        // service keeps running for them.
        val smallWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(context, CoinPriceWidgetProvider::class.java)
        )
        val mediumWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(context, MediumPriceWidgetProvider::class.java)
        )
        
        // Only stop if no other widgets exist
        if (smallWidgetIds.isEmpty() && mediumWidgetIds.isEmpty()) {
            // Stop the centralized update service
            WidgetUpdateService.stopService(context)
        }
        
        // Cancel any pending alarms
        cancelUpdates(context)
    }
}
