/*
 * Download, verification and extraction of pinned files against a local HTTP server, as
 * LocalRuntime uses them for the runtime archive and the model.
 */
package ai.alrotia.ide.eclipse.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Serves a real zip over loopback HTTP so the download, digest check, extraction and binary search
 * all run on actual bytes.
 */
class RuntimeFilesTest {

	/**
	 * JUnit gives each test its own fresh directory.
	 */
	@TempDir
	Path dir;

	private HttpServer server;
	private byte[] archive;

	@BeforeEach
	void serveAnArchive() throws Exception {
		// The archive holds one script nested two folders deep, so the server binary has to be
		// found below the extraction root, not at its top.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("build/bin/llama-server"));
			zip.write("#!/bin/sh\n".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		archive = bytes.toByteArray();
		// Binding to port 0 on loopback avoids clashes between runs.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The declared length equals the archive size, matching the size given in the pin.
		server.createContext("/runtime.zip", exchange -> {
			exchange.sendResponseHeaders(200, archive.length);
			exchange.getResponseBody().write(archive);
			exchange.close();
		});
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	/**
	 * Builds a pin from a file name, the live URL, the exact byte count and the expected SHA-256
	 * hex.
	 */
	private RuntimeCatalog.Download pin(String sha256) {
		return new RuntimeCatalog.Download("runtime.zip",
				"http://127.0.0.1:" + server.getAddress().getPort() + "/runtime.zip", archive.length, sha256);
	}

	@Test
	void aMatchingDownloadIsMarkedVerifiedAndExtractsTheServer() throws Exception {
		// The digest is taken over the very bytes served and formatted as lowercase hex, so this
		// pin matches.
		String sha = HexFormat.of().formatHex(RuntimeFiles.sha256().digest(archive));
		Path target = dir.resolve("runtime.zip");
		// The progress callback is ignored, and the cancel check always answers false.
		RuntimeFiles.download(HttpClient.newHttpClient(), pin(sha), target, (done, total) -> { }, () -> false);
		assertTrue(RuntimeFiles.looksVerified(target, pin(sha)));

		RuntimeFiles.extractZip(target, dir.resolve("tree"));
		// The zip entry was written without permission bits, so the executable check below depends
		// on markExecutables.
		RuntimeFiles.markExecutables(dir.resolve("tree"));
		Path binary = RuntimeFiles.findServerBinary(dir.resolve("tree"), "llama-server");
		assertEquals(dir.resolve("tree/build/bin/llama-server"), binary);
		assertTrue(Files.isExecutable(binary));
	}

	@Test
	void aDigestMismatchDeletesTheDownload() {
		Path target = dir.resolve("runtime.zip");
		// A digest of 64 zero hex digits cannot match the archive, so the download must throw the
		// checksum exception.
		assertThrows(RuntimeFiles.ChecksumMismatchException.class, () -> RuntimeFiles.download(
				HttpClient.newHttpClient(), pin("00".repeat(32)), target, (done, total) -> { }, () -> false));
		// After the mismatch neither the target nor a leftover .part file remains.
		assertFalse(Files.exists(target));
		assertFalse(Files.exists(dir.resolve("runtime.zip.part")));
	}

	@Test
	void archiveEntriesCannotEscapeTheTarget() {
		// A parent-directory climb and an absolute entry name are both rejected with IOException.
		assertThrows(java.io.IOException.class, () -> RuntimeFiles.safeResolve(dir, "../../etc/passwd"));
		assertThrows(java.io.IOException.class, () -> RuntimeFiles.safeResolve(dir, "/abs"));
	}
}
