/*
 * Runs PostalCashActivity under Robolectric as two phones on one JVM. A PostalCashHceService built
 * on the first phone's context answers APDUs through the CardIsoDep shadow. A second activity,
 * whose context gives every preference file an "other_" prefix, acts as the other phone. A tap
 * builds a mock ISO-DEP tag and hands it to whichever activity holds the single shared
 * NfcAdapter's reader callback. The tests check balances and session keys in both preference files
 * after sends, taps and repeated taps.
 */
package com.dorvotor.postalcash

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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
        // Until a test sets a card, every transceive fails as if no card were in the field.
        var card: (ByteArray) -> ByteArray = { throw java.io.IOException("No card in the field") }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CardIsoDep::class])
class PostalCashActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The first phone's preference file; the second phone's file has the same name with an other_
     * prefix.
     */
    private val prefs = app.getSharedPreferences("postal_cash_hce_prefs", Context.MODE_PRIVATE)
    private val otherPrefs = app.getSharedPreferences("other_postal_cash_hce_prefs", Context.MODE_PRIVATE)

    /** Starts the app as the launcher does, from the manifest's launcher intent. */
    private fun launch(): ActivityController<PostalCashActivity> =
        Robolectric.buildActivity(PostalCashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

    private fun ActivityController<PostalCashActivity>.text(id: Int) = get().requireViewById<TextView>(id).text.toString()

    private fun send(activity: ActivityController<PostalCashActivity>, amount: String) {
        activity.get().requireViewById<TextView>(R.id.amount).text = amount
        activity.get().requireViewById<TextView>(R.id.send).performClick()
    }

    /** This phone's service answers the reader's commands, as NFC would carry them. */
    private fun cardInTheField() {
        // Without the NFC feature, the activity reports that it cannot receive, as the first test
        // shows.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val service = Robolectric.buildService(PostalCashHceService::class.java).create().get()
        // Each command is answered by calling the service directly, with no NFC stack in between.
        CardIsoDep.card = { command -> service.processCommandApdu(command, null) }
    }

    /** The other phone: the same app, started from the same intent, with prefs of its own. */
    private fun launchOtherPhone(): ActivityController<PostalCashActivity> {
        val phone = Robolectric.buildActivity(PostalCashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
        val base = phone.get().baseContext
        // Swaps the activity's base context before setup, so its onCreate already reads the other_
        // prefs.
        ReflectionHelpers.setField(phone.get(), "mBase", object : ContextWrapper(base) {
            override fun getSharedPreferences(name: String, mode: Int) = base.getSharedPreferences("other_$name", mode)
        })
        return phone.setup()
    }

    /** Whose reader mode gets the next tag: both phones share Robolectric's one NfcAdapter. */
    private fun reader(): Any? = ReflectionHelpers.getField(shadowOf(NfcAdapter.getDefaultAdapter(app)), "readerCallback")

    private fun tapPhones() {
        // A mock tag that offers only ISO-DEP, with a one-byte id and an empty extras bundle.
        val tag = ReflectionHelpers.callStaticMethod<Tag>(
            Tag::class.java, "createMockTag",
            from(ByteArray::class.java, byteArrayOf(1)), from(IntArray::class.java, intArrayOf(TagTechnology.ISO_DEP)),
            from(Array<Bundle>::class.java, arrayOf(Bundle())), from(Long::class.javaPrimitiveType, 0L)
        )
        // The tag goes to whichever activity holds the reader callback at this moment.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(tag)
    }

    @Test
    fun sendOffersPacketAndRefusesBadAmounts() {
        // 1,000 cents, which is shown as $10.00.
        prefs.edit().putLong("balance_cents", 1_000).commit()
        val activity = launch()
        assertEquals("Balance: $10.00", activity.text(R.id.balance))
        assertEquals("This device has no NFC, so it cannot receive.", activity.text(R.id.status))
        // Empty, zero, negative, non-numeric, sub-cent and over-balance amounts each leave no
        // outgoing payload.
        for (amount in listOf("", "0", "-1", "abc", "1.005", "10.01")) {
            send(activity, amount)
            assertNull(amount, prefs.getString("outgoing_payload", null))
        }
        // The status shows only the last refusal, the one for 10.01.
        assertEquals("The amount is more than the balance.", activity.text(R.id.status))
        send(activity, "2.50")
        val packet = parseReadDdUsdPacket(prefs.getString("outgoing_payload", null)!!)!!
        assertEquals(250L, packet.amountCents)
        assertEquals(packet.sessionId, prefs.getString("pending_send_session", null))
        assertEquals(250L, prefs.getLong("pending_send_amount_cents", 0))
        // Offering a packet does not debit; the balance drops only once the receiver acknowledges.
        assertEquals(1_000L, prefs.getLong("balance_cents", 0))
    }

    @Test
    fun receiverReadsAndAcknowledgesThePaymentWhileTheSenderShows() {
        cardInTheField()
        prefs.edit().putLong("balance_cents", 1_000).commit()
        val sender = launch()
        // Before sending, the activity holds reader mode; once it offers a packet, it gives reader
        // mode up.
        assertSame(sender.get(), reader())
        send(sender, "2.50")
        assertEquals("Ready to send $2.50: the receiver holds their phone to this one.", sender.text(R.id.status))
        assertNull(reader())

        otherPrefs.edit().putLong("balance_cents", 100).commit()
        val receiver = launchOtherPhone()
        // The second phone, launched last, takes the shared reader callback.
        assertSame(receiver.get(), reader())
        tapPhones()
        assertEquals("Received $2.50.", receiver.text(R.id.status))
        assertEquals(350L, otherPrefs.getLong("balance_cents", 0))
        // The sender's balance falls from 1,000 to 750 cents within the same tap.
        assertEquals("Balance: $7.50", sender.text(R.id.balance))
        assertEquals("Sent $2.50 to ${otherPrefs.getString("device_id", null)}.", sender.text(R.id.status))
        // After the acknowledgement, the sender takes reader mode back.
        assertSame(sender.get(), reader())

        // Resuming the receiver gives it reader mode again; a repeat tap credits and debits
        // nothing.
        receiver.pause().resume()
        tapPhones()
        assertEquals(350L, otherPrefs.getLong("balance_cents", 0))
        assertEquals(750L, prefs.getLong("balance_cents", 0))
    }

    @Test
    fun pendingReceiveCompletesFromTheSendersReceipt() {
        cardInTheField()
        // The sender's saved receipt says that session s9 sent 300 cents to receiver-1 and
        // completed.
        prefs.edit().putLong("balance_cents", 700L).putString("receipt_session_id", "s9").putLong("receipt_amount_cents", 300L)
            .putString("receipt_receiver_device", "receiver-1").putLong("receipt_ts", 5L).putBoolean("receipt_completed", true).commit()
        // The receiver still holds s9 as pending, for 300 cents.
        otherPrefs.edit().putLong("balance_cents", 100L).putString("device_id", "receiver-1")
            .putString("pending_receive_session", "s9").putLong("pending_receive_amount_cents", 300L).commit()
        val receiver = launchOtherPhone()
        tapPhones()
        // The receipt settles the pending receive: 100 + 300 = 400, and s9 moves to completed.
        assertEquals(400L, otherPrefs.getLong("balance_cents", 0))
        assertEquals("s9", otherPrefs.getString("completed_receive_session", null))
        assertNull(otherPrefs.getString("pending_receive_session", null))
        tapPhones()
        // A second tap finds s9 completed and credits nothing more.
        assertEquals(400L, otherPrefs.getLong("balance_cents", 0))
        // The status reports the sender's receipt, with 300 cents shown as $3.00.
        assertEquals("The other phone's last payment: $3.00 to receiver-1.", receiver.text(R.id.status))
    }
}
