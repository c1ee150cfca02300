package com.garteren.android.map.remote.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garteren.android.asynchttp.AsyncHttpClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONRequestTest
{
    private HttpServer mServer;
    private AsyncHttpClient mClient;
    /**
     * mSlowArrived opens once the /slow handler has the request; mSlowRelease lets the handler
     * answer.
     */
    private final CountDownLatch mSlowArrived = new CountDownLatch(1);
    private final CountDownLatch mSlowRelease = new CountDownLatch(1);

    /** Records the callbacks; result or error is set by the delegate. */
    private static class Recorder implements JSONRequest.JSONRequestDelegate
    {
        final List<Object> calls = new ArrayList<Object>();

        public void processResult(JSONRequest request, Object result) {
            calls.add(result);
        }

        public void processError(JSONRequest request, Exception e) {
            calls.add(e);
        }
    }

    @Before
    public void setUp() throws Exception
    {
        // Port 0 takes a free port; request() reads it back from getAddress().
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so the blocked /slow handler does not stop the server from answering
        // other requests.
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/nojson", ex -> reply(ex, 200, "this is no json"));
        mServer.createContext("/status", ex -> reply(ex, 500, "{\"a\":1}"));
        mServer.createContext("/padded", ex -> reply(ex, 200,
                "qx.io.remote.transport.Script._requestFinished(\"7\", {\"id\":7,\"result\":[1,2]});"));
        mServer.createContext("/slow", ex -> {
            mSlowArrived.countDown();
            try {
                // Waits at most 5 s, so the handler finishes even if the test never counts down.
                mSlowRelease.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            reply(ex, 200, "{\"late\":true}");
        });
        mServer.start();
        // one loading thread, so responses are posted in request order
        mClient = new AsyncHttpClient("test", 1, 0);
    }

    @After
    public void tearDown()
    {
        mClient.shutDown();
        mServer.stop(0);
    }

    private static void reply(HttpExchange ex, int status, String body)
    {
        try {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent, so the client gets a fixed-length body.
            ex.sendResponseHeaders(status, data.length);
            OutputStream out = ex.getResponseBody();
            out.write(data);
            out.close();
        } catch (Exception e) {
            // the client may have aborted
        }
    }

    private JSONRequest request(String path, Recorder recorder) throws Exception
    {
        URI uri = new URI("http://127.0.0.1:" + mServer.getAddress().getPort() + path);
        JSONRequest request = new JSONRequest(uri, mClient);
        request.setDelegate(recorder);
        return request;
    }

    /** Runs the main looper until the recorder got a call; returns the single call. */
    private static Object await(Recorder recorder) throws InterruptedException
    {
        // At most 1000 rounds of idling plus a 10 ms sleep, about 10 s, before the size check
        // fails.
        for (int i = 0; i < 1000 && recorder.calls.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly one call: a missing or a second callback fails here.
        assertEquals(1, recorder.calls.size());
        return recorder.calls.get(0);
    }

    @Test
    public void errorsForNoJsonAndBadStatus() throws Exception
    {
        Recorder noJson = new Recorder();
        request("/nojson", noJson).start();
        assertTrue(await(noJson) instanceof JSONException);

        Recorder status = new Recorder();
        request("/status", status).start();
        Object error = await(status);
        assertTrue(error instanceof Exception);
        // The error message carries the status code.
        assertEquals("HTTP error: 500", ((Exception) error).getMessage());
    }

    @Test
    public void removesScriptPadding() throws Exception
    {
        Recorder recorder = new Recorder();
        JSONRequest request = request("/padded", recorder);
        // The reply wraps the JSON in a function call. With padding removal on, the object
        // argument becomes the result, whose "result" array is [1, 2].
        request.setRemovePaddingFromResponse(true);
        request.start();
        JSONObject result = (JSONObject) await(recorder);
        assertEquals(2, result.getJSONArray("result").getInt(1));
    }

    @Test
    public void noCallbackAfterCancel() throws Exception
    {
        Recorder canceled = new Recorder();
        JSONRequest request = request("/slow", canceled);
        request.start();
        // Cancels only once the server holds the request, so the cancel hits a request in flight.
        assertTrue(mSlowArrived.await(5, TimeUnit.SECONDS));
        request.cancel();
        // The slow reply is sent only after the cancel.
        mSlowRelease.countDown();

        // the next request runs on the same loading thread, so its callback comes last
        Recorder next = new Recorder();
        request("/padded", next).start();
        // With a single loading thread, any callback of the canceled request would have been
        // posted before next's, so once next has its call, canceled must still be empty.
        await(next);
        assertTrue(canceled.calls.isEmpty());
    }
}
