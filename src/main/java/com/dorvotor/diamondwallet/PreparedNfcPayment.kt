/*
 * Holds the signed payment and service-fee transactions, each with its hash, ready to broadcast.
 */
package com.dorvotor.diamondwallet

data class PreparedNfcPayment(
    val paymentRawTransaction: String,
    val paymentTxHash: String,
    val serviceRawTransaction: String,
    val serviceTxHash: String
)
