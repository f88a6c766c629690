/*
 * Immutable holder for a coin's symbol, price text, percent change and logo URL.
 */
package com.taltenix.Exir

data class CoinData(
    val symbol: String,
    val price: String,
    val changePercent: Double,
    val logoUrl: String
)
