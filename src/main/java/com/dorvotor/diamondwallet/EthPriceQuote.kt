/*
 * Holds an ETH price in millionths of a US dollar and when it was last updated.
 */
package com.dorvotor.diamondwallet

data class EthPriceQuote(val usdMicrosPerEth: Long, val lastUpdatedAtEpochMillis: Long)
