/*
 * Holds a BTC price in millionths of a US dollar and when it was last updated.
 */
package com.dorvotor.bishikiwallet

internal data class BtcPriceQuote(val usdMicrosPerBtc: Long, val lastUpdatedAtEpochMillis: Long)
