/*
 * Drives BitcoinClient against AlchemyStandIn's Bitcoin ledger, where fund adds an unconfirmed
 * output and mine confirms whatever is pending. Each test registers the API key and a
 * 50,000-dollar price, funds a fresh P2WPKH wallet, mines, and then checks balances, history and
 * statuses through the client. Payments take two steps: a fee quote, then a transaction signed to
 * that quote.
 */
package com.dorvotor.bishikiwallet

import org.bitcoinj.base.BitcoinNetwork
import org.bitcoinj.base.ScriptType
import org.bitcoinj.crypto.ECKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import standin.AlchemyStandIn

class BitcoinClientTest {
    private val ledger = AlchemyStandIn.bitcoin
    private val client = BitcoinClient(API_KEY)
    private val key = ECKey()
    private val wallet = key.toAddress(ScriptType.P2WPKH, BitcoinNetwork.MAINNET).toString()
    private val receiver = ECKey().toAddress(ScriptType.P2WPKH, BitcoinNetwork.MAINNET).toString()

    @Before
    fun startStandIn() {
        AlchemyStandIn.start()
        AlchemyStandIn.apiKeys += API_KEY
        // A 50,000-dollar BTC price, which is read back as 50,000,000,000 micros per BTC.
        AlchemyStandIn.prices["BTC"] = "50000"
    }

    /**
     * Quotes the fee for this wallet and amount, then signs a payment built to that quote.
     */
    private fun pay(sats: Long): PreparedNfcPayment {
        val quote = client.paymentFeeQuote(wallet, sats, FEE)
        return client.prepareNfcPayment(key, receiver, sats, FEE, quote)
    }

    @Test
    fun snapshotCountsOnlyConfirmedUnspentOutputs() {
        ledger.fund(wallet, 100_000)
        ledger.fund(wallet, 20_000)
        ledger.mine()
        val payment = pay(50_000)
        client.broadcastPreparedNfcPayment(payment)
        ledger.fund(wallet, 7_000)

        // The spent 100,000 output, its unconfirmed change and the unconfirmed 7,000 do not count.
        assertEquals(20_000L, client.snapshot(wallet).balanceSats)
        ledger.mine()
        val snapshot = client.snapshot(wallet)
        // 127,000 funded, minus the 50,000 paid, the 1,000 service fee and the miner fee; the
        // 7,000 output now counts too.
        assertEquals(127_000L - 51_000L - payment.minerFeeSats, snapshot.balanceSats)
        assertEquals(50_000_000_000L, snapshot.usdQuote.usdMicrosPerBtc)
        val sent = snapshot.history.single { it.direction == "sent" }
        assertEquals(50_000L, sent.amountSats)
        assertEquals(receiver, sent.counterparty)
        assertEquals(payment.transactionId, sent.transactionId)
        // The change output adds no received entry; only the three fundings appear, sorted largest
        // first.
        assertEquals(listOf(100_000L, 20_000L, 7_000L), snapshot.history.filter { it.direction == "received" }.map { it.amountSats }.sorted().reversed())
    }

    @Test
    fun nfcPaymentReachesReceiverAndFeeAddress() {
        ledger.fund(wallet, 100_000)
        ledger.mine()
        val payment = pay(50_000)
        assertEquals(payment.transactionId, client.broadcastPreparedNfcPayment(payment))
        assertEquals(TransferStatus.PENDING, client.transferStatus(payment.transactionId, receiver, 50_000))
        ledger.mine()
        assertEquals(TransferStatus.CONFIRMED, client.transferStatus(payment.transactionId, receiver, 50_000))
        assertEquals(50_000L, client.balanceSats(receiver))
        // The service address gets FEE as its own output, apart from the receiver's 50,000.
        assertEquals(FEE, client.balanceSats(SERVICE_FEE_ADDRESS))
    }

    @Test
    fun exportPaysReceiverAndFee() {
        ledger.fund(wallet, 80_000)
        ledger.mine()
        val quote = client.exportFeeQuote(wallet, receiver, 40_000, FEE)
        val export = client.broadcastExport(key, receiver, 40_000, FEE, quote)
        ledger.mine()
        assertEquals(TransferStatus.CONFIRMED, client.transferStatus(export.transactionId, receiver, 40_000))
        // 80,000, less the 40,000 export, the 1,000 fee and the miner fee, leaves the change.
        assertEquals(80_000L - 41_000L - export.minerFeeSats, client.balanceSats(wallet))
        assertEquals(FEE, client.balanceSats(SERVICE_FEE_ADDRESS))
    }

    @Test
    fun conversions() {
        // 1,000 cents is 10 dollars; at 50,000 dollars per BTC that is 0.0002 BTC, or 20,000 sats.
        assertEquals(20_000L, BitcoinClient.usdCentsToSats(1_000, 50_000_000_000))
        assertEquals(1_000L, BitcoinClient.satsToUsdCents(20_000, 50_000_000_000))
        assertEquals("0.0015", BitcoinClient.satsToBtcString(150_000))
        assertEquals(100_000L, BitcoinClient.btcTextToSats("0.001"))
        // Nine decimals is finer than one sat, so the value is refused rather than rounded.
        assertThrows(IllegalArgumentException::class.java) { BitcoinClient.btcTextToSats("0.000000001") }
        assertThrows(IllegalStateException::class.java) { BitcoinClient.btcTextToSats("one") }
    }

    @Test
    fun errorPaths() {
        ledger.fund(wallet, 30_000)
        ledger.mine()
        // 30,000 confirmed sats cannot cover 50,000 plus the fees.
        val insufficient = assertThrows(IllegalStateException::class.java) { pay(50_000) }
        assertEquals("Insufficient confirmed Bitcoin for the amount and miner fee.", insufficient.message)
        val quote = client.paymentFeeQuote(wallet, 10_000, FEE)
        val toSelf = assertThrows(IllegalArgumentException::class.java) {
            client.prepareNfcPayment(key, wallet, 10_000, FEE, quote)
        }
        assertEquals("The receiving address is this wallet.", toSelf.message)
        assertThrows(Exception::class.java) { client.prepareNfcPayment(key, "bc1qnotanaddress", 10_000, FEE, quote) }

        val payment = pay(10_000)
        // 10,001 sats makes a different transaction, so its id cannot match the first payment's
        // raw bytes.
        val other = pay(10_001)
        val mismatch = assertThrows(IllegalArgumentException::class.java) {
            client.submitRawTransaction(payment.rawTransaction, other.transactionId)
        }
        assertEquals("The saved signed Bitcoin transaction does not match its transaction ID.", mismatch.message)
        // The refused submission broadcast nothing, so the id is still unknown.
        assertFalse(client.transactionKnown(payment.transactionId))
        // The node refuses the second broadcast as already known; the client returns the same id.
        assertEquals(payment.transactionId, client.broadcastPreparedNfcPayment(payment))
        assertEquals(payment.transactionId, client.broadcastPreparedNfcPayment(payment))

        // A known transaction checked against the wrong amount is FAILED; an unknown id stays
        // PENDING.
        assertEquals(TransferStatus.FAILED, client.transferStatus(payment.transactionId, receiver, 9_999))
        assertEquals(TransferStatus.PENDING, client.transferStatus("ab".repeat(32), receiver, 10_000))
        // A key missing from apiKeys is refused with this message.
        val badKey = assertThrows(IllegalStateException::class.java) { BitcoinClient("wrong-key").fetchBtcUsdPrice() }
        assertEquals("Must be authenticated!", badKey.message)
    }

    private companion object {
        const val API_KEY = "bitcoin-test-key"
        const val FEE = 1_000L
    }
}
