/*
 * Names one unspent output by transaction id and index, with its value and confirmations.
 */
package com.dorvotor.bishikiwallet

internal data class SpendableUtxo(
    val transactionId: String,
    val outputIndex: Long,
    val valueSats: Long,
    val confirmations: Int
)
