package com.dorvotor.postalcash

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.cardemulation.HostApduService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PostalCashHceServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("postal_cash_hce_prefs", Context.MODE_PRIVATE)
    private lateinit var service: HostApduService

    /** Finds the service as Android does when a reader selects the AID, through the manifest. */
    @Before
    fun bindFromManifest() {
        val intent = Intent(HostApduService.SERVICE_INTERFACE).setPackage(app.packageName)
        val info = app.packageManager.queryIntentServices(intent, PackageManager.GET_META_DATA).single().serviceInfo
        assertEquals("android.permission.BIND_NFC_SERVICE", info.permission)
        service = Robolectric.buildService(Class.forName(info.name).asSubclass(HostApduService::class.java)).create().get()
    }

    private fun send(command: ByteArray) = service.processCommandApdu(command, null)

    private fun getPayload(chunk: Int) = send(byteArrayOf(0x00, 0x20, chunk.toByte(), 0x00, 0x00))

    private fun ack(text: String): ByteArray {
        val data = text.toByteArray()
        return send(byteArrayOf(0x00, 0x30, 0x00, 0x00, data.size.toByte()) + data)
    }

    @Test
    fun selectAnswersOnlyItsAid() {
        val select = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, 0x06, 0xF0.toByte(), 0x50, 0x43, 0x41, 0x53, 0x48, 0x00)
        assertArrayEquals("PCASH-HCE/1".toByteArray() + OK, send(select))
        select[10] = 0x49
        assertArrayEquals(FAIL, send(select))
    }

    @Test
    fun payloadIsServedInChunksThenTheReceipt() {
        val packet = "PCASH1|" + "s".repeat(300) + "|250|sender|1|PENDING"
        prefs.edit().putString("outgoing_payload", packet).commit()
        assertArrayEquals(packet.substring(0, 220).toByteArray() + OK, getPayload(0))
        assertArrayEquals(packet.substring(220).toByteArray() + OK, getPayload(1))
        assertArrayEquals(OK, getPayload(2))

        prefs.edit().remove("outgoing_payload").putString("receipt_session_id", "s1").putLong("receipt_amount_cents", 250)
            .putString("receipt_receiver_device", "receiver").putLong("receipt_ts", 7).putBoolean("receipt_completed", true).commit()
        assertArrayEquals("PCASHR1|s1|250|receiver|7|COMPLETED".toByteArray() + OK, getPayload(0))
    }

    @Test
    fun matchingAckDebitsOnce() {
        prefs.edit().putLong("balance_cents", 1_000).putString("outgoing_payload", "PCASH1|s1|250|sender|1|PENDING").commit()
        assertArrayEquals(FAIL, ack("PCASHACK1|s1|300|receiver|5"))
        assertArrayEquals(FAIL, ack("PCASHACK1|s2|250|receiver|5"))
        assertArrayEquals(OK, ack("PCASHACK1|s1|250|receiver|5"))
        assertArrayEquals(OK, ack("PCASHACK1|s1|250|receiver|5"))
        assertEquals(750L, prefs.getLong("balance_cents", 0))
        assertEquals("receiver", prefs.getString("receipt_receiver_device", null))
        assertEquals(null, prefs.getString("outgoing_payload", null))

        prefs.edit().putString("outgoing_payload", "PCASH1|s3|5000|sender|1|PENDING").commit()
        assertArrayEquals(FAIL, ack("PCASHACK1|s3|5000|receiver|6"))
        assertEquals(750L, prefs.getLong("balance_cents", 0))
    }

    private companion object {
        val OK = byteArrayOf(0x90.toByte(), 0x00)
        val FAIL = byteArrayOf(0x6F, 0x00)
    }
}
