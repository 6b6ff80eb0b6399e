/*
 * Drives EthereumClient against AlchemyStandIn's Ethereum ledger, which each test funds with one
 * ether and mines on demand. NFC and export payments are two plain transfers from one wallet, the
 * payment and then the service fee, signed with consecutive nonces. WalletConnect payments pair a
 * requested call with the fee transfer. Each flow quotes gas first and then prepares or broadcasts
 * against that quote, and balances are checked after mining against the gas the block charged.
 */
package com.dorvotor.diamondwallet

import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.web3j.crypto.Credentials
import org.web3j.crypto.Keys
import org.web3j.crypto.TransactionDecoder
import standin.AlchemyStandIn

class EthereumClientTest {
    private val ledger = AlchemyStandIn.ethereum
    private val client = EthereumClient("https://eth-mainnet.g.alchemy.com/v2/$API_KEY", "https://postalcash.test", API_KEY)
    private val wallet = Credentials.create(Keys.createEcKeyPair())
    private val receiver = Credentials.create(Keys.createEcKeyPair()).address

    @Before
    fun startStandIn() {
        AlchemyStandIn.start()
        AlchemyStandIn.apiKeys += API_KEY
        // A 2,500-dollar ETH price, which is read back as 2,500,000,000 micros.
        AlchemyStandIn.prices["ETH"] = "2500"
        // Every test starts with the wallet holding exactly one ether.
        ledger.fund(wallet.address, ETHER)
    }

    @Test
    fun snapshotReadsBalanceAndPrice() {
        val snapshot = client.snapshot(wallet.address)
        assertEquals(ETHER, snapshot.balanceWei)
        assertEquals(2_500_000_000L, snapshot.usdQuote.usdMicrosPerEth)
    }

    @Test
    fun nfcPaymentSendsPaymentThenFee() {
        // A quote for two transactions: the payment and the service fee.
        val quote = client.gasQuote(2)
        // Twice the 20 gwei base fee plus the 2 gwei tip.
        assertEquals(gwei(42), quote.maxFeePerGas)
        val prepared = client.prepareNfcPayment(wallet, receiver, PAYMENT, FEE, quote)
        // The payment takes the wallet's first nonce and the fee takes the next, so the fee cannot
        // be mined before the payment.
        assertEquals(BigInteger.ZERO, TransactionDecoder.decode(prepared.paymentRawTransaction).nonce)
        assertEquals(BigInteger.ONE, TransactionDecoder.decode(prepared.serviceRawTransaction).nonce)
        val broadcast = client.broadcastPreparedNfcPayment(prepared)
        assertEquals(prepared.paymentTxHash, broadcast.paymentTxHash)
        assertEquals(prepared.serviceTxHash, broadcast.serviceTxHash)
        ledger.mine()
        assertEquals(PAYMENT, client.balanceWei(receiver))
        assertEquals(FEE, client.balanceWei(SERVICE_FEE_ADDRESS))
        // Each transfer burns 21,000 gas at the 22 gwei that the block charges.
        val gas = gwei(22) * ETH_TRANSFER_GAS_LIMIT * BigInteger.TWO
        // One ether, less the 0.1 paid, the 0.001 fee and 2 × 21,000 × 22 gwei of gas.
        assertEquals(ETHER - PAYMENT - FEE - gas, client.balanceWei(wallet.address))
    }

    @Test
    fun walletConnectPaymentCarriesCallData() {
        // 68 bytes of call data: the four selector bytes, then two 32-byte words.
        val data = "0xa9059cbb" + "00".repeat(12) + "11".repeat(20) + "00".repeat(31) + "01"
        val quote = client.walletConnectGasQuote(wallet.address, receiver, BigInteger.ZERO, data)
        // 21,000 + 4 × 43 zero bytes + 16 × 25 others = 21,572, with 20% headroom.
        assertEquals(BigInteger.valueOf(25_886L), quote.requestedGasLimit)
        // 46,886 gas at 42 gwei, 1,969,212 gwei, is the most that the pair can cost.
        assertEquals(gwei(42) * BigInteger.valueOf(25_886L + 21_000L), quote.maximumTotalWei)
        val prepared = client.prepareWalletConnectPayment(wallet, receiver, BigInteger.ZERO, data, FEE, quote)
        val broadcast = client.broadcastWalletConnectPayment(prepared)
        // Both transactions stay PENDING until the ledger mines, and are CONFIRMED afterwards.
        assertEquals(TransferStatus.PENDING, client.transactionStatus(broadcast.paymentTxHash))
        ledger.mine()
        assertEquals(TransferStatus.CONFIRMED, client.transactionStatus(broadcast.paymentTxHash))
        assertEquals(TransferStatus.CONFIRMED, client.transactionStatus(broadcast.serviceTxHash))
        assertEquals(FEE, client.balanceWei(SERVICE_FEE_ADDRESS))

        // The most call data that preparation accepts, 16,384 bytes, still broadcasts.
        val longData = "0x" + "11".repeat(16_384)
        val longQuote = client.walletConnectGasQuote(wallet.address, receiver, BigInteger.ZERO, longData)
        val long = client.broadcastWalletConnectPayment(
            client.prepareWalletConnectPayment(wallet, receiver, BigInteger.ZERO, longData, FEE, longQuote)
        )
        assertEquals(TransferStatus.PENDING, client.transactionStatus(long.paymentTxHash))
    }

    @Test
    fun exportIsVerifiedOnceMined() {
        // An export uses the same two-transaction gas quote as an NFC payment.
        val broadcast = client.broadcastExport(wallet, receiver, PAYMENT, FEE, client.gasQuote(2))
        assertEquals(TransferStatus.PENDING, client.transferStatus(broadcast.paymentTxHash, wallet.address, receiver, PAYMENT))
        // verifyPayment is false until the transaction is mined, even when the sender, receiver
        // and amount all match.
        assertFalse(client.verifyPayment(broadcast.paymentTxHash, wallet.address, receiver, PAYMENT))
        ledger.mine()
        assertTrue(client.verifyPayment(broadcast.paymentTxHash, wallet.address, receiver, PAYMENT))
        // A mined transaction checked against the wrong amount is FAILED; an unknown hash stays
        // PENDING.
        assertEquals(TransferStatus.FAILED, client.transferStatus(broadcast.paymentTxHash, wallet.address, receiver, FEE))
        assertEquals(TransferStatus.PENDING, client.transferStatus("0x" + "ab".repeat(32), wallet.address, receiver, PAYMENT))
        assertEquals(PAYMENT, client.balanceWei(receiver))
    }

    @Test
    fun conversions() {
        // 1,999 cents at 2,500 dollars per ETH is 0.007996 ETH, or 7,996,000,000,000,000 wei.
        assertEquals(BigInteger("7996000000000000"), EthereumClient.usdCentsToWei(1_999, 2_500_000_000))
        // One ether at 2,500 dollars is 250,000 cents.
        assertEquals(250_000L, EthereumClient.weiToUsdCents(ETHER, 2_500_000_000))
        // The value is cut to six decimals, not rounded: 1.234567890 becomes 1.234567, and a whole
        // ether drops the point.
        assertEquals("1.234567", EthereumClient.weiToEthString(BigInteger("1234567890123456789")))
        assertEquals("1", EthereumClient.weiToEthString(ETHER))
    }

    @Test
    fun errorPaths() {
        val quote = client.gasQuote(2)
        val insufficient = assertThrows(IllegalArgumentException::class.java) {
            // Spending a whole ether leaves nothing for the fee and the gas.
            client.prepareNfcPayment(wallet, receiver, ETHER, FEE, quote)
        }
        assertEquals("Insufficient ETH for the payment, service fee, and network gas.", insufficient.message)
        val toSelf = assertThrows(IllegalArgumentException::class.java) {
            client.broadcastExport(wallet, wallet.address, PAYMENT, FEE, quote)
        }
        assertEquals("The export address is this wallet.", toSelf.message)
        val invalid = assertThrows(IllegalArgumentException::class.java) {
            client.prepareNfcPayment(wallet, "0x1234", PAYMENT, FEE, quote)
        }
        assertEquals("The receiving Ethereum address is invalid.", invalid.message)

        val prepared = client.prepareNfcPayment(wallet, receiver, PAYMENT, FEE, quote)
        val mismatch = assertThrows(IllegalArgumentException::class.java) {
            // The payment's raw bytes, paired with the service hash, are refused before anything
            // is sent.
            client.submitRawTransaction(prepared.paymentRawTransaction, prepared.serviceTxHash)
        }
        assertEquals("The saved signed transaction does not match its hash.", mismatch.message)
        // Nothing reached the node, so the hash is still unknown.
        assertFalse(client.transactionKnown(prepared.paymentTxHash))
        // The node refuses the rebroadcast as already known; the client returns the same hash.
        assertEquals(prepared.paymentTxHash, client.submitRawTransaction(prepared.paymentRawTransaction, prepared.paymentTxHash))
        assertEquals(prepared.paymentTxHash, client.submitRawTransaction(prepared.paymentRawTransaction, prepared.paymentTxHash))

        val badKey = assertThrows(IllegalStateException::class.java) {
            // A wrong key, in both the URL and the argument, is refused with this message.
            EthereumClient("https://eth-mainnet.g.alchemy.com/v2/wrong", "https://postalcash.test", "wrong").snapshot(receiver)
        }
        assertEquals("Must be authenticated!", badKey.message)
    }

    private companion object {
        const val API_KEY = "ethereum-test-key"
        val ETHER: BigInteger = BigInteger.TEN.pow(18)
        val PAYMENT: BigInteger = BigInteger.TEN.pow(17)
        val FEE: BigInteger = BigInteger.TEN.pow(15)

        /**
         * Converts whole gwei to wei.
         */
        fun gwei(amount: Long): BigInteger = BigInteger.valueOf(amount) * BigInteger.TEN.pow(9)
    }
}
