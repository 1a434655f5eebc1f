/*
 * Finds the git repository above a path and captures git diff HEAD output there as text, turning
 * each failure into a sentence for the user. run starts git with a fixed environment and drains
 * stdout and stderr on two daemon Drain threads while it waits under a timeout. It then either
 * classifies a non-zero exit from stderr or returns the captured stdout with its overflow flag.
 * The drains start before the wait so git never stalls on a full pipe, and on the normal path they
 * are joined for a bounded time after git exits.
 */
package ai.alrotia.ide.eclipse.context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Builds the {@code diff} context item: the uncommitted changes of the repository
 * the active file belongs to.
 *
 * <p>{@code git diff HEAD} is the command on purpose: it gives the delta against the
 * last commit, staged and unstaged alike. Untracked files are out; in a repository
 * with no commit yet {@code HEAD} does not resolve, and that failure is named plainly.
 *
 * <p>The child runs with a timeout and a capture cap on its output.
 */
public final class GitDiff {

    private GitDiff() {}

    /**
     * The outcome of one capture: a captured diff, or a plain-language reason.
     *
     * @param diff       the diff text, or null on failure.
     * @param overflowed whether the output was cut at the capture cap.
     * @param failure    the reason, or null on success.
     */
    public record Result(String diff, boolean overflowed, String failure) {

        static Result ok(String diff, boolean overflowed) {
            return new Result(diff, overflowed, null);
        }

        static Result failed(String failure) {
            return new Result(null, false, failure);
        }

        /**
         * Success depends only on a null failure, so a successful result can still carry a blank
         * diff, which callers check separately.
         */
        public boolean ok() {
            return failure == null;
        }
    }

    /** Wall-clock cap for the whole git run. */
    public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(15);

    /**
     * The most bytes of git output kept, so a huge diff cannot fill the memory.
     */
    static final int MAX_CAPTURE_BYTES = 96_004;

    // ---- repository location ----------------------------------------------------

    /**
     * The git repository root above a path, by walking the ancestors for
     * {@code .git}.
     *
     * @param fileLocation the absolute local path, or null.
     * @return the repository root, or null (outside any repository).
     */
    public static Path findGitRoot(Path fileLocation) {
        // No location means no repository, and null is returned without touching the filesystem.
        if (fileLocation == null) {
            return null;
        }
        // A directory is searched from itself, a file from its parent.
        Path dir = Files.isDirectory(fileLocation) ? fileLocation : fileLocation.getParent();
        // Walks up to the filesystem root, and the nearest ancestor holding .git wins, so a nested
        // repository beats one that contains it. A path that does not exist is not a directory, so
        // it is searched from its parent.
        while (dir != null) {
            // `.git` is a directory normally and a file for worktrees and submodules.
            if (Files.exists(dir.resolve(".git"))) {
                return dir;
            }
            dir = dir.getParent();
        }
        return null;
    }

    // ---- the capture --------------------------------------------------------------

    /** The {@code git diff HEAD} command line. */
    static List<String> command(String gitExecutable) {
        // The -c option and --no-pager are git-wide options and must come before the diff
        // subcommand.
        return List.of(
                gitExecutable,
                // Keep non-ASCII file names unescaped.
                "-c", "core.quotepath=off",
                "--no-pager",
                "diff", "HEAD",
                // No colour codes and no external diff tool in the text.
                "--no-color", "--no-ext-diff");
    }

    /**
     * Runs {@code git diff HEAD} in the repository root, with the default timeout.
     *
     * <p>Returns a result in every case; failures carry a plain-language reason.
     *
     * @param repoRoot the repository root (typically from {@link #findGitRoot}).
     * @return the result.
     */
    public static Result run(Path repoRoot) {
        return run(repoRoot, "git", DEFAULT_TIMEOUT);
    }

    /**
     * The explicit-executable form.
     *
     * @param repoRoot  the repository root.
     * @param gitExecutable the git executable (PATH lookup when bare).
     * @param timeout   the wall-clock cap.
     * @return the result.
     */
    public static Result run(Path repoRoot, String gitExecutable, Duration timeout) {
        // A null root fails before any process is started.
        if (repoRoot == null) {
            return Result.failed("The active file is not inside a git repository.");
        }
        ProcessBuilder pb = new ProcessBuilder(command(gitExecutable));
        // git runs with the repository root as its working directory, which is how it finds the
        // repository to diff.
        pb.directory(repoRoot.toFile());
        // No pager, no interactive prompts, and the C locale so the error
        // messages classifyFailure matches are in English.
        pb.environment().put("GIT_PAGER", "cat");
        pb.environment().put("GIT_TERMINAL_PROMPT", "0");
        pb.environment().put("LC_ALL", "C");

        final Process p;
        try {
            // Any IOException from start is reported as git being unavailable, e.g. not found on
            // the PATH.
            p = pb.start();
        } catch (IOException e) {
            return Result.failed("git is not installed or is not on the PATH Eclipse was started with.");
        }
        // Close stdin at once so git never waits for input.
        try {
            p.getOutputStream().close();
        } catch (IOException ignore) {
            // an early exit shows in the exit code
        }
        // Drain both streams so the child never blocks on a full pipe.
        Drain out = new Drain(p.getInputStream(), MAX_CAPTURE_BYTES);
        // Stderr is kept to 8,192 bytes and is read only by classifyFailure, while stdout gets
        // MAX_CAPTURE_BYTES.
        Drain err = new Drain(p.getErrorStream(), 8_192);
        out.start();
        err.start();

        boolean finished;
        try {
            // waitFor returns false when the timeout passes with git still alive.
            finished = p.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Kills git and restores the interrupt flag before returning, so the caller's thread
            // still sees the interrupt.
            p.destroyForcibly();
            Thread.currentThread().interrupt();
            return Result.failed("Reading the git diff was cancelled.");
        }
        if (!finished) {
            // With the default the reason reads "git diff did not finish within 15 seconds."
            // toSeconds drops fractions, so a 1,500 ms timeout reads as 1.
            p.destroyForcibly();
            return Result.failed("git diff did not finish within " + timeout.toSeconds() + " seconds.");
        }
        // Bounded wait for the drains to reach EOF.
        out.await(2_000);
        err.await(2_000);

        // git diff without --exit-code exits 0 whether or not there are changes, so a non-zero
        // exit here means an error.
        int exit = p.exitValue();
        if (exit != 0) {
            return Result.failed(classifyFailure(exit, err.text()));
        }
        // Stdout is decoded only now, after the drains were joined. overflowed tells callers that
        // the end of the diff is missing.
        return Result.ok(out.text(), out.overflowed());
    }

    /**
     * The reason a failing {@code git diff HEAD} is shown as:
     *
     * <ul>
     *   <li>outside any repository;</li>
     *   <li>repository without a commit → {@code HEAD} does not resolve;</li>
     *   <li>dubious ownership → how to mark the repository safe;</li>
     *   <li>anything else → git's own first stderr line, or the exit code.</li>
     * </ul>
     */
    static String classifyFailure(int exitCode, String stderr) {
        // Matching runs on a lowercased copy, which is why HEAD appears as 'head' in the patterns.
        // LC_ALL=C, set in run, keeps git's messages in English for these checks.
        String err = stderr == null ? "" : stderr.toLowerCase(Locale.ROOT);
        if (err.contains("not a git repository")) {
            return "The active file is not inside a git repository.";
        }
        if (err.contains("ambiguous argument 'head'")
                || err.contains("bad revision 'head'")
                || err.contains("unknown revision")) {
            return "This repository has no commits yet, so there is nothing to diff against.";
        }
        if (err.contains("dubious ownership")) {
            return "git refused this repository (\"dubious ownership\") - mark it safe"
                    + " with git config --global --add safe.directory <path>.";
        }
        // The fallback uses the original stderr, not the lowercased copy: "fatal: x\nhint: y"
        // gives "git diff failed: fatal: x", and empty stderr with exit 128 gives "git diff failed
        // (exit code 128)."
        String firstLine = stderr == null ? "" : stderr.strip().lines().findFirst().orElse("");
        if (firstLine.isEmpty()) {
            return "git diff failed (exit code " + exitCode + ").";
        }
        return "git diff failed: " + firstLine;
    }

    // ---- the bounded collector ----------------------------------------------------

    /**
     * Drains one pipe on a daemon thread, keeping at most {@code limit} bytes but
     * reading the stream to the end so the child never blocks on a full pipe.
     *
     * <p>The kept bytes are decoded as UTF-8 once, over the whole capture.
     */
    static final class Drain extends Thread {

        private final InputStream in;
        private final int limit;
        /**
         * Only the drain thread writes this buffer, and text() reads it after the join.
         */
        private final ByteArrayOutputStream kept = new ByteArrayOutputStream();
        /**
         * Set on the drain thread and read by the caller's thread, hence volatile.
         */
        private volatile boolean overflowed;

        Drain(InputStream in, int limit) {
            // As a daemon thread, a drain that never finishes does not keep the JVM alive.
            super("alrotia-git-drain");
            setDaemon(true);
            this.in = in;
            this.limit = limit;
        }

        @Override
        public void run() {
            byte[] buf = new byte[8_192];
            // The stream is closed on EOF and on a read error alike.
            try (in) {
                int n;
                while ((n = in.read(buf)) != -1) {
                    // room shrinks to zero as kept fills: with limit 10, 8 bytes kept and a read
                    // of 5, 2 bytes are written and overflowed is set. Later reads write nothing
                    // but keep the pipe flowing.
                    int room = limit - kept.size();
                    if (room > 0) {
                        kept.write(buf, 0, Math.min(room, n));
                    }
                    if (n > room) {
                        // Over the cap: remember it, but keep draining to EOF.
                        overflowed = true;
                    }
                }
            } catch (IOException ignore) {
                // a read error keeps what was captured so far
            }
        }

        /** Waits at most {@code millis} for the drain to finish. */
        void await(long millis) {
            try {
                // join with a timeout returns whether or not the thread has ended. An interrupt
                // restores the flag instead of propagating.
                join(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        boolean overflowed() {
            return overflowed;
        }

        /** The captured text. */
        String text() {
            // Decoding all kept bytes together, not per read, keeps a multi-byte character split
            // across two reads intact.
            return new String(kept.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
