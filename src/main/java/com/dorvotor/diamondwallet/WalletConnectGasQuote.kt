package com.dorvotor.diamondwallet

import java.math.BigInteger

data class WalletConnectGasQuote(
    val baseFeePerGas: BigInteger,
    val priorityFeePerGas: BigInteger,
    val maxFeePerGas: BigInteger,
    val requestedGasLimit: BigInteger
) {
    /** The requested call plus the service-fee transfer that goes with it. */
    val maximumTotalWei: BigInteger
        get() = maxFeePerGas * (requestedGasLimit + ETH_TRANSFER_GAS_LIMIT)
}
