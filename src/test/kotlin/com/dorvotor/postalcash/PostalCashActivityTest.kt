package com.dorvotor.postalcash

import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** Carries the reader's commands to the other phone's card, as NFC would. */
@Implements(IsoDep::class)
class CardIsoDep : ShadowIsoDep() {
    @Implementation
    override fun transceive(data: ByteArray): ByteArray = card(data)

    companion object {
        var card: (ByteArray) -> ByteArray = { throw java.io.IOException("No card in the field") }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CardIsoDep::class])
class PostalCashActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("postal_cash_hce_prefs", Context.MODE_PRIVATE)

    /** Starts the app as the launcher does, from the manifest's launcher intent. */
    private fun launch(): ActivityController<PostalCashActivity> =
        Robolectric.buildActivity(PostalCashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

    private fun ActivityController<PostalCashActivity>.text(id: Int) = get().requireViewById<TextView>(id).text.toString()

    private fun send(activity: ActivityController<PostalCashActivity>, amount: String) {
        activity.get().requireViewById<TextView>(R.id.amount).text = amount
        activity.get().requireViewById<TextView>(R.id.send).performClick()
    }

    /** The other phone's prefs are loaded only while its service answers a command. */
    private fun otherPhone(state: MutableMap<String, Any?>) {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val service = Robolectric.buildService(PostalCashHceService::class.java).create().get()
        CardIsoDep.card = { command ->
            val mine = prefs.all.toMap()
            load(state)
            try {
                service.processCommandApdu(command, null)
            } finally {
                state.clear()
                state.putAll(prefs.all)
                load(mine)
            }
        }
    }

    private fun load(state: Map<String, Any?>) {
        val editor = prefs.edit().clear()
        state.forEach { (key, value) ->
            when (value) {
                is String -> editor.putString(key, value)
                is Long -> editor.putLong(key, value)
                is Boolean -> editor.putBoolean(key, value)
            }
        }
        editor.commit()
    }

    private fun tapPhones() {
        val isoDepTag = 3 // TagTechnology.ISO_DEP
        val tag = ReflectionHelpers.callStaticMethod<Tag>(
            Tag::class.java, "createMockTag",
            from(ByteArray::class.java, byteArrayOf(1)), from(IntArray::class.java, intArrayOf(isoDepTag)),
            from(Array<Bundle>::class.java, arrayOf(Bundle())), from(Long::class.javaPrimitiveType, 0L)
        )
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(tag)
    }

    @Test
    fun sendOffersPacketAndRefusesBadAmounts() {
        prefs.edit().putLong("balance_cents", 1_000).commit()
        val activity = launch()
        assertEquals("Balance: $10.00", activity.text(R.id.balance))
        assertEquals("This device has no NFC, so it cannot receive.", activity.text(R.id.status))
        for (amount in listOf("", "0", "-1", "abc", "1.005", "10.01")) {
            send(activity, amount)
            assertNull(amount, prefs.getString("outgoing_payload", null))
        }
        assertEquals("The amount is more than the balance.", activity.text(R.id.status))
        send(activity, "2.50")
        val packet = parseReadDdUsdPacket(prefs.getString("outgoing_payload", null)!!)!!
        assertEquals(250L, packet.amountCents)
        assertEquals(packet.sessionId, prefs.getString("pending_send_session", null))
        assertEquals(250L, prefs.getLong("pending_send_amount_cents", 0))
        assertEquals(1_000L, prefs.getLong("balance_cents", 0))
    }

    @Test
    fun receiverReadsAndAcknowledgesThePayment() {
        val senderPhone = mutableMapOf<String, Any?>()
        otherPhone(senderPhone)
        prefs.edit().putLong("balance_cents", 1_000).commit()
        val sender = launch()
        send(sender, "2.50")
        sender.pause()
        senderPhone.putAll(prefs.all)
        load(mapOf("balance_cents" to 100L))

        val receiver = launch()
        assertTrue(shadowOf(NfcAdapter.getDefaultAdapter(app)).isInReaderMode)
        tapPhones()
        assertEquals("Received $2.50.", receiver.text(R.id.status))
        assertEquals(350L, prefs.getLong("balance_cents", 0))
        tapPhones()
        assertEquals(350L, prefs.getLong("balance_cents", 0))
        receiver.pause()

        assertEquals(750L, senderPhone["balance_cents"])
        assertEquals(prefs.getString("completed_receive_session", null), senderPhone["receipt_session_id"])
        assertEquals(prefs.getString("device_id", null), senderPhone["receipt_receiver_device"])
        load(senderPhone)
        sender.resume()
        assertEquals("Balance: $7.50", sender.text(R.id.balance))
        assertTrue(sender.text(R.id.status).startsWith("Sent $2.50 to "))
    }

    @Test
    fun pendingReceiveCompletesFromTheSendersReceipt() {
        load(mapOf("balance_cents" to 100L, "device_id" to "receiver-1", "pending_receive_session" to "s9", "pending_receive_amount_cents" to 300L))
        otherPhone(
            mutableMapOf(
                "balance_cents" to 700L, "receipt_session_id" to "s9", "receipt_amount_cents" to 300L,
                "receipt_receiver_device" to "receiver-1", "receipt_ts" to 5L, "receipt_completed" to true
            )
        )
        val receiver = launch()
        tapPhones()
        assertEquals(400L, prefs.getLong("balance_cents", 0))
        assertEquals("s9", prefs.getString("completed_receive_session", null))
        assertNull(prefs.getString("pending_receive_session", null))
        tapPhones()
        assertEquals(400L, prefs.getLong("balance_cents", 0))
        assertEquals("The other phone's last payment: $3.00 to receiver-1.", receiver.text(R.id.status))
    }
}
