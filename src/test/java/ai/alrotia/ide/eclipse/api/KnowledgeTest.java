/*
 * Knowledge search shaping and the local server probe, each against its real input.
 */
package ai.alrotia.ide.eclipse.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ai.alrotia.ide.eclipse.json.Json;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Covers the knowledge reply wire format and each probe result the server can provoke.
 */
class KnowledgeTest {

    @Test
    void hitsKeepValidEntriesAndSendNullsForMissingFields() {
        // The three elements are a full entry, an entry without an id, and a bare number. Only the
        // first survives toHits.
        List<Object> raw = Json.parseArray("[{\"id\":\"a\",\"content\":\"x\",\"distance\":2},{\"content\":\"no id\"},7]");
        String wire = Json.write(Knowledge.result("r1", Knowledge.toHits(raw), null));
        // Absent fields are written as explicit nulls in a fixed key order. The integer distance
        // 2, parsed as a Long, comes out as 2.0.
        assertEquals("{\"type\":\"knowledge.result\",\"reqId\":\"r1\",\"ok\":true,\"hits\":[{\"id\":\"a\",\"source\":null,"
                + "\"content\":\"x\",\"collectionId\":null,\"documentId\":null,\"distance\":2.0}]}", wire);
        assertEquals("signed-out", Knowledge.reasonFor(401, "x"));
        assertEquals("unavailable", Knowledge.reasonFor(503, "x"));
        // Any status other than 401 and 503 keeps the body's first line, trimmed.
        assertEquals("Bad query", Knowledge.reasonFor(400, "  Bad query\nat line 2"));
        // A value far beyond any sensible count is cut down to 20.
        assertEquals(20, Knowledge.clampTopK(1_000_000_000_000L));
    }

    @Test
    void probeTellsAModelFromNoneAndARefusal() throws Exception {
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // These are one-element arrays so the handler lambda sees the changes made later in the
        // test.
        String[] body = {"{\"data\":[{\"id\":\"m\"}]}"};
        int[] status = {200};
        server.createContext("/v1/models", exchange -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status[0], bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals(LocalServerProbe.Result.OK, LocalServerProbe.probe(base));
            body[0] = "{\"data\":[]}";
            assertEquals(LocalServerProbe.Result.NO_MODELS, LocalServerProbe.probe(base));
            status[0] = 500;
            assertEquals(LocalServerProbe.Result.REFUSED, LocalServerProbe.probe(base));
        } finally {
            server.stop(0);
        }
        // After the server stops nothing listens on the port, which reads as UNREACHABLE. A blank
        // base URL is NOT_CONFIGURED before any request is made.
        assertEquals(LocalServerProbe.Result.UNREACHABLE, LocalServerProbe.probe(base));
        assertEquals(LocalServerProbe.Result.NOT_CONFIGURED, LocalServerProbe.probe(" "));
    }
}
