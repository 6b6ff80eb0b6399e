package com.jalrirel.music.player.vault

import java.net.InetAddress
import java.net.Socket

import javax.net.ssl.SSLSocketFactory

/**
 * Checks the address that a direct connection actually reached before TLS starts on it. The
 * connection looks the host up again after DiamondVaultStore's check, and that answer may differ.
 * Unconnected sockets are left to the default, so the connection connects a plain socket first and
 * layers TLS over it here.
 */
internal class PublicPeerSocketFactory(
    private val delegate: SSLSocketFactory,
    private val isNonPublicAddress: (InetAddress) -> Boolean
) : SSLSocketFactory() {
    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(socket: Socket, host: String?, port: Int, autoClose: Boolean): Socket =
        checked(delegate.createSocket(socket, host, port, autoClose))

    override fun createSocket(host: String?, port: Int): Socket =
        checked(delegate.createSocket(host, port))

    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket =
        checked(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress?, port: Int): Socket =
        checked(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
        checked(delegate.createSocket(address, port, localAddress, localPort))

    private fun checked(socket: Socket): Socket {
        val peer = socket.inetAddress
        if (peer == null || isNonPublicAddress(peer)) {
            socket.close()
            throw DiamondVaultTransportException("Private and special-use media hosts are not accepted")
        }
        return socket
    }
}
