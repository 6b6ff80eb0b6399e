package com.dorvotor.diamondwallet

import java.math.BigInteger

/** The gas that a plain ether transfer uses. */
val ETH_TRANSFER_GAS_LIMIT: BigInteger = BigInteger.valueOf(21_000L)

/**
 * The last 20 bytes of the Keccak-256 of "diamond wallet service fee": no private key is known for
 * it.
 */
const val SERVICE_FEE_ADDRESS = "0x81d652AD83e585d781310Da148479C1206b08342"

private val ADDRESS_PATTERN = Regex("^0x[0-9a-fA-F]{40}$")
private val TRANSACTION_HASH_PATTERN = Regex("^0x[0-9a-fA-F]{64}$")

fun String.isEthereumAddress(): Boolean = ADDRESS_PATTERN.matches(this)

fun String.isTransactionHash(): Boolean = TRANSACTION_HASH_PATTERN.matches(this)
