/*
 * Integration tests that start the service in-process through Application.main, wait for it to
 * answer, then check usage lookup, regional receipts and payment settlement over HTTP on
 * localhost. Every request goes through call, and receipt and settle only fix the path and body.
 * One service instance is started for the whole class and shared by all tests. Each test therefore
 * uses its own payment ids (1, 2, 3 and 1000 to 1199), because a repeated id is answered as a
 * duplicate.
 */
package org.example.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the service as Application.main does and calls each endpoint over HTTP on localhost.
 */
public class UsageInfoServiceTest {

    @BeforeClass
    public static void start() throws Exception {
        Application.main(new String[0]);
        // Polls the ready endpoint up to 100 times, 100 ms apart, so about ten seconds. Only
        // ConnectException is retried, so any other error fails setup at once. If every attempt
        // fails, the loop simply ends and the tests fail later.
        for (int i = 0; i < 100; i++) {
            try {
                call("GET", "/test/usageinfo/ready", null);
                return;
            } catch (java.net.ConnectException e) {
                Thread.sleep(100);
            }
        }
    }

    static JsonObject call(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:9090" + path).openConnection();
        connection.setRequestMethod(method);
        // A null body sends no payload. setDoOutput must be set before getOutputStream opens the
        // request body.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws on an error status, so a non-success response fails the test. The
        // reply must be a JSON object or getAsJsonObject throws.
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    static JsonObject receipt(String region) throws Exception {
        // Usage is fixed at 100, so the value is 100 times the rate. For example, rate 1.5 gives
        // 150, and the US value of 20 implies a rate of 0.2.
        return call("POST", "/test/usagedata/" + region, "{\"usage\": 100}");
    }

    static JsonObject settle(String body) throws Exception {
        return call("POST", "/test/settlepayment", body);
    }

    @Test
    public void usageIsDrawnOnceAndKeptForItsId() throws Exception {
        // The first lookup for id 7 must fall in 0 up to but not including 1001. The second lookup
        // must match it exactly, with a delta of 0.
        double usage = call("GET", "/test/usageinfo/7", null).get("usage").getAsDouble();
        assertTrue(usage >= 0 && usage < 1001);
        assertEquals(usage, call("GET", "/test/usageinfo/7", null).get("usage").getAsDouble(), 0);
    }

    @Test
    public void receiptMultipliesUsageByRegionRate() throws Exception {
        JsonObject receipt = receipt("srilanka");
        assertEquals("lkr", receipt.get("currency").getAsString());
        assertEquals(1.5, receipt.get("rate").getAsDouble(), 1e-6);
        assertEquals(150, receipt.get("value").getAsDouble(), 1e-6);
    }

    @Test
    public void regionIgnoresCaseAndAnUnknownRegionIsFree() throws Exception {
        JsonObject us = receipt("US");
        assertEquals("usd", us.get("currency").getAsString());
        assertEquals(20, us.get("value").getAsDouble(), 1e-4);
        // A region with no rate gives an empty currency and a value of zero.
        JsonObject unknown = receipt("mars");
        assertEquals("", unknown.get("currency").getAsString());
        assertEquals(0, unknown.get("value").getAsDouble(), 0);
    }

    @Test
    public void newPaymentIsSettledWithAReference() throws Exception {
        JsonObject payment = settle("{\"id\": 1, \"rate\": 0.2, \"currency\": \"usd\", \"usage\": 100, \"value\": 20}");
        assertEquals("success", payment.get("status").getAsString());
        assertEquals(20, payment.get("value").getAsDouble(), 1e-6);
        assertTrue(payment.get("referenceNumber").getAsInt() >= 0);
    }

    @Test
    public void repeatedPaymentIdGetsItsFirstReference() throws Exception {
        JsonObject first = settle("{\"id\": 2, \"currency\": \"lkr\"}");
        JsonObject repeat = settle("{\"id\": 2, \"currency\": \"lkr\"}");
        assertEquals("duplicate request", repeat.get("status").getAsString());
        assertEquals(first.get("referenceNumber"), repeat.get("referenceNumber"));
    }

    @Test
    public void concurrentRequestsForOneNewIdSettleItOnce() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(8);
        // Each of the 200 ids gets 8 settle requests at once, and exactly one must report success.
        // All replies for one id are awaited before the next id starts.
        for (int id = 1000; id < 1200; id++) {
            String body = "{\"id\": " + id + "}";
            List<Future<JsonObject>> replies = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                replies.add(pool.submit(() -> settle(body)));
            }
            int successes = 0;
            for (Future<JsonObject> reply : replies) {
                // Future.get rethrows any failure from the request, which fails the test.
                successes += reply.get().get("status").getAsString().equals("success") ? 1 : 0;
            }
            assertEquals(1, successes);
        }
        pool.shutdown();
    }

    @Test
    public void missingCurrencyIsSentAsTheStringNull() throws Exception {
        // A body without a currency gets back the literal string null, not a JSON null.
        assertEquals("null", settle("{\"id\": 3}").get("currency").getAsString());
    }
}
