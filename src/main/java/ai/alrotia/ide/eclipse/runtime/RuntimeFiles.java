/*
 * Fetches pinned files, checks them against their recorded size and SHA-256, and unpacks runtime
 * archives. download streams into a .part sibling while hashing, stops once the byte count passes
 * the pin, deletes the partial file on any failure, and only after a full match moves the file
 * into place and writes a marker. verifyExisting later trusts that marker only when it holds the
 * same pin text and the file size still matches; otherwise it hashes the file again. Zip archives
 * are unpacked in-process, with every entry checked by safeResolve, while .tar.gz archives go to
 * an external tar. markExecutables and findServerBinary then prepare the extracted tree and locate
 * the server. The rest are helpers for ports, byte formatting, progress fractions and a bounded
 * buffer of server output lines.
 */
package ai.alrotia.ide.eclipse.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Download, verification, and archive handling for the runtime and the models.
 *
 * <p>{@code tar} is used for the {@code .tar.gz} archives.
 */
public final class RuntimeFiles {

	/** Written beside each file once it matched its recorded checksum. */
	public static final String MARKER_SUFFIX = ".sha256-ok";

	/** Downloads land here first, then move into place, so a partial file never appears complete. */
	public static final String PART_SUFFIX = ".part";

	/**
	 * Read size for both hashing and downloading: 256 KiB.
	 */
	private static final int BUFFER = 256 * 1024;

	private RuntimeFiles() {
	}

	/** A download did not match its pin; the partial file has been deleted. */
	public static final class ChecksumMismatchException extends IOException {
		private static final long serialVersionUID = 1L;

		public ChecksumMismatchException(String message) {
			super(message);
		}
	}

	/** The download was cancelled. */
	public static final class CancelledException extends IOException {
		private static final long serialVersionUID = 1L;

		public CancelledException() {
			super("Cancelled.");
		}
	}

	/**
	 * SHA-256 is a digest every Java platform must provide, so the checked exception is turned
	 * into an unchecked one.
	 */
	public static MessageDigest sha256() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is missing from this JVM", e);
		}
	}

	public static String sha256Of(Path file) throws IOException {
		MessageDigest digest = sha256();
		byte[] buffer = new byte[BUFFER];
		try (InputStream in = Files.newInputStream(file)) {
			int read;
			while ((read = in.read(buffer)) >= 0) {
				digest.update(buffer, 0, read);
			}
		}
		// HexFormat.of() produces lowercase hex, 64 characters for SHA-256.
		return HexFormat.of().formatHex(digest.digest());
	}

	public static boolean sameDigest(String actual, String expected) {
		// Trimming and ignoring case let an uppercase or padded pin match the lowercase hex from
		// sha256Of; a null on either side never matches.
		return actual != null && expected != null
				&& actual.trim().equalsIgnoreCase(expected.trim());
	}

	public static Path markerFor(Path file) {
		// For example, model.gguf gets the marker model.gguf.sha256-ok in the same folder.
		return file.resolveSibling(file.getFileName().toString() + MARKER_SUFFIX);
	}

	/** The marker body: the catalog digest and size. */
	static String markerText(String sha256, long sizeBytes) {
		// Lowercased so that looksVerified, which lowercases what it reads, can compare exactly; a
		// pin of size 1_117_320_768 writes "<digest> 1117320768" plus a newline.
		return sha256.toLowerCase(Locale.ROOT) + " " + sizeBytes + "\n";
	}

	public static void writeMarker(Path file, RuntimeCatalog.Download pin) throws IOException {
		Files.writeString(markerFor(file), markerText(pin.sha256(), pin.sizeBytes()),
				StandardCharsets.UTF_8);
	}

	/** True when the marker still records this exact pin and the file has not changed size since. */
	public static boolean looksVerified(Path file, RuntimeCatalog.Download pin) {
		try {
			// A cheap size check runs first, so a truncated or replaced file is rejected without
			// hashing; a change that keeps the same size is caught only by a later full hash.
			if (!Files.isRegularFile(file) || Files.size(file) != pin.sizeBytes()) {
				return false;
			}
			Path marker = markerFor(file);
			if (!Files.isRegularFile(marker)) {
				return false;
			}
			// A marker written under a different pin, with another digest or size, no longer
			// matches, so the caller falls back to hashing.
			String recorded = Files.readString(marker, StandardCharsets.UTF_8).trim()
					.toLowerCase(Locale.ROOT);
			return markerText(pin.sha256(), pin.sizeBytes()).trim().equals(recorded);
		} catch (IOException e) {
			// A file or marker that cannot be read counts as unverified rather than as an error.
			return false;
		}
	}

	/**
	 * Checks a file against its pin, honouring an existing marker. A file that
	 * fails loses its marker; the file itself is left in place.
	 */
	public static boolean verifyExisting(Path file, RuntimeCatalog.Download pin) throws IOException {
		if (looksVerified(file, pin)) {
			return true;
		}
		if (!Files.isRegularFile(file)) {
			return false;
		}
		// A wrong size fails without hashing, and the stale marker is removed so looksVerified
		// cannot accept the file later.
		if (Files.size(file) != pin.sizeBytes()) {
			Files.deleteIfExists(markerFor(file));
			return false;
		}
		// This full hash reads the whole file, which takes a while for multi-gigabyte models; the
		// marker it writes lets the next call return early.
		if (sameDigest(sha256Of(file), pin.sha256())) {
			writeMarker(file, pin);
			return true;
		}
		// Right size, wrong content: drop the marker only.
		Files.deleteIfExists(markerFor(file));
		return false;
	}

	/** Reports downloaded bytes against the announced total. */
	@FunctionalInterface
	public interface Progress {
		void update(long downloadedBytes, long totalBytes);
	}

	/**
	 * Downloads one pin to {@code target}: into a {@code .part} sibling, after
	 * an exclusive lock on that sibling, verifying size and SHA-256 on the fly,
	 * moving into place and marking only a clean match.
	 */
	public static void download(HttpClient http, RuntimeCatalog.Download pin, Path target,
			Progress progress, BooleanSupplier cancelled) throws IOException, InterruptedException {
		Files.createDirectories(target.getParent());
		// For example, target runtime.zip downloads into runtime.zip.part.
		Path part = target.resolveSibling(target.getFileName().toString() + PART_SUFFIX);
		HttpRequest request = HttpRequest.newBuilder(URI.create(pin.url()))
				.timeout(Duration.ofMinutes(30)).header("User-Agent", "AlroTia-Eclipse").GET()
				.build();
		HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
		// Only status 200 is accepted, and the unread body is closed before the exception is
		// thrown.
		if (response.statusCode() != 200) {
			response.body().close();
			throw new IOException("Download failed: HTTP " + response.statusCode() + " for "
					+ pin.fileName());
		}
		// total only feeds the progress reports and falls back to the pin size when there is no
		// Content-Length; the checks below use pin.sizeBytes instead.
		long total = response.headers().firstValueAsLong("Content-Length").orElse(pin.sizeBytes());

		// complete stays false on every exception path, and the finally block uses it to remove
		// the .part file, but only one this download locked: another program's is left alone.
		boolean complete = false;
		boolean locked = false;
		MessageDigest digest = sha256();
		long downloaded = 0;
		try (InputStream in = response.body()) {
			// The FileChannel holds an exclusive lock for as long as the channel
			// is open and closes on every exit including cancel and error, so
			// the lock cannot leak. tryLock fails loudly rather than blocking.
			try (FileChannel out = FileChannel.open(part, StandardOpenOption.CREATE,
					StandardOpenOption.WRITE)) {
				// tryLock returns null at once when another process holds a lock on this file,
				// rather than waiting.
				FileLock lock = out.tryLock();
				if (lock == null) {
					throw new IOException("Another program is downloading " + pin.fileName()
							+ " into the same folder right now. Try again when it has finished.");
				}
				locked = true;
				// A leftover from an earlier attempt is cut only now that this download holds the lock.
				out.truncate(0);
				byte[] buffer = new byte[BUFFER];
				long nextReport = 0;
				// For example, a total of 1_117_320_768 gives a step of 11_173_207 bytes, about
				// 100 reports; any total below 100 gives a step of 1, so every read reports.
				long reportEvery = Math.max(1L, total / 100L);
				progress.update(0, total);
				int read;
				while ((read = in.read(buffer)) >= 0) {
					// The check runs after each read and before that chunk is written, so a
					// cancelled chunk is never stored.
					if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
						throw new CancelledException();
					}
					digest.update(buffer, 0, read);
					ByteBuffer chunk = ByteBuffer.wrap(buffer, 0, read);
					// FileChannel.write may store only part of the buffer, so it loops until the
					// chunk is drained.
					while (chunk.hasRemaining()) {
						out.write(chunk);
					}
					downloaded += read;
					if (downloaded >= nextReport) {
						progress.update(downloaded, total);
						nextReport = downloaded + reportEvery;
					}
					// The chunk is already written when this trips, so the .part file can go past
					// the pin by less than one buffer before the finally block deletes it.
					if (downloaded > pin.sizeBytes()) {
						throw new ChecksumMismatchException(pin.fileName()
								+ " is larger than expected (" + downloaded + " bytes) - download refused.");
					}
				}
				// A final report shows the exact count even when the last step fell between report
				// points.
				progress.update(downloaded, total);
				complete = true;
			}
		} finally {
			if (locked && !complete) {
				Files.deleteIfExists(part);
			}
		}

		String actual = HexFormat.of().formatHex(digest.digest());
		// This also catches a short download; the .part file must be deleted here because the
		// finally block removed it only for streams that did not finish.
		if (downloaded != pin.sizeBytes() || !sameDigest(actual, pin.sha256())) {
			Files.deleteIfExists(part);
			throw new ChecksumMismatchException(pin.fileName() + " failed its checksum check (got "
					+ downloaded + " bytes, SHA-256 " + actual
					+ ") - the file was deleted. Try again; if it keeps failing, the download is being altered on the way.");
		}

		// The move comes before the marker, so a failure between the two leaves an unmarked file
		// that verifyExisting will hash again.
		moveIntoPlace(part, target);
		writeMarker(target, pin);
	}

	public static void moveIntoPlace(Path from, Path to) throws IOException {
		try {
			// REPLACE_EXISTING is kept in the non-atomic fallback too, so an older copy at the
			// target is overwritten either way.
			Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (AtomicMoveNotSupportedException e) {
			Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Resolves an archive entry against {@code destination} and confirms it
	 * stays inside.
	 */
	public static Path safeResolve(Path destination, String entryName) throws IOException {
		// The root is normalised so that the startsWith test compares it with resolved paths in
		// the same form.
		Path root = destination.toAbsolutePath().normalize();
		// Backslashes are treated as separators, so Windows-style entry names go through the same
		// checks.
		String name = entryName.replace('\\', '/');
		// Rejects a leading slash and drive-letter names such as "C:x".
		if (name.startsWith("/") || name.matches("^[A-Za-z]:.*")) {
			throw new IOException("Refusing archive entry with an absolute path: " + entryName);
		}
		// normalize collapses "..", so "a/../../x" lands outside the root. Path.startsWith
		// compares whole name elements, so a sibling folder such as root2 does not count as inside
		// root.
		Path resolved = root.resolve(name).normalize();
		if (!resolved.startsWith(root)) {
			throw new IOException("Refusing archive entry outside the target folder: " + entryName);
		}
		return resolved;
	}

	public static void extractZip(Path archive, Path destination) throws IOException {
		Files.createDirectories(destination);
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				// Each entry is checked before anything is written for it, so one bad name aborts
				// the extraction.
				Path out = safeResolve(destination, entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(out);
				} else {
					Files.createDirectories(out.getParent());
					// Copying from the ZipInputStream reads only the current entry's data;
					// REPLACE_EXISTING lets a second extraction overwrite earlier files.
					Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
				}
				zip.closeEntry();
			}
		}
	}

	public static void extractTarGz(Path archive, Path destination)
			throws IOException, InterruptedException {
		Files.createDirectories(destination);
		// Arguments go to tar as separate items with no shell, so spaces in paths need no quoting.
		ProcessBuilder tar = new ProcessBuilder("tar", "-xzf",
				archive.toAbsolutePath().toString(), "-C", destination.toAbsolutePath().toString());
		// Merging stderr into stdout means a single stream carries all of tar's messages.
		tar.redirectErrorStream(true);
		Process process = tar.start();
		// Draining the output first keeps tar from stalling on a full pipe. readAllBytes returns
		// only when tar closes its output, so the five-minute wait usually begins after tar has
		// already exited.
		byte[] output = process.getInputStream().readAllBytes();
		if (!process.waitFor(5, TimeUnit.MINUTES)) {
			process.destroyForcibly();
			throw new IOException("tar did not finish extracting " + archive.getFileName());
		}
		// The error message carries tar's own output.
		if (process.exitValue() != 0) {
			throw new IOException("tar could not extract " + archive.getFileName() + ": "
					+ new String(output, StandardCharsets.UTF_8).trim());
		}
	}

	/**
	 * Finds the server binary anywhere below {@code root}.
	 *
	 * @return the shallowest server binary, or {@code null} when none was found
	 */
	public static Path findServerBinary(Path root, String binaryName) throws IOException {
		if (!Files.isDirectory(root)) {
			return null;
		}
		try (Stream<Path> walk = Files.walk(root)) {
			// Names are compared exactly and case-sensitively; taking the fewest name elements
			// prefers, for example, root/bin/llama-server over root/a/b/llama-server.
			return walk.filter(p -> p.getFileName() != null
					&& binaryName.equals(p.getFileName().toString()))
					.filter(Files::isRegularFile)
					.min(Comparator.comparingInt(Path::getNameCount))
					.orElse(null);
		}
	}

	/**
	 * True for shared libraries and for {@code llama-} binaries without an
	 * extension. Zip extraction keeps no exec bit, so these are marked here
	 * after extraction.
	 */
	public static boolean needsExecBit(String fileName) {
		String name = fileName.toLowerCase(Locale.ROOT);
		// For example, "libggml.so.1" matches through ".so." and "llama-server" matches as a
		// dotless llama- name, while "llama-server.exe" does not match.
		return name.endsWith(".dylib") || name.endsWith(".so") || name.contains(".so.")
				|| (name.startsWith("llama-") && !name.contains("."));
	}

	public static void markExecutables(Path root) throws IOException {
		// On file systems without POSIX attributes this is a no-op.
		if (!root.getFileSystem().supportedFileAttributeViews().contains("posix")) {
			return;
		}
		// Paths are collected first so the walk stream is closed before any permissions change.
		List<Path> files = new ArrayList<>();
		try (Stream<Path> walk = Files.walk(root)) {
			walk.filter(Files::isRegularFile)
					.filter(p -> needsExecBit(p.getFileName().toString()))
					.forEach(files::add);
		}
		for (Path file : files) {
			Set<PosixFilePermission> perms = Files.getPosixFilePermissions(file);
			// Owner read plus execute for owner, group and others are added to the existing bits;
			// no bit is removed.
			perms.add(PosixFilePermission.OWNER_READ);
			perms.add(PosixFilePermission.OWNER_EXECUTE);
			perms.add(PosixFilePermission.GROUP_EXECUTE);
			perms.add(PosixFilePermission.OTHERS_EXECUTE);
			Files.setPosixFilePermissions(file, perms);
		}
	}

	public static void deleteTree(Path root) throws IOException {
		if (!Files.exists(root)) {
			return;
		}
		List<Path> paths = new ArrayList<>();
		try (Stream<Path> walk = Files.walk(root)) {
			walk.forEach(paths::add);
		}
		// Sorting by descending element count deletes children before their parents; order among
		// entries at the same depth does not matter.
		paths.sort(Comparator.comparingInt(Path::getNameCount).reversed());
		for (Path path : paths) {
			Files.deleteIfExists(path);
		}
	}

	/** A free loopback port chosen by the OS. */
	public static int freePort() throws IOException {
		// Port 0 lets the OS pick a port. The socket is closed on return, so the port is free but
		// could be taken by another process before the caller binds it.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			socket.setReuseAddress(true);
			return socket.getLocalPort();
		}
	}

	/** "1.1 GB" / "482 MB": decimal units. */
	public static String formatBytes(long bytes) {
		if (bytes >= 1_000_000_000L) {
			// For example, 1_117_320_768 gives "1.1 GB"; Locale.ROOT keeps the decimal point a
			// dot.
			return String.format(Locale.ROOT, "%.1f GB", bytes / 1_000_000_000d);
		}
		if (bytes >= 1_000_000L) {
			// For example, 482_300_000 gives "482 MB".
			return Math.round(bytes / 1_000_000d) + " MB";
		}
		// Negative values clamp to "0 KB", and anything under 500 bytes also rounds to 0 KB.
		return Math.max(0, Math.round(bytes / 1_000d)) + " KB";
	}

	/** The progress line for a download. */
	public static String downloadDetail(String what, long downloadedBytes, long totalBytes) {
		return "Downloading " + what + " - " + formatBytes(downloadedBytes) + " of "
				+ formatBytes(totalBytes);
	}

	/** Fraction in [0,1]; unknown totals report 0. */
	public static double fraction(long downloadedBytes, long totalBytes) {
		// A zero or negative total would divide by zero or flip the sign, so it reports 0.
		if (totalBytes <= 0) {
			return 0;
		}
		// Clamping covers counts past the total, for example when Content-Length is smaller than
		// the bytes actually read.
		return Math.max(0d, Math.min(1d, downloadedBytes / (double) totalBytes));
	}

	/**
	 * The last lines a server printed, bounded in line count and line length.
	 */
	public static final class OutputTail {
		private final int maxLines;
		private final Deque<String> lines = new ArrayDeque<>();

		public OutputTail(int maxLines) {
			// A request for zero or fewer lines still keeps one.
			this.maxLines = Math.max(1, maxLines);
		}

		/**
		 * add and text lock the same instance, so text never sees the deque mid-change.
		 */
		public synchronized void add(String line) {
			if (line == null) {
				return;
			}
			// Lines longer than 500 characters keep only their first 500.
			lines.addLast(line.length() > 500 ? line.substring(0, 500) : line);
			// The oldest lines are dropped once the count goes past maxLines.
			while (lines.size() > maxLines) {
				lines.removeFirst();
			}
		}

		public synchronized String text() {
			// Lines are joined with newlines, with no trailing newline; an empty tail gives an
			// empty string.
			return String.join("\n", lines);
		}
	}
}
