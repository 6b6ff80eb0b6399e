/*
 * Holds a receipt built by parseDdUsdReceipt, with completed taken from its state field.
 */
package com.dorvotor.postalcash

data class DdUsdReceipt(val sessionId: String, val amountCents: Long, val receiverDevice: String, val timestamp: Long, val completed: Boolean)
