/*
 * Keeps imported media in an encrypted vault behind a validated intake and one lock for all vault
 * I/O. import, ingestHttps, list, openStream, delete and find each take ioLock before touching the
 * vault, and both import paths funnel into importLocked. ingestHttps first walks redirects hop by
 * hop, checking the scheme, the absence of credentials and that every resolved address is public,
 * then streams the body with a byte cap. Instances come only from open, which builds one vault per
 * process from a loaded or newly created key under the app's files directory.
 */
package com.jalrirel.music.player.vault

import android.content.Context

import androidx.media3.datasource.DataSource

import com.hzontal.tella_vault.BaseVault
import com.hzontal.tella_vault.Metadata
import com.hzontal.tella_vault.Vault
import com.hzontal.tella_vault.VaultFile

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI

import javax.net.ssl.HttpsURLConnection

/**
 * Owns Tella's encrypted storage primitive and exposes Diamond-specific guarantees:
 * a validated HTTPS ingestion boundary and single-writer vault I/O.
 */
class DiamondVaultStore private constructor(
    private val vault: Vault
) {
    /**
     * Validation runs at construction, so an ImportRequest that exists already has a non-blank
     * name and MIME type, a non-negative duration and either no digest or exactly 64 hex
     * characters.
     */
    data class ImportRequest(
        val fileName: String,
        val mimeType: String,
        val durationMs: Long = 0L,
        val thumbnail: ByteArray? = null,
        val vaultOnly: Boolean = true,
        val expectedSha256: String? = null
    ) {
        init {
            require(fileName.isNotBlank()) { "fileName must not be blank" }
            require(mimeType.isNotBlank()) { "mimeType must not be blank" }
            require(durationMs >= 0L) { "durationMs must not be negative" }
            expectedSha256?.let {
                require(SHA_256_PATTERN.matches(it)) {
                    "expectedSha256 must contain exactly 64 hexadecimal characters"
                }
            }
        }
    }

    data class HttpsImportRequest(
        val source: URI,
        val media: ImportRequest,
        val connectTimeoutMs: Int = DEFAULT_CONNECT_TIMEOUT_MS,
        val readTimeoutMs: Int = DEFAULT_READ_TIMEOUT_MS,
        val maxBytes: Long = DEFAULT_MAX_IMPORT_BYTES
    ) {
        init {
            // A relative URI has a null scheme, and the nullable equals returns false for it, so
            // it is rejected here as well.
            require(source.scheme.equals("https", ignoreCase = true)) {
                "Only HTTPS media sources are accepted"
            }
            require(source.userInfo == null) {
                "Credentials must not be embedded in the media URL"
            }
            require(connectTimeoutMs > 0) { "connectTimeoutMs must be positive" }
            require(readTimeoutMs > 0) { "readTimeoutMs must be positive" }
            require(maxBytes > 0L) { "maxBytes must be positive" }
        }
    }

    private val ioLock = Any()

    /**
     * The stream is closed by use even when validation or the vault write throws.
     */
    fun import(input: InputStream, request: ImportRequest): DiamondVaultRecord = synchronized(ioLock) {
        input.use { importLocked(it, request) }
    }

    /**
     * Streams only public HTTPS media via a system-validated TLS connection.
     * Redirects are accepted only when every redirected destination remains HTTPS.
     */
    fun ingestHttps(request: HttpsImportRequest): DiamondVaultRecord = synchronized(ioLock) {
        val connection = openHttpsConnection(request)
        try {
            // A server that sends no length reports -1, which passes this check, so then only the
            // SizeLimitedInputStream wrapper given maxBytes sees the size.
            if (connection.contentLengthLong > request.maxBytes) {
                throw DiamondVaultTransportException("Protected media exceeds the vault import limit")
            }
            connection.inputStream.use { stream ->
                importLocked(SizeLimitedInputStream(stream, request.maxBytes), request.media)
            }
        } finally {
            // The connection from openHttpsConnection is left open for the body, so it is released
            // here on success and failure alike.
            connection.disconnect()
        }
    }

    fun list(): List<DiamondVaultRecord> = synchronized(ioLock) {
        vault.list(null).map(::DiamondVaultRecord)
    }

    fun openStream(record: DiamondVaultRecord): InputStream = synchronized(ioLock) {
        // Only opening happens under ioLock; reads on the returned stream run after the lock is
        // released.
        vault.getStream(findVaultFileLocked(record.id)
            ?: throw FileNotFoundException("Vault record ${record.id} no longer exists"))
    }

    /**
     * Returns false when the record no longer exists or the vault did not delete it.
     */
    fun delete(record: DiamondVaultRecord): Boolean = synchronized(ioLock) {
        // Yields false both when no file has this id and when the vault's delete returns false.
        findVaultFileLocked(record.id)?.let(vault::delete) ?: false
    }

    internal fun find(recordId: String): DiamondVaultRecord? = synchronized(ioLock) {
        findVaultFileLocked(recordId)?.let(::DiamondVaultRecord)
    }

    /**
     * The factory receives this store, so playback reads go through the same locked lookups.
     */
    fun media3DataSourceFactory(): DataSource.Factory = DiamondVaultDataSource.Factory(this)

    /**
     * Must run under ioLock; both callers hold it. The builder writes the file before the digest
     * is known, so a mismatch deletes the stored file and then throws.
     */
    private fun importLocked(input: InputStream, request: ImportRequest): DiamondVaultRecord {
        val metadata = Metadata().apply {
            setInternal(request.vaultOnly)
            setDataType(DIAMOND_MEDIA_DATA_TYPE)
            setFileName(request.fileName)
        }

        val builder = vault.builder(request.fileName, input)
            .setMimeType(request.mimeType)
            .setDuration(request.durationMs)
            .setMetadata(metadata)

        request.thumbnail?.let(builder::setThumb)
        val vaultFile = builder.build()
        val expectedSha = request.expectedSha256
        // The comparison ignores case, so an uppercase expected digest matches a lowercase stored
        // hash.
        if (expectedSha != null && !expectedSha.equals(vaultFile.hash, ignoreCase = true)) {
            vault.delete(vaultFile)
            throw DiamondVaultIntegrityException("SHA-256 mismatch while importing ${request.fileName}")
        }
        return DiamondVaultRecord(vaultFile)
    }

    /**
     * Lists the whole vault and scans it linearly, so each lookup costs one full listing.
     */
    private fun findVaultFileLocked(recordId: String): VaultFile? =
        vault.list(null).firstOrNull { it.id == recordId }

    private fun openHttpsConnection(request: HttpsImportRequest): HttpsURLConnection {
        var current = request.source
        // Runs at most six hops: a redirect is followed only while hop is below five, so the sixth
        // response must be a success or it fails on its status.
        repeat(MAX_HTTPS_REDIRECTS + 1) { hop ->
            require(current.scheme.equals("https", ignoreCase = true)) {
                "HTTPS redirect attempted to leave the secure transport"
            }
            // Each hop is checked again because a redirect may point anywhere; these require calls
            // throw IllegalArgumentException rather than the transport exception.
            require(current.userInfo == null) {
                "Credentials must not be embedded in the media URL"
            }
            requirePublicInternetHost(current)

            val url = current.toURL()
            // A direct connection looks the host up once more, so the address that its socket
            // reaches is checked as well before TLS starts; through a proxy it reaches the proxy.
            val proxy = ProxySelector.getDefault()?.select(current)?.firstOrNull() ?: Proxy.NO_PROXY
            val connection = url.openConnection(proxy) as? HttpsURLConnection
                ?: throw DiamondVaultTransportException("Media URL is not an HTTPS connection")
            if (proxy.type() == Proxy.Type.DIRECT) {
                connection.sslSocketFactory = PublicPeerSocketFactory(connection.sslSocketFactory, ::isNonPublicAddress)
            }
            // Automatic redirects are off so every new Location passes through the checks at the
            // top of this loop.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = request.connectTimeoutMs
            connection.readTimeout = request.readTimeoutMs
            connection.useCaches = false
            // Asking for identity encoding keeps the transferred bytes uncompressed, so the byte
            // cap counts the stored payload.
            connection.setRequestProperty("Accept-Encoding", "identity")

            // Reading responseCode is what sends the request.
            val status = connection.responseCode
            if (status in 200..299) return connection
            if (status in HTTPS_REDIRECT_CODES && hop < MAX_HTTPS_REDIRECTS) {
                val location = connection.getHeaderField("Location")
                    ?: run {
                        connection.disconnect()
                        throw DiamondVaultTransportException("HTTPS redirect is missing Location")
                    }
                current = current.resolve(location)
                // The error body is closed before disconnecting, so nothing from the redirect
                // response is left unread.
                connection.errorStream?.close()
                connection.disconnect()
                return@repeat
            }
            connection.errorStream?.close()
            connection.disconnect()
            throw DiamondVaultTransportException("HTTPS media request failed with status $status")
        }
        throw DiamondVaultTransportException("Too many HTTPS redirects")
    }

    private fun requirePublicInternetHost(uri: URI) {
        // A URI without a host, or with a blank one, is refused before any lookup.
        val host = uri.host?.takeIf(String::isNotBlank)
            ?: throw DiamondVaultTransportException("HTTPS media source is missing a host")
        val addresses = try {
            InetAddress.getAllByName(host).toList()
        } catch (e: Throwable) {
            throw DiamondVaultTransportException("HTTPS media host could not be resolved")
        }
        // One non-public address among several rejects the host, and an empty result is rejected
        // too.
        if (addresses.isEmpty() || addresses.any(::isNonPublicAddress)) {
            throw DiamondVaultTransportException("Private and special-use media hosts are not accepted")
        }
    }

    private fun isNonPublicAddress(address: InetAddress): Boolean {
        if (
            address.isAnyLocalAddress ||
            address.isLoopbackAddress ||
            address.isLinkLocalAddress ||
            address.isSiteLocalAddress ||
            address.isMulticastAddress
        ) return true

        // Bytes are signed in Kotlin, so masking with 0xff gives octets 0 to 255; for example -64
        // becomes 192.
        val bytes = address.address.map { it.toInt() and 0xff }
        if (bytes.size == 4) {
            val first = bytes[0]
            val second = bytes[1]
            val third = bytes[2]
            return first == 0 ||
                first == 10 ||
                first == 127 ||
                first >= 224 ||
                first == 100 && second in 64..127 ||
                first == 169 && second == 254 ||
                first == 172 && second in 16..31 ||
                first == 192 && second == 168 ||
                first == 192 && second == 0 && third in setOf(0, 2) ||
                first == 198 && second in setOf(18, 19) ||
                first == 198 && second == 51 && third == 100 ||
                first == 203 && second == 0 && third == 113
        }

        if (bytes.size == 16) {
            val first = bytes[0]
            val second = bytes[1]
            val documentation = first == 0x20 && second == 0x01 &&
                bytes[2] == 0x0d && bytes[3] == 0xb8
            // The mask clears the lowest bit of the first byte, so both 0xfc and 0xfd match.
            return documentation || first and 0xfe == 0xfc
        }
        // Unknown address families are treated as non-public.
        return true
    }

    companion object {
        private const val VAULT_DIRECTORY = "diamond_vault/media"
        private const val DIAMOND_MEDIA_DATA_TYPE = "diamond-vault-media-v1"
        private const val DEFAULT_CONNECT_TIMEOUT_MS = 15_000
        private const val DEFAULT_READ_TIMEOUT_MS = 30_000
        private const val MAX_HTTPS_REDIRECTS = 5
        /**
         * 8 × 1,024 × 1,024 × 1,024 gives 8,589,934,592 bytes.
         */
        private const val DEFAULT_MAX_IMPORT_BYTES = 8L * 1_024L * 1_024L * 1_024L
        private val HTTPS_REDIRECT_CODES = setOf(301, 302, 303, 307, 308)
        private val SHA_256_PATTERN = Regex("^[0-9a-fA-F]{64}$")

        /**
         * Volatile lets the unlocked first read in open see an instance that another thread
         * finished publishing.
         */
        @Volatile
        private var instance: DiamondVaultStore? = null
        private val instanceLock = Any()

        @JvmStatic
        fun open(context: Context): DiamondVaultStore =
            instance ?: synchronized(instanceLock) {
                // Checked again under the lock so two racing callers build only one vault; the
                // application context is kept so no shorter-lived context is retained.
                instance ?: create(context.applicationContext).also { instance = it }
            }

        private fun create(context: Context): DiamondVaultStore {
            // The key comes from DiamondVaultKeyAdapter, which loads it or creates it.
            val mainKey = DiamondVaultKeyAdapter(context).loadOrCreate()
            val config = BaseVault.Config().apply {
                root = File(context.filesDir, VAULT_DIRECTORY)
            }
            return DiamondVaultStore(Vault(context, mainKey, config))
        }
    }
}
