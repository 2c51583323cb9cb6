/*
 * Stand-in for a minified Google Play services internal (play-services-base: the base of a
 * client that connects to a Google Play services service), not the real code. Written from its
 * handler e5.c1_2, with only the members that handler uses.
 */
package e5;

import android.os.IInterface;

import com.google.android.gms.common.ConnectionResult;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the connection state (1 disconnected, 2 connecting, 3 connecting to the local fallback,
 * 4 connected, 5 suspended), the last failure and the callbacks the handler reports to.
 */
public abstract class c_2 {

    /** Told of the result of a connection attempt. */
    public interface ResultCallbacks {
        void a(ConnectionResult result);
    }

    /** Told, with the cause, that the connection was suspended. */
    public interface SuspendCallbacks {
        void v(int cause);
    }

    /** The number of the current connection attempt; messages carry theirs in arg1. */
    public final AtomicInteger C = new AtomicInteger();

    final ResultCallbacks p;

    private final SuspendCallbacks suspendCallbacks;
    private final Object lock = new Object();
    private int state = 1;
    private IInterface service;
    private ConnectionResult lastFailure;
    private boolean fallbackTried;

    protected c_2(ResultCallbacks resultCallbacks, SuspendCallbacks suspendCallbacks) {
        this.p = resultCallbacks;
        this.suspendCallbacks = suspendCallbacks;
    }

    /** Whether this client may fall back to a local service when the remote one fails. */
    public boolean s() {
        return false;
    }

    /** True while a connection is being made. */
    public boolean d() {
        synchronized (lock) {
            return state == 2 || state == 3;
        }
    }

    public boolean isConnected() {
        synchronized (lock) {
            return state == 4;
        }
    }

    /** Told that the connection failed. */
    protected void K(ConnectionResult result) {
    }

    /** Told that the connection was suspended. */
    protected void L(int cause) {
    }

    static void Y(c_2 client, ConnectionResult result) {
        client.lastFailure = result;
    }

    static ConnectionResult S(c_2 client) {
        return client.lastFailure;
    }

    /** Whether a failed connection may be retried against the local fallback. */
    static boolean g0(c_2 client) {
        return client.s();
    }

    /** Whether the local fallback was already tried. */
    static boolean e0(c_2 client) {
        return client.fallbackTried;
    }

    static SuspendCallbacks T(c_2 client) {
        return client.suspendCallbacks;
    }

    /** Moves to the given state with the given service (null when there is none). */
    static void a0(c_2 client, int state, IInterface service) {
        synchronized (client.lock) {
            client.state = state;
            client.service = service;
            if (state == 3) {
                client.fallbackTried = true;
            }
        }
    }

    /** Moves from expected to state, and tells whether the client was in expected. */
    static boolean f0(c_2 client, int expected, int state, IInterface service) {
        synchronized (client.lock) {
            if (client.state != expected) {
                return false;
            }
            a0(client, state, service);
            return true;
        }
    }
}
