/*
 * Adapts Android's own TLS sockets, from API level 29 on, to the SocketAdapter contract through
 * the platform SSLSockets helper. The companion's version check gates both factory, which returns
 * null off Android or below API 29, and the instance's isSupported.
 */
package me

import android.annotation.SuppressLint
import android.net.ssl.SSLSockets
import android.os.Build
import okhttp3.Protocol
import okhttp3.internal.platform.android.SocketAdapter
import okhttp3.internal.platform.Platform
import java.io.IOException
import javax.net.ssl.SSLSocket

@SuppressLint("NewApi")
internal class Api29SocketAdapter : SocketAdapter {

  override fun matchesSocket(sslSocket: SSLSocket): Boolean {
    return SSLSockets.isSupportedSocket(sslSocket)
  }

  override fun isSupported(): Boolean {
    return Companion.isSupported()
  }

  @SuppressLint("NewApi")
  override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
    val protocol = sslSocket.applicationProtocol
    // Null and empty both become null, so callers only need one check for "no application
    // protocol".
    return when {
      protocol == null -> null
      protocol == "" -> null
      else -> protocol
    }
  }

  @SuppressLint("NewApi")
  override fun configureTlsExtensions(
    sslSocket: SSLSocket,
    hostname: String?,
    protocols: List<Protocol>
  ) {
    try {
      SSLSockets.setUseSessionTickets(sslSocket, true)

      // The parameters are read, changed and written back, because editing the returned object
      // alone does not reconfigure the socket.
      val sslParameters = sslSocket.sslParameters
      sslParameters.applicationProtocols = Platform.alpnProtocolNames(protocols).toTypedArray()
      sslSocket.sslParameters = sslParameters
    } catch (iae: IllegalArgumentException) {
      // Wrapping it lets callers handle this through their usual I/O failure path.
      throw IOException("Android internal error", iae)
    }
  }

  companion object {
    fun factory(): SocketAdapter? {
      return if (isSupported()) Api29SocketAdapter() else null
    }

    fun isSupported(): Boolean {
      return Platform.isAndroid && Build.VERSION.SDK_INT >= 29
    }
  }
}
