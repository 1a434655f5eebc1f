/*
 * Turns an environment name and an optional custom endpoint into API and auth base URLs, and
 * builds the OpenID Connect path from an auth base. Only exact matches of the production and
 * custom names are special-cased, and every other value resolves to staging. Custom endpoints pass
 * through trimTrailingSlashes and are rejected by isLoopback before use.
 */
package ai.alrotia.ide.eclipse.settings;

import java.net.URI;
import java.util.Locale;

/**
 * The deployment environments and the API/auth endpoint pairs they imply.
 *
 * <p>Production and staging map to fixed endpoints; Custom uses a free-form endpoint pair.
 */
public final class Environments {
	private Environments() {
	}

	// The environments the plugin can target.
	public static final String ENV_PRODUCTION = "production";
	public static final String ENV_STAGING = "staging";
	public static final String ENV_CUSTOM = "custom";

	/** Fixed production endpoints. */
	public static final String PRODUCTION_API = "https://api.prod.example";
	public static final String PRODUCTION_AUTH = "https://auth.prod.example";

	/** Fixed staging endpoints. */
	public static final String STAGING_API = "https://api.staging.example";
	public static final String STAGING_AUTH = "https://auth.staging.example";

	/**
	 * Resolve the API base for an environment. Production and staging are fixed; Custom uses a
	 * saved endpoint only when it is non-blank and not loopback, falling back to staging
	 * otherwise. Unknown environments resolve to staging.
	 */
	public static String apiBase(String environment, String customApiBase) {
		// Calling equals on the constant makes a null environment fall through to staging instead
		// of throwing.
		if (ENV_PRODUCTION.equals(environment)) {
			return PRODUCTION_API;
		}
		if (ENV_CUSTOM.equals(environment)) {
			return usableCustom(customApiBase, STAGING_API);
		}
		return STAGING_API;
	}

	/**
	 * Resolve the auth base for an environment, with the same rules as {@link #apiBase}.
	 */
	public static String authBase(String environment, String customAuthBase) {
		if (ENV_PRODUCTION.equals(environment)) {
			return PRODUCTION_AUTH;
		}
		if (ENV_CUSTOM.equals(environment)) {
			return usableCustom(customAuthBase, STAGING_AUTH);
		}
		return STAGING_AUTH;
	}

	/**
	 * A custom endpoint is usable when, after stripping trailing slashes, it is non-blank and not
	 * a loopback address; otherwise the fallback is returned.
	 */
	private static String usableCustom(String candidate, String fallback) {
		// trimTrailingSlashes maps null to "", so the blank check also covers null.
		String trimmed = trimTrailingSlashes(candidate);
		if (trimmed.isBlank() || isLoopback(trimmed)) {
			return fallback;
		}
		return trimmed;
	}

	/**
	 * Strip trailing slashes so paths can be appended safely; trims surrounding whitespace first
	 * and returns the empty string for {@code null} input.
	 */
	public static String trimTrailingSlashes(String value) {
		if (value == null) {
			return "";
		}
		String trimmed = value.trim();
		int end = trimmed.length();
		// The end > 0 guard means "///" becomes "" instead of running past the start.
		while (end > 0 && trimmed.charAt(end - 1) == '/') {
			end--;
		}
		return trimmed.substring(0, end);
	}

	/**
	 * Whether the endpoint is a loopback host: {@code localhost}, {@code *.localhost}, the
	 * {@code 127.} range, {@code 0.0.0.0}, or {@code ::1}. The host is taken from the URI when
	 * present, otherwise from the bare string; an unparseable input is treated as non-loopback.
	 */
	public static boolean isLoopback(String url) {
		if (url == null || url.isBlank()) {
			return false;
		}
		String host;
		try {
			// URI.create throws IllegalArgumentException on malformed input, which the catch below
			// turns into false.
			URI uri = URI.create(url.trim());
			host = uri.getHost();
			// Strings without an authority have no parsed host. For example, "localhost:8080"
			// parses with "localhost" as its scheme.
			if (host == null) {
				// Strip any scheme, path and trailing port from the raw string.
				String raw = url.trim().toLowerCase(Locale.ROOT);
				int slash = raw.indexOf("//");
				if (slash >= 0) {
					raw = raw.substring(slash + 2);
				}
				int cut = raw.indexOf('/');
				if (cut >= 0) {
					raw = raw.substring(0, cut);
				}
				// A trailing port is cut, so "localhost:8080" leaves "localhost".
				int colon = raw.lastIndexOf(':');
				host = colon > 0 ? raw.substring(0, colon) : raw;
			}
		} catch (IllegalArgumentException e) {
			return false;
		}
		if (host == null) {
			return false;
		}
		String h = host.toLowerCase(Locale.ROOT);
		if (h.startsWith("[") && h.endsWith("]")) {
			h = h.substring(1, h.length() - 1);
		}
		return h.equals("localhost")
				|| h.equals("127.0.0.1")
				|| h.startsWith("127.")
				|| h.equals("::1")
				|| h.equals("0.0.0.0")
				|| h.endsWith(".localhost");
	}

	/**
	 * The OpenID Connect base for a realm:
	 * {@code {trimTrailingSlashes(authBase)}/realms/{realm}/protocol/openid-connect}.
	 */
	public static String openidBase(String authBase, String realm) {
		return trimTrailingSlashes(authBase) + "/realms/" + realm + "/protocol/openid-connect";
	}

}
