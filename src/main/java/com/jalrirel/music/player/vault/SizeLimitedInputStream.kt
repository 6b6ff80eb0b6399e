package com.jalrirel.music.player.vault

import java.io.FilterInputStream
import java.io.InputStream

/**
 * Passes the bytes through and fails once more than maxBytes have been read, so a body without a
 * declared length still cannot outgrow the import limit.
 */
internal class SizeLimitedInputStream(input: InputStream, private val maxBytes: Long) : FilterInputStream(input) {
    private var count = 0L

    override fun read(): Int = super.read().also { if (it >= 0) counted(1) }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        super.read(buffer, offset, length).also { if (it > 0) counted(it.toLong()) }

    override fun skip(n: Long): Long = super.skip(n).also { counted(it) }

    private fun counted(bytes: Long) {
        count += bytes
        if (count > maxBytes) throw DiamondVaultTransportException("Protected media exceeds the vault import limit")
    }
}
