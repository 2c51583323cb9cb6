package com.saptco.android.afct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.garratro.billet.commonlib.data.common.AccountRaw;
import com.garratro.billet.commonlib.data.common.SubscriptionRaw;
import com.garratro.billet.commonlib.data.common.TagRaw;
import com.garratro.billet.commonlib.data.common.TicketRaw;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;

import org.robolectric.shadows.ShadowLooper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.common.BitMatrix;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import stub.server.StubServer;

/** Starts the server stand-in once, on the ports the shipped settings name (Riyadh's and Jeddah's hosts), and waits for app callbacks. */
public final class TestSupport {

    public static final String USER = "966500000001";
    public static final String PASSWORD = "Secret#2024";

    private static StubServer server;

    private TestSupport() {
    }

    /** The running stand-in, started on first use. */
    public static synchronized StubServer server() throws Exception {
        // Another test run on this machine may hold the ports for a moment: wait for it.
        long end = System.currentTimeMillis() + 120_000;
        while (server == null) {
            try {
                server = new StubServer().start(18080, 18081);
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

    /** The stand-in's row of the given list with the given id, or null. */
    public static JsonObject row(StubServer server, String list, String id) {
        for (JsonElement e : server.state.list(list)) {
            if (id.equals(e.getAsJsonObject().get("id").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Buys the given seeded fares on the server for the seeded card 201 from account 101: a payment event each. */
    @SuppressWarnings("unchecked")
    public static void buyFares(String... fareIds) throws InterruptedException {
        NfcTag card = null;
        for (TagRaw raw : (List<TagRaw>) await(RetrofitClient.getInstance()::getTags)[0]) {
            card = "201".equals(raw.id) ? NfcTag.fromRaw(raw) : card;
        }
        Account payer = null;
        for (AccountRaw raw : (List<AccountRaw>) await(RetrofitClient.getInstance()::getAccounts)[0]) {
            payer = "101".equals(raw.id) ? Account.fromRaw(raw) : payer;
        }
        for (SubscriptionRaw raw : (List<SubscriptionRaw>) TestSupport.<List<SubscriptionRaw>>await(cb -> RetrofitClient.getInstance().getSubscriptions(null, null, cb))[0]) {
            if (Arrays.asList(fareIds).contains(raw.id)) {
                Fare fare = Fare.fromRaw(null, raw);
                Account from = payer;
                NfcTag onCard = card;
                assertEquals(null, TestSupport.<TicketRaw>await(cb -> RetrofitClient.getInstance().purchaseFare(from, onCard, fare, cb))[1]);
            }
        }
    }

    /** A camera frame (luminance plane only), white, with the code (if any) drawn at the given place. */
    public static ImageProxy cameraFrame(int width, int height, BitMatrix code, int left, int top) {
        byte[] y = new byte[width * height];
        Arrays.fill(y, (byte) 0xff);
        for (int r = 0; code != null && r < code.getHeight(); r++) {
            for (int c = 0; c < code.getWidth(); c++) {
                if (code.get(c, r)) {
                    y[(r + top) * width + c + left] = 0;
                }
            }
        }
        ByteBuffer buffer = ByteBuffer.wrap(y);
        Object plane = Proxy.newProxyInstance(ImageProxy.class.getClassLoader(), new Class<?>[] { ImageProxy.PlaneProxy.class }, (p, m, a) -> {
            switch (m.getName()) {
                case "getBuffer": return buffer;
                case "getRowStride": return width;
                case "getPixelStride": return 1;
                default: return null;
            }
        });
        ImageInfo info = (ImageInfo) Proxy.newProxyInstance(ImageInfo.class.getClassLoader(), new Class<?>[] { ImageInfo.class }, (p, m, a) ->
                "getRotationDegrees".equals(m.getName()) ? 0 : null);
        ImageProxy.PlaneProxy[] planes = { (ImageProxy.PlaneProxy) plane };
        return (ImageProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(), new Class<?>[] { ImageProxy.class }, (p, m, a) -> {
            switch (m.getName()) {
                case "getPlanes": return planes;
                case "getWidth": return width;
                case "getHeight": return height;
                case "getImageInfo": return info;
                default: return null;
            }
        });
    }
}
