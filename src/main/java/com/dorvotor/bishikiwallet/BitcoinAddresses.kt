package com.dorvotor.bishikiwallet

import org.bitcoinj.base.Address
import org.bitcoinj.params.MainNetParams

/**
 * A P2WPKH address whose 20-byte program is the SHA-256 of "postal cash service fee", cut to 20
 * bytes: no private key is known for it.
 */
internal const val SERVICE_FEE_ADDRESS = "bc1q789gs3aa3mu57qz2muj05ut6yh8339y276j2x8"

private val TRANSACTION_ID_PATTERN = Regex("^[0-9a-fA-F]{64}$")

internal fun isTransactionId(value: String): Boolean = TRANSACTION_ID_PATTERN.matches(value)

internal fun isBitcoinAddress(value: String): Boolean =
    runCatching { Address.fromString(MainNetParams.get(), value) }.isSuccess
