/*
 * The result of checking a transfer: still pending, confirmed, or failed.
 */
package com.dorvotor.bishikiwallet

internal enum class TransferStatus {
    PENDING,
    CONFIRMED,
    FAILED
}
