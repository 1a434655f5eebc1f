/*
 * The device-grant parsing that DeviceFlowLogin relies on: the start answer, each poll outcome,
 * the token answer with its claims, and the interval rules.
 */
package ai.alrotia.ide.eclipse.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ai.alrotia.ide.eclipse.api.ApiException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * Checks pure parsing only: each method takes a status, a body and a clock value in milliseconds,
 * so no server is needed.
 */
class DeviceFlowTest {

    @Test
    void parseStartPrefersTheCompleteUriAndConvertsToMilliseconds() {
        // The last argument is "now" in milliseconds. interval 2 s becomes 2 000 ms, and the
        // expiry is 1 000 + 60 × 1 000 = 61 000. The complete URI, which already carries the user
        // code, wins over the plain one.
        DeviceFlow.Start start = DeviceFlow.parseStart(200, "{\"device_code\":\"d\",\"user_code\":\"ABCD-EFGH\","
                + "\"verification_uri\":\"http://a/device\",\"verification_uri_complete\":\"http://a/device?user_code=ABCD-EFGH\","
                + "\"interval\":2,\"expires_in\":60}", 1000);
        assertEquals("http://a/device?user_code=ABCD-EFGH", start.verificationUri());
        assertEquals(2000, start.intervalMs());
        assertEquals(61_000, start.expiresAtMs());
    }

    @Test
    void parseStartReportsTheServersError() {
        // The error_description, not the error code, becomes the message, and the HTTP status
        // travels in ApiException.status().
        ApiException e = assertThrows(ApiException.class, () -> DeviceFlow.parseStart(400,
                "{\"error\":\"invalid_client\",\"error_description\":\"Unknown client\"}", 0));
        assertEquals("Unknown client", e.getMessage());
        assertEquals(400, e.status());
    }

    @Test
    void classifyPollCoversEveryOutcome() {
        // For a 400 the "error" code picks the outcome. Denied and expired codes map to fixed
        // user-facing messages.
        assertEquals(DeviceFlow.PollKind.PENDING, DeviceFlow.classifyPoll(400, "{\"error\":\"authorization_pending\"}").kind());
        assertEquals(DeviceFlow.PollKind.SLOW_DOWN, DeviceFlow.classifyPoll(400, "{\"error\":\"slow_down\"}").kind());
        assertEquals("Sign-in was denied in the browser.", DeviceFlow.classifyPoll(400, "{\"error\":\"access_denied\"}").message());
        assertEquals("The sign-in code expired. Please start again.", DeviceFlow.classifyPoll(400, "{\"error\":\"expired_token\"}").message());
        // The same slow_down body under status 429 yields RATE_LIMITED, so the status decides
        // before the body does.
        assertEquals(DeviceFlow.PollKind.RATE_LIMITED, DeviceFlow.classifyPoll(429, "{\"error\":\"slow_down\"}").kind());
        // A non-JSON failure falls back to a message carrying the status.
        assertEquals("Token request failed (500)", DeviceFlow.classifyPoll(500, "oops").message());
        assertEquals(DeviceFlow.PollKind.SUCCESS, DeviceFlow.classifyPoll(200, "{}").kind());
    }

    @Test
    void parseTokensReadsTheUsernameFromTheAccessTokenAndKeepsTheMargin() {
        // The access token is built as three dot-separated parts whose middle is unpadded
        // base64url JSON, which is where the username is read from.
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"preferred_username\":\"ada\",\"exp\":9}".getBytes(StandardCharsets.UTF_8));
        // With now = 0 and expires_in 300, the expiry is 270 000, which is 300 000 less a 30 000
        // ms margin. The exp claim of 9 does not set it.
        DeviceFlow.Tokens tokens = DeviceFlow.parseTokens("{\"access_token\":\"h." + payload
                + ".s\",\"expires_in\":300,\"refresh_token\":\"r1\"}", 0);
        assertEquals("ada", tokens.username());
        assertEquals(270_000, tokens.expiresAtMs());
        assertEquals("r1", tokens.refreshToken());
        // A body with an error and no access token is rejected with an exception rather than empty
        // tokens.
        assertThrows(ApiException.class, () -> DeviceFlow.parseTokens("{\"error\":\"x\"}", 0));
    }

    @Test
    void intervalsGrowAndStayCapped() {
        // Slow-down turns 5 000 into 10 000 without needing a header value.
        assertEquals(10_000, DeviceFlow.nextIntervalMs(DeviceFlow.PollKind.SLOW_DOWN, 5_000, null));
        // A numeric header value of "12" is taken as seconds, giving 12 000 ms.
        assertEquals(12_000, DeviceFlow.nextIntervalMs(DeviceFlow.PollKind.RATE_LIMITED, 5_000, "12"));
        // An unparseable value still grows the interval, but it never exceeds 60 000.
        assertEquals(60_000, DeviceFlow.nextIntervalMs(DeviceFlow.PollKind.RATE_LIMITED, 40_000, "soon"));
        // A pending poll leaves the interval unchanged.
        assertEquals(5_000, DeviceFlow.nextIntervalMs(DeviceFlow.PollKind.PENDING, 5_000, null));
    }
}
