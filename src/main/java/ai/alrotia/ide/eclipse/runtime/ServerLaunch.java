/*
 * Starts {@code llama-server} as a child process bound to loopback and streams its output into a
 * tail buffer. It then polls the server over HTTP until it is ready, and finally stops it together
 * with its descendants. The expected sequence is start, then waitUntilReady with baseUrl built
 * from the same port, then destroyTree to end the process. start builds its arguments with command
 * and its environment with adjustEnvironment. waitUntilReady stops early on cancellation or
 * process death.
 */
package ai.alrotia.ide.eclipse.runtime;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Launching {@code llama-server} against an installed model and deciding when it is ready.
 */
public final class ServerLaunch {

	/** The context size the server is started with. */
	public static final int CONTEXT_TOKENS = 8192;

	/** How long to wait for the server to become ready before giving up on the launch. */
	public static final Duration HEALTH_DEADLINE = Duration.ofMinutes(3);

	/** Poll interval while waiting for health. */
	private static final long POLL_MS = 500;

	private ServerLaunch() {
	}

	/**
	 * The launch command, bound to loopback.
	 */
	public static List<String> command(Path binary, Path model, int port, String modelId) {
		List<String> cmd = new ArrayList<>();
		// Absolute paths are needed because start sets the working directory to the binary's
		// folder, which would change how relative paths resolve.
		cmd.add(binary.toAbsolutePath().toString());
		cmd.add("-m");
		cmd.add(model.toAbsolutePath().toString());
		cmd.add("--host");
		cmd.add("127.0.0.1");
		cmd.add("--port");
		cmd.add(Integer.toString(port));
		cmd.add("-c");
		cmd.add(Integer.toString(CONTEXT_TOKENS));
		cmd.add("--alias");
		// The alias makes the server report the model under modelId.
		cmd.add(modelId);
		cmd.add("--no-webui");
		cmd.add("--no-slots");
		return cmd;
	}

	/** {@code http://127.0.0.1:<port>}, matching the loopback bind of the command. */
	public static String baseUrl(int port) {
		return "http://127.0.0.1:" + port;
	}

	/**
	 * On Linux, prepend the binary directory to {@code LD_LIBRARY_PATH} so the bundled libraries
	 * resolve.
	 */
	public static void adjustEnvironment(Map<String, String> env, RuntimeCatalog.Target target,
			Path binDir) {
		// A null target or a non-Linux target leaves the environment unchanged.
		if (target == null || !"linux".equals(target.os())) {
			return;
		}
		String existing = env.get("LD_LIBRARY_PATH");
		String dir = binDir.toAbsolutePath().toString();
		// The binary directory goes first so its libraries win. For example, an existing
		// "/usr/lib" becomes "<binDir>:/usr/lib" on Linux.
		env.put("LD_LIBRARY_PATH", existing == null || existing.isBlank() ? dir : dir + File.pathSeparator + existing);
	}

	/**
	 * Start the server process. Its combined output is fed into {@code tail} so a startup failure
	 * can show the real reason.
	 */
	public static Process start(RuntimeCatalog.Target target, Path binary, Path model, int port,
			String modelId, RuntimeFiles.OutputTail tail) throws IOException {
		Path binDir = binary.toAbsolutePath().getParent();
		ProcessBuilder builder = new ProcessBuilder(command(binary, model, port, modelId));
		// The working directory is the binary's own folder.
		builder.directory(binDir.toFile());
		// Stderr is merged into stdout so a single pump thread captures both streams. Draining the
		// pipe also keeps the child from blocking on a full output buffer.
		builder.redirectErrorStream(true);
		adjustEnvironment(builder.environment(), target, binDir);

		Process process = builder.start();
		// The pump reads line by line until end of stream, which comes when the process exits.
		Thread pump = new Thread(() -> {
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					tail.add(line);
				}
			} catch (IOException ignored) {
				// The stream closes when the process goes away; that is not an error here.
			}
		}, "assistant-llama-server-output");
		// As a daemon thread, the pump does not keep the JVM alive after the server is abandoned.
		pump.setDaemon(true);
		pump.start();
		return process;
	}

	/** How the wait ended. */
	public enum Health {
		/** The server answered ready. */
		READY,

		/** The process died before becoming ready. */
		DIED,

		/** The deadline passed without a ready answer. */
		TIMED_OUT,

		/** Startup was cancelled. */
		CANCELLED
	}

	/**
	 * Poll {@code /health} until it answers 200, the process dies, the deadline passes, or
	 * {@code cancelled} turns true. Any other answer, including a failed connection, means
	 * "not yet" and the poll continues.
	 */
	public static Health waitUntilReady(HttpClient http, String baseUrl, Process process, Duration deadline, BooleanSupplier cancelled)
			throws InterruptedException {
		// System.nanoTime is monotonic, so changes to the wall clock do not shorten or stretch the
		// wait.
		long end = System.nanoTime() + deadline.toNanos();
		while (System.nanoTime() < end) {
			// Cancellation is checked first, and liveness before any HTTP probe, so a dead process
			// is reported without waiting on a connection timeout.
			if (cancelled.getAsBoolean()) {
				return Health.CANCELLED;
			}
			if (!process.isAlive()) {
				return Health.DIED;
			}
			// Each probe can take up to 2 seconds, so the final iteration may finish a few seconds
			// after the deadline.
			int health = status(http, baseUrl + "/health");
			if (health == 200) {
				return Health.READY;
			}
			// Without a /health route, an answering /v1/models counts as ready.
			if (health == 404 && status(http, baseUrl + "/v1/models") == 200) {
				return Health.READY;
			}
			// The pause keeps the probes 500 ms apart when the server answers quickly, for example
			// with a refused connection.
			Thread.sleep(POLL_MS);
		}
		return Health.TIMED_OUT;
	}

	/** {@code -1} rather than an exception on an I/O failure: that just means "not yet". */
	private static int status(HttpClient http, String url) throws InterruptedException {
		try {
			// The body is discarded because only the status code decides readiness.
			// InterruptedException is not caught, so an interrupt ends the whole wait.
			HttpResponse<Void> response = http.send(
					HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(2)).GET().build(),
					HttpResponse.BodyHandlers.discarding());
			return response.statusCode();
		} catch (IOException e) {
			// A refused connection while the server is still binding lands here and counts as "not
			// yet".
			return -1;
		}
	}

	/**
	 * Stop the server and its descendant processes, forcibly if they do not exit in time.
	 */
	public static void destroyTree(Process process) {
		if (process == null) {
			return;
		}
		// Descendants are collected before the parent is destroyed, because once the parent exits
		// they may no longer be listed under it.
		List<ProcessHandle> children = new ArrayList<>();
		try {
			process.descendants().forEach(children::add);
		} catch (RuntimeException ignored) {
			// Descendants that cannot be listed are simply not collected.
		}
		for (ProcessHandle child : children) {
			// Children first get a normal termination request; the forced kill comes later.
			child.destroy();
		}
		process.destroy();
		try {
			// The server gets a 3-second grace period, then a forced kill followed by up to 2 more
			// seconds of waiting.
			if (!process.waitFor(3, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				process.waitFor(2, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored so callers still see the interruption.
			process.destroyForcibly();
			Thread.currentThread().interrupt();
		}
		// Any child still alive after the parent's shutdown is force-killed, with no further wait.
		for (ProcessHandle child : children) {
			if (child.isAlive()) {
				child.destroyForcibly();
			}
		}
	}

}
