// Stand-in for media3's DataSource, which only Google's repository serves: the calls that a player
// makes on a source of media bytes.
package androidx.media3.datasource

import android.net.Uri
import java.io.IOException

interface DataSource {
    fun addTransferListener(transferListener: TransferListener)

    /** Returns the number of bytes that can be read from the spec's position, or C.LENGTH_UNSET. */
    @Throws(IOException::class)
    fun open(dataSpec: DataSpec): Long

    /** Returns the number of bytes read, or C.RESULT_END_OF_INPUT once the input has ended. */
    @Throws(IOException::class)
    fun read(buffer: ByteArray, offset: Int, length: Int): Int

    fun getUri(): Uri?

    @Throws(IOException::class)
    fun close()

    fun interface Factory {
        fun createDataSource(): DataSource
    }
}
