/*
 * Adapts BouncyCastle JSSE sockets to the SocketAdapter contract, reading and setting ALPN through
 * BCSSLSocket. The companion factory lets a DeferredSocketAdapter pick this adapter per socket: it
 * matches only when the library is available and the socket is a BCSSLSocket, and then it creates
 * a fresh adapter.
 */
package me

import okhttp3.Protocol
import okhttp3.internal.platform.android.DeferredSocketAdapter
import okhttp3.internal.platform.android.SocketAdapter
import okhttp3.internal.platform.BouncyCastlePlatform
import okhttp3.internal.platform.Platform
import org.bouncycastle.jsse.BCSSLSocket
import javax.net.ssl.SSLSocket

class BouncyCastleSocketAdapter : SocketAdapter {

  override fun matchesSocket(sslSocket: SSLSocket): Boolean = sslSocket is BCSSLSocket

  override fun isSupported(): Boolean = BouncyCastlePlatform.isSupported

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
          BouncyCastlePlatform.isSupported && sslSocket is BCSSLSocket

      override fun create(sslSocket: SSLSocket): SocketAdapter = BouncyCastleSocketAdapter()
    }
  }
}
