/*
 * Records a broadcast export by its transaction id and the miner fee it paid.
 */
package com.dorvotor.bishikiwallet

internal data class ExportBroadcast(val transactionId: String, val minerFeeSats: Long)
