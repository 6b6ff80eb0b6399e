/*
 * Bundles one address's balance in wei with an ETH price quote.
 */
package com.dorvotor.diamondwallet

import java.math.BigInteger

data class EthereumSnapshot(val address: String, val balanceWei: BigInteger, val usdQuote: EthPriceQuote)
