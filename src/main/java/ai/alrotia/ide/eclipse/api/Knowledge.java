/*
 * Shapes the knowledge-search bridge traffic. Raw IDE fields are sanitised, a backend request body
 * is built, and backend hits or failures are turned into one knowledge.result frame. The outputs
 * line up in order: normalizeQuery, clampTopK and collectionIds produce exactly the arguments
 * requestBody takes. The backend's hit list goes through toHits, or its status and message go
 * through reasonFor. The result method then wraps either outcome with the request id. Every method
 * is static and keeps no state; the class holds only constants.
 */
package ai.alrotia.ide.eclipse.api;

import ai.alrotia.ide.eclipse.json.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Pure helpers for the knowledge (RAG search) bridge
 * ({@code knowledge.search} / {@code knowledge.result}). Only the
 * bridge-reply shaping lives here; the HTTP call is issued elsewhere.
 */
public final class Knowledge {

    /** topK used when the IDE did not send one. */
    public static final int DEFAULT_TOP_K = 5;
    /** Upper bound on topK the bridge will forward. */
    public static final int MAX_TOP_K = 20;
    /** Defensive cap on the forwarded query length. */
    public static final int MAX_QUERY_CHARS = 2000;

    /** Wire-contract reason codes. */
    public static final String REASON_SIGNED_OUT = "signed-out";
    public static final String REASON_FORBIDDEN = "forbidden";
    public static final String REASON_UNAVAILABLE = "unavailable";

    private Knowledge() {}

    /** Clamps a client-supplied topK to {@code [1, MAX_TOP_K]}, defaulting when absent. */
    public static int clampTopK(Object raw) {
        // Values that are not Numbers, such as null or a numeric string, fall back to the default.
        // Fractional numbers are truncated by longValue, so 3.9 becomes 3.
        if (raw instanceof Number n) {
            long v = n.longValue();
            // Zero or negative requests get the default rather than the lower bound, so -2 yields
            // 5, not 1.
            if (v < 1) return DEFAULT_TOP_K;
            // The comparison is done in long before the int cast, so a huge value such as 10^12
            // clamps to 20 instead of wrapping to some other int.
            return (int) Math.min(MAX_TOP_K, v);
        }
        return DEFAULT_TOP_K;
    }

    /** Distinct, stripped UUID collection ids from the {@code collectionIds} wire array. */
    public static List<String> collectionIds(Object raw) {
        List<String> ids = new ArrayList<>();
        if (raw instanceof List<?> list) {
            for (Object o : list) {
                // Each entry is stripped before it is validated and deduplicated, so " x " and "x"
                // count as one id. Non-strings and non-UUIDs are dropped silently, and first-seen
                // order is kept. The contains check is linear, so the loop is quadratic in list
                // length.
                if (o instanceof String s && isUuid(s.strip()) && !ids.contains(s.strip())) ids.add(s.strip());
            }
        }
        return ids;
    }

    /** True when {@code value} is a 36-character string that parses as a UUID. */
    static boolean isUuid(String value) {
        // UUID.fromString tolerates some shortened component forms, so the exact canonical length
        // of 36 is demanded before parsing.
        if (value == null || value.length() != 36) return false;
        try {
            UUID.fromString(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Builds the JSON body for the knowledge search request. The
     * collectionIds array is only attached when non-empty.
     */
    public static Map<String, Object> requestBody(String query, int topK, List<String> collectionIds) {
        Map<String, Object> body = Json.object();
        body.put("query", query);
        body.put("topK", topK);
        if (collectionIds != null && !collectionIds.isEmpty()) {
            // The list is copied, so later changes to the caller's list cannot alter the body. An
            // empty or null list leaves the key out entirely rather than sending [].
            body.put("collectionIds", new ArrayList<>(collectionIds));
        }
        return body;
    }

    /** Strips + caps a raw query, or {@code null} when blank (a malformed request). */
    public static String normalizeQuery(String query) {
        if (query == null) return null;
        String trimmed = query.strip();
        if (trimmed.isEmpty()) return null;
        // The cap applies after stripping, so a 2500-character query keeps its first 2000
        // characters; the remainder is dropped without notice.
        return trimmed.length() > MAX_QUERY_CHARS ? trimmed.substring(0, MAX_QUERY_CHARS) : trimmed;
    }

    /**
     * Maps one backend hit onto the wire hit shape; the {@code distance}
     * number is exposed only when finite.
     */
    public static Map<String, Object> toHit(Map<String, Object> raw) {
        if (raw == null) return null;
        String id = Json.str(raw, "id");
        String content = Json.str(raw, "content");
        // A hit needs a non-blank id and non-null content; empty content is still accepted.
        // Returning null here is how toHits knows to skip the entry.
        if (id == null || id.isBlank() || content == null) return null;
        Map<String, Object> hit = Json.object();
        hit.put("id", id);
        // Optional string fields go through Json.orNull instead of disqualifying the hit.
        hit.put("source", Json.orNull(Json.str(raw, "source")));
        hit.put("content", content);
        hit.put("collectionId", Json.orNull(Json.str(raw, "collectionId")));
        hit.put("documentId", Json.orNull(Json.str(raw, "documentId")));
        Object distance = raw.get("distance");
        // NaN, infinities and non-numeric distances become Json.NULL, while integer distances are
        // widened, so 2 is sent as 2.0.
        hit.put("distance", distance instanceof Number n && Double.isFinite(n.doubleValue())
                ? Double.valueOf(n.doubleValue()) : Json.NULL);
        return hit;
    }

    /** Maps the backend hit list onto wire hits, skipping malformed entries. */
    public static List<Map<String, Object>> toHits(List<Object> raw) {
        List<Map<String, Object>> hits = new ArrayList<>();
        if (raw == null) return hits;
        for (Object o : raw) {
            // Elements that are not maps are skipped, as are maps rejected by toHit, so one bad
            // entry never fails the whole list.
            if (o instanceof Map<?, ?> m) {
                @SuppressWarnings("unchecked")
                Map<String, Object> hit = toHit((Map<String, Object>) m);
                if (hit != null) hits.add(hit);
            }
        }
        return hits;
    }

    /**
     * Maps a backend failure (HTTP status + body message) to a wire reason.
     * 401 / 403 classify to their dedicated codes; network (0), 404 and 5xx to
     * {@link #REASON_UNAVAILABLE}. Any other status yields the backend body
     * message (first line, capped), or a generic message naming the status.
     */
    public static String reasonFor(int status, String message) {
        if (status == 401) return REASON_SIGNED_OUT;
        if (status == 403) return REASON_FORBIDDEN;
        // 401 and 403 are tested before the broad 5xx range. Anything left, such as 400, 422 or a
        // 3xx, falls through to the message handling below.
        if (status == 0 || status == 404 || status >= 500) return REASON_UNAVAILABLE;
        // Client errors carrying a backend message: surface it as the reason.
        if (message == null || message.isBlank()) return "Knowledge search failed (HTTP " + status + ").";
        // Only the first line of the stripped message is kept, so "  Bad query\nat ..." gives "Bad
        // query", capped at 200 characters. The orElse is never used, because a non-blank stripped
        // string has at least one line.
        String line = message.strip().lines().findFirst().orElse("");
        return line.length() > 200 ? line.substring(0, 200) : line;
    }

    /** Builds the {@code knowledge.result} frame for a resolved search. */
    public static Map<String, Object> result(String reqId, List<Map<String, Object>> hits, String reason) {
        Map<String, Object> msg = Json.object();
        msg.put("type", "knowledge.result");
        msg.put("reqId", reqId);
        // Success is signalled solely by a null reason. With a reason present the hits argument is
        // ignored, and with no reason a null hits list is sent as an empty list.
        msg.put("ok", reason == null);
        if (reason == null) {
            msg.put("hits", hits == null ? List.of() : hits);
        } else {
            msg.put("reason", reason);
        }
        return msg;
    }
}
