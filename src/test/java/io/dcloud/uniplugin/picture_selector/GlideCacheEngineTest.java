/*
 * Runs GlideCacheEngine and ImageCacheUtils against a local HTTP server. The server sends
 * /file.jpg with a fixed body and answers every other path with a 404 and no body. The cached file
 * must hold exactly the served bytes, a missing file must give an empty path, and getCacheFileTo3x
 * must give a file with the same bytes. Every cache call runs on a worker thread while the test
 * thread keeps the Robolectric main looper moving.
 */
package io.dcloud.uniplugin.picture_selector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideCacheEngineTest {
    @Test
    public void cachesAServedFileAndGivesEmptyForA404() throws Exception {
        byte[] body = "the served file".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/file.jpg");
            // A length of -1 tells HttpServer that the response has no body, so the 404 ends right
            // after its headers.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Context context = RuntimeEnvironment.getApplication();
        try {
            String path = offMainThread(() -> GlideCacheEngine.createCacheEngine().onCachePath(context, base + "/file.jpg"));
            assertArrayEquals(body, Files.readAllBytes(Paths.get(path)));
            assertEquals("", offMainThread(() -> GlideCacheEngine.createCacheEngine().onCachePath(context, base + "/missing.jpg")));
            assertArrayEquals(body, Files.readAllBytes(offMainThread(() -> ImageCacheUtils.getCacheFileTo3x(context, base + "/file.jpg")).toPath()));
        } finally {
            server.stop(0);
        }
    }

    /** The cache calls block until Glide is done, so they run off the main thread, as a caller would. */
    private static <T> T offMainThread(Callable<T> call) throws Exception {
        // Under Robolectric the main looper only advances when it is idled. The loop therefore
        // idles it in 10 ms steps until the worker's call returns.
        Future<T> result = Executors.newSingleThreadExecutor().submit(call);
        while (!result.isDone()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // get rethrows anything the call threw, wrapped in an ExecutionException, so a failure in
        // the cache fails the test.
        return result.get();
    }
}
