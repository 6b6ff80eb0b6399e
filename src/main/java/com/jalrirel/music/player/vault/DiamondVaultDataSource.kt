/*
 * Serves vault records to the media player as a Media3 DataSource. open finds the record, opens
 * its decrypting stream and skips to the requested position. read hands out bytes while counting
 * down the requested length, and close releases the stream. Listeners hear the start of a
 * transfer, each chunk read and then the end, in that order.
 */
package com.jalrirel.music.player.vault

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Plays one vault record: the last segment of the DataSpec's URI is the record id. Bytes are
 * decrypted as they are read, so nothing plain is written to disk.
 */
class DiamondVaultDataSource(private val store: DiamondVaultStore) : DataSource {
    private val listeners = mutableListOf<TransferListener>()
    private var dataSpec: DataSpec? = null
    private var stream: InputStream? = null
    /**
     * LENGTH_UNSET means read until the stream ends; any other value counts down to zero.
     */
    private var bytesRemaining = C.LENGTH_UNSET

    override fun addTransferListener(transferListener: TransferListener) {
        listeners += transferListener
    }

    override fun open(dataSpec: DataSpec): Long {
        val recordId = dataSpec.uri.lastPathSegment
            ?: throw FileNotFoundException("The media URI names no vault record")
        val record = store.find(recordId) ?: throw FileNotFoundException("Vault record $recordId does not exist")
        val input = store.openStream(record)
        // The vault decrypts from the first byte, so a position is reached by reading past it.
        try {
            input.skipNBytes(dataSpec.position)
        } catch (e: Exception) {
            // The stream is not yet stored where close() would find it, so it is closed here
            // before rethrowing.
            input.close()
            throw e
        }
        stream = input
        this.dataSpec = dataSpec
        bytesRemaining = dataSpec.length
        listeners.forEach { it.onTransferStart(this, dataSpec, false) }
        // Returns the requested length as given, LENGTH_UNSET included; the record's own size is
        // not measured.
        return bytesRemaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
        // Caps the read at what remains: with 100 bytes left and a 4,096-byte buffer, only 100 are
        // asked for.
        val wanted = if (bytesRemaining == C.LENGTH_UNSET) length else minOf(length.toLong(), bytesRemaining).toInt()
        val read = checkNotNull(stream) { "The data source is not open" }.read(buffer, offset, wanted)
        if (read < 0) return C.RESULT_END_OF_INPUT
        if (bytesRemaining != C.LENGTH_UNSET) bytesRemaining -= read
        listeners.forEach { it.onBytesTransferred(this, checkNotNull(dataSpec), false, read) }
        return read
    }

    override fun getUri(): Uri? = dataSpec?.uri

    override fun close() {
        val openSpec = dataSpec
        try {
            stream?.close()
        } finally {
            stream = null
            dataSpec = null
            // Ends the transfer only if open succeeded, and only once, because a second close
            // finds dataSpec already cleared.
            if (openSpec != null) listeners.forEach { it.onTransferEnd(this, openSpec, false) }
        }
    }

    class Factory(private val store: DiamondVaultStore) : DataSource.Factory {
        override fun createDataSource(): DataSource = DiamondVaultDataSource(store)
    }
}
