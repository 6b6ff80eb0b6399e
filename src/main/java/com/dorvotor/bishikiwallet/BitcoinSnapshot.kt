/*
 * Bundles one address's balance in sats, a USD price quote and its history entries.
 */
package com.dorvotor.bishikiwallet

internal data class BitcoinSnapshot(
    val address: String,
    val balanceSats: Long,
    val usdQuote: BtcPriceQuote,
    val history: List<BitcoinHistoryEntry>
)
