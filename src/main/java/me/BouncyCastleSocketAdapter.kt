/*
 * Adapts BouncyCastle JSSE sockets to the SocketAdapter contract, reading and setting ALPN through
 * BCSSLSocket. The companion factory lets a DeferredSocketAdapter pick this adapter per socket: it
 * matches only when the library is available and the socket is a BCSSLSocket, and then it creates
 * a fresh adapter.
 */
package me

import ce.Protocol
import le.BouncyCastlePlatformSupport
import le.Platform
import org.bouncycastle.jsse.BCSSLSocket
import javax.net.ssl.SSLSocket

class BouncyCastleSocketAdapter : SocketAdapter {

  override fun matchesSocket(sslSocket: SSLSocket): Boolean = sslSocket is BCSSLSocket

  override fun isSupported(): Boolean = BouncyCastlePlatformSupport.isAvailable

  override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
    // The unchecked cast needs a socket that matchesSocket accepted; any other socket throws
    // ClassCastException.
    val protocol = (sslSocket as BCSSLSocket).applicationProtocol
    return when {
      protocol == null -> null
      protocol == "" -> null
      else -> protocol
    }
  }

  override fun configureTlsExtensions(
    sslSocket: SSLSocket,
    hostname: String?,
    protocols: List<Protocol>
  ) {
    if (matchesSocket(sslSocket)) {
      (sslSocket as BCSSLSocket).run {
        with(parameters) {
          applicationProtocols = Platform.alpnProtocolNames(protocols).toTypedArray()
          // Inside with, this is the parameters object. Assigning it to the socket's parameters
          // writes the new ALPN list back.
          parameters = this
        }
      }
    }
  }

  companion object {
    val factory: DeferredSocketAdapter.Factory = object : DeferredSocketAdapter.Factory {
      override fun matchesSocket(sslSocket: SSLSocket): Boolean =
          BouncyCastlePlatformSupport.isAvailable && sslSocket is BCSSLSocket

      override fun create(sslSocket: SSLSocket): SocketAdapter = BouncyCastleSocketAdapter()
    }
  }
}
