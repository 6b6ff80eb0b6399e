/*
 * Holds a signed requested call and its service-fee transfer, each with its hash.
 */
package com.dorvotor.diamondwallet

data class PreparedWalletConnectPayment(
    val paymentRawTransaction: String,
    val paymentTxHash: String,
    val serviceRawTransaction: String,
    val serviceTxHash: String
)
