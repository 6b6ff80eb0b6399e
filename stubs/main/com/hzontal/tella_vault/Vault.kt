// Stand-in for Tella's vault library (com.hzontal.tella_vault), which no registry here serves:
// only the members that DiamondVaultStore calls. Each file is stored under the root folder,
// encrypted with AES-GCM under the main key, beside an encrypted record of its name, type,
// duration, metadata, thumbnail and SHA-256, from which the vault lists its files again after a
// restart.
package com.hzontal.tella_vault

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class Vault(
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val mainKey: SecretKey,
    config: Config
) : BaseVault(config) {
    private val random = SecureRandom()

    init {
        config.root.mkdirs()
    }

    /** This stand-in keeps no folders: every file sits at the root, listed for a null parent. */
    fun list(parent: VaultFile?): List<VaultFile> {
        if (parent != null) return emptyList()
        val records = config.root.listFiles { file -> file.name.endsWith(RECORD_SUFFIX) }.orEmpty()
        return records.sortedBy { it.lastModified() }.map { file ->
            val record = JSONObject(String(decryptStream(file.inputStream()).use { it.readBytes() }, Charsets.UTF_8))
            VaultFile(record.getString("id"), record.getString("hash"))
        }
    }

    fun getStream(file: VaultFile): InputStream {
        val data = dataFile(file.id)
        if (!data.isFile) throw FileNotFoundException("Vault file ${file.id} does not exist")
        return decryptStream(data.inputStream())
    }

    fun delete(file: VaultFile): Boolean {
        val deleted = dataFile(file.id).delete()
        return recordFile(file.id).delete() && deleted
    }

    fun builder(name: String, input: InputStream): Builder = Builder(name, input)

    inner class Builder internal constructor(private val name: String, private val input: InputStream) {
        private val record = JSONObject().put("name", name)

        fun setMimeType(mimeType: String) = apply { record.put("mimeType", mimeType) }

        fun setDuration(durationMs: Long) = apply { record.put("duration", durationMs) }

        fun setMetadata(metadata: Metadata) = apply { record.put("metadata", metadata.json) }

        fun setThumb(thumb: ByteArray) = apply { record.put("thumb", Base64.getEncoder().encodeToString(thumb)) }

        /** Encrypts the input as it is read; a failed write leaves no file behind. */
        fun build(): VaultFile {
            val id = UUID.randomUUID().toString()
            val digest = MessageDigest.getInstance("SHA-256")
            try {
                encryptStream(dataFile(id).outputStream()).use { out ->
                    DigestInputStream(input, digest).copyTo(out)
                }
                val hash = digest.digest().joinToString("") { "%02x".format(it) }
                record.put("id", id).put("hash", hash)
                encryptStream(recordFile(id).outputStream()).use { it.write(record.toString().toByteArray(Charsets.UTF_8)) }
                return VaultFile(id, hash)
            } catch (e: Exception) {
                dataFile(id).delete()
                recordFile(id).delete()
                throw e
            }
        }
    }

    private fun dataFile(id: String) = File(config.root, id + DATA_SUFFIX)

    private fun recordFile(id: String) = File(config.root, id + RECORD_SUFFIX)

    private fun encryptStream(out: OutputStream): OutputStream {
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        out.write(iv)
        val cipher = Cipher.getInstance(CIPHER)
        cipher.init(Cipher.ENCRYPT_MODE, mainKey, GCMParameterSpec(TAG_BITS, iv))
        return CipherOutputStream(out, cipher)
    }

    private fun decryptStream(input: InputStream): InputStream {
        val iv = input.readNBytes(IV_BYTES)
        val cipher = Cipher.getInstance(CIPHER)
        cipher.init(Cipher.DECRYPT_MODE, mainKey, GCMParameterSpec(TAG_BITS, iv))
        return CipherInputStream(input, cipher)
    }

    private companion object {
        const val DATA_SUFFIX = ".data"
        const val RECORD_SUFFIX = ".record"
        const val CIPHER = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}
