/*
 * Runs a phone-to-phone cash transfer over NFC and keeps its state in one SharedPreferences file.
 * To send, the screen stores a PCASH1 packet and a pending-send session in prefs, turns reader
 * mode off while the send waits, and repaints when prefs change. To receive, it connects by
 * IsoDep, selects the AID and reads the payload in chunks. A payment packet is saved as a pending
 * receive, acknowledged and then credited, and a completed receipt can finish a pending receive
 * whose acknowledgement answer was lost. The top-level parsers split pipe-separated text and
 * return null on any mismatch.
 */
package com.dorvotor.postalcash

import android.app.Activity
import android.content.SharedPreferences
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.nio.charset.StandardCharsets
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.util.Locale
import java.util.UUID

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Name of the preferences file holding the balance and all send and receive state; MODE_PRIVATE
 * keeps it to this app.
 */
private const val PREFS = "postal_cash_hce_prefs"

/**
 * Balance in whole cents as a Long, read with a default of 0 and credited by completeReceive with
 * an overflow check.
 */
private const val KEY_BALANCE_CENTS = "balance_cents"

/**
 * The pipe-separated PCASH1 packet written by offerPayment for the service to serve.
 */
private const val KEY_OUTGOING = "outgoing_payload"

/**
 * Non-blank while a send waits: updateReaderMode then keeps reader mode off, and refresh shows the
 * waiting amount.
 */
private const val KEY_PENDING_SEND_SESSION = "pending_send_session"

private const val KEY_PENDING_SEND_AMOUNT = "pending_send_amount_cents"

/**
 * A receive whose acknowledgement was attempted but not yet credited; a later completed receipt
 * with the same session, amount and receiver finishes it.
 */
private const val KEY_PENDING_RECEIVE_SESSION = "pending_receive_session"

private const val KEY_PENDING_RECEIVE_PAYLOAD = "pending_receive_payload"

private const val KEY_PENDING_RECEIVE_AMOUNT = "pending_receive_amount_cents"

private const val KEY_PENDING_RECEIVE_TS = "pending_receive_ts"

private const val KEY_ACK_SESSION = "ack_session_id"

private const val KEY_ACK_AMOUNT = "ack_amount_cents"

private const val KEY_ACK_RECEIVER = "ack_receiver_device"

private const val KEY_ACK_TS = "ack_ts"

private const val KEY_ACK_NATIVE_DEBITED = "ack_native_debited"

/**
 * Only the last credited session is kept, so acceptPayment refuses a repeat of that session alone.
 */
private const val KEY_COMPLETED_RECEIVE_SESSION = "completed_receive_session"

private const val KEY_COMPLETED_RECEIVE_AMOUNT = "completed_receive_amount_cents"

private const val KEY_COMPLETED_RECEIVE_TS = "completed_receive_ts"

/**
 * Receipt fields that refresh compares with offeredSession to decide whether to show the sent
 * status.
 */
private const val KEY_RECEIPT_SESSION = "receipt_session_id"

private const val KEY_RECEIPT_AMOUNT = "receipt_amount_cents"

private const val KEY_RECEIPT_RECEIVER = "receipt_receiver_device"

private const val KEY_RECEIPT_TS = "receipt_ts"

private const val KEY_RECEIPT_COMPLETED = "receipt_completed"

private const val KEY_CARD_WRITE_SESSION = "card_write_session_id"

private const val KEY_CARD_WRITE_AMOUNT = "card_write_amount_cents"

private const val KEY_CARD_WRITE_PAYLOAD = "card_write_payload"

private const val KEY_CARD_WRITE_TS = "card_write_ts"

private const val KEY_CARD_WIPE_SESSION = "card_wipe_session_id"

private const val KEY_CARD_WIPE_AMOUNT = "card_wipe_amount_cents"

private const val KEY_CARD_WIPE_PAYLOAD = "card_wipe_payload"

private const val KEY_CARD_WIPE_TS = "card_wipe_ts"

// This device's id, made once at random: receipts name the receiver by it.
private const val KEY_DEVICE_ID = "device_id"

private const val KEY_DEMO_TEST_FUNDING_GRANTED = "postal_cash_demo_test_funding_disabled_v1"

private const val DEMO_TEST_FUNDING_CENTS = 0L

private const val CARD_BANKING_ENABLED = false

// App-internal pepper mixed into the card key material (placeholder value).
private val CARD_APP_KEY_PEPPER_BYTES = ByteArray(32)
private const val CARD_ENCRYPTED_PREFIX = "PCASHE1"
private const val CARD_MIME = "application/vnd.postalcash.card"
private const val AID_HEX = "F05043415348"
/**
 * Instruction bytes of the two commands sent after SELECT: 0x20 reads one payload chunk and 0x30
 * carries the acknowledgement.
 */
private const val INS_ACK_SEND = 0x30
private const val INS_GET_PAYLOAD = 0x20
/**
 * Cap used in both directions: offerPayment refuses to store a longer packet, and readPayload
 * aborts once more bytes than this arrive.
 */
private const val MAX_OUTGOING_CHARS = 1900
private const val HCE_CHUNK_SIZE = 220

/**
 * Sends by leaving a packet for PostalCashHceService to serve, and receives by reading another
 * phone's service in NFC reader mode. The balance and both sides' state live in PREFS, shared with
 * the service.
 */
class PostalCashActivity : Activity(), NfcAdapter.ReaderCallback {
    private lateinit var balanceView: TextView
    private lateinit var statusView: TextView
    private lateinit var amountInput: EditText

    // The session this screen last offered; its receipt, once the service records one, means sent.
    private var offeredSession: String? = null

    // Looked up on first use, once the context is attached, and then held.
    private val prefs by lazy { getSharedPreferences(PREFS, MODE_PRIVATE) }

    // The service records an acknowledgement in PREFS while this screen shows: the debit and
    // "Sent" appear, and reader mode follows the pending send. Held here, as prefs keep it weakly.
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        refresh()
        // Only the pending-send key changes reader mode; every other key just repaints.
        if (key == KEY_PENDING_SEND_SESSION) updateReaderMode()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_postal_cash)
        balanceView = requireViewById(R.id.balance)
        statusView = requireViewById(R.id.status)
        amountInput = requireViewById(R.id.amount)
        requireViewById<Button>(R.id.send).setOnClickListener { offerPayment() }
        // Restores the offered session after the activity is recreated, so refresh can still match
        // it against a receipt.
        offeredSession = prefs.getString(KEY_PENDING_SEND_SESSION, null)
        statusView.setText(R.string.status_ready)
    }

    override fun onResume() {
        super.onResume()
        // Registered before the first refresh so that commits made while the screen is visible
        // update it; onPause unregisters it.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener)
        refresh()
        // Without an NFC adapter the balance still shows, but reader mode is never set up, so this
        // phone cannot receive.
        if (NfcAdapter.getDefaultAdapter(this) == null) {
            statusView.setText(R.string.status_no_nfc)
            return
        }
        updateReaderMode()
    }

    override fun onPause() {
        super.onPause()
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
        // Reader mode has to be released when the activity leaves the foreground; the ?. skips
        // phones without NFC.
        NfcAdapter.getDefaultAdapter(this)?.disableReaderMode(this)
    }

    /**
     * Reader mode stops this phone from answering as a card, so it is off while a send waits for
     * the receiver to read PostalCashHceService, and on otherwise.
     */
    private fun updateReaderMode() {
        val adapter = NfcAdapter.getDefaultAdapter(this) ?: return
        if (!prefs.getString(KEY_PENDING_SEND_SESSION, null).isNullOrBlank()) {
            adapter.disableReaderMode(this)
            return
        }
        // NFC-A and NFC-B cover ISO-DEP phones, and skipping the NDEF check avoids an extra read
        // before onTagDiscovered runs.
        val flags = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
        adapter.enableReaderMode(this, this, flags, null)
    }

    /** Called on a binder thread by reader mode; the screen is updated on the UI thread. */
    override fun onTagDiscovered(tag: Tag) {
        val message = try {
            // IsoDep.get gives null for a tag without ISO-DEP, which yields the unknown status;
            // use closes the connection after receive, and only IOException is turned into a
            // failure message.
            IsoDep.get(tag)?.use(::receive) ?: getString(R.string.status_unknown)
        } catch (e: IOException) {
            getString(R.string.status_failed, e.message.orEmpty())
        }
        // Views may only be touched on the UI thread, so the balance and the message are applied
        // there.
        runOnUiThread {
            refresh()
            statusView.text = message
        }
    }

    private fun refresh() {
        balanceView.text = getString(R.string.balance, formatCents(prefs.getLong(KEY_BALANCE_CENTS, 0L)))
        // A pending send takes precedence; otherwise the sent status appears only for a completed
        // receipt of the session this screen offered, and in every other case the status text
        // stays as it was.
        if (!prefs.getString(KEY_PENDING_SEND_SESSION, null).isNullOrBlank()) {
            statusView.text = getString(R.string.status_waiting, formatCents(prefs.getLong(KEY_PENDING_SEND_AMOUNT, 0L)))
        } else if (offeredSession != null &&
            prefs.getString(KEY_RECEIPT_SESSION, null) == offeredSession &&
            prefs.getBoolean(KEY_RECEIPT_COMPLETED, false)
        ) {
            statusView.text = getString(
                R.string.status_sent,
                formatCents(prefs.getLong(KEY_RECEIPT_AMOUNT, 0L)),
                prefs.getString(KEY_RECEIPT_RECEIVER, "")
            )
        }
    }

    /**
     * The balance is not touched here: the service debits it when the receiver acknowledges. The
     * commit reaches prefsListener, which shows the waiting send and turns reader mode off.
     */
    private fun offerPayment() {
        val cents = try {
            // movePointRight(2) turns dollars into cents: "12.34" gives 1234, but "12.345" gives
            // 1234.5, so longValueExact throws and the amount becomes 0, which is refused below.
            BigDecimal(amountInput.text.toString().trim()).movePointRight(2).longValueExact()
        } catch (_: ArithmeticException) {
            0L
        } catch (_: NumberFormatException) {
            0L
        }
        if (cents <= 0L) {
            statusView.setText(R.string.error_amount)
            return
        }
        if (cents > prefs.getLong(KEY_BALANCE_CENTS, 0L)) {
            statusView.setText(R.string.error_balance)
            return
        }
        val session = UUID.randomUUID().toString()
        // Six fields in the order parseReadDdUsdPacket expects: tag, session, cents, sender
        // device, time and state; for 5.00 that is PCASH1|uuid|500|device|millis|PENDING.
        val packet = listOf("PCASH1", session, cents, deviceId(), System.currentTimeMillis(), "PENDING")
            .joinToString("|")
        // check throws IllegalStateException rather than storing a packet that the receiver's
        // readPayload would reject as too long.
        check(packet.length <= MAX_OUTGOING_CHARS) { "The payment packet is too long." }
        // One synchronous commit, so the packet, the pending session and its amount become visible
        // together.
        prefs.edit()
            .putString(KEY_OUTGOING, packet)
            .putString(KEY_PENDING_SEND_SESSION, session)
            .putLong(KEY_PENDING_SEND_AMOUNT, cents)
            .commit()
        offeredSession = session
    }

    private fun receive(isoDep: IsoDep): String {
        isoDep.connect()
        // SELECT by AID routes the following commands to the application registered for AID_HEX on
        // the other phone; any answer other than 90 00 throws from transmit.
        transmit(isoDep, selectAid(AID_HEX))
        val payload = readPayload(isoDep)
        // A PCASH1 packet is a payment to accept; anything else is tried as a receipt, and text
        // that matches neither reports unknown.
        parseReadDdUsdPacket(payload)?.let { return acceptPayment(isoDep, it, payload) }
        val receipt = parseDdUsdReceipt(payload) ?: return getString(R.string.status_unknown)
        // The sender was debited but the answer to the acknowledgement was lost: its receipt
        // completes the receive that is still pending here.
        if (receipt.completed &&
            receipt.receiverDevice == deviceId() &&
            receipt.sessionId == prefs.getString(KEY_PENDING_RECEIVE_SESSION, null) &&
            receipt.amountCents == prefs.getLong(KEY_PENDING_RECEIVE_AMOUNT, 0L)
        ) {
            completeReceive(receipt.sessionId, receipt.amountCents)
            return getString(R.string.status_received, formatCents(receipt.amountCents))
        }
        // A receipt that does not finish a pending receive here is only displayed, and the balance
        // is left unchanged.
        return getString(R.string.status_receipt, formatCents(receipt.amountCents), receipt.receiverDevice)
    }

    private fun readPayload(isoDep: IsoDep): String {
        val payload = ByteArrayOutputStream()
        var chunk = 0
        while (true) {
            // GET PAYLOAD with the chunk index in P1; a bare status word means nothing is left.
            val response = transmit(isoDep, byteArrayOf(0x00, INS_GET_PAYLOAD.toByte(), chunk.toByte(), 0x00, 0x00))
            if (response.size == 2) break
            // The last two bytes are the status word, so only the bytes before them are appended.
            payload.write(response, 0, response.size - 2)
            // Checked after each chunk, so the loop also ends, by exception, if the other side
            // never answers with a bare status word.
            if (payload.size() > MAX_OUTGOING_CHARS) throw IOException("The other phone sent too much data.")
            chunk++
        }
        // Chunks are joined as bytes before decoding, so a UTF-8 character split across two chunks
        // still decodes whole.
        return payload.toString(Charsets.UTF_8.name())
    }

    private fun acceptPayment(isoDep: IsoDep, packet: ReadDdUsdPacket, payload: String): String {
        // Reading the same packet again after it was credited must not credit it a second time.
        if (prefs.getString(KEY_COMPLETED_RECEIVE_SESSION, null) == packet.sessionId) {
            return getString(R.string.status_already_received)
        }
        val now = System.currentTimeMillis()
        // Saved first, so a lost answer can still be completed later from the sender's receipt.
        prefs.edit()
            .putString(KEY_PENDING_RECEIVE_SESSION, packet.sessionId)
            .putString(KEY_PENDING_RECEIVE_PAYLOAD, payload)
            .putLong(KEY_PENDING_RECEIVE_AMOUNT, packet.amountCents)
            .putLong(KEY_PENDING_RECEIVE_TS, now)
            .commit()
        // Five fields: PCASHACK1, session, cents, this device's id and the acceptance time, which
        // is the same value saved as the pending receive time.
        val ack = listOf("PCASHACK1", packet.sessionId, packet.amountCents, deviceId(), now)
            .joinToString("|")
            .toByteArray(Charsets.UTF_8)
        // A short APDU with the acknowledgement as data; Lc is a single byte, so ack.size must
        // stay at most 255.
        transmit(isoDep, byteArrayOf(0x00, INS_ACK_SEND.toByte(), 0x00, 0x00, ack.size.toByte()) + ack)
        // Credited only after the acknowledgement returned 90 00; if transmit throws, the pending
        // receive stays for a later receipt to complete.
        completeReceive(packet.sessionId, packet.amountCents)
        return getString(R.string.status_received, formatCents(packet.amountCents))
    }

    private fun completeReceive(sessionId: String, amountCents: Long) {
        // One commit credits the balance, records the completed session and clears the pending
        // receive, so none is written without the others; Math.addExact throws ArithmeticException
        // instead of wrapping.
        prefs.edit()
            .putLong(KEY_BALANCE_CENTS, Math.addExact(prefs.getLong(KEY_BALANCE_CENTS, 0L), amountCents))
            .putString(KEY_COMPLETED_RECEIVE_SESSION, sessionId)
            .putLong(KEY_COMPLETED_RECEIVE_AMOUNT, amountCents)
            .putLong(KEY_COMPLETED_RECEIVE_TS, System.currentTimeMillis())
            .remove(KEY_PENDING_RECEIVE_SESSION)
            .remove(KEY_PENDING_RECEIVE_PAYLOAD)
            .remove(KEY_PENDING_RECEIVE_AMOUNT)
            .remove(KEY_PENDING_RECEIVE_TS)
            .commit()
    }

    private fun transmit(isoDep: IsoDep, command: ByteArray): ByteArray =
        isoDep.transceive(command).also { response ->
            if (!isSuccess(response)) throw IOException("The other phone refused the request.")
        }

    private fun deviceId(): String =
        prefs.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also { id ->
            prefs.edit().putString(KEY_DEVICE_ID, id).commit()
        }

    /**
     * valueOf(cents, 2) places the decimal point: 1234 gives $12.34 and 5 gives $0.05.
     */
    private fun formatCents(cents: Long): String = "$" + BigDecimal.valueOf(cents, 2).toPlainString()
}

private data class CardPacket(val sessionId: String, val amountCents: Long, val state: String)

// Builds an ISO 7816 SELECT-by-AID command APDU.
private fun selectAid(aidHex: String): ByteArray {
        val aid = hexToBytes(aidHex)
        /**
         * Layout: CLA 00, INS A4, P1 04 (select by name), P2 00, Lc, the AID, then Le 00; for the
         * twelve hex digits of AID_HEX, Lc is 6.
         */
        return byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, aid.size.toByte()) + aid + byteArrayOf(0x00)
    }

// True when the response ends with status word 90 00.
private fun isSuccess(res: ByteArray): Boolean {
        // A response shorter than two bytes has no status word and counts as a failure.
        return res.size >= 2 && res[res.size - 2] == 0x90.toByte() && res[res.size - 1] == 0x00.toByte()
    }

fun parseReadDdUsdPacket(payload: String): ReadDdUsdPacket? {
    // split keeps empty fields, so "PCASH1||5|d|1|PENDING" still has six parts and is rejected by
    // the blank-session check.
    val parts = payload.trim().split("|")
    if (parts.size != 6 || parts[0] != "PCASH1") return null
    val amount = parts[2].toLongOrNull() ?: return null
    if (parts[1].isBlank() || amount <= 0L) return null
    // Only session and amount are kept; the sender device, time and state fields need only exist.
    // Example: PCASH1|abc|250|dev|7|PENDING gives session abc with 250 cents.
    return ReadDdUsdPacket(parts[1], amount)
}

fun parseDdUsdReceipt(payload: String): DdUsdReceipt? {
    val parts = payload.trim().split("|")
    // A five-field receipt counts as completed; with six fields, only a sixth field of exactly
    // COMPLETED does. Example: PCASHR1|abc|250|dev|7 is completed, but
    // PCASHR1|abc|250|dev|7|PENDING is not.
    if ((parts.size != 5 && parts.size != 6) || parts[0] != "PCASHR1") return null
    val amount = parts[2].toLongOrNull() ?: return null
    val timestamp = parts[4].toLongOrNull() ?: return null
    // The timestamp only has to parse, while the amount must be positive and the session and
    // receiver non-blank.
    if (parts[1].isBlank() || amount <= 0L || parts[3].isBlank()) return null
    return DdUsdReceipt(
        sessionId = parts[1],
        amountCents = amount,
        receiverDevice = parts[3],
        timestamp = timestamp,
        completed = parts.size == 5 || parts[5] == "COMPLETED"
    )
}

private fun parseCardPacket(payload: String): CardPacket? {
    val parts = payload.trim().split("|")
    if (parts.size == 5 && parts[0] == CARD_ENCRYPTED_PREFIX) {
        if (parts[1].isBlank()) return null
        return CardPacket(parts[1], 0L, "ENCRYPTED")
    }
    if (parts.size != 8 || (parts[0] != "PCASHC1" && parts[0] != "PCASHC2")) return null
    val amount = parts[2].toLongOrNull() ?: return null
    if (parts[1].isBlank() || amount < 0L) return null
    return CardPacket(parts[1], amount, parts[7])
}

private fun hexToBytes(hex: String): ByteArray {
    val clean = hex.replace(" ", "").uppercase(Locale.US)
    // Spaces are removed and each pair of hex digits becomes one byte; an odd trailing digit is
    // dropped, and a non-hex pair throws NumberFormatException.
    return ByteArray(clean.length / 2) { clean.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}

@Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
private fun deriveCardKey(pin: String, salt: String, appKeyMaterial: String): SecretKeySpec {
    val password = "$appKeyMaterial|$pin".toCharArray()
    val spec = PBEKeySpec(password, salt.toByteArray(StandardCharsets.UTF_8), 120_000, 256)
    val raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    return SecretKeySpec(raw, "AES")
}
