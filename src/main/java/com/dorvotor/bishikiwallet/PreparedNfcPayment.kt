/*
 * Holds a signed payment, ready to broadcast later, with its transaction id and miner fee.
 */
package com.dorvotor.bishikiwallet

internal data class PreparedNfcPayment(
    val rawTransaction: String,
    val transactionId: String,
    val minerFeeSats: Long
)
