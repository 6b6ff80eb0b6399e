/*
 * Emulates a contactless card over NFC: it serves a stored pipe-separated text packet in numbered
 * chunks and, on a matching acknowledgement, debits a stored balance. A reader first selects the
 * application by its identifier, then fetches chunks by index and finally sends an
 * acknowledgement. All state lives in one private SharedPreferences file, which other code must
 * fill with the outgoing packet and balance. Once an acknowledgement is recorded, the outgoing
 * packet is removed, so later fetches serve a completed-receipt packet built from the stored
 * receipt fields. Unknown or failing commands get a two-byte failure status.
 */
package com.dorvotor.postalcash

import android.content.SharedPreferences
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import java.util.Locale

class PostalCashHceService : HostApduService() {

    override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray {
        if (commandApdu == null) return FAIL
        return try {
            when {
                isSelectAid(commandApdu) -> "PCASH-HCE/1".toByteArray(Charsets.UTF_8) + OK

                // Needs the four header bytes plus one more; byte 1 is the instruction.
                commandApdu.size >= 5 && (commandApdu[1].toInt() and 0xFF) == INS_GET_PAYLOAD -> {
                    // P1 carries the index of the requested chunk
                    val chunk = commandApdu[2].toInt() and 0xFF
                    val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
                    // If no outgoing packet is stored, the receipt is served; if that is empty
                    // too, chunk 0 answers with the status word alone.
                    val payload = prefs.getString(KEY_OUTGOING, "").orEmpty().ifBlank {
                        receiptPayload(prefs)
                    }
                    val bytes = payload.toByteArray(Charsets.UTF_8)
                    // For example, on a 500-byte payload chunk 2 starts at 440 and returns bytes
                    // 440 to 499, while chunk 3 starts at 660 and returns only the success status,
                    // which marks the end.
                    val start = chunk * HCE_CHUNK_SIZE
                    if (start >= bytes.size) OK else bytes.copyOfRange(start, minOf(start + HCE_CHUNK_SIZE, bytes.size)) + OK
                }

                // Six bytes means the header, a length byte and at least one data byte.
                commandApdu.size >= 6 && (commandApdu[1].toInt() and 0xFF) == INS_ACK_SEND -> {
                    if (recordAck(commandApdu)) OK else FAIL
                }

                else -> FAIL
            }
        } catch (_: Exception) {
            // Any exception, such as data shorter than its length byte claims, becomes a failure
            // status instead of reaching the platform.
            FAIL
        }
    }

    override fun onDeactivated(reason: Int) = Unit

    private fun isSelectAid(cmd: ByteArray): Boolean {
        if (cmd.size < 6) return false
        // Matches a select-by-name header: class 00, instruction A4, P1 04.
        if (cmd[0] != 0x00.toByte() || cmd[1] != 0xA4.toByte() || cmd[2] != 0x04.toByte()) return false
        val len = cmd[4].toInt() and 0xFF
        // The length byte bounds the identifier; trailing bytes such as an expected-length byte
        // are ignored.
        if (cmd.size < 5 + len) return false
        val aid = cmd.copyOfRange(5, 5 + len).joinToString("") { "%02X".format(it) }.uppercase(Locale.US)
        return aid == AID_HEX
    }

    private fun recordAck(cmd: ByteArray): Boolean {
        val len = cmd[4].toInt() and 0xFF
        if (len <= 0 || cmd.size < 5 + len) return false
        val data = cmd.copyOfRange(5, 5 + len)
        val ack = parseAck(String(data, Charsets.UTF_8)) ?: return false
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val servedPayload = prefs.getString(KEY_OUTGOING, "").orEmpty()
        val served = parseServedDdUsdPacket(servedPayload)
        val currentAckSession = prefs.getString(KEY_ACK_SESSION, "").orEmpty()
        val currentAckAmount = prefs.getLong(KEY_ACK_AMOUNT, 0L)
        // The same acknowledgement was already recorded
        if (currentAckSession == ack.sessionId && currentAckAmount == ack.amountCents) return true
        // Only an acknowledgement naming the session and amount of the packet being served is
        // accepted.
        if (served == null || served.sessionId != ack.sessionId || served.amountCents != ack.amountCents) return false
        val balance = prefs.getLong(KEY_BALANCE_CENTS, 0L)
        // Refusing here keeps the stored balance from going negative.
        if (balance < ack.amountCents) return false
        val nextBalance = balance - ack.amountCents
        // All fields are written in one commit, whose success is the result; removing the outgoing
        // packet makes later fetches serve the receipt.
        return prefs.edit()
            .putString(KEY_ACK_SESSION, ack.sessionId)
            .putLong(KEY_ACK_AMOUNT, ack.amountCents)
            .putString(KEY_ACK_RECEIVER, ack.receiverDevice)
            .putLong(KEY_ACK_TS, ack.timestamp)
            .putBoolean(KEY_ACK_NATIVE_DEBITED, true)
            .putLong(KEY_BALANCE_CENTS, nextBalance)
            .putString(KEY_RECEIPT_SESSION, ack.sessionId)
            .putLong(KEY_RECEIPT_AMOUNT, ack.amountCents)
            .putString(KEY_RECEIPT_RECEIVER, ack.receiverDevice)
            .putLong(KEY_RECEIPT_TS, ack.timestamp)
            .putBoolean(KEY_RECEIPT_COMPLETED, true)
            .remove(KEY_OUTGOING)
            .remove(KEY_PENDING_SEND_SESSION)
            .remove(KEY_PENDING_SEND_AMOUNT)
            .commit()
    }

    private fun receiptPayload(prefs: SharedPreferences): String {
        val sessionId = prefs.getString(KEY_RECEIPT_SESSION, "").orEmpty()
        val amount = prefs.getLong(KEY_RECEIPT_AMOUNT, 0L)
        val receiver = prefs.getString(KEY_RECEIPT_RECEIVER, "").orEmpty()
        val timestamp = prefs.getLong(KEY_RECEIPT_TS, 0L)
        val completed = prefs.getBoolean(KEY_RECEIPT_COMPLETED, false)
        // Any missing receipt field yields an empty string, which the fetch path serves as no
        // data.
        if (sessionId.isBlank() || amount <= 0L || receiver.isBlank() || !completed) return ""
        return listOf("PCASHR1", sessionId, amount.toString(), receiver, timestamp.toString(), "COMPLETED")
            .joinToString("|")
    }
}

private const val PREFS = "postal_cash_hce_prefs"
private const val KEY_OUTGOING = "outgoing_payload"
private const val KEY_PENDING_SEND_SESSION = "pending_send_session"
private const val KEY_PENDING_SEND_AMOUNT = "pending_send_amount_cents"
private const val KEY_BALANCE_CENTS = "balance_cents"
private const val KEY_ACK_SESSION = "ack_session_id"
private const val KEY_ACK_AMOUNT = "ack_amount_cents"
private const val KEY_ACK_RECEIVER = "ack_receiver_device"
private const val KEY_ACK_TS = "ack_ts"
private const val KEY_ACK_NATIVE_DEBITED = "ack_native_debited"
private const val KEY_RECEIPT_SESSION = "receipt_session_id"
private const val KEY_RECEIPT_AMOUNT = "receipt_amount_cents"
private const val KEY_RECEIPT_RECEIVER = "receipt_receiver_device"
private const val KEY_RECEIPT_TS = "receipt_ts"
private const val KEY_RECEIPT_COMPLETED = "receipt_completed"
private const val AID_HEX = "F05043415348"
private const val INS_GET_PAYLOAD = 0x20
private const val INS_ACK_SEND = 0x30
private const val HCE_CHUNK_SIZE = 220
private val OK = byteArrayOf(0x90.toByte(), 0x00)
private val FAIL = byteArrayOf(0x6F, 0x00)

private data class ServedDdUsdPacket(val sessionId: String, val amountCents: Long)

private fun parseServedDdUsdPacket(payload: String): ServedDdUsdPacket? {
    // Needs exactly six fields headed PCASH1; only fields 1 and 2 are kept, so
    // "PCASH1|s1|500|a|b|c" gives session s1 and amount 500.
    val parts = payload.trim().split("|")
    if (parts.size != 6 || parts[0] != "PCASH1") return null
    val amount = parts[2].toLongOrNull() ?: return null
    if (parts[1].isBlank() || amount <= 0L) return null
    return ServedDdUsdPacket(parts[1], amount)
}

private fun parseAck(payload: String): AckPacket? {
    val parts = payload.trim().split("|")
    // Five fields: header, session, amount, receiver and timestamp; the receiver may be blank.
    if (parts.size != 5 || parts[0] != "PCASHACK1") return null
    val amount = parts[2].toLongOrNull() ?: return null
    val timestamp = parts[4].toLongOrNull() ?: return null
    if (parts[1].isBlank() || amount <= 0L) return null
    return AckPacket(parts[1], amount, parts[3], timestamp)
}
