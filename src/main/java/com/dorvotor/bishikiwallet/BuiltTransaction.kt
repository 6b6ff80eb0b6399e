/*
 * Holds a signed transaction's raw form, its id and the miner fee it actually pays.
 */
package com.dorvotor.bishikiwallet

internal data class BuiltTransaction(
    val rawTransaction: String,
    val transactionId: String,
    val actualFeeSats: Long
)
