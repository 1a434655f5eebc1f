/*
 * A record holding the local engine's lifecycle state with an optional model id, progress
 * fraction, detail text and base URL. It renders that state two ways: toMessage builds a {@code
 * runtime.status} map with a per-model catalog list, and describe builds a short text line. Both
 * read only the record's fields, so they can be called in any order. The optional fields are
 * dropped or replaced by defaults where they are absent.
 */
package ai.alrotia.ide.eclipse.runtime;

import ai.alrotia.ide.eclipse.json.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Maps the local runtime state into the {@code runtime.status} message and a one-line human
 * summary.
 */
public record RuntimeStatus(State state, String modelId, Double progress, String detail,
		String baseUrl) {

	/** Discrete lifecycle states. */
	public enum State {
		/** Nothing installed. */
		ABSENT,
		/** Downloading. */
		DOWNLOADING,
		/** The server process is being launched. */
		STARTING,
		/** The local engine is up. */
		RUNNING,
		/** The engine is not running. */
		STOPPED,
		/** Something failed; the status detail carries the reason. */
		ERROR;

		/** Lower-case wire token. */
		public String wire() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/** State only, no detail. */
	public static RuntimeStatus of(State state) {
		// The other four components stay null, so toMessage omits their keys and describe falls
		// back to bare labels such as "Starting".
		return new RuntimeStatus(state, null, null, null, null);
	}

	/** Whether a long-running phase is in flight. */
	public boolean busy() {
		return state == State.DOWNLOADING || state == State.STARTING;
	}

	/**
	 * The {@code runtime.status} payload, including one row per catalog model.
	 *
	 * @param catalog installable models
	 * @param installed reports whether a given model is already installed
	 */
	public Map<String, Object> toMessage(List<RuntimeCatalog.Model> catalog,
			Predicate<RuntimeCatalog.Model> installed) {
		Map<String, Object> msg = Json.object();
		msg.put("type", "runtime.status");
		msg.put("state", state.wire());
		if (modelId != null) {
			msg.put("modelId", modelId);
		}
		if (progress != null) {
			// The fraction is clamped to 0..1, so 1.4 is sent as 1.0 and -0.2 as 0.0.
			msg.put("progress", Math.max(0, Math.min(1, progress.doubleValue())));
		}
		// A blank detail is left out of the message, although describe still uses any non-null
		// detail.
		if (detail != null && !detail.isBlank()) {
			msg.put("detail", detail);
		}
		// The URL is advertised only while RUNNING, so a URL left over from an earlier run is not
		// sent in other states.
		if (baseUrl != null && state == State.RUNNING) {
			msg.put("baseUrl", baseUrl);
		}

		// The "models" key is always present and is an empty list for an empty catalog; the
		// installed predicate is evaluated once per model at call time.
		List<Map<String, Object>> models = new ArrayList<>();
		for (RuntimeCatalog.Model model : catalog) {
			Map<String, Object> entry = Json.object();
			entry.put("id", model.id());
			entry.put("displayName", model.displayName());
			entry.put("sizeBytes", model.file().sizeBytes());
			entry.put("installed", installed.test(model));
			entry.put("recommended", model.recommended());
			models.add(entry);
		}
		msg.put("models", models);
		return msg;
	}

	/** One-line status summary. */
	public String describe() {
		// A model id "m" gives the suffix " (m)"; no model id gives an empty suffix.
		String what = modelId == null ? "" : " (" + modelId + ")";
		return switch (state) {
		case ABSENT -> "Not installed";
		// For example, a detail of "42%" with model id "m" gives "42% (m)"; without a detail the
		// line is "Downloading (m)".
		case DOWNLOADING -> (detail != null ? detail : "Downloading") + what;
		case STARTING -> "Starting" + what + (detail != null ? " - " + detail : "");
		case RUNNING -> "Running" + what + (baseUrl != null ? " at " + baseUrl : "");
		case STOPPED -> "Stopped" + what;
		// Only the first line of a multi-line detail is kept, so "bind failed\ntrace..." becomes
		// "Error (m): bind failed".
		case ERROR -> "Error" + what + (detail != null ? ": " + firstLine(detail) : "");
		};
	}

	/**
	 * Returns the text up to the first '\n', or the whole text if it has no newline.
	 */
	private static String firstLine(String text) {
		int newline = text.indexOf('\n');
		return newline < 0 ? text : text.substring(0, newline);
	}

}
