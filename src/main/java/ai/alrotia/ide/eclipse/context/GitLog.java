package ai.alrotia.ide.eclipse.context;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Recent commit history for the active file's repository - the git log context chip.
 * Composes the exact command (pinned below) and runs it with {@link GitDiff}'s stream
 * drains; this class parses git's US-unit/RS-record output into commits and renders it
 * to a capped block the model can read.
 */
public final class GitLog {

    /** How many of the newest commits are read. */
    public static final int COMMIT_COUNT = 30;

    /** Default time allowed for the git process before it is destroyed. */
    public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(15);

    // Unit/record separators used in the format string.
    static final char UNIT = 31;
    static final char RECORD = 30;

    // Longest commit body rendered before it is cut, and the stdout capture limit.
    static final int MAX_BODY_CHARS = 1_500;
    static final int MAX_CAPTURE_BYTES = 96_004;

    private GitLog() {}

    public record Result(String output, String failure) {
        static Result ok(String output) { return new Result(output, null); }
        static Result failed(String reason) { return new Result(null, reason); }
        public boolean ok() { return failure == null; }
    }

    /**
     * The command, flags pinned in this order. --no-color, --no-pager,
     * core.quotepath=off, log.showSignature=false so the output parses the same
     * whatever the user's global config says.
     */
    static List<String> command(String gitExecutable) {
        return List.of(
                gitExecutable,
                "-c", "core.quotepath=off",
                "-c", "log.showSignature=false",
                "--no-pager",
                "log",
                "-n", String.valueOf(COMMIT_COUNT),
                "--no-color",
                "--date=short",
                // %b as the final field: its own newlines survive the RS/US framing.
                "--format=%x1e%h%x1f%ad%x1f%s%x1f%b");
    }

    public static Result run(Path repoRoot) {
        return run(repoRoot, "git", DEFAULT_TIMEOUT);
    }

    /** Runs {@code <git> log} with {@code repoRoot} as the working directory. A non-zero
     *  exit (unborn branch, not a repository) is an expected outcome, classified into a
     *  human reason, never a thrown error. */
    public static Result run(Path repoRoot, String gitExecutable, Duration timeout) {
        if (repoRoot == null) {
            return Result.failed("The active file is not inside a git repository.");
        }
        ProcessBuilder builder = new ProcessBuilder(command(gitExecutable));
        builder.directory(repoRoot.toFile());
        builder.environment().put("GIT_PAGER", "cat");
        builder.environment().put("GIT_TERMINAL_PROMPT", "0"); // never hang on a credential ask
        builder.environment().put("LC_ALL", "C");

        Process process;
        try {
            process = builder.start();
        } catch (IOException e) { // no such binary
            return Result.failed("git is not installed or is not on the PATH Eclipse was started with.");
        }
        try { process.getOutputStream().close(); } catch (IOException closed) { /* best effort */ }

        GitDiff.Drain stdout = new GitDiff.Drain(process.getInputStream(), MAX_CAPTURE_BYTES);
        GitDiff.Drain stderr = new GitDiff.Drain(process.getErrorStream(), 8_192);
        stdout.start();
        stderr.start();

        boolean finished;
        try {
            finished = process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            return Result.failed("Reading the git log was cancelled.");
        }
        if (!finished) {
            process.destroyForcibly();
            return Result.failed("git log did not finish within " + timeout.toSeconds() + " seconds.");
        }
        stdout.await(2_000);
        stderr.await(2_000);
        int exit = process.exitValue();
        if (exit != 0) {
            return Result.failed(classifyFailure(exit, stderr.text()));
        }
        return Result.ok(stdout.text());
    }

    /** Turns git's stderr into the reason the UI shows. Known cases get plain-language
     *  sentences; anything else surfaces git's own first line rather than a guess. */
    static String classifyFailure(int exitCode, String stderr) {
        String err = stderr == null ? "" : stderr.toLowerCase(Locale.ROOT);
        if (err.contains("not a git repository")) {
            return "The active file is not inside a git repository.";
        }
        if (err.contains("does not have any commits yet")
                || err.contains("bad default revision")
                || err.contains("unknown revision")) {
            return "This repository has no commits yet.";
        }
        if (err.contains("dubious ownership")) {
            return "git refused this repository (\"dubious ownership\") - "
                    + "mark it safe with git config --global --add safe.directory <path>.";
        }
        String firstLine = stderr == null ? "" : stderr.strip().lines().findFirst().orElse("");
        return firstLine.isEmpty()
                ? "git log failed (exit code " + exitCode + ")."
                : "git log failed: " + firstLine;
    }

    public record Commit(String hash, String date, String subject, String body) { }

    public static List<Commit> parse(String output) {
        List<Commit> commits = new ArrayList<>();
        if (output == null || output.isEmpty()) {
            return commits;
        }
        // Each record is "<RS><hash><US><date><US><subject><US><body>"; splitting the
        // whole stream on RS yields one record per commit. The fourth field keeps any
        // further US characters.
        for (String record : output.split(String.valueOf(RECORD), -1)) {
            if (record.isBlank()) {
                continue;
            }
            String[] fields = record.split(String.valueOf(UNIT), 4);
            String hash = fields[0].strip();
            if (hash.isEmpty()) {
                continue; // a record must start with a hash; anything else is malformed
            }
            String date = fields.length > 1 ? fields[1].strip() : "";
            String subject = fields.length > 2 ? fields[2].strip() : "";
            String body = fields.length > 3 ? fields[3].replace("\r\n", "\n").strip() : "";
            commits.add(new Commit(hash, date, subject, body));
        }
        return commits;
    }

    public record Rendered(String text, int shown, int total, boolean truncated) { }

    /** {@code a4f2c91  2026-07-04  subject}, then each body line indented by four spaces,
     *  then a blank line. */
    static String renderCommit(Commit commit) {
        StringBuilder out = new StringBuilder();
        out.append(commit.hash());
        if (!commit.date().isEmpty()) {
            out.append("  ").append(commit.date());
        }
        out.append("  ").append(commit.subject().isEmpty() ? "(no subject)" : commit.subject())
                .append('\n');
        String body = commit.body();
        if (!body.isEmpty()) {
            if (body.length() > MAX_BODY_CHARS) {
                body = ContextItems.truncate(body, MAX_BODY_CHARS).text().stripTrailing()
                        + "\n[... body cut]";
            }
            for (String line : body.split("\n", -1)) {
                out.append(line.isEmpty() ? "" : "    " + line).append('\n');
            }
        }
        out.append('\n');
        return out.toString();
    }

    /** Renders newest-first commits to a block of at most {@code maxChars}, dropping
     *  whole commits from the old end until it fits, so the cut is on a commit boundary.
     *  A single commit that cannot fit is cut at the capacity and marked truncated. */
    public static Rendered render(List<Commit> commits, String repoName, int maxChars) {
        String in = (repoName == null || repoName.isBlank()) ? "" : " in " + repoName;
        int headerRoom = header(commits.size(), commits.size() + 1, in).length();
        StringBuilder blocks = new StringBuilder();
        int shown = 0;
        for (Commit commit : commits) {
            String block = renderCommit(commit);
            if (headerRoom + blocks.length() + block.length() <= maxChars) {
                blocks.append(block);
                shown++;
                continue;
            }
            if (shown == 0) {
                String cut = header(1, commits.size(), in) + block;
                return new Rendered(ContextItems.truncate(cut, maxChars).text(),
                        1, commits.size(), true);
            }
            break;
        }
        String text = (header(shown, commits.size(), in) + blocks).stripTrailing() + "\n";
        return new Rendered(text, shown, commits.size(), shown < commits.size());
    }

    private static String header(int shown, int total, String in) {
        String count = shown < total ? shown + " of the last " + total : String.valueOf(total);
        return "Last " + count + (total == 1 ? " commit" : " commits") + in + ", newest first:\n\n";
    }

    public static Rendered render(List<Commit> commits, String repoName) {
        return render(commits, repoName, ContextItems.MAX_CHARS);
    }

    /** Chip label: the count that is actually in the block. */
    public static String label(Rendered rendered) {
        return rendered.shown() < rendered.total()
                ? "Recent commits (" + rendered.shown() + " of " + rendered.total() + ")"
                : "Recent commits (" + rendered.total() + ")";
    }
}
