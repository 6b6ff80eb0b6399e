/*
 * Holds one payment acknowledgement: session, amount in cents, receiving device and time.
 */
package com.dorvotor.postalcash

internal data class AckPacket(val sessionId: String, val amountCents: Long, val receiverDevice: String, val timestamp: Long)
