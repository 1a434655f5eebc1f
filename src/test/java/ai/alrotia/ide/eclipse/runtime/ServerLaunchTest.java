/*
 * Starting a server the way LocalRuntime does, waiting for it and probing it: with the llama-server
 * stand-in from stubs/, and with a binary that dies at once.
 */
package ai.alrotia.ide.eclipse.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.alrotia.ide.eclipse.api.LocalServerProbe;

import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerLaunchTest {

	@TempDir
	Path dir;

	/**
	 * Port 0 lets the operating system choose a free port. The socket is closed before the port is
	 * returned, so another process could take it before the server binds it.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void theStandInStartsBecomesReadyAndListsItsModel() throws Exception {
		Path model = Files.writeString(dir.resolve("model.gguf"), "weights");
		int port = freePort();
		// The tail receives the process output through start, and the test reads it later with
		// text().
		RuntimeFiles.OutputTail tail = new RuntimeFiles.OutputTail(20);
		Process process = ServerLaunch.start(RuntimeCatalog.currentTarget(),
				Path.of("stubs/llama-server/llama-server"), model, port, "tiny-model", tail);
		try {
			// The last argument is a supplier that always answers false.
			assertEquals(ServerLaunch.Health.READY, ServerLaunch.waitUntilReady(HttpClient.newHttpClient(),
					ServerLaunch.baseUrl(port), process, Duration.ofSeconds(20), () -> false));
			assertEquals(LocalServerProbe.Result.OK, LocalServerProbe.probe(ServerLaunch.baseUrl(port)));
		} finally {
			ServerLaunch.destroyTree(process);
		}
		assertFalse(process.isAlive());
	}

	@Test
	void aServerThatExitsIsReportedDeadWithItsOutput() throws Exception {
		// The script prints its second argument and exits with status 3. The final assertion
		// therefore shows that start passes the model's absolute path as that argument.
		Path binary = Files.writeString(dir.resolve("llama-server"),
				"#!/bin/sh\necho \"cannot load $2\"\nexit 3\n");
		assertTrue(binary.toFile().setExecutable(true));
		// The model file is never created.
		Path model = dir.resolve("missing.gguf");
		RuntimeFiles.OutputTail tail = new RuntimeFiles.OutputTail(20);
		Process process = ServerLaunch.start(RuntimeCatalog.currentTarget(), binary, model, freePort(),
				"tiny-model", tail);
		// Nothing listens on port 1, so the server can never report itself ready. The only result
		// left is the process exiting.
		assertEquals(ServerLaunch.Health.DIED, ServerLaunch.waitUntilReady(HttpClient.newHttpClient(),
				"http://127.0.0.1:1", process, Duration.ofSeconds(20), () -> false));
		// The output may arrive after waitUntilReady returns, so the tail is polled every 50 ms
		// for up to 5 seconds.
		long end = System.nanoTime() + Duration.ofSeconds(5).toNanos();
		while (!tail.text().contains("cannot load") && System.nanoTime() < end) {
			Thread.sleep(50);
		}
		assertTrue(tail.text().contains("cannot load " + model.toAbsolutePath()), tail.text());
	}
}
