// Stand-in for Alchemy's services (price API, Bitcoin node and indexer, Ethereum node) and for any
// HTTPS media host, for tests and runs on a machine that reaches none of them. One HTTPS server
// on loopback answers every host by its Host header; a CONNECT proxy on the loopback port that
// https.proxyPort names tunnels into it, so the clients' URLs stay as written. The JVM trusts its
// certificate through javax.net.ssl.trustStore (standin.p12 beside this file). It never connects
// anywhere but to itself. Its state (API keys, prices, ledgers, media) is set by the caller.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.time.Instant
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object AlchemyStandIn {
    /** API keys that the services accept; any other key is refused as Alchemy refuses it. */
    val apiKeys: MutableSet<String> = mutableSetOf()

    /** USD prices by symbol, as decimal strings. */
    val prices: MutableMap<String, String> = mutableMapOf()

    val bitcoin = BitcoinLedger()
    val ethereum = EthereumLedger()

    /** What each media URL ("host/path") answers. */
    val media: MutableMap<String, MediaResponse> = mutableMapOf()

    sealed class MediaResponse {
        /** declareLength false sends the body chunked, with no Content-Length. */
        class Body(val bytes: ByteArray, val declareLength: Boolean = true) : MediaResponse()

        class Redirect(val location: String) : MediaResponse()
    }

    private const val BITCOIN_HOST = "bitcoin-mainnet.g.alchemy.com"
    private const val ETHEREUM_HOST = "eth-mainnet.g.alchemy.com"
    private const val PRICE_HOST = "api.g.alchemy.com"

    private var server: HttpsServer? = null

    /** Starts the server and the proxy once; later calls only clear the state. */
    @Synchronized
    fun start() {
        apiKeys.clear()
        prices.clear()
        media.clear()
        bitcoin.reset()
        ethereum.reset()
        if (server != null) return
        val loopback = InetAddress.getByName("127.0.0.1")
        val https = HttpsServer.create(InetSocketAddress(loopback, 0), 0)
        https.httpsConfigurator = HttpsConfigurator(sslContext())
        https.createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (e: Exception) {
                respond(exchange, 500, JSONObject().put("error", JSONObject().put("message", e.toString())))
            } finally {
                exchange.close()
            }
        }
        https.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        https.start()
        server = https
        val proxyPort = System.getProperty("https.proxyPort")?.toIntOrNull()
            ?: error("https.proxyPort names no port for the stand-in's proxy")
        val proxy = ServerSocket(proxyPort, 50, loopback)
        Thread {
            while (true) {
                val client = proxy.accept()
                Thread { tunnel(client, https.address.port) }.apply { isDaemon = true }.start()
            }
        }.apply { isDaemon = true }.start()
    }

    private fun sslContext(): SSLContext {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, password)
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    /** Answers CONNECT only, and only into this stand-in's own HTTPS server. */
    private fun tunnel(client: Socket, httpsPort: Int) {
        client.use {
            val input = client.getInputStream()
            val head = StringBuilder()
            while (!head.endsWith("\r\n\r\n")) {
                val byte = input.read()
                if (byte < 0) return
                head.append(byte.toChar())
            }
            val out = client.getOutputStream()
            if (!head.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".toByteArray())
                return
            }
            Socket(InetAddress.getByName("127.0.0.1"), httpsPort).use { upstream ->
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                out.flush()
                val back = Thread { pipe(upstream.getInputStream(), out) }.apply { isDaemon = true }
                back.start()
                pipe(input, upstream.getOutputStream())
                back.join()
            }
        }
    }

    private fun pipe(from: InputStream, to: OutputStream) {
        try {
            from.copyTo(to)
            to.flush()
        } catch (_: Exception) {
            // Either side closing ends the tunnel.
        }
    }

    private fun route(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.rawPath
        val segments = path.split('/').filter { it.isNotEmpty() }
        when (host) {
            PRICE_HOST -> {
                // /prices/v1/{apiKey}/tokens/by-symbol?symbols=BTC
                if (!authorized(exchange, segments.getOrNull(2))) return
                val symbols = exchange.requestURI.query.orEmpty().substringAfter("symbols=").split(',')
                val data = JSONArray()
                symbols.filter { it.isNotBlank() }.forEach { symbol ->
                    val price = prices[symbol]
                    val entry = JSONObject().put("symbol", symbol)
                    if (price == null) {
                        entry.put("prices", JSONArray()).put("error", "Token not found")
                    } else {
                        entry.put(
                            "prices",
                            JSONArray().put(
                                JSONObject()
                                    .put("currency", "usd")
                                    .put("value", price)
                                    .put("lastUpdatedAt", Instant.now().toString())
                            )
                        )
                    }
                    data.put(entry)
                }
                respond(exchange, 200, JSONObject().put("data", data))
            }
            BITCOIN_HOST, ETHEREUM_HOST -> {
                // /v2/{apiKey} for JSON-RPC, /v2/{apiKey}/api/v2/... for the indexer
                if (!authorized(exchange, segments.getOrNull(1))) return
                if (exchange.requestMethod == "POST") {
                    val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                    val response = JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"))
                    try {
                        val ledger: (String, JSONArray) -> Any? =
                            if (host == BITCOIN_HOST) bitcoin::rpc else ethereum::rpc
                        response.put("result", ledger(request.getString("method"), request.getJSONArray("params")) ?: JSONObject.NULL)
                    } catch (e: RpcException) {
                        response.put("error", JSONObject().put("code", e.code).put("message", e.message))
                    }
                    respond(exchange, 200, response)
                } else if (host == BITCOIN_HOST && segments.size == 6 && segments[2] == "api") {
                    val query = exchange.requestURI.query.orEmpty()
                    val body = when (segments[4]) {
                        "utxo" -> bitcoin.utxos(segments[5])
                        else -> bitcoin.addressHistory(
                            segments[5],
                            Regex("pageSize=(\\d+)").find(query)?.groupValues?.get(1)?.toInt() ?: 1000
                        )
                    }
                    respond(exchange, 200, body)
                } else {
                    respond(exchange, 404, JSONObject().put("error", JSONObject().put("message", "Not found")))
                }
            }
            else -> serveMedia(exchange, "$host$path")
        }
    }

    private fun authorized(exchange: HttpExchange, apiKey: String?): Boolean {
        if (apiKey != null && apiKey in apiKeys) return true
        respond(exchange, 401, JSONObject().put("error", JSONObject().put("message", "Must be authenticated!")))
        return false
    }

    private fun serveMedia(exchange: HttpExchange, url: String) {
        when (val answer = media[url]) {
            is MediaResponse.Body -> {
                exchange.sendResponseHeaders(200, if (answer.declareLength) answer.bytes.size.toLong() else 0L)
                exchange.responseBody.use { it.write(answer.bytes) }
            }
            is MediaResponse.Redirect -> {
                exchange.responseHeaders.add("Location", answer.location)
                exchange.sendResponseHeaders(302, -1)
            }
            null -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun respond(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** A JSON-RPC error, sent with HTTP 200 as nodes send it. */
class RpcException(val code: Int, message: String) : Exception(message)
