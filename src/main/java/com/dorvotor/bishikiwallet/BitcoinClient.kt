/*
 * Wraps a mainnet Bitcoin wallet around Alchemy's price, address-history, UTXO and JSON-RPC
 * endpoints, all reached through one API key. Spending takes two steps: a fee quote selects
 * confirmed UTXOs largest-first at the node's fee rate, then buildSignedTransaction selects again
 * at the quoted rate, signs every input as P2WPKH, and rejects the result if the fee or input
 * count moved outside the quote's limits. Signed transactions are hex strings checked against
 * their transaction ID, so they can be broadcast later or again. Each UTXO the provider lists is
 * confirmed against the node's gettxout before it counts toward balances or spends. The companion
 * object converts between satoshis, BTC text and USD cents using exact BigDecimal arithmetic.
 */
package com.dorvotor.bishikiwallet

import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import org.bitcoinj.base.Address
import org.bitcoinj.base.Coin
import org.bitcoinj.base.LegacyAddress
import org.bitcoinj.base.ScriptType
import org.bitcoinj.base.Sha256Hash
import org.bitcoinj.base.internal.ByteUtils
import org.bitcoinj.core.Transaction
import org.bitcoinj.core.TransactionInput
import org.bitcoinj.core.TransactionOutPoint
import org.bitcoinj.core.TransactionOutput
import org.bitcoinj.core.TransactionWitness
import org.bitcoinj.crypto.ECKey
import org.bitcoinj.params.MainNetParams
import org.bitcoinj.script.ScriptBuilder
import org.json.JSONArray
import org.json.JSONObject

/**
 * The API key is placed directly into every endpoint path, so a blank key makes every network
 * method fail through requireConfigured.
 */
internal class BitcoinClient(private val apiKey: String) {
    /**
     * All addresses are parsed against mainnet, so address strings for other networks throw in
     * parseAddress.
     */
    private val params = MainNetParams.get()

    val configured: Boolean
        get() = apiKey.isNotBlank()

    /**
     * Depends only on whether isBitcoinAddress accepts SERVICE_FEE_ADDRESS; prepareNfcPayment
     * refuses to sign while this is false.
     */
    val serviceFeeConfigured: Boolean
        get() = isBitcoinAddress(SERVICE_FEE_ADDRESS)

    /**
     * UTXO and price failures propagate, but a failing history request only yields an empty
     * history, so the balance still shows. The balance is the sum of UTXOs that passed verifyUtxo.
     */
    fun snapshot(address: String): BitcoinSnapshot {
        requireConfigured()
        val canonicalAddress = canonicalAddress(address)
        val confirmedBalance = fetchConfirmedUtxos(canonicalAddress).sumOf { it.valueSats }
        val usdQuote = fetchBtcUsdPrice()
        val history = runCatching { addressHistory(canonicalAddress) }.getOrDefault(emptyList())
        return BitcoinSnapshot(
            address = canonicalAddress,
            balanceSats = confirmedBalance,
            usdQuote = usdQuote,
            history = history
        )
    }

    fun balanceSats(address: String): Long {
        requireConfigured()
        return fetchConfirmedUtxos(canonicalAddress(address)).sumOf { it.valueSats }
    }

    /**
     * The first entry of "data" is taken as BTC, and its "prices" list is searched for the first
     * USD entry, matching case-insensitively. For example, a value of "65000.123456789" becomes
     * 65000123456.789 micros and rounds half-up to 65000123457.
     */
    fun fetchBtcUsdPrice(): BtcPriceQuote {
        requireConfigured()
        val endpoint = "https://api.g.alchemy.com/prices/v1/$apiKey/tokens/by-symbol?symbols=BTC"
        val json = getJson(endpoint)
        val prices = json.getJSONArray("data")
            .getJSONObject(0)
            .getJSONArray("prices")

        var usdPrice: JSONObject? = null
        for (priceIndex in 0 until prices.length()) {
            val candidate = prices.getJSONObject(priceIndex)
            if (candidate.optString("currency").equals("usd", ignoreCase = true)) {
                usdPrice = candidate
                break
            }
        }
        val usd = usdPrice ?: error("Alchemy did not return a BTC/USD price.")
        val micros = BigDecimal(usd.getString("value"))
            .multiply(USD_MICROS)
            .setScale(0, RoundingMode.HALF_UP)
            .longValueExact()
        // Instant.parse needs an ISO-8601 instant, so a timestamp in any other form throws before
        // the price check.
        val updatedAt = Instant.parse(usd.getString("lastUpdatedAt")).toEpochMilli()
        require(micros > 0L) { "Alchemy returned an invalid BTC/USD price." }
        return BtcPriceQuote(usdMicrosPerBtc = micros, lastUpdatedAtEpochMillis = updatedAt)
    }

    /**
     * Budgets both outputs as 22-byte P2WPKH scripts, whatever the receiver's address type turns
     * out to be later.
     */
    fun paymentFeeQuote(
        senderAddress: String,
        paymentSats: Long,
        serviceFeeSats: Long
    ): NetworkFeeQuote {
        require(paymentSats >= MIN_STANDARD_OUTPUT_SATS) {
            "The payment is below the Bitcoin network's standard output minimum."
        }
        require(serviceFeeSats >= MIN_STANDARD_OUTPUT_SATS) {
            "The service fee output is too small."
        }
        val feeRate = feeRateSatsPerVByte()
        val canonicalSender = canonicalAddress(senderAddress)
        val utxos = fetchConfirmedUtxos(canonicalSender)
        // Because the fee rate is read before selection, the returned quote records exactly the
        // rate the estimate used.
        val selection = selectUtxos(
            availableUtxos = utxos,
            outputTotalSats = paymentSats + serviceFeeSats,
            outputScriptSizes = listOf(P2WPKH_SCRIPT_SIZE, P2WPKH_SCRIPT_SIZE),
            feeRate = feeRate
        )
        return selection.toNetworkQuote(feeRate)
    }

    /**
     * Unlike paymentFeeQuote, the real script sizes of the receiver and fee addresses are
     * measured. A 34-byte script, for example, adds 43 vbytes to the estimate instead of 31.
     */
    fun exportFeeQuote(
        senderAddress: String,
        receiverAddress: String,
        amountSats: Long,
        serviceFeeSats: Long
    ): NetworkFeeQuote {
        require(amountSats >= MIN_STANDARD_OUTPUT_SATS) {
            "The export is below the Bitcoin network's standard output minimum."
        }
        require(serviceFeeSats >= MIN_STANDARD_OUTPUT_SATS) {
            "The disclosed service-fee output is below the Bitcoin network minimum."
        }
        val receiver = parseAddress(receiverAddress)
        val fee = parseAddress(SERVICE_FEE_ADDRESS)
        val feeRate = feeRateSatsPerVByte()
        val sender = canonicalAddress(senderAddress)
        val selection = selectUtxos(
            availableUtxos = fetchConfirmedUtxos(sender),
            outputTotalSats = Math.addExact(amountSats, serviceFeeSats),
            outputScriptSizes = listOf(
                ScriptBuilder.createOutputScript(receiver).program().size,
                ScriptBuilder.createOutputScript(fee).program().size
            ),
            feeRate = feeRate
        )
        return selection.toNetworkQuote(feeRate)
    }

    /**
     * Signs but does not broadcast; the returned hex and ID can be stored and sent later through
     * broadcastPreparedNfcPayment.
     */
    fun prepareNfcPayment(
        key: ECKey,
        receiverAddress: String,
        paymentSats: Long,
        serviceFeeSats: Long,
        quote: NetworkFeeQuote
    ): PreparedNfcPayment {
        requireConfigured()
        check(serviceFeeConfigured) { "The Bitcoin service-fee address is not configured." }
        // The key is always spent from its P2WPKH address, so UTXOs held by any other script type
        // of the same key are never seen.
        val sender = key.toAddress(ScriptType.P2WPKH, params.network()).toString()
        val receiver = parseAddress(receiverAddress)
        val feeAddress = parseAddress(SERVICE_FEE_ADDRESS)
        // Compared as canonical strings from bitcoinj, so whitespace or letter case in the input
        // cannot hide a self-send.
        require(receiver.toString() != sender) {
            "The receiving address is this wallet."
        }
        val transaction = buildSignedTransaction(
            key = key,
            outputs = listOf(receiver to paymentSats, feeAddress to serviceFeeSats),
            quote = quote
        )
        return PreparedNfcPayment(
            rawTransaction = transaction.rawTransaction,
            transactionId = transaction.transactionId,
            minerFeeSats = transaction.actualFeeSats
        )
    }

    fun broadcastPreparedNfcPayment(prepared: PreparedNfcPayment): String =
        submitRawTransaction(
            rawTransaction = prepared.rawTransaction,
            expectedTransactionId = prepared.transactionId
        )

    /**
     * Builds, signs and submits in one call, so any rejection from the node reaches the caller as
     * an exception.
     */
    fun broadcastExport(
        key: ECKey,
        receiverAddress: String,
        amountSats: Long,
        serviceFeeSats: Long,
        quote: NetworkFeeQuote
    ): ExportBroadcast {
        requireConfigured()
        val sender = key.toAddress(ScriptType.P2WPKH, params.network()).toString()
        val receiver = parseAddress(receiverAddress)
        val fee = parseAddress(SERVICE_FEE_ADDRESS)
        require(receiver.toString() != sender) { "The export address is this wallet." }
        require(serviceFeeSats >= MIN_STANDARD_OUTPUT_SATS) {
            "The disclosed service fee is invalid."
        }
        val transaction = buildSignedTransaction(
            key = key,
            outputs = listOf(receiver to amountSats, fee to serviceFeeSats),
            quote = quote
        )
        val transactionId = submitRawTransaction(
            rawTransaction = transaction.rawTransaction,
            expectedTransactionId = transaction.transactionId
        )
        return ExportBroadcast(transactionId = transactionId, minerFeeSats = transaction.actualFeeSats)
    }

    /**
     * Verifies observed chain state only. A broadcast alone is not treated as
     * receiver confirmation.
     */
    fun transferStatus(
        transactionId: String,
        expectedAddress: String,
        expectedValueSats: Long
    ): TransferStatus {
        // Malformed input can never become valid later, so it yields FAILED rather than PENDING.
        if (
            !isTransactionId(transactionId) ||
            !isBitcoinAddress(expectedAddress) ||
            expectedValueSats <= 0L
        ) {
            return TransferStatus.FAILED
        }
        // A failed or empty lookup counts as PENDING, since the transaction may not have reached
        // this node yet.
        val transaction = try {
            rpc(
                "getrawtransaction",
                JSONArray().put(transactionId).put(true)
            ) as? JSONObject
        } catch (exception: Exception) {
            return TransferStatus.PENDING
        } ?: return TransferStatus.PENDING
        // A transaction that is found but has no outputs array cannot contain the expected
        // payment, so it is FAILED.
        val outputs = transaction.optJSONArray("vout") ?: return TransferStatus.FAILED
        // Both the address and the exact satoshi value must match one output. An output with the
        // right address but a different amount does not count.
        val expectedOutputFound = (0 until outputs.length()).any { index ->
            val output = outputs.optJSONObject(index) ?: return@any false
            val valueSats = btcToSats(output.opt("value")) ?: return@any false
            val scriptPubKey = output.optJSONObject("scriptPubKey") ?: return@any false
            // Reads the single "address" field and falls back to the first entry of an "addresses"
            // array, so either response shape is accepted.
            val address = scriptPubKey.optString("address").ifBlank {
                scriptPubKey.optJSONArray("addresses")?.optString(0).orEmpty()
            }
            address == expectedAddress && valueSats == expectedValueSats
        }
        if (!expectedOutputFound) return TransferStatus.FAILED
        // With REQUIRED_CONFIRMATIONS at 1, a transaction found in a block is CONFIRMED, and one
        // that is only in the mempool stays PENDING.
        return if (transaction.optInt("confirmations", 0) >= REQUIRED_CONFIRMATIONS) {
            TransferStatus.CONFIRMED
        } else {
            TransferStatus.PENDING
        }
    }

    /**
     * Broadcasts a saved signed transaction. If submission fails but the network
     * already knows the same transaction ID, that ID is returned instead of the error.
     */
    fun submitRawTransaction(
        rawTransaction: String,
        expectedTransactionId: String
    ): String {
        // Checks run from cheapest to costliest: a hex-shape check, then the ID format, then a
        // full parse and hash, all before any network call.
        require(isSignedTransaction(rawTransaction)) {
            "The saved signed Bitcoin transaction is invalid."
        }
        require(isTransactionId(expectedTransactionId)) {
            "The saved Bitcoin transaction ID is invalid."
        }
        val parsed = Transaction.read(
            ByteBuffer.wrap(ByteUtils.parseHex(rawTransaction))
        )
        // Recomputing the txid from the bytes proves that the stored ID belongs to the stored
        // transaction.
        require(parsed.txId.toString().equals(expectedTransactionId, ignoreCase = true)) {
            "The saved signed Bitcoin transaction does not match its transaction ID."
        }
        // A resend of a transaction already in the mempool or a block usually fails at the node.
        // Checking transactionKnown turns that case into a success, so broadcasting can be
        // retried.
        return try {
            val result = rpc(
                "sendrawtransaction",
                JSONArray().put(rawTransaction)
            ) as? String
                ?: error("Bitcoin did not accept the signed transaction.")
            // This require throws inside the try block, so an unexpected ID also falls through to
            // the transactionKnown check.
            require(result.equals(expectedTransactionId, ignoreCase = true)) {
                "Bitcoin returned an unexpected transaction ID."
            }
            // The returned ID is lowercased on both paths so stored and compared IDs stay
            // consistent.
            result.lowercase(Locale.ROOT)
        } catch (originalError: Exception) {
            if (transactionKnown(expectedTransactionId)) {
                expectedTransactionId.lowercase(Locale.ROOT)
            } else {
                throw originalError
            }
        }
    }

    /**
     * Non-verbose getrawtransaction returns hex text, so a String result means the node knows the
     * ID. An RPC error or any other failure reads as unknown.
     */
    fun transactionKnown(transactionId: String): Boolean {
        if (!isTransactionId(transactionId)) return false
        return try {
            rpc(
                "getrawtransaction",
                JSONArray().put(transactionId).put(false)
            ) is String
        } catch (throwable: Throwable) {
            false
        }
    }

    /**
     * Fetches one page of up to MAX_HISTORY_ITEMS transactions and classifies each from the
     * wallet's side. Amount fields in this response are read as satoshi integer strings.
     */
    private fun addressHistory(address: String): List<BitcoinHistoryEntry> {
        val encodedAddress = URLEncoder.encode(address, StandardCharsets.UTF_8.name())
        val endpoint =
            "https://bitcoin-mainnet.g.alchemy.com/v2/$apiKey/api/v2/address/$encodedAddress" +
                "?page=1&pageSize=$MAX_HISTORY_ITEMS&details=txs"
        val payload = getJson(endpoint)
        val transactions = payload.optJSONArray("transactions") ?: JSONArray()
        val history = ArrayList<BitcoinHistoryEntry>(transactions.length())
        for (index in 0 until transactions.length()) {
            val transaction = transactions.optJSONObject(index) ?: continue
            // Entries without a well-formed txid are skipped rather than failing the whole
            // history.
            val txid = transaction.optString("txid").takeIf(::isTransactionId) ?: continue
            val inputs = transaction.optJSONArray("vin") ?: JSONArray()
            val outputs = transaction.optJSONArray("vout") ?: JSONArray()
            val inputAddresses = mutableListOf<String>()
            val outputAddresses = mutableListOf<String>()
            var walletInputTotal = 0L
            for (inputIndex in 0 until inputs.length()) {
                val input = inputs.optJSONObject(inputIndex) ?: continue
                val addresses = normalizedAddresses(input)
                inputAddresses += addresses
                // A transaction counts as sent as soon as any input spends from this address. An
                // input with an unreadable value adds 0.
                if (addresses.contains(address)) {
                    walletInputTotal = Math.addExact(
                        walletInputTotal,
                        input.optString("value").toLongOrNull() ?: 0L
                    )
                }
            }
            var walletOutputTotal = 0L
            var serviceOutputTotal = 0L
            var externalOutputTotal = 0L
            for (outputIndex in 0 until outputs.length()) {
                val output = outputs.optJSONObject(outputIndex) ?: continue
                // An output with an unreadable value is skipped entirely, so it affects neither
                // the totals nor the counterparty.
                val valueSats = output.optString("value").toLongOrNull() ?: continue
                val addresses = normalizedAddresses(output)
                // Outputs back to this address are change on a send, or the received amount on a
                // receive. Their addresses never become the counterparty.
                if (addresses.contains(address)) {
                    walletOutputTotal = Math.addExact(walletOutputTotal, valueSats)
                } else {
                    externalOutputTotal = Math.addExact(externalOutputTotal, valueSats)
                    outputAddresses += addresses
                    if (addresses.contains(SERVICE_FEE_ADDRESS)) {
                        serviceOutputTotal = Math.addExact(serviceOutputTotal, valueSats)
                    }
                }
            }
            val sent = walletInputTotal > 0L
            // Example: a send with external outputs of 10000 and 500, where the 500 goes to the
            // service-fee address, shows 10000. A send whose only external output is the fee shows
            // 500.
            val amountSats = when {
                !sent -> walletOutputTotal
                externalOutputTotal - serviceOutputTotal > 0L -> {
                    // For sends, the service-fee output is left out of the amount
                    // as long as other external outputs remain.
                    externalOutputTotal - serviceOutputTotal
                }
                else -> externalOutputTotal
            }
            // Drops entries with nothing to show, such as a send whose outputs all return to this
            // wallet.
            if (amountSats <= 0L) continue
            // For a send, the first non-fee output address is preferred; for a receive, the first
            // input address that is not this wallet. Both fall back to the first address, then to
            // an empty string.
            val counterparty = when {
                sent -> outputAddresses.firstOrNull { it != SERVICE_FEE_ADDRESS }
                    ?: outputAddresses.firstOrNull()
                    ?: ""
                else -> inputAddresses.firstOrNull { it != address }
                    ?: inputAddresses.firstOrNull()
                    ?: ""
            }
            // Unconfirmed transactions have no blockTime here, so they are stamped with the
            // current time and sort to the top.
            val blockTime = transaction.optLong("blockTime", 0L)
            history += BitcoinHistoryEntry(
                direction = if (sent) "sent" else "received",
                amountSats = amountSats,
                transactionId = txid.lowercase(Locale.ROOT),
                counterparty = counterparty,
                timestampEpochMillis = if (blockTime > 0L) {
                    Math.multiplyExact(blockTime, 1_000L)
                } else {
                    System.currentTimeMillis()
                },
                confirmations = transaction.optInt("confirmations", 0).coerceAtLeast(0)
            )
        }
        // Sorting by timestamp puts newest first; take only caps the list at the requested page
        // size.
        return history
            .sortedByDescending { it.timestampEpochMillis }
            .take(MAX_HISTORY_ITEMS)
    }

    /**
     * Reads only the "addresses" array and drops blank entries. An object without that array
     * yields an empty list, so it matches neither the wallet nor the service-fee address.
     */
    private fun normalizedAddresses(value: JSONObject): List<String> {
        val array = value.optJSONArray("addresses") ?: return emptyList()
        return List(array.length()) { index -> array.optString(index) }
            .filter { it.isNotBlank() }
    }

    /**
     * The cap is the larger of double the estimate and the estimate plus 500 sats. Example: an
     * 865-sat estimate gives max(1730, 1365) = 1730; a 300-sat estimate gives max(600, 800) = 800.
     */
    private fun SelectedSpend.toNetworkQuote(feeRate: Long): NetworkFeeQuote =
        NetworkFeeQuote(
            satPerVByte = feeRate,
            minerFeeSats = estimatedFeeSats,
            maximumFeeSats = maxOf(
                estimatedFeeSats * 2L,
                estimatedFeeSats + NETWORK_FEE_SAFETY_SATS
            ),
            inputCount = utxos.size
        )

    /**
     * Recomputes the selection from fresh UTXOs at the quoted fee rate instead of reusing the
     * quote's inputs, then checks the signed result against the quote's limits.
     */
    private fun buildSignedTransaction(
        key: ECKey,
        outputs: List<Pair<Address, Long>>,
        quote: NetworkFeeQuote
    ): BuiltTransaction {
        require(quote.satPerVByte in MIN_FEE_RATE..MAX_FEE_RATE) {
            "The stored Bitcoin network fee quote is invalid."
        }
        // Legacy outputs are held to the 546-sat minimum, while all other address types are held
        // to 330.
        require(outputs.isNotEmpty())
        outputs.forEach { (address, value) ->
            // Legacy key-hash and script-hash outputs need 546 sats, more than the segwit minimum.
            val minimum = if (address is LegacyAddress) MIN_LEGACY_OUTPUT_SATS else MIN_STANDARD_OUTPUT_SATS
            require(value >= minimum) {
                "A Bitcoin transaction output is below the standard minimum."
            }
        }
        val sender = key.toAddress(ScriptType.P2WPKH, params.network())
        val senderText = sender.toString()
        val senderScript = ScriptBuilder.createP2WPKHOutputScript(key)
        val totalOutputs = outputs.sumOf { it.second }
        val available = fetchConfirmedUtxos(senderText)
        val outputScriptSizes = outputs.map { ScriptBuilder.createOutputScript(it.first).program().size }
        val selection = selectUtxos(available, totalOutputs, outputScriptSizes, quote.satPerVByte)
        // Up to two more inputs than quoted are tolerated. More means the UTXO set changed enough
        // that the user should see a new fee.
        require(selection.utxos.size <= quote.inputCount + MAX_INPUT_COUNT_DRIFT) {
            "The wallet's spendable outputs changed. Review the network fee again."
        }

        val transaction = Transaction()
        outputs.forEach { (destination, value) ->
            transaction.addOutput(Coin.ofSat(value), destination)
        }
        // The estimate always includes a change output. When the change comes out below 330 sats
        // it is not added, and the remainder goes to the miner as extra fee.
        val rawChange = selection.totalInputSats - totalOutputs - selection.estimatedFeeSats
        require(rawChange >= 0L) { "Insufficient confirmed Bitcoin balance." }
        if (rawChange >= MIN_STANDARD_OUTPUT_SATS) {
            transaction.addOutput(Coin.ofSat(rawChange), sender)
        }
        // Each input carries RBF_SEQUENCE, which sits below 0xFFFFFFFE and so signals BIP 125
        // replaceability. Its value is set so the witness signature can commit to the amount being
        // spent.
        selection.utxos.forEach { utxo ->
            val outPoint = TransactionOutPoint(utxo.outputIndex, Sha256Hash.wrap(utxo.transactionId))
            transaction.addInput(
                TransactionInput(
                    transaction,
                    byteArrayOf(),
                    outPoint,
                    Coin.ofSat(utxo.valueSats)
                ).withSequence(RBF_SEQUENCE)
            )
        }
        // For P2WPKH, the BIP 143 script code is the P2PKH script of the same key hash, not the
        // witness output script.
        val redeemScript = ScriptBuilder.createP2PKHOutputScript(key)
        // Signing waits until every input and output exists, because SIGHASH_ALL commits to all of
        // them. Adding anything later would invalidate earlier signatures.
        selection.utxos.forEachIndexed { inputIndex, utxo ->
            val signature = transaction.calculateWitnessSignature(
                inputIndex,
                key,
                redeemScript,
                Coin.ofSat(utxo.valueSats),
                Transaction.SigHash.ALL,
                false
            )
            transaction.replaceInput(
                inputIndex,
                transaction.inputs[inputIndex].withWitness(
                    TransactionWitness.redeemP2WPKH(signature, key)
                )
            )
            // No parent: the spent output belongs to the funding transaction, not to this one.
            val spentOutput = TransactionOutput(
                null,
                Coin.ofSat(utxo.valueSats),
                senderScript.program()
            )
            // Running each input's script against its reconstructed spent output catches a bad
            // witness before anything is broadcast.
            transaction.inputs[inputIndex].verify(spentOutput)
        }
        Transaction.verify(params.network(), transaction)
        // The real fee is inputs minus the outputs actually added, so dropped dust change is
        // included.
        val actualFee = selection.totalInputSats - transaction.outputs.sumOf { it.value.toSat() }
        require(actualFee > 0L && actualFee <= quote.maximumFeeSats) {
            "The Bitcoin miner fee changed beyond the approved limit. Review the payment again."
        }
        // vsize is measured on the signed transaction, so the fee must cover the approved rate for
        // the true size and not just the estimate.
        require(actualFee >= transaction.vsize.toLong() * quote.satPerVByte) {
            "The signed Bitcoin transaction does not meet the approved miner fee rate."
        }
        return BuiltTransaction(
            rawTransaction = ByteUtils.formatHex(transaction.serialize()),
            transactionId = transaction.txId.toString(),
            actualFeeSats = actualFee
        )
    }

    /** Largest-first selection that always budgets for a change output. */
    private fun selectUtxos(
        availableUtxos: List<SpendableUtxo>,
        outputTotalSats: Long,
        outputScriptSizes: List<Int>,
        feeRate: Long
    ): SelectedSpend {
        require(outputTotalSats > 0L)
        if (availableUtxos.isEmpty()) throw IllegalArgumentException("No confirmed Bitcoin UTXOs are available.")
        val sorted = availableUtxos.sortedByDescending { it.valueSats }
        val selected = mutableListOf<SpendableUtxo>()
        var selectedValue = 0L
        for (candidate in sorted) {
            selected += candidate
            selectedValue = Math.addExact(selectedValue, candidate.valueSats)
            val requiredWithChange = estimateFeeSats(
                inputCount = selected.size,
                outputScriptSizes = outputScriptSizes,
                includeChange = true,
                feeRate = feeRate
            )
            // The fee is recomputed after each added input, because every input raises the size by
            // 68 vbytes.
            if (selectedValue >= Math.addExact(outputTotalSats, requiredWithChange)) {
                return SelectedSpend(selected.toList(), requiredWithChange)
            }
        }
        throw IllegalStateException("Insufficient confirmed Bitcoin for the amount and miner fee.")
    }

    /**
     * Example: with one input, two 22-byte output scripts and change, the size is 12 + 68 + 31 +
     * 31 + 31 = 173 vbytes, which costs 865 sats at 5 sat/vB.
     */
    private fun estimateFeeSats(
        inputCount: Int,
        outputScriptSizes: List<Int>,
        includeChange: Boolean,
        feeRate: Long
    ): Long {
        // Each output costs an 8-byte value, a 1-byte script length and the script itself.
        val outputVBytes = outputScriptSizes.sumOf { 8L + 1L + it }
        val maximumChangeVBytes = 8L + 1L + P2WPKH_SCRIPT_SIZE
        val vbytes = TX_BASE_VBYTES +
            inputCount.toLong() * P2WPKH_INPUT_VBYTES +
            outputVBytes +
            if (includeChange) maximumChangeVBytes else 0L
        return Math.multiplyExact(vbytes, feeRate)
    }

    /**
     * Only confirmed UTXOs with a valid txid, index and positive value are kept, and each must
     * also pass the node check in verifyUtxo. One RPC call is made per candidate.
     */
    private fun fetchConfirmedUtxos(address: String): List<SpendableUtxo> {
        requireConfigured()
        val encodedAddress = URLEncoder.encode(address, StandardCharsets.UTF_8.name())
        val endpoint =
            "https://bitcoin-mainnet.g.alchemy.com/v2/$apiKey/api/v2/utxo/$encodedAddress" +
                "?confirmed=true"
        val payload = try {
            getJsonArray(endpoint)
        } catch (exception: Exception) {
            // Turns this specific provider refusal into a clearer message and keeps the original
            // exception as its cause.
            if (exception.message.orEmpty().contains("UTXO requests are not allowed", ignoreCase = true)) {
                throw IllegalStateException(
                    "Alchemy's Bitcoin UTXO add-on is not enabled for this API key.",
                    exception
                )
            }
            throw exception
        }
        val rawUtxos = ArrayList<SpendableUtxo>(payload.length())
        for (index in 0 until payload.length()) {
            val item = payload.optJSONObject(index) ?: continue
            val candidate = SpendableUtxo(
                transactionId = item.optString("txid"),
                outputIndex = item.optLong("vout", -1L),
                valueSats = item.optString("value").toLongOrNull() ?: -1L,
                confirmations = item.optInt("confirmations", 0)
            )
            if (!isTransactionId(candidate.transactionId) ||
                candidate.outputIndex < 0L ||
                candidate.valueSats <= 0L ||
                candidate.confirmations < REQUIRED_CONFIRMATIONS
            ) {
                continue
            }
            val verified = verifyUtxo(candidate, address)
            if (verified != null) rawUtxos += verified
        }
        return rawUtxos
    }

    /**
     * gettxout, with the mempool included, gives no result for an output that is already spent.
     * Such candidates, and any whose node-reported address or value differs from the listing,
     * return null.
     */
    private fun verifyUtxo(candidate: SpendableUtxo, expectedAddress: String): SpendableUtxo? {
        val raw = rpc(
            "gettxout",
            JSONArray()
                .put(candidate.transactionId)
                .put(candidate.outputIndex)
                .put(true)
        ) as? JSONObject ?: return null
        val verifiedValueSats = btcToSats(raw.opt("value")) ?: return null
        val scriptPubKey = raw.optJSONObject("scriptPubKey") ?: return null
        val address = scriptPubKey.optString("address").ifBlank {
            scriptPubKey.optJSONArray("addresses")?.optString(0).orEmpty()
        }
        return if (address == expectedAddress && verifiedValueSats == candidate.valueSats) {
            candidate
        } else {
            null
        }
    }

    /**
     * The node reports the rate in BTC per kvB. Example: 0.000125 gives 12500 sat/kvB, which
     * divides to 12.5 and rounds up to 13 sat/vB before being clamped to 1..500.
     */
    private fun feeRateSatsPerVByte(): Long {
        val result = rpc(
            "estimatesmartfee",
            JSONArray().put(TARGET_CONFIRMATION_BLOCKS).put("CONSERVATIVE")
        ) as? JSONObject ?: error("Bitcoin did not return a miner fee estimate.")
        // A non-empty errors field means the node could not estimate, so its text is raised as the
        // failure.
        if (result.optString("errors").isNotBlank()) error(result.optString("errors"))
        val btcPerKilobyte = result.opt("feerate")?.toString()?.toBigDecimalOrNull()
            ?: error("Bitcoin did not return a usable miner fee estimate.")
        return btcPerKilobyte
            .multiply(SATOSHIS_PER_BTC)
            .divide(BigDecimal(1_000), 0, RoundingMode.CEILING)
            .longValueExact()
            .coerceIn(MIN_FEE_RATE, MAX_FEE_RATE)
    }

    /**
     * Round-trips the address through bitcoinj, which trims it and yields its standard string
     * form. Equality checks elsewhere compare these strings.
     */
    private fun canonicalAddress(rawAddress: String): String =
        parseAddress(rawAddress).toString()

    private fun parseAddress(rawAddress: String): Address =
        Address.fromString(params, rawAddress.trim())

    /**
     * Sends one JSON-RPC 2.0 POST per call. A JSON null result is returned as Kotlin null, so
     * callers can test with as? casts.
     */
    private fun rpc(method: String, parameters: JSONArray): Any? {
        requireConfigured()
        val request = JSONObject()
            .put("jsonrpc", "2.0")
            .put("id", System.nanoTime())
            .put("method", method)
            .put("params", parameters)
        val endpoint = "https://bitcoin-mainnet.g.alchemy.com/v2/$apiKey"
        val connection = URL(endpoint).openConnection() as HttpsURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.configure()
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use {
            it.write(request.toString().toByteArray(StandardCharsets.UTF_8))
        }
        // Non-2xx statuses already throw in readResponse, so only 2xx bodies reach this point. A
        // node-level error inside such a body is raised here.
        val response = JSONObject(connection.readResponse())
        val error = response.optJSONObject("error")
        if (error != null) {
            throw IllegalStateException(error.optString("message", "Bitcoin RPC request failed."))
        }
        return response.opt("result").takeUnless { it == JSONObject.NULL }
    }

    private fun getJson(endpoint: String): JSONObject = JSONObject(readGet(endpoint))

    private fun getJsonArray(endpoint: String): JSONArray = JSONArray(readGet(endpoint))

    /**
     * Shared by both JSON getters; the protocol check rejects any endpoint that is not HTTPS
     * before a connection is opened.
     */
    private fun readGet(endpoint: String): String {
        val url = URI(endpoint).toURL()
        require(url.protocol == "https") { "Only HTTPS Bitcoin services are allowed." }
        val connection = url.openConnection() as HttpsURLConnection
        connection.requestMethod = "GET"
        connection.configure()
        return connection.readResponse()
    }

    private fun HttpsURLConnection.configure() {
        connectTimeout = CONNECT_TIMEOUT_MS
        readTimeout = READ_TIMEOUT_MS
        setRequestProperty("Accept", "application/json")
        setRequestProperty("User-Agent", USER_AGENT)
    }

    /**
     * Reads the body before checking the status, so provider error text can be raised. disconnect
     * runs before the status check, so a failing call still releases the connection.
     */
    private fun HttpsURLConnection.readResponse(): String {
        val status = responseCode
        val stream = if (status in 200..299) inputStream else errorStream
        val body = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
        disconnect()
        if (status !in 200..299) {
            // Looks for a message in error.message, then a string error, then message. A body that
            // is not JSON falls back to the generic HTTP status text.
            val providerMessage = runCatching {
                val json = JSONObject(body)
                listOf(
                    json.optJSONObject("error")?.optString("message").orEmpty(),
                    json.optString("error"),
                    json.optString("message")
                ).firstOrNull { it.isNotBlank() }.orEmpty()
            }.getOrDefault("")
            error(providerMessage.ifBlank { "Bitcoin service returned HTTP $status." })
        }
        return body
    }

    private fun requireConfigured() {
        if (!configured) error("Alchemy API key is not configured in this build.")
    }

    /**
     * Confirmations, fee-rate bounds, output minimums and the vbyte sizes below feed selectUtxos,
     * estimateFeeSats and buildSignedTransaction.
     */
    companion object {
        private const val REQUIRED_CONFIRMATIONS = 1
        private const val TARGET_CONFIRMATION_BLOCKS = 3
        private const val MIN_STANDARD_OUTPUT_SATS = 330L
        private const val MIN_LEGACY_OUTPUT_SATS = 546L
        private const val NETWORK_FEE_SAFETY_SATS = 500L
        private const val MIN_FEE_RATE = 1L
        private const val MAX_FEE_RATE = 500L
        private const val MAX_INPUT_COUNT_DRIFT = 2
        private const val RBF_SEQUENCE = 0xFFFF_FFFDL

        private const val P2WPKH_SCRIPT_SIZE = 22
        private const val P2WPKH_INPUT_VBYTES = 68L
        private const val TX_BASE_VBYTES = 12L
        private const val MAX_HISTORY_ITEMS = 100

        private const val CONNECT_TIMEOUT_MS = 12_000
        private const val READ_TIMEOUT_MS = 20_000
        private const val USER_AGENT = "GTAVIDualWallet-Bitcoin/1.1"

        /**
         * Prices are held as integer millionths of a US dollar per BTC.
         */
        private val USD_MICROS = BigDecimal("1000000")
        private val SATOSHIS_PER_BTC = BigDecimal("100000000")

        /**
         * Accepts only even-length hex from 100 to 400000 characters, which is 50 to 200000 bytes.
         * Parsing is left to submitRawTransaction.
         */
        fun isSignedTransaction(value: String?): Boolean =
            value.orEmpty().let { text ->
                text.length in 100..400_000 &&
                    text.length % 2 == 0 &&
                    text.all { character ->
                        character in '0'..'9' || character in 'a'..'f' || character in 'A'..'F'
                    }
            }

        /**
         * Example: 1000 cents at 50000 USD per BTC (50000000000 micros) is 10.00 / 50000 = 0.0002
         * BTC, or 20000 sats. Rounding down by default never buys more than the cents cover.
         */
        fun usdCentsToSats(
            usdCents: Long,
            usdMicrosPerBtc: Long,
            roundingMode: RoundingMode = RoundingMode.DOWN
        ): Long {
            require(usdCents > 0L)
            require(usdMicrosPerBtc > 0L)
            val usd = BigDecimal.valueOf(usdCents, 2)
            val usdPerBtc = BigDecimal.valueOf(usdMicrosPerBtc, 6)
            return usd.divide(usdPerBtc, 12, roundingMode)
                .multiply(SATOSHIS_PER_BTC)
                .setScale(0, roundingMode)
                .longValueExact()
        }

        /**
         * Example: 20000 sats at 50000000000 micros is 0.0002 × 50000 = 10 USD, or 1000 cents.
         * Division by 10^8 always terminates, so no scale is needed.
         */
        fun satsToUsdCents(sats: Long, usdMicrosPerBtc: Long): Long {
            if (sats <= 0L || usdMicrosPerBtc <= 0L) return 0L
            return BigDecimal.valueOf(sats)
                .divide(SATOSHIS_PER_BTC)
                .multiply(BigDecimal.valueOf(usdMicrosPerBtc, 6))
                .movePointRight(2)
                .setScale(0, RoundingMode.DOWN)
                .longValueExact()
        }

        /**
         * Example: 12345 sats gives "0.00012345", and 100000000 gives "1". toPlainString keeps a
         * value like 1E+1 from printing in exponent form.
         */
        fun satsToBtcString(sats: Long, decimals: Int = 8): String =
            BigDecimal.valueOf(sats)
                .divide(SATOSHIS_PER_BTC, decimals, RoundingMode.DOWN)
                .stripTrailingZeros()
                .toPlainString()

        /**
         * Example: "0.001" becomes 100000 sats. Values with more than eight decimals are refused,
         * and a negative scale, as in "1E+2", counts as zero.
         */
        fun btcTextToSats(raw: String): Long {
            val amount = raw.trim().toBigDecimalOrNull()
                ?: error("Enter a valid BTC amount.")
            require(amount.signum() > 0) { "The export amount must be greater than zero." }
            require(amount.scale().coerceAtLeast(0) <= 8) {
                "Bitcoin supports at most 8 decimal places."
            }
            return amount
                .multiply(SATOSHIS_PER_BTC)
                .setScale(0, RoundingMode.UNNECESSARY)
                .longValueExact()
        }

        /**
         * Returns null when the value is absent or not numeric.
         */
        private fun btcToSats(value: Any?): Long? =
            value?.toString()
                ?.toBigDecimalOrNull()
                ?.multiply(SATOSHIS_PER_BTC)
                ?.setScale(0, RoundingMode.UNNECESSARY)
                ?.longValueExact()
    }
}
