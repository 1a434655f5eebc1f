/*
 * Static helpers that tie the local engine's lifecycle to the IDE's local-server settings.
 * onRunning records the engine URL twice: once as the active local server and once as a bundled
 * marker. onStopped later compares the two to clear the active setting only if it still points at
 * this engine. hostLocalEngine and edgeSettings turn a status or a URL/model pair into a decision
 * or a settings map. All URL matching goes through sameUrl.
 */
package ai.alrotia.ide.eclipse.runtime;

import ai.alrotia.ide.eclipse.json.Json;

import java.util.Map;

public final class RuntimeWiring {

	private RuntimeWiring() {
	}

	/** The settings the local server reads and writes. */
	public interface LocalServerSettings {
		String localServerBaseUrl();
		String localServerModel();
		void setLocalServer(String baseUrl, String modelId);
		String bundledBaseUrl();
		void setBundledBaseUrl(String baseUrl);
	}

	/**
	 * Point the IDE at a freshly started engine.
	 */
	public static void onRunning(LocalServerSettings s, String baseUrl, String modelId) {
		s.setLocalServer(baseUrl, modelId);
		// The marker remembers which URL this engine owned, so onStopped can tell whether the
		// local server setting was repointed in the meantime.
		s.setBundledBaseUrl(baseUrl);
	}

	/**
	 * Undo {@link #onRunning}. The local server setting is cleared only while it still points at
	 * the bundled server.
	 *
	 * @return whether the IDE was still pointed at this server
	 */
	public static boolean onStopped(LocalServerSettings s) {
		String bundled = s.bundledBaseUrl();
		boolean ours = bundled != null && sameUrl(bundled, s.localServerBaseUrl());
		if (ours) {
			s.setLocalServer(null, null);
		}
		// The marker is cleared whether or not the setting still matched, so a second call finds
		// no marker and returns false.
		if (bundled != null) {
			s.setBundledBaseUrl(null);
		}
		return ours;
	}

	/**
	 * Whether the IDE should host local models on this engine: only when the engine reports it is
	 * running at the configured URL.
	 */
	public static boolean hostLocalEngine(String configuredBaseUrl, RuntimeStatus status) {
		return status != null
				&& status.state() == RuntimeStatus.State.RUNNING
				&& status.baseUrl() != null
				&& sameUrl(status.baseUrl(), configuredBaseUrl);
	}

	/**
	 * The edge settings that redirect it at an engine; missing values become empty strings.
	 */
	public static Map<String, Object> edgeSettings(String baseUrl, String model) {
		Map<String, Object> msg = Json.object();
		// Null values become "", so both keys are always present.
		msg.put("edge.ollamaBaseUrl", baseUrl == null ? "" : baseUrl);
		msg.put("edge.ollamaModel", model == null ? "" : model);
		return msg;
	}

	/** Case-insensitive URL comparison that does not care about trailing slashes. */
	static boolean sameUrl(String a, String b) {
		if (a == null || b == null) {
			return false;
		}
		return trim(a).equalsIgnoreCase(trim(b));
	}

	private static String trim(String url) {
		String u = url.trim();
		// Every trailing slash is removed, so "x//" becomes "x".
		while (u.endsWith("/")) {
			u = u.substring(0, u.length() - 1);
		}
		return u;
	}

}
