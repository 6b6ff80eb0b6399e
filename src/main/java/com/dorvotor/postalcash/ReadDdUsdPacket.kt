/*
 * Immutable value pairing a session identifier with an amount in cents.
 */
package com.dorvotor.postalcash

data class ReadDdUsdPacket(val sessionId: String, val amountCents: Long)
