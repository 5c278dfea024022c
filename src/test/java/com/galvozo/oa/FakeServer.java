package com.galvozo.oa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The office server faked for a test on a free loopback port, which oa.server points at, with
 * the user's token saved as signed in. Each path answers with the status and body set for it;
 * every request is kept as "METHOD path token body".
 */
final class FakeServer implements AutoCloseable {

    final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Object[]> replies = new ConcurrentHashMap<>();
    private final HttpServer http;

    FakeServer(String token) throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        RuntimeEnvironment.getApplication().getSharedPreferences("oa_prefs", Context.MODE_PRIVATE)
                .edit().putString("token", token).commit();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        System.setProperty("oa.server", "http://127.0.0.1:" + http.getAddress().getPort());
    }

    FakeServer reply(String path, int status, String body) {
        replies.put(path, new Object[]{status, body});
        return this;
    }

    long count(String prefix) {
        return requests.stream().filter(r -> r.startsWith(prefix)).count();
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(ex.getRequestMethod() + " " + path + " "
                + ex.getRequestHeaders().getFirst("Authorization") + " " + body);
        Object[] r = replies.getOrDefault(path, new Object[]{404, "{\"message\":\"no route\"}"});
        byte[] out = ((String) r[1]).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders((Integer) r[0], out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    @Override public void close() {
        http.stop(0);
    }

    /** Starts the activity and waits until its list has loaded. */
    static LinearLayout open(Class<? extends Activity> type) throws InterruptedException {
        Activity a = Robolectric.buildActivity(type).setup().get();
        LinearLayout list = a.findViewById(R.id.list_container);
        waitFor(() -> !texts(list).contains("加载中..."));
        return list;
    }

    /** Runs the paused main looper until the condition holds, for ten seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** The texts of every TextView under the view, one a line. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(texts(g.getChildAt(i)));
        }
        return sb.toString();
    }

    /** The first TextView under the view that shows the text, or null. */
    static TextView find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
