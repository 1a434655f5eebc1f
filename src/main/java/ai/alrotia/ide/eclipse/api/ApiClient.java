/*
 * Wraps one shared HttpClient for the AlroTia HTTP API. Requests go through send, which builds
 * them with the current API base and bearer token and retries once after a successful token
 * refresh on a 401; okBody then turns non-2xx answers into ApiException carrying the server's
 * message. TokenStore's credential state is read on every call and picks the route: surfacePath
 * moves agent and workflow calls to the dev mirror for API-key-only clients, streamChat chooses
 * between one JSON reply and an SSE stream, and runCode and searchKnowledge refuse unless signed
 * in. The SSE path decodes bytes into lines for SseEventReader while a watcher thread closes the
 * stream on cancel.
 */
package ai.alrotia.ide.eclipse.api;

import ai.alrotia.ide.eclipse.auth.TokenStore;
import ai.alrotia.ide.eclipse.json.Json;
import ai.alrotia.ide.eclipse.settings.AlrotiaSettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Thin {@code java.net.http.HttpClient} wrapper for AlroTia's {@code /api}
 * surface.
 *
 * <ul>
 *   <li>Signed-in users hit the canonical {@code /api} surface.
 *   <li>API-key-only users are routed to the {@code /api/dev/v1} mirror for the
 *       agent, workflow and chat calls.
 *   <li>Sandbox code runs and knowledge search need a full sign-in and fail fast
 *       otherwise.
 * </ul>
 *
 * <p>All methods are blocking and should be called off the SWT UI thread.
 * {@link #streamChat} reads an SSE body and delivers chunks on the calling thread.
 */
public final class ApiClient
{
    /** Outcome of {@link #streamChat}: the session id of the turn. */
    public record ChatResult(String sessionId) { }

    /**
     * Created eagerly once, so every caller shares the same HttpClient.
     */
    private static final ApiClient INSTANCE = new ApiClient();

    public static ApiClient get()
    {
        return INSTANCE;
    }

    private final HttpClient http;

    private ApiClient()
    {
        // The 10-second limit covers only connecting; each request sets its own overall timeout in
        // builder or attemptStream. NORMAL follows redirects except from HTTPS to HTTP.
        this.http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    }

    /** The API origin, read per request. */
    private static String apiBase() { return AlrotiaSettings.apiBase(); }

    /**
     * Maps a canonical {@code /api/...} path to the {@code /api/dev/v1/...} mirror
     * for API-key-only clients, or leaves it unchanged otherwise.
     */
    static String surfacePath(final String path, final boolean signedIn, final boolean hasApiKey)
    {
        // Only the first "/api/" is rewritten, e.g. "/api/workflows/w1/run" becomes
        // "/api/dev/v1/workflows/w1/run" when signedIn is false and hasApiKey is true; a signed-in
        // user keeps the canonical path even with a key stored.
        return (!signedIn && hasApiKey) ? path.replaceFirst("/api/", "/api/dev/v1/") : path;
    }

    /** Applies the surface rule to the live credential state for a canonical path. */
    private String surfacePath(final String path)
    {
        final var tokens = TokenStore.get();
        // Credentials are read on every call, so signing in or out changes routing from the next
        // request on.
        return surfacePath(path, tokens.isSignedIn(), tokens.apiKey() != null);
    }

    private HttpRequest.Builder builder(final String path, final String token)
    {
        // apiBase() is re-read per request and joined to path by plain concatenation; the
        // 120-second timeout applies to every non-streamed call.
        final var b = HttpRequest.newBuilder(URI.create(apiBase() + path))
            .timeout(Duration.ofSeconds(120));
        // A null token sends the request with no Authorization header at all.
        if (token != null)
        {
            b.header("Authorization", "Bearer " + token);
        }
        return b;
    }

    /**
     * Sends one request; on a 401, tries one token refresh
     * ({@link TokenStore#refreshBlocking}) and, if that yields a token, retries a
     * single time. The last response is returned as-is whether it succeeded or not.
     */
    private HttpResponse<String> send(final String path, final String method, final String body)
    {
        final var tokens = TokenStore.get();
        var response = attempt(path, method, body, tokens.bearerToken());
        // Only a 401 triggers a refresh; every other status, including 403, is returned at once.
        if (response.statusCode() == 401)
        {
            final var refreshed = tokens.refreshBlocking();
            // A null from refreshBlocking means no new token, so the original 401 response is
            // returned and okBody later reports it.
            if (refreshed != null)
            {
                response = attempt(path, method, body, refreshed);
            }
        }
        return response;
    }

    private HttpResponse<String> attempt(final String path, final String method, final String body,
        final String token)
    {
        final var b = builder(path, token);
        if (body != null)
        {
            // Content-Type is only set when there is a body; GET calls pass null and go out with
            // noBody().
            b.header("Content-Type", "application/json");
            b.method(method, HttpRequest.BodyPublishers.ofString(body));
        }
        else
        {
            b.method(method, HttpRequest.BodyPublishers.noBody());
        }
        try
        {
            return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
        }
        catch (final IOException e)
        {
            // Network failures become ApiException with status 0, which here stands for no HTTP
            // response at all.
            throw new ApiException(0, "Could not reach " + apiBase() + " (" + e.getMessage() + ")");
        }
        catch (final InterruptedException e)
        {
            // Restores the interrupt flag that catching InterruptedException cleared, so the
            // calling thread still sees it.
            Thread.currentThread().interrupt();
            throw new ApiException(0, "The request was interrupted.");
        }
    }

    /** Returns the body for a 2xx, else throws an {@link ApiException} with the API's message. */
    private String okBody(final HttpResponse<String> response)
    {
        // Any status outside 200-299 throws; e.g. a 404 with body {"error":"no such agent"} throws
        // ApiException(404, "no such agent").
        if (response.statusCode() < 200 || response.statusCode() > 299)
        {
            throw new ApiException(response.statusCode(),
                extractError(response.body(), response.statusCode()));
        }
        return response.body();
    }

    /** Pulls {@code error} then {@code message} from a JSON error body, with a status fallback. */
    static String extractError(final String body, final int status)
    {
        if (body != null && !body.isBlank())
        {
            final var o = Json.parseObjectOrEmpty(body);
            String message = Json.str(o, "error");
            // message is only tried when error is absent; an error field that is present but blank
            // skips it and falls through to the status fallback.
            if (message == null)
            {
                message = Json.str(o, "message");
            }
            if (message != null && !message.isBlank())
            {
                return message;
            }
        }
        // A 401 with no usable message gets a sign-in hint; any other status becomes text such as
        // "HTTP 502".
        if (status == 401)
        {
            return "Not signed in. Sign in from the AlroTia view or Window > Preferences > AlroTia.";
        }
        return "HTTP " + status;
    }

    // ---------------------------------------------------------------------
    // Agents & workflows
    // ---------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public List<Models.AgentSummary> listAgents()
    {
        final var result = new ArrayList<Models.AgentSummary>();
        for (final Object item : Json.parseArray(okBody(send(surfacePath("/api/agents"), "GET",
                null))))
        {
            // Array items that are not JSON objects are skipped instead of failing the whole list.
            if (item instanceof Map)
            {
                result.add(Models.AgentSummary.from((Map<String, Object>) item));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public List<Models.WorkflowSummary> listWorkflows()
    {
        final var result = new ArrayList<Models.WorkflowSummary>();
        // Same shape as listAgents: the path goes through the surface rule and non-object entries
        // are dropped.
        for (final Object item : Json.parseArray(okBody(send(surfacePath("/api/workflows"), "GET",
                null))))
        {
            if (item instanceof Map)
            {
                result.add(Models.WorkflowSummary.from((Map<String, Object>) item));
            }
        }
        return result;
    }

    /** {@code POST /api/workflows/:id/run} with {@code {"input": ...}} - returns the handle. */
    public Models.WorkflowRun runWorkflow(final String workflowId, final String input)
    {
        final Map<String, Object> body = Json.object();
        body.put("input", input);
        // The body is {"input": input}; the path goes through surfacePath, so API-key-only clients
        // reach the dev mirror.
        final var resp = okBody(send(surfacePath("/api/workflows/" + workflowId + "/run"), "POST",
            Json.write(body)));
        return Models.WorkflowRun.from(Json.parseObject(resp));
    }

    /** {@code GET /api/workflows/:id/runs/:runId} - the run record. */
    public Models.WorkflowRun getWorkflowRun(final String workflowId, final String runId)
    {
        // Both ids are appended to the path as given, then the surface rule applies as for the
        // other workflow calls.
        final var resp = okBody(send(
            surfacePath("/api/workflows/" + workflowId + "/runs/" + runId), "GET", null));
        return Models.WorkflowRun.from(Json.parseObject(resp));
    }

    // ---------------------------------------------------------------------
    // Chat (SSE) & code execution
    // ---------------------------------------------------------------------

    /**
     * Runs an agent turn. API-key-only clients get a single non-streamed reply from
     * the dev mirror; signed-in clients stream the turn over Server-Sent Events,
     * delivering chunks to {@code onChunk} on the calling thread. Returns the session
     * id once the turn ends.
     *
     * <p>Setting {@code cancelled} stops the stream. On a 401, one
     * {@link TokenStore#refreshBlocking} attempt is made and the stream is retried
     * once if it yields a token.
     */
    public ChatResult streamChat(final String agentId, final String message, final String sessionId,
        final AtomicBoolean cancelled, final Consumer<String> onChunk)
    {
        final var tokens = TokenStore.get();
        // The single-reply branch applies only when not signed in and a key is stored; every other
        // state, including no credentials, takes the streaming path.
        if (!tokens.isSignedIn() && tokens.apiKey() != null)
        {
            final Map<String, Object> body = Json.object();
            body.put("message", message);
            if (sessionId != null && !sessionId.isBlank())
            {
                body.put("sessionId", sessionId);
            }
            // The dev mirror path is written out directly rather than through surfacePath, and
            // send still applies the one-refresh rule on a 401.
            final Map<String, Object> reply = Json.parseObject(okBody(send(
                "/api/dev/v1/agents/" + agentId + "/chat", "POST", Json.write(body))));
            // cancelled is checked only after the blocking call returns, so a cancel during it
            // drops the reply text but the session id is still returned.
            if (!cancelled.get())
            {
                onChunk.accept(Json.str(reply, "reply", ""));
            }
            final var returned = Json.str(reply, "sessionId");
            // Falls back to the caller's sessionId when the reply carries none, so a continuing
            // session keeps its id.
            return new ChatResult(returned != null ? returned : sessionId);
        }

        final Map<String, Object> payload = Json.object();
        // A null or blank sessionId is left out of the payload entirely.
        if (sessionId != null && !sessionId.isBlank())
        {
            payload.put("sessionId", sessionId);
        }
        payload.put("message", message);
        final String json = Json.write(payload);

        var response = attemptStream(agentId, json, tokens.bearerToken());
        if (response.statusCode() == 401)
        {
            final var refreshed = tokens.refreshBlocking();
            if (refreshed != null)
            {
                // The first response's body stream is closed before the retry, since it is never
                // read.
                closeQuietly(response.body());
                response = attemptStream(agentId, json, refreshed);
            }
        }
        if (response.statusCode() < 200 || response.statusCode() > 299)
        {
            // A failing stream is read fully so extractError sees the JSON error body; drain also
            // closes it.
            final var body = drain(response.body());
            throw new ApiException(response.statusCode(),
                extractError(body, response.statusCode()));
        }

        // The X-Session-Id header wins over the sessionId passed in; without it the given id,
        // possibly null, is returned.
        final var resolvedSession = response.headers().firstValue("X-Session-Id")
            .orElse(sessionId);
        final var stream = response.body();
        // A watcher closes the stream once cancelled flips, so a cancel
        // interrupts the blocking read instead of waiting for the next chunk.
        final var watcher = new Thread(() -> {
            try
            {
                while (!cancelled.get())
                {
                    // Polls every 200 ms, so a cancel takes effect within about that long; closing
                    // the stream makes the blocked read in readSse throw an IOException, which
                    // readSse treats as a normal end when cancelled is set.
                    Thread.sleep(200);
                }
                closeQuietly(stream);
            }
            catch (final InterruptedException ignored)
            {
                // the read finished on its own
            }
        }, "alrotia-sse-cancel");
        // Daemon, so a watcher still polling cannot keep the JVM alive.
        watcher.setDaemon(true);
        watcher.start();
        try
        {
            readSse(stream, cancelled, onChunk);
        }
        finally
        {
            // Interrupting ends the sleep loop once readSse returns by completion, cancel or
            // exception, so the watcher does not outlive its stream.
            watcher.interrupt();
        }
        return new ChatResult(resolvedSession);
    }

    private HttpResponse<InputStream> attemptStream(final String agentId, final String json,
        final String token)
    {
        final HttpRequest req = builder("/api/agents/" + agentId + "/chat", token)
            .header("Content-Type", "application/json")
            .header("Accept", "text/event-stream")
            // Cap the whole streamed turn at 10 minutes rather than the default 120s.
            .timeout(Duration.ofMinutes(10))
            .POST(HttpRequest.BodyPublishers.ofString(json))
            .build();
        try
        {
            // With ofInputStream, send returns once headers arrive; the body is read later by
            // readSse or drain.
            return http.send(req, HttpResponse.BodyHandlers.ofInputStream());
        }
        catch (final IOException e)
        {
            throw new ApiException(0, "Could not reach " + apiBase() + " (" + e.getMessage() + ")");
        }
        catch (final InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new ApiException(0, "The request was interrupted.");
        }
    }

    /**
     * Reads an SSE byte stream line by line into an {@link SseEventReader}.
     *
     * <p>Decodes incrementally with a persistent {@link CharsetDecoder}, so a
     * multi-byte character split across reads survives. Reading stops as soon as
     * {@code cancelled} is set, without flushing what is still buffered.
     */
    static void readSse(final InputStream body, final AtomicBoolean cancelled,
        final Consumer<String> onChunk)
    {
        final var events = new SseEventReader(onChunk);
        final var decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
        final var in = new byte[8192];
        // Eight bytes larger than the read buffer, so the leftover bytes of an incomplete UTF-8
        // sequence (at most three) plus a full 8192-byte read always fit.
        final ByteBuffer pending = ByteBuffer.allocate(in.length + 8);
        final var line = new StringBuilder();
        try (var stream = body)
        {
            while (true)
            {
                // Checked before every read; a cancel returns without flushing the line or event
                // being built, so a partly received event is dropped.
                if (cancelled.get())
                {
                    return;
                }
                // Blocks until bytes arrive, the stream ends, or the watcher closes it.
                final int n = stream.read(in);
                if (n < 0)
                {
                    // Drain any bytes the decoder is still holding, then emit a final
                    // line that had no trailing newline, then flush the open event.
                    emitLines(decode(decoder, pending, in, 0, true), line, events);
                    if (line.length() > 0)
                    {
                        events.consumeLine(line.toString());
                        line.setLength(0);
                    }
                    events.flush();
                    return;
                }
                if (n == 0)
                {
                    // A zero-byte read has nothing to decode and loops back to the cancel check.
                    continue;
                }
                emitLines(decode(decoder, pending, in, n, false), line, events);
            }
        }
        catch (final IOException e)
        {
            // A cancellation closes the stream from the watcher; that read error
            // is expected.
            if (cancelled.get())
            {
                return;
            }
            // Any IOException while not cancelled, such as a connection dropped mid-turn, surfaces
            // as ApiException with status 0.
            throw new ApiException(0, "The response stream failed (" + e.getMessage() + ")");
        }
    }

    /** Decodes {@code pending + n fresh bytes} into a char buffer (UTF-8 boundary-safe). */
    private static CharBuffer decode(final CharsetDecoder decoder, final ByteBuffer pending,
        final byte[] in, final int n, final boolean endOfInput)
    {
        // pending still holds the tail kept by the previous call's compact, so the fresh bytes are
        // appended after it.
        pending.put(in, 0, n);
        pending.flip();
        // Larger than pending's capacity, and UTF-8 yields at most one char per byte, so the
        // decode call cannot run out of room.
        final CharBuffer out = CharBuffer.allocate(in.length + 16);
        // With endOfInput false, an incomplete sequence at the end stays in pending; e.g. if a
        // read ends after two of the three bytes of "€", they are decoded together with the next
        // read.
        decoder.decode(pending, out, endOfInput);
        if (endOfInput)
        {
            decoder.flush(out);
        }
        // Moves the undecoded bytes to the front and readies pending for the next put.
        pending.compact();
        out.flip();
        return out;
    }

    /** Appends chars to a line buffer, emitting each completed line to the SSE reader. */
    private static void emitLines(final CharBuffer chars, final StringBuilder line,
        final SseEventReader events)
    {
        while (chars.hasRemaining())
        {
            final char c = chars.get();
            // Lines split on '\n' only, so a preceding '\r' stays in the text passed to
            // consumeLine; the line buffer persists across calls, so a line spanning two reads is
            // emitted whole.
            if (c == '\n')
            {
                events.consumeLine(line.toString());
                line.setLength(0);
            }
            else
            {
                line.append(c);
            }
        }
    }

    /** Best-effort close that swallows the exception. */
    private static void closeQuietly(final InputStream stream)
    {
        try
        {
            // Used on the discarded 401 stream and from the watcher; a failure while closing is
            // ignored.
            stream.close();
        }
        catch (final IOException ignored)
        {
            // nothing to do
        }
    }

    /** Reads an error stream fully for the ApiException message. */
    private static String drain(final InputStream body)
    {
        try (var s = body)
        {
            return new String(s.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (final IOException e)
        {
            // A failed read returns an empty body, so extractError falls back to its status-based
            // text.
            return "";
        }
    }

    public Models.RunCodeResult runCode(final String code, final String language)
    {
        // Sandbox runs need a full sign-in; fail fast for API-key-only clients.
        if (!TokenStore.get().isSignedIn())
        {
            // Uses status 0 here, while searchKnowledge reports the same missing sign-in with 401.
            throw new ApiException(0,
                "Running code in a sandbox needs a full sign-in (not an API key) - sign in from the AlroTia view.");
        }
        final Map<String, Object> body = Json.object();
        body.put("code", code);
        body.put("language", language);
        // The canonical path is used as is; no dev-mirror rewrite applies because only signed-in
        // clients get this far.
        final var resp = okBody(send("/api/sdlc/sandbox/run-code", "POST", Json.write(body)));
        return Models.RunCodeResult.from(Json.parseObject(resp));
    }

    /**
     * Searches the knowledge base: {@code POST /api/knowledge/search}. Returns the
     * raw hit objects.
     */
    public List<Map<String, Object>> searchKnowledge(final String query, final int topK,
        final List<String> collectionIds)
    {
        // Knowledge search needs a full sign-in; fail fast for API-key-only clients.
        if (!TokenStore.get().isSignedIn())
        {
            // Thrown before any request, with 401 as the status even though no HTTP call was made.
            throw new ApiException(401,
                "Knowledge search needs a full sign-in (not an API key) - sign in from the AlroTia view.");
        }
        final String body = Json.write(Knowledge.requestBody(query, topK, collectionIds));
        // The response array goes through okBody first, so a non-2xx answer throws instead of
        // reaching Knowledge.toHits.
        return Knowledge.toHits(
            Json.parseArray(okBody(send("/api/knowledge/search", "POST", body))));
    }

}
