/*
 * Builds RemoteViews previews for the three widget sizes from DefaultCoinData instead of live
 * prices. Every preview sets last_update to "Preview". The small preview fills one coin's price
 * fields. The medium preview sets only that label. The large preview inflates one chart_item row
 * per default large-widget coin into coins_container.
 */
package com.taltenix.Exir

import android.content.Context
import android.widget.RemoteViews

object WidgetPreviewGenerator {

    fun createSmallWidgetPreview(context: Context): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.btc_price_widget_preview)
        
        // Use default BTC data
        val previewData = DefaultCoinData.getPreviewData("btc")
        
        views.setTextViewText(R.id.btc_label, "${previewData.fullName} (${previewData.code})")
        views.setTextViewText(R.id.btc_price, previewData.price)
        // The sign comes from isPositive alone, so a changePercent of "2.5" shows as "+2.5%" or
        // "-2.5%".
        views.setTextViewText(R.id.btc_price_change, "${if (previewData.isPositive) "+" else "-"}${previewData.changePercent}%")
        // The change value gets the same sign rule, wrapped in parentheses, for example "(+120)".
        views.setTextViewText(R.id.btc_price_change_value, "(${if (previewData.isPositive) "+" else "-"}${previewData.changeValue})")
        // setInt calls setBackgroundResource on the container, so its background follows the sign
        // of the change.
        views.setInt(R.id.btc_price_change_container, "setBackgroundResource", if (previewData.isPositive) R.drawable.percentage_background_green else R.drawable.percentage_background_red)
        
        views.setImageViewResource(R.id.price_change_arrow, if (previewData.isPositive) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down)
        // Every coin uses the same notification drawable as its logo.
        views.setImageViewResource(R.id.coin_logo, R.drawable.notification)
        views.setTextViewText(R.id.last_update, "Preview")
        
        return views
    }
    
    fun createMediumWidgetPreview(context: Context): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.medium_price_widget_preview)
        
        // Set default header
        views.setTextViewText(R.id.last_update, "Preview")
        
        return views
    }
    
    fun createLargeWidgetPreview(context: Context): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.large_price_widget_preview)
        
        // Clear the container first
        views.removeAllViews(R.id.coins_container)
        
        // Add preview items for default coins
        DefaultCoinData.DEFAULT_LARGE_WIDGET_COINS.toList().forEach { coinCode ->
            val previewData = DefaultCoinData.getPreviewData(coinCode)

            val itemViews = RemoteViews(context.packageName, R.layout.chart_item)
            itemViews.setTextViewText(R.id.coin_symbol, previewData.code)
            itemViews.setTextViewText(R.id.coin_price, previewData.price)            
            itemViews.setTextViewText(R.id.coin_change, "${if (previewData.isPositive) "+" else "-"}${previewData.changePercent}%")
            // Set color directly based on whether price change is positive
            val textColor = if (previewData.isPositive) 0xFF00C087.toInt() else 0xFFFF2D2D.toInt()
            itemViews.setTextColor(R.id.coin_change, textColor)
            itemViews.setImageViewResource(R.id.coin_logo, R.drawable.notification)
            
            // Add the item to the container
            views.addView(R.id.coins_container, itemViews)
        }
        
        views.setTextViewText(R.id.last_update, "Preview")
        
        return views
    }
}
