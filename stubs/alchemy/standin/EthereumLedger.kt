// Stand-in for an Ethereum mainnet JSON-RPC node behind Alchemy, part of AlchemyStandIn: accounts
// with balances and nonces, signed transactions decoded and checked with web3j, and blocks mined
// when its caller says so.
package standin

import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.crypto.Hash
import org.web3j.crypto.SignedRawTransaction
import org.web3j.crypto.TransactionDecoder
import org.web3j.crypto.transaction.type.Transaction1559
import org.web3j.utils.Numeric

/**
 * Keeps balances, accepted dynamic-fee transactions and a block counter under one lock: rpc
 * answers JSON-RPC calls from that state, send moves value and fees at once, and mine marks
 * pending transactions as included.
 */
class EthereumLedger {
    private class Sent(val hash: String, val from: String, val to: String, val value: BigInteger, val gasUsed: BigInteger) {
        var blockNumber: Long? = null
    }

    private val balances = mutableMapOf<String, BigInteger>()
    private val sent = linkedMapOf<String, Sent>()
    private var blockNumber = 1L

    var baseFeePerGas: BigInteger = GWEI * BigInteger.valueOf(20L)
    var priorityFeePerGas: BigInteger = GWEI * BigInteger.TWO

    @Synchronized
    fun reset() {
        balances.clear()
        sent.clear()
        baseFeePerGas = GWEI * BigInteger.valueOf(20L)
        priorityFeePerGas = GWEI * BigInteger.TWO
    }

    @Synchronized
    fun fund(address: String, wei: BigInteger) {
        balances[address.lowercase()] = balanceOf(address) + wei
    }

    @Synchronized
    fun balanceOf(address: String): BigInteger = balances[address.lowercase()] ?: BigInteger.ZERO

    /** Puts every pending transaction into one new block. */
    @Synchronized
    fun mine() {
        blockNumber++
        sent.values.filter { it.blockNumber == null }.forEach { it.blockNumber = blockNumber }
    }

    /**
     * Unlike a mainnet node, eth_estimateGas here counts only intrinsic gas without executing the
     * call, and every receipt reports status 0x1.
     */
    @Synchronized
    fun rpc(method: String, params: JSONArray): Any? = when (method) {
        "eth_getBalance" -> quantity(balanceOf(params.getString(0)))
        "eth_getTransactionCount" -> {
            val from = params.getString(0).lowercase()
            quantity(sent.values.count { it.from == from && (params.optString(1) == "pending" || it.blockNumber != null) })
        }
        "eth_getBlockByNumber" -> JSONObject()
            .put("number", quantity(blockNumber))
            .put("baseFeePerGas", quantity(baseFeePerGas))
        "eth_maxPriorityFeePerGas" -> quantity(priorityFeePerGas)
        "eth_estimateGas" -> quantity(intrinsicGas(params.getJSONObject(0).optString("data", "0x")))
        "eth_sendRawTransaction" -> send(params.getString(0))
        "eth_getTransactionByHash" -> sent[params.getString(0).lowercase()]?.let { transaction ->
            JSONObject()
                .put("hash", transaction.hash)
                .put("from", transaction.from)
                .put("to", transaction.to)
                .put("value", quantity(transaction.value))
                .put("blockNumber", transaction.blockNumber?.let(::quantity) ?: JSONObject.NULL)
        }
        "eth_getTransactionReceipt" -> sent[params.getString(0).lowercase()]?.takeIf { it.blockNumber != null }?.let {
            JSONObject()
                .put("transactionHash", it.hash)
                .put("blockNumber", quantity(it.blockNumber!!))
                .put("gasUsed", quantity(it.gasUsed))
                .put("status", "0x1")
        }
        else -> throw RpcException(-32601, "the method $method does not exist/is not available")
    }

    private fun send(raw: String): String {
        val hash = Hash.sha3(raw).lowercase()
        if (sent.containsKey(hash)) throw RpcException(-32000, "already known")
        val decoded = TransactionDecoder.decode(raw) as? SignedRawTransaction
            ?: throw RpcException(-32000, "transaction is not signed")
        val fees = decoded.transaction as? Transaction1559
            ?: throw RpcException(-32000, "only dynamic-fee transactions are accepted here")
        if (fees.chainId != 1L) throw RpcException(-32000, "invalid chain id for signer")
        val from = decoded.from.lowercase()
        val nonce = sent.values.count { it.from == from }
        if (decoded.nonce != BigInteger.valueOf(nonce.toLong())) {
            throw RpcException(-32000, if (decoded.nonce < BigInteger.valueOf(nonce.toLong())) "nonce too low" else "nonce too high")
        }
        val gasUsed = intrinsicGas(decoded.data)
        if (decoded.gasLimit < gasUsed) throw RpcException(-32000, "intrinsic gas too low")
        if (fees.maxFeePerGas < baseFeePerGas) throw RpcException(-32000, "max fee per gas less than block base fee")
        if (balanceOf(from) < decoded.value + decoded.gasLimit * fees.maxFeePerGas) {
            throw RpcException(-32000, "insufficient funds for gas * price + value")
        }
        val price = fees.maxFeePerGas.min(baseFeePerGas + fees.maxPriorityFeePerGas)
        val to = decoded.to.lowercase()
        // Balances change here, when the transaction is sent, whereas on mainnet they change only
        // once it is included in a block.
        balances[from] = balanceOf(from) - decoded.value - gasUsed * price
        balances[to] = balanceOf(to) + decoded.value
        sent[hash] = Sent(hash, from, to, decoded.value, gasUsed)
        return hash
    }

    /** 21,000 gas for the transfer, plus 16 for each non-zero byte of call data and 4 for each zero. */
    private fun intrinsicGas(data: String?): BigInteger {
        val bytes = Numeric.hexStringToByteArray(data.orEmpty().ifBlank { "0x" })
        return BigInteger.valueOf(21_000L + bytes.sumOf { if (it.toInt() == 0) 4L else 16L })
    }

    private fun quantity(value: Number): String = Numeric.encodeQuantity(BigInteger(value.toString()))

    private companion object {
        val GWEI: BigInteger = BigInteger.TEN.pow(9)
    }
}
