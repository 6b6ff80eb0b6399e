// Stand-in for Alchemy's Bitcoin mainnet node (JSON-RPC) and its UTXO and address indexer, part of
// AlchemyStandIn: a ledger of real transactions, decoded and checked with bitcoinj, that funds
// addresses and confirms pending transactions as a new block would when its caller says so.
package standin

import java.math.BigDecimal
import java.nio.ByteBuffer
import org.bitcoinj.base.Address
import org.bitcoinj.base.BitcoinNetwork
import org.bitcoinj.base.Coin
import org.bitcoinj.base.internal.ByteUtils
import org.bitcoinj.core.Transaction
import org.bitcoinj.core.TransactionInput
import org.bitcoinj.core.TransactionOutPoint
import org.bitcoinj.core.TransactionOutput
import org.bitcoinj.params.MainNetParams
import org.bitcoinj.script.Script
import org.json.JSONArray
import org.json.JSONObject

class BitcoinLedger {
    private class Entry(val transaction: Transaction, var confirmations: Int = 0, var blockTime: Long = 0L)

    // In the order they reached the ledger.
    private val entries = linkedMapOf<String, Entry>()
    private var fundings = 0

    /** The fee rate that estimatesmartfee reports. */
    var feeRateSatPerVByte = 10L

    @Synchronized
    fun reset() {
        entries.clear()
        feeRateSatPerVByte = 10L
    }

    /** Pays sats to the address in a new unconfirmed coinbase-style transaction; returns its txid. */
    @Synchronized
    fun fund(address: String, sats: Long): String {
        val transaction = Transaction()
        transaction.addInput(TransactionInput.coinbaseInput(transaction, byteArrayOf(4, 0, 0, 0, (++fundings).toByte())))
        transaction.addOutput(Coin.ofSat(sats), Address.fromString(MainNetParams.get(), address))
        return add(transaction)
    }

    /** Confirms every pending transaction in one new block. */
    @Synchronized
    fun mine() {
        val now = System.currentTimeMillis() / 1000L
        entries.values.forEach { entry ->
            if (entry.confirmations == 0) entry.blockTime = now
            entry.confirmations++
        }
    }

    @Synchronized
    fun rpc(method: String, params: JSONArray): Any? = when (method) {
        "gettxout" -> {
            val output = outputAt(params.getString(0), params.getLong(1))
            val spent = output != null && spender(output, includePending = params.optBoolean(2, true)) != null
            if (output == null || spent) {
                null
            } else {
                JSONObject()
                    .put("value", btc(output.value))
                    .put("confirmations", entries.getValue(output.parentTransaction!!.txId.toString()).confirmations)
                    .put("scriptPubKey", JSONObject().put("address", addressOf(output)))
            }
        }
        "estimatesmartfee" -> JSONObject()
            .put("feerate", BigDecimal.valueOf(feeRateSatPerVByte * 1_000L, 8))
            .put("blocks", params.optInt(0))
        "getrawtransaction" -> {
            val entry = entries[params.getString(0)]
                ?: throw RpcException(-5, "No such mempool or blockchain transaction.")
            val hex = ByteUtils.formatHex(entry.transaction.serialize())
            if (!params.optBoolean(1)) {
                hex
            } else {
                val outputs = JSONArray()
                entry.transaction.outputs.forEach { output ->
                    outputs.put(
                        JSONObject()
                            .put("value", btc(output.value))
                            .put("n", output.index)
                            .put("scriptPubKey", JSONObject().put("address", addressOf(output)))
                    )
                }
                JSONObject().put("txid", params.getString(0)).put("hex", hex).put("vout", outputs)
                    .put("confirmations", entry.confirmations)
            }
        }
        "sendrawtransaction" -> send(params.getString(0))
        else -> throw RpcException(-32601, "Method not found")
    }

    private fun send(hex: String): String {
        val transaction = try {
            Transaction.read(ByteBuffer.wrap(ByteUtils.parseHex(hex)))
        } catch (e: Exception) {
            throw RpcException(-22, "TX decode failed")
        }
        if (entries.containsKey(transaction.txId.toString())) {
            throw RpcException(-27, "Transaction already in block chain")
        }
        var inputTotal = 0L
        transaction.inputs.forEachIndexed { index, input ->
            val spent = outputAt(input.outpoint.hash().toString(), input.outpoint.index())
            if (spent == null || spender(spent, includePending = true) != null) {
                throw RpcException(-25, "bad-txns-inputs-missingorspent")
            }
            try {
                input.scriptSig.correctlySpends(transaction, index, input.witness, spent.value, spent.scriptPubKey, Script.ALL_VERIFY_FLAGS)
            } catch (e: Exception) {
                throw RpcException(-26, "mandatory-script-verify-flag-failed")
            }
            inputTotal += spent.value.toSat()
        }
        if (transaction.outputs.sumOf { it.value.toSat() } > inputTotal) {
            throw RpcException(-26, "bad-txns-in-belowout")
        }
        return add(transaction)
    }

    /** The indexer's unspent outputs of an address: confirmed ones, as a confirmed block left them. */
    @Synchronized
    fun utxos(address: String): JSONArray {
        val result = JSONArray()
        entries.values.filter { it.confirmations > 0 }.forEach { entry ->
            entry.transaction.outputs.forEach { output ->
                val spender = spender(output, includePending = false)
                if (addressOf(output) == address && spender == null) {
                    result.put(
                        JSONObject()
                            .put("txid", entry.transaction.txId.toString())
                            .put("vout", output.index)
                            .put("value", output.value.toSat().toString())
                            .put("confirmations", entry.confirmations)
                    )
                }
            }
        }
        return result
    }

    /** The transactions that touch an address, newest first, with satoshi-string values. */
    @Synchronized
    fun addressHistory(address: String, pageSize: Int): JSONObject {
        val transactions = JSONArray()
        entries.values.reversed().filter { entry ->
            entry.transaction.outputs.any { addressOf(it) == address } ||
                entry.transaction.inputs.any { input -> connected(input)?.let(::addressOf) == address }
        }.take(pageSize).forEach { entry ->
            val inputs = JSONArray()
            entry.transaction.inputs.forEach { input ->
                val spent = connected(input)
                inputs.put(
                    JSONObject()
                        .put("addresses", JSONArray(listOfNotNull(spent?.let(::addressOf))))
                        .put("value", (spent?.value?.toSat() ?: 0L).toString())
                )
            }
            val outputs = JSONArray()
            entry.transaction.outputs.forEach { output ->
                outputs.put(
                    JSONObject()
                        .put("n", output.index)
                        .put("addresses", JSONArray().put(addressOf(output)))
                        .put("value", output.value.toSat().toString())
                )
            }
            transactions.put(
                JSONObject()
                    .put("txid", entry.transaction.txId.toString())
                    .put("vin", inputs)
                    .put("vout", outputs)
                    .put("blockTime", entry.blockTime)
                    .put("confirmations", entry.confirmations)
            )
        }
        return JSONObject().put("address", address).put("transactions", transactions)
    }

    private fun add(transaction: Transaction): String {
        val txid = transaction.txId.toString()
        entries[txid] = Entry(transaction)
        return txid
    }

    private fun outputAt(txid: String, index: Long): TransactionOutput? =
        entries[txid]?.transaction?.outputs?.getOrNull(index.toInt())

    private fun connected(input: TransactionInput): TransactionOutput? =
        if (input.isCoinBase) null else outputAt(input.outpoint.hash().toString(), input.outpoint.index())

    private fun spender(output: TransactionOutput, includePending: Boolean): Transaction? {
        val outPoint = TransactionOutPoint(output)
        return entries.values
            .filter { includePending || it.confirmations > 0 }
            .map { it.transaction }
            .firstOrNull { transaction ->
                transaction.inputs.any { !it.isCoinBase && it.outpoint.hash() == outPoint.hash() && it.outpoint.index() == outPoint.index() }
            }
    }

    private fun addressOf(output: TransactionOutput): String = output.scriptPubKey.getToAddress(BitcoinNetwork.MAINNET).toString()

    private fun btc(value: Coin): BigDecimal = BigDecimal.valueOf(value.toSat(), 8)
}
