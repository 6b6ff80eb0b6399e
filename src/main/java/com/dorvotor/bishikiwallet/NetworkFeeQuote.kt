package com.dorvotor.bishikiwallet

/**
 * A quote approved by the user: signing must keep to its rate, its maximum fee and, within a small
 * drift, its input count.
 */
internal data class NetworkFeeQuote(
    val satPerVByte: Long,
    val minerFeeSats: Long,
    val maximumFeeSats: Long,
    val inputCount: Int
)
