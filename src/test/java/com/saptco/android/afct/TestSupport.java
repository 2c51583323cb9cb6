package com.saptco.android.afct;

import static org.junit.Assert.assertTrue;

import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import stub.server.StubServer;

/** Starts the server stand-in once, on the port the shipped settings name, and waits for app callbacks. */
public final class TestSupport {

    public static final String USER = "966500000001";
    public static final String PASSWORD = "Secret#2024";

    private static StubServer server;

    private TestSupport() {
    }

    /** The running stand-in, started on first use. */
    public static synchronized StubServer server() throws Exception {
        // Another test run on this machine may hold the port for a moment: wait for it.
        long end = System.currentTimeMillis() + 120_000;
        while (server == null) {
            try {
                server = new StubServer().start(18080);
            } catch (java.net.BindException busy) {
                if (System.currentTimeMillis() > end) {
                    throw busy;
                }
                Thread.sleep(200);
            }
        }
        return server;
    }

    /** A stand-in with its seeded state only, for tests that change the server's state. */
    public static synchronized StubServer freshServer() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
        return server();
    }

    /** Runs the main looper, letting its clock go on for the screens' delayed posts, until the condition holds (or fails after 20 seconds). */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The result (or error) an ApiCallback received, running the main looper until it arrives. */
    public static <T> Object[] await(Consumer<RetrofitClient.ApiCallback<T>> call) throws InterruptedException {
        AtomicReference<Object[]> outcome = new AtomicReference<>();
        call.accept((result, error) -> outcome.set(new Object[] { result, error }));
        long end = System.currentTimeMillis() + 20_000;
        while (outcome.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("no answer from the server stand-in", outcome.get() != null);
        return outcome.get();
    }

    public static AuthException error(Object[] outcome) {
        return (AuthException) outcome[1];
    }
}
