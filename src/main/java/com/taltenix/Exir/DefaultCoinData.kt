package com.taltenix.Exir

/**
 * Provides default coin data for preview states in widgets
 */
object DefaultCoinData {
    // HollaEx S3 bucket URL template for coin icons
    private const val HOLLAEX_ICON_BASE_URL = "https://hollaex-resources.s3.ap-southeast-1.amazonaws.com/icons/"
    
    /**
     * Prices and change values are preformatted display strings. changePercent has no sign or
     * percent symbol, so isPositive is the only direction flag. Every entry uses the same
     * drawable, so logoUrl is what tells coins apart.
     */
    data class CoinPreviewData(
        val code: String,
        val fullName: String,
        val price: String,
        val changePercent: String,
        val changeValue: String,
        val isPositive: Boolean,
        val logoResId: Int,
        val logoUrl: String
    )
    
    /**
     * Generate the icon URL for a coin using HollaEx's standard URL pattern
     */
    fun getIconUrl(coinCode: String): String {
        // HollaEx coin icons follow a standard pattern: coinCode.svg
        return "${HOLLAEX_ICON_BASE_URL}${coinCode.lowercase()}.svg"
    }
    
    // BTC as the default small widget coin
    val DEFAULT_SMALL_WIDGET_COIN = "btc"
    
    // Default coins for medium widget: BTC, ETH, SOL
    val DEFAULT_MEDIUM_WIDGET_COINS = setOf("btc", "eth", "sol")
    
    // Default coins for large widget: BTC, ETH, SOL, XRP, ADA, DOT
    val DEFAULT_LARGE_WIDGET_COINS = setOf("btc", "eth", "sol", "xrp", "ada", "dot")
    
    /**
     * Keys are lowercase and must match the entries in the DEFAULT_*_WIDGET_COINS sets. getIconUrl
     * lowercases its input too, so "BTC" and "btc" give the same URL.
     */
    val previewData = mapOf(
        "btc" to CoinPreviewData(
            code = "BTC",
            fullName = "Bitcoin",
            price = "$45,000.00",
            changePercent = "2.34",
            changeValue = "$1,053.00",
            isPositive = true,
            logoResId = R.drawable.notification,
            logoUrl = getIconUrl("btc")
        ),
        "eth" to CoinPreviewData(
            code = "ETH",
            fullName = "Ethereum",
            price = "$2,450.00",
            changePercent = "1.87",
            changeValue = "$45.23",
            isPositive = true,
            logoResId = R.drawable.notification,
            logoUrl = getIconUrl("eth")
        ),
        "sol" to CoinPreviewData(
            code = "SOL",
            fullName = "Solana",
            price = "$98.75",
            changePercent = "3.21",
            changeValue = "$3.17",
            isPositive = true,
            logoResId = R.drawable.notification,
            logoUrl = getIconUrl("sol")
        ),
        "xrp" to CoinPreviewData(
            code = "XRP",
            fullName = "XRP",
            price = "$0.5423",
            changePercent = "0.87",
            changeValue = "$0.0047",
            isPositive = true,
            logoResId = R.drawable.notification,
            logoUrl = getIconUrl("xrp")
        ),
        "ada" to CoinPreviewData(
            code = "ADA",
            fullName = "Cardano",
            price = "$0.4512",
            changePercent = "1.23",
            changeValue = "$0.0055",
            isPositive = true,
            logoResId = R.drawable.notification,
            logoUrl = getIconUrl("ada")
        ),
        "dot" to CoinPreviewData(
            code = "DOT",
            fullName = "Polkadot",
            price = "$6.78",
            changePercent = "2.45",
            changeValue = "$0.1623",
            isPositive = true,
            logoResId = R.drawable.notification,
            logoUrl = getIconUrl("dot")
        )
    )
    
    /**
     * The lookup ignores case, and any unknown code falls back to the BTC entry. "btc" is a fixed
     * key of the immutable map above, so the fallback always finds a value.
     */
    fun getPreviewData(coinCode: String): CoinPreviewData {
        return previewData[coinCode.lowercase()] ?: previewData["btc"]!!
    }
}
