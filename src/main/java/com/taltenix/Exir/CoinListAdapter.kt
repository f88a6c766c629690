/*
 * Fills each coin_list_item row with a coin's logo, its full name followed by the upper-cased
 * code, and its market cap formatted as US currency. getView reuses a recycled row when one is
 * given. It checks the bundled assets for the logo before falling back to the coin's own URL, then
 * sends the load to one shared SVG-capable image loader. Inactive coins are drawn half
 * transparent.
 */
package com.taltenix.Exir

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import coil.ImageLoader
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import java.io.IOException
import java.text.NumberFormat
import java.util.Locale

class CoinListAdapter(context: Context, private val coins: List<CoinWidgetConfigureActivity.CoinInfo>) :
    ArrayAdapter<CoinWidgetConfigureActivity.CoinInfo>(context, 0, coins) {

    /**
     * One loader for the whole adapter. It has the SVG decoder added so that .svg logos decode.
     * cleanup shuts it down.
     */
    private val imageLoader: ImageLoader = ImageLoader.Builder(context)
        .components {
            add(SvgDecoder.Factory())
        }
        .build()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.coin_list_item, parent, false)
        val coin = coins[position]

        val logoView = view.findViewById<ImageView>(R.id.coinLogo)
        val nameView = view.findViewById<TextView>(R.id.coinName)
        val marketCapView = view.findViewById<TextView>(R.id.marketCap)

        // Try to load SVG from the bundled flutter_assets first
        // Falls back to the coin's logo URL if the asset doesn't exist
        val flutterAssetPath = "flutter_assets/assets/static/coin-logos/icons/${coin.code.lowercase()}.svg"
        val logoUrl = try {
            // Opening and closing the asset only checks that it exists. For the code "BTC", the
            // path checked ends in coin-logos/icons/btc.svg.
            context.assets.open(flutterAssetPath).close()
            "file:///android_asset/$flutterAssetPath"
        } catch (e: IOException) {
            coin.logoUrl // Fallback to remote URL
        }

        val logoRequest = ImageRequest.Builder(context)
            .data(logoUrl)
            .target(logoView)
            .build()
        imageLoader.enqueue(logoRequest)
        nameView.text = "${coin.fullName} (${coin.code.uppercase()})"
        marketCapView.text = "Market Cap: ${NumberFormat.getCurrencyInstance(Locale.US).format(coin.marketCap)}"
        // Alpha is set on every call, in both cases, so a recycled row does not keep the previous
        // coin's transparency.
        view.alpha = if (coin.isActive) 1.0f else 0.5f
        return view
    }

    /**
     * Call this once the list is no longer shown, since later getView loads go through this same
     * loader.
     */
    fun cleanup() {
        imageLoader.shutdown()
    }
}
