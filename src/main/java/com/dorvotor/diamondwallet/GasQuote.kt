package com.dorvotor.diamondwallet

import java.math.BigInteger

data class GasQuote(
    val baseFeePerGas: BigInteger,
    val priorityFeePerGas: BigInteger,
    val maxFeePerGas: BigInteger,
    val transactionCount: Int
) {
    /** Each quoted transaction is a plain transfer, so each is held to ETH_TRANSFER_GAS_LIMIT. */
    val maximumTotalWei: BigInteger
        get() = maxFeePerGas * ETH_TRANSFER_GAS_LIMIT * BigInteger.valueOf(transactionCount.toLong())
}
