/*
 * The result of checking a transaction: still pending, confirmed, or failed.
 */
package com.dorvotor.diamondwallet

enum class TransferStatus {
    PENDING,
    CONFIRMED,
    FAILED
}
