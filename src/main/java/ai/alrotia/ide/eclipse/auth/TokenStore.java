/*
 * Holds the plugin's credentials in one process-wide instance: the access token, its expiry and
 * the username in memory, and a refresh token and two API keys in Equinox Secure Storage. Token
 * bodies enter through storeTokenResponse, either from the device-flow login or from
 * refreshBlocking. Callers ask bearerToken, which returns the cached access token, refreshes it,
 * or falls back to the pasted API key. Sign-in and sign-out transitions and changes to the main
 * API key are announced to registered listeners. Every secure-storage access goes through
 * readSecret and writeSecret, which log storage failures instead of throwing, so sign-in keeps
 * working in memory.
 */
package ai.alrotia.ide.eclipse.auth;

import ai.alrotia.ide.eclipse.AlrotiaPlugin;
import ai.alrotia.ide.eclipse.api.Models;
import ai.alrotia.ide.eclipse.json.Json;
import ai.alrotia.ide.eclipse.settings.Environments;
import ai.alrotia.ide.eclipse.settings.AlrotiaSettings;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

/**
 * Credential store + OIDC rotate-refresh lifecycle.
 *
 * <p>The refresh token and the API keys go to Eclipse Equinox Secure Storage. The access token and
 * its expiry stay in memory and are never persisted; the username is derived from the access
 * token's claims.
 *
 * <p>There is no plaintext fallback: if Equinox Secure Storage cannot be reached, sign-in keeps
 * working for the session but nothing is persisted.
 */
public final class TokenStore {

    /** Secure-storage node all of this plugin's credentials live under. */
    private static final String SECURE_NODE = "ai.alrotia.ide.eclipse";
    /**
     * The refresh-token entry is the persisted session; while it is present, isSignedIn is true
     * even with no access token in memory.
     */
    private static final String KEY_REFRESH_TOKEN = "refresh-token";
    private static final String KEY_API_KEY = "api-key";
    /** The agent pipeline's own API key, distinct from the editor completion key above. */
    private static final String KEY_AGENT_API_KEY = "agent-api-key";

    /**
     * Created when the class loads, so get() needs no locking.
     */
    private static final TokenStore INSTANCE = new TokenStore();

    /** Process-wide store - credentials are not per-project. */
    public static TokenStore get() { return INSTANCE; }

    /**
     * Used only by refreshBlocking: connect timeout 10 s, each refresh request 30 s.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /**
     * Copy-on-write, so fireAuthChanged iterates a snapshot and listeners may add or remove
     * themselves while being notified, with no lock.
     */
    private final CopyOnWriteArrayList<Runnable> authListeners = new CopyOnWriteArrayList<>();

    /**
     * Volatile so a token set by the sign-in job or by a refresh is visible to threads that read
     * it outside the lock in refreshBlocking.
     */
    private volatile String accessToken;
    private volatile long expiresAtMs;
    private volatile String username;

    private TokenStore() {}

    // ---------------------------------------------------------------- auth-change signalling

    /** Register a callback fired (on the thread making the change) whenever the auth state changes. */
    public void addAuthListener(Runnable listener) { authListeners.add(listener); }
    public void removeAuthListener(Runnable listener) { authListeners.remove(listener); }

    private void fireAuthChanged() {
        // Each listener runs inside its own try, so one that throws does not stop the rest from
        // being notified.
        for (Runnable r : authListeners) {
            try {
                r.run();
            } catch (RuntimeException ex) {
                AlrotiaPlugin.logInfo("auth listener failed: " + ex.getMessage());
            }
        }
    }

    // ---------------------------------------------------------------- sign-in state

    /** {@code true} if we hold anything that can produce a token (an access token or a refresh token). */
    public boolean isSignedIn() {
        // The refresh-token half reads secure storage on each call, so a token saved in an earlier
        // session counts as signed in before any access token exists.
        return accessToken != null || refreshToken() != null;
    }

    /** The signed-in user from the access token's claims ({@code preferred_username}, else {@code email}). */
    public String username() { return username; }

    /** Auth mode label: {@code "jwt"} / {@code "apiKey"} / {@code null}. */
    public String authMode() {
        // A token session takes precedence: with both a refresh token and an API key present, the
        // mode is "jwt".
        if (isSignedIn()) return "jwt";
        if (apiKey() != null) return "apiKey";
        return null;
    }

    /**
     * Admit a token response (a device-flow poll success or a refresh) into memory: record the
     * access token and its expiry, capture the username from its claims, and persist the refresh
     * token if the server sent one (rotation). Fires an auth-change event when this is the
     * sign-in transition. Returns the access token.
     */
    public String storeTokenResponse(String body) {
        // Parsed first, so a body without access_token throws before any field changes.
        DeviceFlow.Tokens tokens = DeviceFlow.parseTokens(body, System.currentTimeMillis());
        // Captured before the fields are set, so a refresh while already signed in fires no event;
        // only the first token after a signed-out state does.
        boolean wasSignedIn = isSignedIn();
        accessToken = tokens.accessToken();
        expiresAtMs = tokens.expiresAtMs();
        username = tokens.username();
        // A response without refresh_token keeps the one already stored, and a new one replaces
        // it.
        if (tokens.refreshToken() != null) {
            writeSecret(KEY_REFRESH_TOKEN, tokens.refreshToken());
        }
        if (!wasSignedIn) fireAuthChanged();
        return tokens.accessToken();
    }

    /** Drop the session tokens (logout). Fires an auth-change event on the signed-in to signed-out transition. */
    public void signOut() {
        boolean wasSignedIn = isSignedIn();
        accessToken = null;
        expiresAtMs = 0;
        username = null;
        // Writing null removes the stored refresh token, so isSignedIn stays false after a restart
        // as well.
        writeSecret(KEY_REFRESH_TOKEN, null);
        if (wasSignedIn) fireAuthChanged();
    }

    // ---------------------------------------------------------------- manual API key

    /** The manually-entered API key. Setting it always fires an auth-change event. */
    public String apiKey() { return readSecret(KEY_API_KEY); }

    /**
     * Null or blank removes the stored key, because writeSecret treats both as deletion.
     */
    public void setApiKey(String key) {
        writeSecret(KEY_API_KEY, key);
        // Fires even when the key is unchanged or was removed.
        fireAuthChanged();
    }

    /**
     * The agent pipeline's own API key - distinct from {@link #apiKey()}. Setting it fires no
     * auth-change event.
     */
    public String agentApiKey() { return readSecret(KEY_AGENT_API_KEY); }

    public void setAgentApiKey(String key) {
        writeSecret(KEY_AGENT_API_KEY, key);
    }

    /**
     * Read from secure storage on each call instead of being kept in a field.
     */
    private String refreshToken() { return readSecret(KEY_REFRESH_TOKEN); }

    private static ISecurePreferences secureNode() {
        // A null default store makes every read return null and every write a logged no-op.
        ISecurePreferences root = SecurePreferencesFactory.getDefault();
        return root == null ? null : root.node(SECURE_NODE);
    }

    private String readSecret(String key) {
        ISecurePreferences node = secureNode();
        if (node == null) return null;
        try {
            // A missing or blank entry reads as "no secret"; an unreadable store is logged and
            // treated the same way.
            String value = node.get(key, null);
            // Blank reads as missing, matching writeSecret, which never stores a blank value.
            return (value == null || value.isBlank()) ? null : value;
        } catch (StorageException e) {
            AlrotiaPlugin.logInfo("secure storage unreadable (" + key + "): " + e.getMessage());
            return null;
        }
    }

    private void writeSecret(String key, String value) {
        ISecurePreferences node = secureNode();
        if (node == null) {
            AlrotiaPlugin.logInfo("secure storage unavailable - " + key + " not stored");
            return;
        }
        try {
            // Values are trimmed before storing, so " abc " is saved as "abc".
            String trimmed = value == null ? null : value.trim();
            // Null or blank deletes the entry instead of storing an empty secret.
            if (trimmed == null || trimmed.isBlank()) node.remove(key);
            else node.put(key, trimmed, true); // encrypted at rest
            // flush saves the change to the backing store now rather than leaving it pending in
            // the node.
            node.flush();
        } catch (Exception e) { // a storage failure must not wedge sign-in
            AlrotiaPlugin.logInfo("secure storage not writable (" + key + "): " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- token retrieval + refresh

    /** The bearer token for the gateway - refresh if expired, else fall back to a pasted API key. */
    public String bearerToken() {
        // Fast path without the lock. Because parseTokens shortened the expiry by 30 seconds, a
        // token is already treated as expired that long before the server's own deadline. The
        // expiry is read first: storeTokenResponse writes the token before it, so a new expiry
        // never comes with the old token.
        long expiresAt = expiresAtMs;
        String token = accessToken;
        if (token != null && System.currentTimeMillis() < expiresAt) return token;
        // May block for the refresh request; when it yields null the API key is tried, and that
        // may be null too.
        String refreshed = refreshBlocking();
        if (refreshed != null) return refreshed;
        return apiKey();
    }

    /**
     * Refresh the access token if it is missing or expired (the rotated refresh token is stored).
     * Synchronized so concurrent callers never use the refresh token twice. Returns the access
     * token, or {@code null} when none could be obtained - including on a network failure or a
     * rejected request. Only an {@code invalid_grant} rejection signs out.
     */
    public synchronized String refreshBlocking() {
        // Checked again under the lock, so a thread that waited while another refreshed finds the
        // new token here and sends no second request.
        String token = accessToken;
        if (token != null && System.currentTimeMillis() < expiresAtMs) return token;
        String refresh = refreshToken();
        // With no stored refresh token there is nothing to try, for example after sign-out or when
        // storage is unavailable.
        if (refresh == null) return null;

        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "refresh_token");
        form.put("client_id", Models.IDE_CLIENT_ID);
        form.put("refresh_token", refresh);

        HttpResponse<String> res;
        try {
            res = http.send(HttpRequest.newBuilder(URI.create(tokenEndpoint()))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .timeout(Duration.ofSeconds(30))
                    .POST(HttpRequest.BodyPublishers.ofString(DeviceFlow.formEncode(form)))
                    .build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            // Any send failure, a timeout included, returns null and keeps the refresh token, so a
            // later call can try again.
            AlrotiaPlugin.logInfo("token refresh failed (network): " + e.getMessage());
            return null;
        }
        if (res.statusCode() >= 200 && res.statusCode() <= 299) {
            try {
                // Persists the rotated refresh token and updates the in-memory token while this
                // lock is still held.
                return storeTokenResponse(res.body());
            } catch (RuntimeException e) { // malformed/missing access_token
                AlrotiaPlugin.logInfo("token response unusable: " + e.getMessage());
                return null;
            }
        }
        // For a non-2xx answer only the OAuth error code decides what happens next.
        String error = Json.str(Json.parseObjectOrEmpty(res.body()), "error");
        // signOut also fires the auth-change event so listeners learn the session ended; any other
        // error, such as a 5xx, keeps the refresh token for the next attempt.
        if ("invalid_grant".equals(error)) signOut(); // the grant is dead - clear and force re-login
        AlrotiaPlugin.logInfo("token refresh rejected: " + error);
        return null;
    }

    private static String tokenEndpoint() {
        // Built from the same base and realm name as the device-flow login's token polls, so
        // refreshes go to the endpoint that issued the token.
        return Environments.openidBase(AlrotiaSettings.authBase(), Models.KEYCLOAK_REALM) + "/token";
    }
}
