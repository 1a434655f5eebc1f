/*
 * Decides whether a configured local OpenAI-compatible inference server is usable. It issues one
 * GET to the base URL plus "/v1/models" and classifies the outcome as a Result, which describe
 * turns into a status line. The probe method handles the network call and status code, then hands
 * the body to hasModel for inspection. The only shared state is the static HttpClient, which is
 * reused across probes.
 */
package ai.alrotia.ide.eclipse.api;

import ai.alrotia.ide.eclipse.json.Json;

import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Local-engine readiness probe: checks the configured OpenAI-compatible
 * server actually serves, and LISTS A MODEL ({@code GET {base}/v1/models}).
 * An engine that is absent, answers with no model loaded, or refuses the
 * request gets an explicit "off" state with the reason.
 */
public final class LocalServerProbe {

    /** One probe outcome per failure mode, so each gets its own off-reason. */
    public enum Result { OK, NO_MODELS, REFUSED, UNREACHABLE, NOT_CONFIGURED }

    /**
     * The client bounds only connection setup to 2 seconds. The per-request 3 second timeout in
     * probe bounds waiting for the response, so an answering but stalled server still yields a
     * result.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(2))
            .build();

    private LocalServerProbe() {
    }

    /** Classifies a configured base URL. Never throws. */
    public static Result probe(String baseUrl) {
        if (baseUrl == null || baseUrl.isBlank()) {
            return Result.NOT_CONFIGURED;
        }
        HttpResponse<String> response;
        try {
            // The base URL is concatenated as-is, so a trailing slash produces "//v1/models". A
            // malformed URL makes URI.create throw inside this try, and the generic handler then
            // reports it as UNREACHABLE.
            response = HTTP.send(
                    HttpRequest.newBuilder(URI.create(baseUrl + "/v1/models"))
                            .timeout(Duration.ofSeconds(3))
                            .GET()
                            .build(),
                    HttpResponse.BodyHandlers.ofString());
        } catch (ConnectException e) {
            // Connection refused: nothing is answering.
            return Result.UNREACHABLE;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the calling thread can still observe the
            // interruption after the probe returns.
            Thread.currentThread().interrupt();
            return Result.UNREACHABLE;
        } catch (Exception e) {
            // Timeouts and malformed URLs also end up here and are reported the same as a refused
            // connection.
            return Result.UNREACHABLE;
        }
        // Any non-2xx status counts as REFUSED. This includes redirects, which the default
        // HttpClient does not follow.
        if (response.statusCode() < 200 || response.statusCode() > 299) {
            return Result.REFUSED;
        }
        return hasModel(response.body()) ? Result.OK : Result.NO_MODELS;
    }

    /**
     * True iff the /v1/models body lists at least one model: {@code {"data":
     * [{...}]}} or a bare array.
     */
    public static boolean hasModel(String body) {
        if (body == null || body.isBlank()) {
            return false;
        }
        try {
            Object parsed = Json.parse(body);
            // A bare non-empty array counts as listing a model. An object counts only when its
            // data field is a non-empty list, so {"data": []} or an object without data yields
            // false. Any RuntimeException from parsing also yields false instead of escaping.
            if (parsed instanceof List<?> list) {
                return !list.isEmpty();
            }
            if (!(parsed instanceof Map)) {
                return false;
            }
            Object data = ((Map<?, ?>) parsed).get("data");
            return data instanceof List<?> list && !list.isEmpty();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The single status line for a probe outcome, naming URL + cause. */
    public static String describe(Result result, String baseUrl) {
        // A null result throws NullPointerException from the switch itself. The default branch
        // matches no current constant.
        switch (result) {
            case OK:
                return "On-device engine: " + baseUrl + " is answering and lists a model";
            case NO_MODELS:
                return "On-device engine: off - " + baseUrl + " answered, but lists no models";
            case REFUSED:
                return "On-device engine: off - " + baseUrl + " refused the request (see the error log)";
            case UNREACHABLE:
                return "On-device engine: off - no local inference server answering at "
                        + baseUrl;
            case NOT_CONFIGURED:
                return "On-device engine: off - set a local inference server URL in"
                        + " Window > Preferences > AlroTia";
            default:
                throw new IllegalStateException();
        }
    }
}
