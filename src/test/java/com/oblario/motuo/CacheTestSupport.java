/*
 * Shared scaffolding for the cache tests. It runs a local HTTP server whose handlers can stall
 * partway through a body. It records local broadcasts for the actions named at construction, and
 * it idles the Robolectric main looper until a condition holds. Two latches link the test and the
 * server: requested opens once any handler has sent half a body, and release lets stalled handlers
 * send the rest. close must run after each test to stop the server and take the receiver off.
 */
package com.oblario.motuo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helpers: an HTTP server on 127.0.0.1, a local-broadcast recorder and a service runner. */
class CacheTestSupport {
    final HttpServer server;
    final List<Intent> broadcasts = new ArrayList<>();
    final List<String> acceptHeaders = new ArrayList<>();
    final CountDownLatch requested = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    final Application app = RuntimeEnvironment.getApplication();

    CacheTestSupport(String... actions) throws IOException {
        // Port 0 lets the system pick a free port; serve() reads it back to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool, so a handler stalled on release doesn't block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // receiver is a field initializer, which runs before this constructor body, so it is
        // already set here even though it is declared below.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /** The broadcast manager outlives a test, so its receivers are taken off. */
    void close(Service... services) {
        // release opens first, so no handler thread is left blocked on it once the server stops.
        release.countDown();
        server.stop(0);
        for (Service service : services) service.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Serves body at path; with stall, half of it is sent, then the rest once release opens. */
    String serve(String path, String type, int status, byte[] body, boolean stall) {
        server.createContext(path, exchange -> {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().add("Content-Type", type);
            // The full length is announced up front, then sent in two halves; for example, a
            // 5000-byte body goes out as 2500 and 2500 bytes.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                // One latch for all paths, so it opens on the first request that reaches this
                // point.
                requested.countDown();
                if (stall) release.await();
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Deterministic content, so a written file can be compared byte for byte with the served
        // body.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31);
        return data;
    }

    /** Idles the main looper until the condition holds, for at most 10 seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round idles 100 ms of looper time and sleeps 10 ms of real time, so background
        // threads get to run. The 10 s limit is wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    Intent awaitBroadcast(String action) throws InterruptedException {
        // Returns the first recorded broadcast with that action, even if more came later.
        await(() -> find(action) != null);
        return find(action);
    }

    Intent find(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) return intent;
        }
        return null;
    }

    /** Starts the next service of that type that the app asks for, as the system would; others are dropped. */
    <T extends Service> T startNext(Class<T> type) throws InterruptedException {
        // A one-element array lets the lambda hand back the intent it polled. Each poll removes a
        // recorded start, so starts of other services are used up and lost.
        Intent[] next = new Intent[1];
        do {
            await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        } while (!next[0].getComponent().getClassName().equals(type.getName()));
        // A fresh instance is built with the recorded intent and run through onCreate and
        // onStartCommand.
        return Robolectric.buildService(type, next[0]).create().startCommand(0, 1).get();
    }
}
