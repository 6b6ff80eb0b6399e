// Stand-in for media3's TransferListener, which only Google's repository serves: told when a
// DataSource starts, moves bytes and ends.
package androidx.media3.datasource

interface TransferListener {
    fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean)

    fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int)

    fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean)
}
