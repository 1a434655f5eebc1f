/*
 * Runs a device-authorization sign-in on an Eclipse background job. It posts for a device code,
 * opens the approval page in the external browser, then polls the token endpoint until the user
 * approves, the code expires, the server refuses or the job is cancelled. signIn wraps doSignIn
 * and turns its outcome into a callback, while doSignIn leaves all parsing and interval choices to
 * DeviceFlow and makes every HTTP call through postForm. A successful token body is handed to
 * TokenStore. Cancellation travels as the private unchecked OperationCancelled and ends the job
 * with a cancel status instead of a callback.
 */
package ai.alrotia.ide.eclipse.auth;

import ai.alrotia.ide.eclipse.AlrotiaPlugin;
import ai.alrotia.ide.eclipse.api.ApiException;
import ai.alrotia.ide.eclipse.api.Models;
import ai.alrotia.ide.eclipse.settings.Environments;
import ai.alrotia.ide.eclipse.settings.AlrotiaSettings;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PlatformUI;

/**
 * Runs the device grant end to end: request a code, have the human approve it in the browser,
 * poll the token endpoint, and hand the tokens to {@link TokenStore}. Runs as a cancellable
 * background {@link Job} so a slow Keycloak never freezes the Eclipse UI.
 */
public final class DeviceFlowLogin {

    /**
     * One client is shared by every sign-in. Its 10-second connect timeout is separate from the
     * 30-second per-request timeout set in postForm.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private DeviceFlowLogin() {}

    /**
     * Sign in via the device flow off the UI thread. Opens the browser to the approval page,
     * polls until the user approves (or it expires / they cancel the job), stores the tokens,
     * then calls {@code onResult(errorMessageOrNull)} on the job thread ({@code null} = success).
     * A cancelled job does not call {@code onResult}.
     */
    public static void signIn(Consumer<String> onResult) {
        Job job = new Job("Signing in to AlroTia") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    doSignIn(monitor);
                    if (onResult != null) onResult.accept(null);
                    return Status.OK_STATUS;
                } catch (OperationCancelled cancelled) {
                    return Status.CANCEL_STATUS;
                } catch (Exception e) {
                    // Reached by an ApiException from parsing, polling or storing the tokens, and
                    // by any other failure. The message falls back to toString so the callback
                    // never gets null, which it would read as success.
                    String reason = e.getMessage() == null ? e.toString() : e.getMessage();
                    AlrotiaPlugin.logWarning("AlroTia sign-in failed: " + reason, e);
                    if (onResult != null) onResult.accept(reason);
                    return Status.OK_STATUS; // the failure is reported via onResult, not as a job error
                }
            }
        };
        // Marks the job as started by the user, so Eclipse shows its progress and a Cancel button;
        // pressing Cancel sets the flag that checkCancelled reads.
        job.setUser(true);
        job.schedule();
    }

    private static void doSignIn(IProgressMonitor monitor) throws InterruptedException {
        // Both the device and token endpoints hang off this one base, and TokenStore builds its
        // refresh endpoint the same way.
        String base = Environments.openidBase(AlrotiaSettings.authBase(), Models.KEYCLOAK_REALM);

        monitor.beginTask("Requesting device code", IProgressMonitor.UNKNOWN);
        Map<String, String> startForm = new LinkedHashMap<>();
        startForm.put("client_id", Models.IDE_CLIENT_ID);
        startForm.put("scope", "openid offline_access");
        HttpResponse<String> startRes = postForm(base + "/auth/device", startForm);
        // parseStart throws on a non-2xx answer or a missing code, so the browser is never opened
        // for a failed start.
        DeviceFlow.Start start = DeviceFlow.parseStart(startRes.statusCode(), startRes.body(), System.currentTimeMillis());

        // This blocks until the UI thread has tried to open the browser, so the first poll cannot
        // begin earlier.
        openInBrowser(start.verificationUri());
        monitor.subTask("Waiting for browser approval (code " + start.userCode() + ")");

        long intervalMs = start.intervalMs();
        while (true) {
            // The deadline checked below is the absolute time parseStart computed from expires_in.
            checkCancelled(monitor);
            if (System.currentTimeMillis() > start.expiresAtMs()) {
                throw new ApiException(0, "The sign-in code expired. Please start again.");
            }
            // The wait also comes before the first poll, so the server's interval holds from the
            // start. A cancel is only seen once the sleep ends, and an interrupt here leaves
            // doSignIn and is reported through the generic failure path.
            Thread.sleep(intervalMs);
            // Checked again after the wait so a cancel made during the sleep sends no further
            // request.
            checkCancelled(monitor);

            Map<String, String> pollForm = new LinkedHashMap<>();
            pollForm.put("grant_type", "urn:ietf:params:oauth:grant-type:device_code");
            pollForm.put("client_id", Models.IDE_CLIENT_ID);
            pollForm.put("device_code", start.deviceCode());
            HttpResponse<String> poll = postForm(base + "/token", pollForm);

            DeviceFlow.Poll outcome = DeviceFlow.classifyPoll(poll.statusCode(), poll.body());
            switch (outcome.kind()) {
                case SUCCESS -> {
                    // TokenStore parses the same body again; if it lacks access_token, the
                    // resulting ApiException fails the sign-in.
                    TokenStore.get().storeTokenResponse(poll.body());
                    return;
                }
                case SLOW_DOWN ->
                        intervalMs = DeviceFlow.nextIntervalMs(outcome.kind(), intervalMs, null);
                case RATE_LIMITED -> {
                    intervalMs = DeviceFlow.nextIntervalMs(outcome.kind(), intervalMs,
                            poll.headers().firstValue("Retry-After").orElse(null));
                    monitor.subTask("The sign-in server asked us to slow down - waiting "
                            + (intervalMs / 1000) + "s (code " + start.userCode() + ")");
                }
                // Carries the HTTP status and classifyPoll's message out to signIn, which passes
                // the message to onResult.
                case FAILED -> throw new ApiException(poll.statusCode(), outcome.message());
                default -> { /* PENDING - keep waiting at the current interval */ }
            }
        }
    }

    private static void checkCancelled(IProgressMonitor monitor) {
        if (monitor.isCanceled()) throw new OperationCancelled();
    }

    /**
     * Any failure to get a response becomes an unchecked exception, so doSignIn only deals with
     * status codes and bodies. Non-2xx answers are returned, not thrown.
     */
    private static HttpResponse<String> postForm(String url, Map<String, String> fields) {
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .timeout(Duration.ofSeconds(30))
                    .POST(HttpRequest.BodyPublishers.ofString(DeviceFlow.formEncode(fields)))
                    .build();
            return HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new ApiException(0, "Could not reach " + AlrotiaSettings.authBase()
                    + " (" + e.getMessage() + ")");
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which catching the exception cleared. The interruption
            // is then reported as a cancel, so the job ends with a cancel status and no onResult
            // call.
            Thread.currentThread().interrupt();
            throw new OperationCancelled();
        }
    }

    /** Open the approval page in the external browser, on the UI thread. Failures are only logged. */
    public static void openInBrowser(String url) {
        Runnable open = () -> {
            try {
                PlatformUI.getWorkbench()
                        .getBrowserSupport()
                        .getExternalBrowser()
                        .openURL(new URL(url));
            } catch (Exception ex) {
                // Log only, so the token poll that follows still starts.
                AlrotiaPlugin.logWarning("Could not open " + url + " in a browser", ex);
            }
        };
        try {
            // syncExec blocks this job thread until the lambda has run on the UI thread;
            // exceptions inside the lambda are caught there and never reach this point.
            PlatformUI.getWorkbench().getDisplay().syncExec(open);
        } catch (RuntimeException e) {
            // No workbench or display available.
            AlrotiaPlugin.logWarning("Could not reach the UI thread to open " + url, e);
        }
    }

    /**
     * Unchecked so it passes through checkCancelled and postForm without throws clauses; signIn
     * catches it ahead of the generic Exception handler.
     */
    private static final class OperationCancelled extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }
}
