/*
 * The local-server settings that a started and a stopped on-device engine leave behind.
 */
package ai.alrotia.ide.eclipse.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RuntimeWiringTest {

	/** Settings held in fields, as the preference store holds them. */
	private static final class Settings implements RuntimeWiring.LocalServerSettings {
		String baseUrl;
		String model;
		String bundled;

		@Override public String localServerBaseUrl() { return baseUrl; }
		@Override public String localServerModel() { return model; }
		@Override public void setLocalServer(String url, String modelId) { baseUrl = url; model = modelId; }
		@Override public String bundledBaseUrl() { return bundled; }
		@Override public void setBundledBaseUrl(String url) { bundled = url; }
	}

	@Test
	void stoppingClearsTheSettingOnlyWhileItStillPointsAtTheEngine() {
		Settings settings = new Settings();
		RuntimeWiring.onRunning(settings, "http://127.0.0.1:5000", "tiny-model");
		assertEquals("tiny-model", settings.model);
		// Writing the URL back with an upper-case scheme and a trailing slash checks that
		// onStopped still treats it as the engine's address, clears it and returns true.
		settings.baseUrl = "HTTP://127.0.0.1:5000/";
		assertTrue(RuntimeWiring.onStopped(settings));
		assertNull(settings.baseUrl);
		// With the URL already cleared, a second stop finds nothing that points at the engine and
		// returns false.
		assertFalse(RuntimeWiring.onStopped(settings));

		RuntimeWiring.onRunning(settings, "http://127.0.0.1:5000", "tiny-model");
		// Pointing the setting at another server before stopping must leave that choice in place
		// and make onStopped report false.
		settings.setLocalServer("http://example.test:11434", "other");
		assertFalse(RuntimeWiring.onStopped(settings));
		assertEquals("http://example.test:11434", settings.baseUrl);
		assertNull(settings.bundled);
	}
}
