package com.taltenix.Exir

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.RemoteViews
import coil.ImageLoader
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Utility class for loading SVG coin icons asynchronously
 */
object CoinIconLoader {
    
    private const val HOLLAEX_ICON_BASE_URL = "https://hollaex-resources.s3.ap-southeast-1.amazonaws.com/icons/"
    
    /**
     * Get the icon URL for a coin
     * Uses Hollaex S3 bucket for coin icons
     * @param coinCode The currency code (e.g., "BTC", "ETH")
     * @return The URL to the coin icon
     */
    fun getIconUrl(coinCode: String): String {
        // The code is lowercased and given an .svg suffix, so "BTC" and "btc" both map to btc.svg.
        return "${HOLLAEX_ICON_BASE_URL}${coinCode.lowercase()}.svg"
    }
    
    /**
     * Load coin icon into an ImageView
     * @param context Application context
     * @param coinCode The currency code (e.g., "BTC", "ETH")
     * @param imageView Target ImageView to load the icon into
     * @param size Icon size in pixels (default: 24)
     */
    fun loadIcon(context: Context, coinCode: String, imageView: ImageView, size: Int = 24) {
        val imageLoader = ImageLoader.Builder(context)
            .components {
                // The SVG decoder is required because every URL from getIconUrl ends in .svg.
                add(SvgDecoder.Factory())
            }
            .build()
        
        val request = ImageRequest.Builder(context)
            .data(getIconUrl(coinCode))
            .size(size, size)
            .transformations(CircleCropTransformation())
            .target(imageView)
            .build()
        
        // Enqueue returns at once; the icon is set into imageView when loading finishes.
        imageLoader.enqueue(request)
    }
    
    /**
     * Load coin icon into RemoteViews (for widgets)
     * @param context Application context
     * @param coinCode The currency code (e.g., "BTC", "ETH")
     * @param views RemoteViews to update
     * @param viewId The ID of the ImageView in the layout
     * @param size Icon size in pixels (default: 24)
     */
    suspend fun loadIconIntoRemoteViews(context: Context, coinCode: String, views: RemoteViews, viewId: Int, size: Int = 24) {
        // This returns once the icon is set into views, so the caller pushes views afterwards.
        withContext(Dispatchers.IO) {
            try {
                val imageLoader = ImageLoader.Builder(context)
                    .components {
                        add(SvgDecoder.Factory())
                    }
                    .build()
                
                val request = ImageRequest.Builder(context)
                    .data(getIconUrl(coinCode))
                    .size(size, size)
                    .transformations(CircleCropTransformation())
                    .allowHardware(false)
                    .build()
                
                val result = imageLoader.execute(request)
                
                // Only a BitmapDrawable is applied; a null or other drawable leaves the view as it
                // was.
                result.drawable?.let { drawable ->
                    if (drawable is BitmapDrawable) {
                        views.setImageViewBitmap(viewId, drawable.bitmap)
                    }
                }
            } catch (e: Exception) {
                // If loading fails, use default notification icon
                views.setImageViewResource(viewId, R.drawable.notification)
            }
        }
    }
    
    /**
     * Preload a coin icon drawable
     * @param context Application context
     * @param coinCode The currency code
     * @param size Icon size in pixels (default: 24)
     * @return Drawable or null if loading fails
     */
    suspend fun preloadIcon(context: Context, coinCode: String, size: Int = 24): Drawable? {
        // Any exception, including a failed download or decode, is returned as null, so callers
        // cannot tell it apart from an empty result.
        return withContext(Dispatchers.IO) {
            try {
                val imageLoader = ImageLoader.Builder(context)
                    .components {
                        add(SvgDecoder.Factory())
                    }
                    .build()
                
                val request = ImageRequest.Builder(context)
                    .data(getIconUrl(coinCode))
                    .size(size, size)
                    .transformations(CircleCropTransformation())
                    .allowHardware(false)
                    .build()
                
                val result = imageLoader.execute(request)
                result.drawable
            } catch (e: Exception) {
                null
            }
        }
    }
}
