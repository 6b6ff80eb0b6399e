/*
 * Holds the hashes of a payment and of the service-fee transaction sent with it.
 */
package com.dorvotor.diamondwallet

data class PaymentBroadcast(val paymentTxHash: String, val serviceTxHash: String)
