/*
 * The HTTP layer's pure parts: the SSE byte stream as ApiClient.readSse decodes it into chat
 * deltas, the error-message extraction and the dev-mirror routing rule.
 */
package ai.alrotia.ide.eclipse.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/**
 * Keeps the decoding, error-text and routing rules under test on in-memory input, with no network
 * involved.
 */
class ApiClientTest
{
    /** Hands out at most {@code step} bytes per read, so a UTF-8 character splits across reads. */
    private static InputStream trickle(final byte[] bytes, final int step)
    {
        return new ByteArrayInputStream(bytes)
        {
            @Override
            public synchronized int read(final byte[] b, final int off, final int len)
            {
                // Only the bulk read is capped; the Math.min keeps any smaller len the caller asks
                // for, so the bounds stay valid.
                return super.read(b, off, Math.min(step, len));
            }
        };
    }

    @Test
    void readSseJoinsDataLinesSkipsCommentsAndKeepsSplitCharacters()
    {
        // Each part exercises one rule: the ": keep-alive" comment is skipped, the event: field is
        // ignored, the two data lines join with '\n', and every trailing '\r' is dropped. The last
        // event has no closing blank line, so it arrives only because the end of the stream
        // dispatches it.
        final String wire = ": keep-alive\r\ndata: Hello\r\n\r\nevent: delta\r\ndata: two\r\ndata: lines\r\n\r\n"
            + "data: caf\u00e9 \u20ac\r\n\r\ndata: open at the end";
        final List<String> chunks = new ArrayList<>();
        // A fresh AtomicBoolean is false, meaning not cancelled, so every event should be
        // delivered.
        ApiClient.readSse(trickle(wire.getBytes(StandardCharsets.UTF_8), 5), new AtomicBoolean(),
            chunks::add);
        assertEquals(List.of("Hello", "two\nlines", "caf\u00e9 \u20ac", "open at the end"), chunks);
    }

    @Test
    void readSseStopsWithoutDeliveringOnceCancelled()
    {
        final List<String> chunks = new ArrayList<>();
        // The flag starts true, so even this complete event ("data: x" then a blank line) must
        // never reach the consumer.
        ApiClient.readSse(trickle("data: x\n\n".getBytes(StandardCharsets.UTF_8), 3),
            new AtomicBoolean(true), chunks::add);
        assertEquals(List.of(), chunks);
    }

    @Test
    void extractErrorPrefersErrorThenMessageThenStatus()
    {
        // The order is the "error" field, then "message", then "HTTP <status>" for a body that is
        // not JSON. Status 401 with an empty body gives the sign-in hint instead of "HTTP 401".
        assertEquals("no such agent", ApiClient.extractError("{\"error\":\"no such agent\"}", 404));
        assertEquals("quota used", ApiClient.extractError("{\"message\":\"quota used\"}", 429));
        assertEquals("HTTP 502", ApiClient.extractError("<html>Bad gateway</html>", 502));
        assertEquals("Not signed in. Sign in from the AlroTia view or Window > Preferences > AlroTia.",
            ApiClient.extractError("", 401));
    }

    @Test
    void surfacePathMovesOnlyApiKeyClientsToTheDevMirror()
    {
        // With the second argument false and the third true, the leading /api becomes /api/dev/v1.
        // With the second true, the path passes through unchanged.
        assertEquals("/api/dev/v1/workflows/w1/run", ApiClient.surfacePath("/api/workflows/w1/run", false, true));
        assertEquals("/api/workflows/w1/run", ApiClient.surfacePath("/api/workflows/w1/run", true, true));
    }
}
