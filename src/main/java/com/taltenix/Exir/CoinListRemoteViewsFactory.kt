/*
 * Supplies the rows of a collection app widget that lists the coins chosen for one widget. When
 * the host reports a data change, onDataSetChanged reads that widget's selected coin codes and
 * fetches logo metadata, prices and minichart series over HTTP. It then rebuilds the shared coins
 * list, which getCount and getViewAt read to build one row per coin. Each row's logo is loaded
 * synchronously through Coil, using a bundled SVG asset when one exists and the remote URL
 * otherwise. Rows exist only after onDataSetChanged has filled coins.
 */
package com.taltenix.Exir

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import coil.ImageLoader
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation

import java.io.IOException
import java.net.URL

import kotlinx.coroutines.runBlocking

import org.json.JSONObject

class CoinListRemoteViewsFactory(
    private val context: Context,
    intent: Intent
) : RemoteViewsService.RemoteViewsFactory {

    /**
     * When the extra is absent, -1 is passed unchanged to loadSelectedCoins.
     */
    private val appWidgetId: Int = intent.getIntExtra(
        AppWidgetManager.EXTRA_APPWIDGET_ID,
        -1
    )

    /**
     * Only onDataSetChanged fills this list and onDestroy empties it; row positions follow the
     * order of the selected coin codes.
     */
    private val coins = mutableListOf<CoinData>()

    override fun onCreate() {
        // Nothing needed here
    }

    override fun onDataSetChanged() {
        // Reload coins whenever data changes
        try {
            val selectedCoins = MediumWidgetConfigureActivity.loadSelectedCoins(context, appWidgetId).toList()
            
            // Fetch coin metadata for logo URLs
            val urlStr = "https://api.coins.example/v2/constants"
            val json = JSONObject(URL(urlStr).readText())
            val coinsObj = json.getJSONObject("coins")

            // Fetch prices
            val pricesUrl = "https://api.coins.example/v2/oracle/prices?assets=${selectedCoins.joinToString(",")}"
            val pricesJson = JSONObject(URL(pricesUrl).readText())

            // Fetch minicharts for the price change
            val minichartsUrl = "https://api.coins.example/v2/minicharts?assets=${selectedCoins.joinToString(",")}"
            val minichartsJson = JSONObject(URL(minichartsUrl).readText())

            // The list is cleared only after all three responses parse, so a network or JSON
            // failure keeps the old rows. A failure inside the loop below leaves a partial list.
            coins.clear()

            for (coinCode in selectedCoins) {
                val coinObj = coinsObj.getJSONObject(coinCode)
                val currentPrice = pricesJson.getDouble(coinCode)

                val chart = minichartsJson.getJSONArray(coinCode)
                val latest = chart.getJSONObject(chart.length() - 1).getDouble("price")
                val first = chart.getJSONObject(0).getDouble("price")
                // Change across the chart series, for example a first price of 200 and a latest
                // price of 210 give 5.
                val changePercent = (latest - first) / first * 100

                // toPlainString avoids exponent notation, so a price of 1.0E-5 is shown as
                // 0.000010.
                coins.add(
                    CoinData(
                        symbol = coinCode,
                        price = currentPrice.toBigDecimal().toPlainString(),
                        changePercent = changePercent,
                        logoUrl = coinObj.getString("logo")
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        coins.clear()
    }

    override fun getCount(): Int = coins.size

    override fun getViewAt(position: Int): RemoteViews {
        val coinData = coins[position]
        val rv = RemoteViews(context.packageName, R.layout.coin_row)

        // Set coin symbol
        rv.setTextViewText(R.id.coin_symbol, coinData.symbol.uppercase())

        // Set price
        rv.setTextViewText(R.id.coin_price, "$${coinData.price}")

        // Set change with color
        val isPositive = coinData.changePercent >= 0
        // The sign is written apart from the absolute value, so 3.456 gives +3.46% and -3.456
        // gives -3.46%. Zero counts as positive.
        val changeText = "${if (isPositive) "+" else "-"}${String.format("%.2f", kotlin.math.abs(coinData.changePercent))}%"
        rv.setTextViewText(R.id.coin_change, changeText)
        rv.setTextColor(
            R.id.coin_change,
            if (isPositive) 0xFF00C087.toInt() else 0xFFFF2D2D.toInt()
        )

        // Load and set logo image
        val logoBitmap = loadLogoBitmap(coinData.symbol, coinData.logoUrl)
        // Without a bitmap, the logo view keeps whatever the coin_row layout sets.
        if (logoBitmap != null) {
            rv.setImageViewBitmap(R.id.coin_logo, logoBitmap)
        }

        return rv
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    /**
     * Ids are positions, so a coin's id changes when the selection order changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = true

    private fun loadLogoBitmap(coinCode: String, remoteUrl: String): Bitmap? {
        // Prefer the bundled SVG logo when the asset exists
        val localPath = "flutter_assets/assets/static/coin-logos/icons/${coinCode.lowercase()}.svg"
        // Opening and closing the asset only tests whether it exists. An IOException selects the
        // remote URL.
        val useLocal = try {
            context.assets.open(localPath).close()
            true
        } catch (_: IOException) { false }

        val url: String = if (useLocal) {
            "file:///android_asset/$localPath"
        } else {
            remoteUrl
        }

        return try {
            // A new loader with the SVG decoder is built on every call, so both bundled and remote
            // SVG logos can be decoded.
            val imageLoader = ImageLoader.Builder(context)
                .components {
                    add(SvgDecoder.Factory())
                }
                .build()
            val request = ImageRequest.Builder(context)
                .data(url)
                .size(48, 48)
                .transformations(CircleCropTransformation())
                .allowHardware(false)
                .build()
            // Blocks the calling thread until the image is loaded. Any drawable that is not a
            // BitmapDrawable gives null.
            val result = runBlocking { imageLoader.execute(request).drawable as? BitmapDrawable }
            result?.bitmap
        } catch (e: Exception) {
            Log.e("CoinListWidget", "Error loading logo for $coinCode", e)
            null
        }
    }
}
