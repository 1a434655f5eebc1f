/*
 * Turns the raw status codes and bodies of the device authorization and token endpoints into typed
 * results, and does no I/O itself. parseStart reads the device response into a Start whose
 * interval and deadline are already in milliseconds. Each later poll goes through classifyPoll,
 * and the kind it returns is fed to nextIntervalMs to pick the next wait. A SUCCESS body goes to
 * parseTokens, which calls claim to read the username out of the access token. formEncode builds
 * the request bodies for both endpoints, and no member keeps any state.
 */
package ai.alrotia.ide.eclipse.auth;

import ai.alrotia.ide.eclipse.api.ApiException;
import ai.alrotia.ide.eclipse.json.Json;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * Pure parsing/validation for the OAuth 2.0 device authorization grant (RFC 8628).
 *
 * <p>The reported poll interval is honoured, {@code slow_down} raises it by 5 s (RFC 8628 s3.5),
 * and 429 HTTP responses back the interval off too.
 *
 * <p>Endpoints: {@code POST {openidBase}/auth/device}, then {@code POST {openidBase}/token} with
 * {@code grant_type=urn:ietf:params:oauth:grant-type:device_code}, both against the
 * {@code agentic-ai-ide} client.
 */
public final class DeviceFlow {

    /** Default poll interval (RFC 8628 s3.2) when {@code interval} is absent (seconds). */
    public static final long DEFAULT_INTERVAL_SECONDS = 5;
    /** Poll-interval increment after {@code slow_down} (RFC 8628 s3.5 mandates exactly 5 s). */
    public static final long SLOW_DOWN_INCREMENT_MS = 5_000;
    /** Expiry fallback (seconds). */
    public static final long DEFAULT_EXPIRES_IN_SECONDS = 600;
    /** Classify an access token expiring this close to "now" as already expired. */
    public static final long EXPIRY_SAFETY_MARGIN_SECONDS = 30;
    /** Upper bound for the interval so a hostile {@code Retry-After} cannot park polling for hours. */
    public static final long MAX_INTERVAL_MS = 60_000;

    private DeviceFlow() {}

    /** Result of a successful tokens response. */
    public record Tokens(String accessToken, long expiresAtMs, String username, String refreshToken) {}

    /** Everything returned by {@code POST /auth/device} that the rest of the flow needs. */
    public record Start(String deviceCode, String userCode, String verificationUri,
                        long intervalMs, long expiresAtMs) {}

    /**
     * PENDING keeps the current interval, SLOW_DOWN and RATE_LIMITED widen it through
     * nextIntervalMs, and SUCCESS and FAILED end the caller's polling loop.
     */
    public enum PollKind { SUCCESS, PENDING, SLOW_DOWN, RATE_LIMITED, FAILED }

    /** Outcome of one token-poll attempt, already classified per RFC 8628. */
    public record Poll(PollKind kind, String message) {}

    /** Parse a {@code /device} response; throws {@link ApiException} when not 2xx or fields missing. */
    public static Start parseStart(int status, String body, long nowMs) {
        // Both codes are read before the status is checked, so a 2xx body that lacks either code
        // is rejected by the same branch as an HTTP error.
        Map<String, Object> data = Json.parseObjectOrEmpty(body);
        String deviceCode = Json.str(data, "device_code");
        String userCode = Json.str(data, "user_code");
        if (status < 200 || status > 299 || deviceCode == null || userCode == null) {
            // The message prefers error_description, then the bare error code, and uses the fixed
            // client-setup hint only when the body has neither.
            String detail = Json.str(data, "error_description");
            if (detail == null) detail = Json.str(data, "error");
            throw new ApiException(status, detail != null ? detail
                    : "Could not start device sign-in. Check that the agentic-ai-ide client exists "
                            + "on this Keycloak with the device grant enabled.");
        }
        // The complete URI is preferred because under RFC 8628 it already carries the user code;
        // the plain URI is the fallback.
        String verificationUri = Json.str(data, "verification_uri_complete");
        if (verificationUri == null) verificationUri = Json.str(data, "verification_uri");
        if (verificationUri == null) {
            // Status 0 marks a failure found in the body rather than one reported by the server's
            // status.
            throw new ApiException(0, "The device response carried no verification URI.");
        }
        // Server values are in seconds and are converted here, so interval 5 gives 5000 ms, and
        // expires_in 600 at nowMs 1000 gives an absolute deadline of 601000.
        long intervalMs = Json.num(data, "interval", DEFAULT_INTERVAL_SECONDS) * 1000;
        long expiresAtMs = nowMs + Json.num(data, "expires_in", DEFAULT_EXPIRES_IN_SECONDS) * 1000;
        return new Start(deviceCode, userCode, verificationUri, intervalMs, expiresAtMs);
    }

    /**
     * Next poll interval (ms) after {@code kind}. SLOW_DOWN adds the RFC-mandated 5 s; RATE_LIMITED
     * honours a numeric {@code Retry-After} (delta-seconds form only - anything else falls back to
     * the larger of +5 s and doubling). Both are capped at {@link #MAX_INTERVAL_MS}. Any other kind
     * leaves the interval unchanged.
     */
    public static long nextIntervalMs(PollKind kind, long currentMs, String retryAfterHeader) {
        long next;
        // For example, a current 5000 ms becomes 10000 ms, and each further slow_down adds another
        // 5000 until the 60000 ms cap.
        if (kind == PollKind.SLOW_DOWN) {
            next = currentMs + SLOW_DOWN_INCREMENT_MS;
        } else if (kind == PollKind.RATE_LIMITED) {
            // -1 means there is no usable header. A header of 0 or a negative number also ends on
            // the fallback, because only a positive value is taken.
            long retryAfterSec = -1;
            if (retryAfterHeader != null) {
                try { retryAfterSec = Long.parseLong(retryAfterHeader.trim()); }
                catch (NumberFormatException ignored) { /* http-date or garbage - fall back */ }
            }
            // Fallback examples: at 5000 ms both options give 10000; at 20000 ms doubling wins
            // with 40000; at 40000 ms doubling gives 80000, which the cap below cuts to 60000. A
            // header of 12 gives 12000 whatever the current interval.
            next = retryAfterSec > 0 ? retryAfterSec * 1000 : Math.max(currentMs + SLOW_DOWN_INCREMENT_MS, currentMs * 2);
        } else {
            // Returning early means the cap is never applied to the other kinds, which get the
            // current value back unchanged.
            return currentMs;
        }
        return Math.min(MAX_INTERVAL_MS, next);
    }

    /** Classify one token-poll response (a 429 is classified by status before the body is read). */
    public static Poll classifyPoll(int status, String body) {
        if (status >= 200 && status <= 299) return new Poll(PollKind.SUCCESS, null);
        // Checked before the body, so every 429 maps to RATE_LIMITED whatever its error field
        // says.
        if (status == 429) return new Poll(PollKind.RATE_LIMITED, null);
        Map<String, Object> data = Json.parseObjectOrEmpty(body);
        String error = Json.str(data, "error");
        // authorization_pending and slow_down are the two errors that keep polling. expired_token
        // and access_denied end the flow with fixed messages for the user.
        if ("authorization_pending".equals(error)) return new Poll(PollKind.PENDING, null);
        if ("slow_down".equals(error)) return new Poll(PollKind.SLOW_DOWN, null);
        if ("expired_token".equals(error)) return new Poll(PollKind.FAILED, "The sign-in code expired. Please start again.");
        if ("access_denied".equals(error)) return new Poll(PollKind.FAILED, "Sign-in was denied in the browser.");
        // Any other error becomes FAILED, using error_description, then the error code, then the
        // status; a 500 whose body has neither field gives "Token request failed (500)".
        String detail = Json.str(data, "error_description");
        if (detail == null) detail = error;
        return new Poll(PollKind.FAILED, detail != null ? detail : "Token request failed (" + status + ")");
    }

    /** Extract tokens from a 2xx tokens response; throws {@link ApiException} if there is no access_token. */
    public static Tokens parseTokens(String body, long nowMs) {
        Map<String, Object> data = Json.parseObjectOrEmpty(body);
        String access = Json.str(data, "access_token");
        if (access == null) throw new ApiException(0, "The token response carried no access_token.");
        // When expires_in is missing, 60 seconds is assumed here, not the 600-second default used
        // for the device code.
        long expiresIn = Json.num(data, "expires_in", 60);
        // The 30-second margin is taken off, so expires_in 300 gives 270 s of use. Any value of 30
        // or less clamps to 0, which makes the token count as expired as soon as it is stored.
        long usableFor = Math.max(0, expiresIn - EXPIRY_SAFETY_MARGIN_SECONDS);
        // The username comes from the token's own claims, preferred_username first and then email,
        // and stays null when neither can be read.
        String username = claim(access, "preferred_username");
        if (username == null) username = claim(access, "email");
        // refresh_token is null when the body has none; TokenStore then keeps the refresh token it
        // already holds.
        return new Tokens(access, nowMs + usableFor * 1000, username, Json.str(data, "refresh_token"));
    }

    /** Best-effort claim from a JWT payload; the signature is not verified here. */
    public static String claim(String jwt, String name) {
        try {
            // A JWT is header.payload.signature, and only the second segment is decoded. The
            // URL-safe decoder used here accepts the unpadded Base64 that JWTs carry.
            String[] parts = jwt.split("\\.");
            if (parts.length < 2) return null;
            byte[] payload = Base64.getUrlDecoder().decode(parts[1]);
            return Json.str(Json.parseObjectOrEmpty(new String(payload, StandardCharsets.UTF_8)), name);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** {@code application/x-www-form-urlencoded} body for the OAuth endpoints. */
    public static String formEncode(Map<String, String> fields) {
        StringBuilder out = new StringBuilder();
        // Fields come out in the map's iteration order; both callers pass a LinkedHashMap, so the
        // body keeps their insertion order.
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (out.length() > 0) out.append('&');
            // Keys and values are percent-encoded as UTF-8 with spaces turned into '+', so "openid
            // offline_access" becomes "openid+offline_access".
            out.append(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8))
               .append('=')
               .append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
        }
        return out.toString();
    }
}
