package com.dorvotor.bishikiwallet

/**
 * direction is "sent" or "received"; amountSats leaves out the service-fee output of a send.
 */
internal data class BitcoinHistoryEntry(
    val direction: String,
    val amountSats: Long,
    val transactionId: String,
    val counterparty: String,
    val timestampEpochMillis: Long,
    val confirmations: Int
)
