/*
 * Talks to an Ethereum JSON-RPC endpoint over HTTPS and to a price service to read balances, quote
 * fees, build and sign mainnet transfers, broadcast them and track their status. Every network
 * call goes through rpc or the price request, and both first check that the endpoint, origin and
 * key are set. rpc turns an error object or a non-2xx reply into an IllegalStateException.
 * Payments are split into a prepare step, which checks the balance, reads the pending nonce and
 * signs two transactions with consecutive nonces, and a broadcast step, which sends those exact
 * signed bytes and checks each returned hash. Status methods read the transaction and then its
 * receipt, reporting PENDING until both exist, and the companion holds limits, fee bounds and pure
 * conversions between wei, ETH text and USD.
 */
package com.dorvotor.diamondwallet

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.net.URL
import java.time.Instant
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.crypto.Credentials
import org.web3j.crypto.Hash
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.TransactionEncoder
import org.web3j.utils.Numeric

/**
 * Holds no mutable state: each request opens its own connection, so an instance carries only the
 * endpoint URL, the Origin header value and the key placed in the price URL.
 */
class EthereumClient(
    private val rpcUrl: String,
    private val rpcOrigin: String,
    private val apiKey: String
) {
    val configured: Boolean
        get() = rpcUrl.startsWith("https://") && rpcOrigin.isNotBlank() && apiKey.isNotBlank()

    /**
     * Validates the address, reads its latest balance, then makes a separate price request; the
     * two reads are not tied to one block or moment, and a failure in either throws.
     */
    fun snapshot(address: String): EthereumSnapshot {
        requireConfigured()
        require(address.isEthereumAddress()) { "The wallet address is invalid." }
        val balanceWei = rpc("eth_getBalance", JSONArray().put(address).put("latest"))
            .getString("result")
            .hexToBigInteger()
        return EthereumSnapshot(address, balanceWei, fetchEthUsdPrice())
    }

    /**
     * Same balance read as snapshot but without the address check; both prepare methods compare
     * its result against the total they need.
     */
    fun balanceWei(address: String): BigInteger {
        requireConfigured()
        return rpc("eth_getBalance", JSONArray().put(address).put("latest"))
            .getString("result")
            .hexToBigInteger()
    }

    fun fetchEthUsdPrice(): EthPriceQuote {
        requireConfigured()
        // The key travels in the URL path rather than in a header.
        val connection = URL("https://api.g.alchemy.com/prices/v1/$apiKey/tokens/by-symbol?symbols=ETH")
            .openConnection() as HttpsURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", USER_AGENT)
        val root = JSONObject(connection.readResponse())
        // Only the first entry of data is read, and within its prices the first one whose currency
        // equals usd in any letter case is used.
        val prices = root.getJSONArray("data").getJSONObject(0).getJSONArray("prices")
        val usd = (0 until prices.length()).asSequence().map { prices.getJSONObject(it) }
            .firstOrNull { it.optString("currency").equals("usd", ignoreCase = true) }
            ?: throw IllegalStateException("Alchemy did not return an ETH/USD price.")
        // Stored as whole millionths of a dollar: "3456.789" becomes 3,456,789,000, while a value
        // below 0.0000005 rounds to 0 and fails the check below; longValueExact throws if the
        // result does not fit in a Long.
        val priceMicros = BigDecimal(usd.getString("value"))
            .multiply(USD_MICROS)
            .setScale(0, RoundingMode.HALF_UP)
            .longValueExact()
        // Instant.parse needs an ISO-8601 instant, for example one ending in Z, and throws
        // otherwise.
        val updatedAtMillis = Instant.parse(usd.getString("lastUpdatedAt")).toEpochMilli()
        require(priceMicros > 0L) { "Alchemy returned an invalid ETH/USD price." }
        return EthPriceQuote(priceMicros, updatedAtMillis)
    }

    /**
     * transactionCount is only carried into GasQuote: 1 is used for a WalletConnect call, and 2
     * for the payment-plus-fee pairs, which require it.
     */
    fun gasQuote(transactionCount: Int): GasQuote {
        requireConfigured()
        require(transactionCount in 1..2)

        val block = rpc("eth_getBlockByNumber", JSONArray().put("latest").put(false))
            .getJSONObject("result")
        val baseFeePerGas = block.getString("baseFeePerGas").hexToBigInteger()
        // If the node lacks or rejects this method, 2,000,000,000 wei is used; either way the tip
        // is clamped to the range 100,000,000 to 10,000,000,000 wei.
        val priorityFeePerGas = runCatching {
            rpc("eth_maxPriorityFeePerGas", JSONArray()).getString("result").hexToBigInteger()
        }.getOrDefault(DEFAULT_PRIORITY_FEE_WEI)
            .coerceAtLeast(MIN_PRIORITY_FEE_WEI)
            .coerceAtMost(MAX_PRIORITY_FEE_WEI)
        // With a base fee of 30,000,000,000 and a tip of 2,000,000,000 the cap is 62,000,000,000,
        // which still pays the full tip if the base fee doubles before inclusion.
        val maxFeePerGas = (baseFeePerGas * BigInteger.valueOf(2L)) + priorityFeePerGas

        return GasQuote(
            baseFeePerGas = baseFeePerGas,
            priorityFeePerGas = priorityFeePerGas,
            maxFeePerGas = maxFeePerGas,
            transactionCount = transactionCount
        )
    }

    /**
     * Signs but does not send, so the result can be stored and broadcast later under the same
     * hashes.
     */
    fun prepareNfcPayment(
        credentials: Credentials,
        receiverAddress: String,
        paymentWei: BigInteger,
        serviceFeeWei: BigInteger,
        gasQuote: GasQuote
    ): PreparedNfcPayment {
        requireConfigured()
        require(gasQuote.transactionCount == 2)
        require(receiverAddress.isEthereumAddress()) { "The receiving Ethereum address is invalid." }
        require(paymentWei > BigInteger.ZERO) { "The payment amount must be greater than zero." }
        require(serviceFeeWei > BigInteger.ZERO) { "The service fee amount is invalid." }

        val senderAddress = credentials.address
        // The pending count includes this sender's unconfirmed transactions, so the payment takes
        // the next free nonce and the fee the one after; the fee transaction cannot be mined
        // before the payment.
        val paymentNonce = pendingNonce(senderAddress)
        val serviceFeeNonce = paymentNonce + BigInteger.ONE
        // The balance must cover both amounts plus the quote's gas ceiling at once, so the second
        // transaction is not left unfunded by the first.
        val totalRequired = paymentWei + serviceFeeWei + gasQuote.maximumTotalWei
        require(balanceWei(senderAddress) >= totalRequired) {
            "Insufficient ETH for the payment, service fee, and network gas."
        }

        val paymentRawTransaction = signedEtherTransaction(
            credentials = credentials,
            nonce = paymentNonce,
            receiverAddress = receiverAddress,
            amountWei = paymentWei,
            gasQuote = gasQuote
        )
        val serviceRawTransaction = signedEtherTransaction(
            credentials = credentials,
            nonce = serviceFeeNonce,
            receiverAddress = SERVICE_FEE_ADDRESS,
            amountWei = serviceFeeWei,
            gasQuote = gasQuote
        )
        // Hash.sha3 on a hex string hashes the decoded bytes, which gives the network's
        // transaction hash; submitRawTransaction later checks each saved pair against it.
        return PreparedNfcPayment(
            paymentRawTransaction = paymentRawTransaction,
            paymentTxHash = Hash.sha3(paymentRawTransaction),
            serviceRawTransaction = serviceRawTransaction,
            serviceTxHash = Hash.sha3(serviceRawTransaction)
        )
    }

    /**
     * Sends the payment before the fee so the node sees nonce n before n+1; if the first submit
     * throws, the fee transaction is not sent.
     */
    fun broadcastPreparedNfcPayment(prepared: PreparedNfcPayment): PaymentBroadcast =
        PaymentBroadcast(
            paymentTxHash = submitRawTransaction(prepared.paymentRawTransaction, prepared.paymentTxHash),
            serviceTxHash = submitRawTransaction(prepared.serviceRawTransaction, prepared.serviceTxHash)
        )

    /**
     * The node estimates the call with this sender, value and normalized data; an estimate error
     * comes back as a JSON-RPC error, which rpc throws.
     */
    fun walletConnectGasQuote(
        senderAddress: String,
        receiverAddress: String,
        valueWei: BigInteger,
        data: String
    ): WalletConnectGasQuote {
        requireConfigured()
        require(senderAddress.isEthereumAddress()) { "The sending Ethereum address is invalid." }
        require(receiverAddress.isEthereumAddress()) { "The receiving Ethereum address is invalid." }
        require(valueWei >= BigInteger.ZERO) { "The Ethereum value cannot be negative." }
        val transactionData = data.normalizedTransactionData()
        val estimateCall = JSONObject()
            .put("from", senderAddress)
            .put("to", receiverAddress)
            .put("value", Numeric.encodeQuantity(valueWei))
            .put("data", transactionData)
        val estimatedGas = rpc("eth_estimateGas", JSONArray().put(estimateCall))
            .getString("result")
            .hexToBigInteger()
        // 20% headroom over the node's estimate, never below a plain transfer.
        val requestedGasLimit = ((estimatedGas * BigInteger.valueOf(120L)) / BigInteger.valueOf(100L))
            .max(ETH_TRANSFER_GAS_LIMIT)
        // An estimate of 12,345 gives 12,345 × 120 / 100 = 14,814 after integer division; any
        // limit above 2,000,000 after the headroom is refused.
        require(requestedGasLimit <= MAX_WALLETCONNECT_GAS_LIMIT) {
            "The requested contract call exceeds the wallet gas limit."
        }
        // Reuses the fee logic with a count of 1; only the fee fields are copied, while the gas
        // limit comes from the estimate above.
        val feeQuote = gasQuote(transactionCount = 1)
        return WalletConnectGasQuote(
            baseFeePerGas = feeQuote.baseFeePerGas,
            priorityFeePerGas = feeQuote.priorityFeePerGas,
            maxFeePerGas = feeQuote.maxFeePerGas,
            requestedGasLimit = requestedGasLimit
        )
    }

    /**
     * Unlike prepareNfcPayment, the main transaction carries call data and its own gas limit, and
     * the fee transaction uses the plain transfer limit; both share the quote's fee caps.
     */
    fun prepareWalletConnectPayment(
        credentials: Credentials,
        receiverAddress: String,
        valueWei: BigInteger,
        data: String,
        serviceFeeWei: BigInteger,
        gasQuote: WalletConnectGasQuote
    ): PreparedWalletConnectPayment {
        requireConfigured()
        require(receiverAddress.isEthereumAddress()) { "The receiving Ethereum address is invalid." }
        require(!receiverAddress.equals(credentials.address, ignoreCase = true)) {
            "The receiving address is this wallet."
        }
        require(valueWei >= BigInteger.ZERO) { "The Ethereum value cannot be negative." }
        require(serviceFeeWei > BigInteger.ZERO) { "The disclosed service fee is invalid." }
        require(SERVICE_FEE_ADDRESS.isEthereumAddress()) { "The Ethereum service-fee address is invalid." }
        val transactionData = data.normalizedTransactionData()
        // Value 0 with data "0x" would move nothing, so it is refused, while value 0 with
        // non-empty data is accepted as a contract call.
        require(valueWei > BigInteger.ZERO || transactionData != "0x") {
            "The WalletConnect transaction has no value or contract data."
        }

        // Both transactions must fit in the balance together, since the fee transaction follows
        // the main one by nonce.
        val totalRequired = valueWei + serviceFeeWei + gasQuote.maximumTotalWei
        require(balanceWei(credentials.address) >= totalRequired) {
            "Insufficient ETH for the request, disclosed service fee, and maximum network gas."
        }
        val mainNonce = pendingNonce(credentials.address)
        val feeNonce = mainNonce + BigInteger.ONE
        val mainRawTransaction = signedDynamicTransaction(
            credentials = credentials,
            nonce = mainNonce,
            gasLimit = gasQuote.requestedGasLimit,
            receiverAddress = receiverAddress,
            amountWei = valueWei,
            data = transactionData,
            priorityFeePerGas = gasQuote.priorityFeePerGas,
            maxFeePerGas = gasQuote.maxFeePerGas
        )
        val feeRawTransaction = signedDynamicTransaction(
            credentials = credentials,
            nonce = feeNonce,
            gasLimit = ETH_TRANSFER_GAS_LIMIT,
            receiverAddress = SERVICE_FEE_ADDRESS,
            amountWei = serviceFeeWei,
            data = "0x",
            priorityFeePerGas = gasQuote.priorityFeePerGas,
            maxFeePerGas = gasQuote.maxFeePerGas
        )
        return PreparedWalletConnectPayment(
            paymentRawTransaction = mainRawTransaction,
            paymentTxHash = Hash.sha3(mainRawTransaction),
            serviceRawTransaction = feeRawTransaction,
            serviceTxHash = Hash.sha3(feeRawTransaction)
        )
    }

    /**
     * Same order and hash checks as broadcastPreparedNfcPayment.
     */
    fun broadcastWalletConnectPayment(prepared: PreparedWalletConnectPayment): PaymentBroadcast =
        PaymentBroadcast(
            paymentTxHash = submitRawTransaction(prepared.paymentRawTransaction, prepared.paymentTxHash),
            serviceTxHash = submitRawTransaction(prepared.serviceRawTransaction, prepared.serviceTxHash)
        )

    /**
     * Prepares and sends in one step, so the signed transactions are not returned; the checks here
     * add the rule that the receiver is not this wallet.
     */
    fun broadcastExport(
        credentials: Credentials,
        receiverAddress: String,
        amountWei: BigInteger,
        serviceFeeWei: BigInteger,
        gasQuote: GasQuote
    ): PaymentBroadcast {
        require(gasQuote.transactionCount == 2)
        require(receiverAddress.isEthereumAddress()) { "Enter a valid Ethereum mainnet address." }
        require(!receiverAddress.equals(credentials.address, ignoreCase = true)) {
            "The export address is this wallet."
        }
        require(amountWei > BigInteger.ZERO) { "The export amount must be greater than zero." }
        require(serviceFeeWei > BigInteger.ZERO) { "The disclosed service fee is invalid." }
        return broadcastPreparedNfcPayment(
            prepareNfcPayment(
                credentials = credentials,
                receiverAddress = receiverAddress,
                paymentWei = amountWei,
                serviceFeeWei = serviceFeeWei,
                gasQuote = gasQuote
            )
        )
    }

    /**
     * Only CONFIRMED gives true; PENDING and FAILED both give false.
     */
    fun verifyPayment(
        transactionHash: String,
        expectedFrom: String,
        expectedTo: String,
        expectedValueWei: BigInteger
    ): Boolean = transferStatus(
        transactionHash = transactionHash,
        expectedFrom = expectedFrom,
        expectedTo = expectedTo,
        expectedValueWei = expectedValueWei
    ) == TransferStatus.CONFIRMED

    /**
     * Malformed input gives FAILED without any request, and a hash the node does not know yet
     * gives PENDING.
     */
    fun transferStatus(
        transactionHash: String,
        expectedFrom: String,
        expectedTo: String,
        expectedValueWei: BigInteger
    ): TransferStatus {
        if (!transactionHash.isTransactionHash() ||
            !expectedFrom.isEthereumAddress() ||
            !expectedTo.isEthereumAddress() ||
            expectedValueWei <= BigInteger.ZERO
        ) {
            return TransferStatus.FAILED
        }
        val transaction = rpc(
            "eth_getTransactionByHash",
            JSONArray().put(transactionHash)
        ).optJSONObject("result") ?: return TransferStatus.PENDING
        // Sender, recipient and exact wei value must all match, addresses ignoring case; any
        // mismatch is final, so FAILED is returned before the receipt is read.
        if (!transaction.optString("from").equals(expectedFrom, ignoreCase = true) ||
            !transaction.optString("to").equals(expectedTo, ignoreCase = true) ||
            transaction.optString("value", "0x0").hexToBigInteger() != expectedValueWei
        ) {
            return TransferStatus.FAILED
        }

        val receipt = rpc(
            "eth_getTransactionReceipt",
            JSONArray().put(transactionHash)
        ).optJSONObject("result") ?: return TransferStatus.PENDING
        // Status 0x1 means success and 0x0 a revert; a receipt with no status or any other value
        // stays PENDING.
        return when (receipt.optString("status").lowercase()) {
            "0x1" -> TransferStatus.CONFIRMED
            "0x0" -> TransferStatus.FAILED
            else -> TransferStatus.PENDING
        }
    }

    /**
     * The pending tag makes the count include this sender's transactions that are not yet mined.
     */
    private fun pendingNonce(address: String): BigInteger =
        rpc("eth_getTransactionCount", JSONArray().put(address).put("pending"))
            .getString("result")
            .hexToBigInteger()

    /**
     * Builds a fee-market (EIP-1559) transfer with no data and the plain transfer gas limit, then
     * returns the signed bytes as 0x-prefixed hex.
     */
    private fun signedEtherTransaction(
        credentials: Credentials,
        nonce: BigInteger,
        receiverAddress: String,
        amountWei: BigInteger,
        gasQuote: GasQuote
    ): String {
        val transaction = RawTransaction.createEtherTransaction(
            1L, // Ethereum mainnet chain id
            nonce,
            ETH_TRANSFER_GAS_LIMIT,
            receiverAddress,
            amountWei,
            gasQuote.priorityFeePerGas,
            gasQuote.maxFeePerGas
        )
        return Numeric.toHexString(
            TransactionEncoder.signMessage(transaction, credentials)
        )
    }

    /**
     * Same as signedEtherTransaction but with a caller-chosen gas limit and call data, as a
     * WalletConnect request needs.
     */
    private fun signedDynamicTransaction(
        credentials: Credentials,
        nonce: BigInteger,
        gasLimit: BigInteger,
        receiverAddress: String,
        amountWei: BigInteger,
        data: String,
        priorityFeePerGas: BigInteger,
        maxFeePerGas: BigInteger
    ): String {
        val transaction = RawTransaction.createTransaction(
            1L, // Ethereum mainnet chain id
            nonce,
            gasLimit,
            receiverAddress,
            amountWei,
            data,
            priorityFeePerGas,
            maxFeePerGas
        )
        return Numeric.toHexString(
            TransactionEncoder.signMessage(transaction, credentials)
        )
    }

    /**
     * Blank input becomes "0x"; otherwise the text must start with 0x, have even length and be at
     * most 32,770 characters, so "0xabc" fails on length parity.
     */
    private fun String.normalizedTransactionData(): String {
        val value = trim().ifBlank { "0x" }
        require(value.startsWith("0x") &&
            value.length <= MAX_TRANSACTION_DATA_CHARS &&
            value.length % 2 == 0
        ) {
            "The Ethereum contract data is invalid or too large."
        }
        // Digits after the prefix may be upper or lower case and are returned unchanged.
        require(value.drop(2).all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
            "The Ethereum contract data is invalid."
        }
        return value
    }

    /**
     * Refuses to send unless the raw hex is well formed and hashes to the saved hash, so a stored
     * transaction and hash cannot be mismatched.
     */
    fun submitRawTransaction(rawTransaction: String, expectedHash: String): String {
        require(isSignedTransaction(rawTransaction)) { "The saved signed transaction is invalid." }
        require(expectedHash.isTransactionHash()) { "The saved transaction hash is invalid." }
        require(Hash.sha3(rawTransaction).equals(expectedHash, ignoreCase = true)) {
            "The saved signed transaction does not match its hash."
        }
        return try {
            // The hash the node returns must also equal the saved one, or the method throws.
            val broadcastHash = rpc("eth_sendRawTransaction", JSONArray().put(rawTransaction))
                .optString("result")
                .takeIf { it.isTransactionHash() }
                ?: throw IllegalStateException("Ethereum did not accept the signed transaction.")
            require(broadcastHash.equals(expectedHash, ignoreCase = true)) {
                "Ethereum returned an unexpected transaction hash."
            }
            broadcastHash
        } catch (error: Exception) {
            // A rebroadcast may be rejected even though the node already has the transaction.
            if (transactionKnown(expectedHash)) expectedHash else throw error
        }
    }

    /**
     * Any request failure counts as unknown, so submitRawTransaction then rethrows its original
     * error.
     */
    fun transactionKnown(transactionHash: String): Boolean {
        if (!transactionHash.isTransactionHash()) return false
        return runCatching {
            rpc("eth_getTransactionByHash", JSONArray().put(transactionHash))
                .optJSONObject("result") != null
        }.getOrDefault(false)
    }

    /**
     * Like transferStatus but without checking sender, recipient or value; only a returned hash
     * field, when present, must match.
     */
    fun transactionStatus(transactionHash: String): TransferStatus {
        if (!transactionHash.isTransactionHash()) return TransferStatus.FAILED
        val transaction = rpc(
            "eth_getTransactionByHash",
            JSONArray().put(transactionHash)
        ).optJSONObject("result") ?: return TransferStatus.PENDING
        if (transaction.optString("hash").isNotBlank() &&
            !transaction.optString("hash").equals(transactionHash, ignoreCase = true)
        ) {
            return TransferStatus.FAILED
        }
        val receipt = rpc(
            "eth_getTransactionReceipt",
            JSONArray().put(transactionHash)
        ).optJSONObject("result") ?: return TransferStatus.PENDING
        return when (receipt.optString("status").lowercase()) {
            "0x1" -> TransferStatus.CONFIRMED
            "0x0" -> TransferStatus.FAILED
            else -> TransferStatus.PENDING
        }
    }

    /**
     * Opens a fresh connection per call; the id comes from System.nanoTime and is not compared
     * with the reply's id.
     */
    private fun rpc(method: String, params: JSONArray): JSONObject {
        requireConfigured()
        val payload = JSONObject()
            .put("jsonrpc", "2.0")
            .put("id", System.nanoTime())
            .put("method", method)
            .put("params", params)
        val connection = URL(rpcUrl).openConnection() as HttpsURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Origin", rpcOrigin)
        connection.setRequestProperty("User-Agent", USER_AGENT)
        // The JSON body is written as UTF-8 before readResponse reads the status code and reply.
        connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
        val response = JSONObject(connection.readResponse())
        // A 2xx reply can still carry a JSON-RPC error object, whose message becomes the exception
        // text.
        response.optJSONObject("error")?.let { error ->
            throw IllegalStateException(error.optString("message", "Ethereum RPC request failed."))
        }
        return response
    }

    /**
     * Reads the whole body before disconnecting; a null errorStream yields an empty body.
     */
    private fun HttpsURLConnection.readResponse(): String {
        val code = responseCode
        val stream = if (code in 200..299) inputStream else errorStream
        val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        disconnect()
        if (code !in 200..299) {
            // For a non-2xx code the message from a JSON error object is used if present,
            // otherwise a generic one such as "Ethereum service returned HTTP 429."
            val message = runCatching { JSONObject(body).optJSONObject("error")?.optString("message") }
                .getOrNull()
                .orEmpty()
                .ifBlank { "Ethereum service returned HTTP $code." }
            throw IllegalStateException(message)
        }
        return body
    }

    private fun requireConfigured() {
        check(configured) { "Ethereum services are not configured in this build." }
    }

    companion object {
        /**
         * Both timeouts apply to RPC and price requests alike.
         */
        private const val CONNECT_TIMEOUT_MS = 12_000
        private const val READ_TIMEOUT_MS = 20_000
        private const val USER_AGENT = "GTAVIDualWallet-Ethereum/1.1"
        /**
         * 32,770 characters is "0x" plus 32,768 hex digits, which is 16,384 bytes of call data.
         */
        private const val MAX_TRANSACTION_DATA_CHARS = 32_770
        // The largest call data plus 512 hex digits, 256 bytes, for the rest of the transaction.
        private const val MAX_SIGNED_TRANSACTION_CHARS = MAX_TRANSACTION_DATA_CHARS + 512
        private val USD_MICROS = BigDecimal("1000000")
        private val DEFAULT_PRIORITY_FEE_WEI = BigInteger("2000000000")
        private val MIN_PRIORITY_FEE_WEI = BigInteger("100000000")
        private val MAX_PRIORITY_FEE_WEI = BigInteger("10000000000")
        /**
         * Caps the WalletConnect gas limit after the 20% headroom is added.
         */
        private val MAX_WALLETCONNECT_GAS_LIMIT = BigInteger("2000000")

        /**
         * Accepts 4 to 33,282 characters including "0x", so a signed transaction of at most 16,640
         * bytes: the 16,384 bytes of contract data allowed at preparation plus the rest of the
         * transaction.
         */
        fun isSignedTransaction(value: String?): Boolean {
            val text = value ?: ""
            return text.startsWith("0x") &&
                text.length >= 4 &&
                text.length <= MAX_SIGNED_TRANSACTION_CHARS &&
                text.length % 2 == 0 &&
                text.drop(2).all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
        }

        /**
         * 1,999 cents (19.99 USD) at 2,000,000,000 micros (2,000 USD) per ETH gives 0.009995 ETH,
         * which is 9,995,000,000,000,000 wei.
         */
        fun usdCentsToWei(usdCents: Long, usdMicrosPerEth: Long): BigInteger {
            require(usdCents > 0L)
            require(usdMicrosPerEth > 0L)
            return usdAmountToWei(BigDecimal.valueOf(usdCents, 2), usdMicrosPerEth)
        }

        fun usdAmountToWei(usd: BigDecimal, usdMicrosPerEth: Long): BigInteger {
            require(usd > BigDecimal.ZERO)
            require(usdMicrosPerEth > 0L)
            // The price is read as a number with 6 decimal places, and the division rounds down at
            // 18 places, so rounding never adds wei.
            val eth = usd.divide(
                BigDecimal.valueOf(usdMicrosPerEth, 6),
                18,
                RoundingMode.DOWN
            )
            return eth.movePointRight(18).setScale(0, RoundingMode.DOWN).toBigIntegerExact()
        }

        /**
         * Non-positive inputs give 0 instead of throwing; 1,000,000,000,000,000,000 wei at
         * 2,000,000,000 micros is 2,000 USD, which is 200,000 cents, and fractions of a cent are
         * dropped.
         */
        fun weiToUsdCents(wei: BigInteger, usdMicrosPerEth: Long): Long {
            if (wei <= BigInteger.ZERO || usdMicrosPerEth <= 0L) return 0L
            return BigDecimal(wei)
                .movePointLeft(18)
                .multiply(BigDecimal.valueOf(usdMicrosPerEth, 6))
                .movePointRight(2)
                .setScale(0, RoundingMode.DOWN)
                .longValueExact()
        }

        /**
         * Truncates rather than rounds: 1,234,567,890,123,456,789 wei gives "1.234567", and
         * exactly 1,000,000,000,000,000,000 wei gives "1" once trailing zeros are stripped.
         */
        fun weiToEthString(wei: BigInteger, decimals: Int = 6): String =
            BigDecimal(wei)
                .movePointLeft(18)
                .setScale(decimals, RoundingMode.DOWN)
                .stripTrailingZeros()
                .toPlainString()

        /**
         * Blank text reads as zero; other text goes to Numeric.toBigInt, which removes a 0x prefix
         * and parses the rest as hex.
         */
        private fun String.hexToBigInteger(): BigInteger =
            Numeric.toBigInt(takeIf { it.isNotBlank() } ?: "0x0")
    }
}
