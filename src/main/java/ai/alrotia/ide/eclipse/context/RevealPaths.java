package ai.alrotia.ide.eclipse.context;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The path arithmetic behind the assistant's {@code ide.openFile} tool. Everything here
 * is pure and IO-free.
 *
 * <p>The model speaks workspace paths, not filesystem paths: an absolute path, a Windows
 * drive path, a UNC path, a {@code ..} climb, or a NUL byte is refused.
 */
public final class RevealPaths {

    /** How many characters of the model's path argument are accepted before it is
     *  refused as too long. */
    static final int MAX_PATH_CHARS = 1024;

    private RevealPaths() { }

    /** The normalization verdict: the verbatim segments, or the sentence to show.
     *  {@code ok} and {@code error} are mutually exclusive. */
    public record Normalized(List<String> segments, String error) {
        static Normalized ok(List<String> segments) { return new Normalized(List.copyOf(segments), null); }
        static Normalized refused(String error) { return new Normalized(List.of(), error); }
        public boolean ok() { return error == null; }
        public String joined() { return String.join("/", segments); }
    }

    /** True for a Unix, UNC or Windows drive-absolute path. */
    public static boolean isAbsolute(String raw) {
        if (raw == null || raw.isEmpty()) {
            return false;
        }
        char first = raw.charAt(0);
        if (first == '/' || first == '\\') {
            return true;               // unix absolute, or drive-relative Windows, or UNC
        }
        // "C:\..." / "C:/..." / "C:foo"
        return raw.length() >= 2 && raw.charAt(1) == ':' && Character.isLetter(first);
    }

    /**
     * Validates a workspace-relative path into segments. Separators are normalized to
     * {@code /}, each segment is kept verbatim; this layer only refuses paths that would
     * escape or cannot be paths. Empty and {@code .} segments are dropped.
     */
    public static Normalized normalizeRelative(String raw) {
        if (raw == null || raw.isBlank()) {
            return Normalized.refused("No file path was given.");
        }
        if (raw.length() > MAX_PATH_CHARS) {
            return Normalized.refused("The file path is too long.");
        }
        if (raw.indexOf(0) >= 0) {
            return Normalized.refused("The file path contains a NUL character.");
        }
        String path = raw.strip();
        if (isAbsolute(path)) {
            return Normalized.refused("Absolute paths outside the open projects are not opened.");
        }
        // A colon is not accepted in a workspace path (protocols, NTFS streams).
        if (path.contains(":")) {
            return Normalized.refused("\"" + path + "\" is not a workspace path.");
        }
        List<String> segments = new ArrayList<>();
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.isEmpty() || segment.equals(".")) {
                continue;
            }
            if (segment.equals("..")) {
                return Normalized.refused("Paths that climb out with \"..\" are not opened.");
            }
            segments.add(segment);
        }
        if (segments.isEmpty()) {
            return Normalized.refused("No file path was given.");
        }
        return Normalized.ok(segments);
    }

    /**
     * If {@code absolute} lies strictly under one of the base locations, returns the
     * path relative to that base ("/" separators); null otherwise.
     */
    public static String relativeToBase(String absolute, List<Path> bases) {
        if (absolute == null || bases == null || absolute.indexOf(0) >= 0) {
            return null;
        }
        Path candidate;
        try {
            candidate = Paths.get(absolute).toAbsolutePath().normalize();
        } catch (InvalidPathException e) {
            return null;
        }
        for (Path base : bases) {
            if (base == null) {
                continue;
            }
            Path root = base.toAbsolutePath().normalize();
            if (candidate.startsWith(root) && !candidate.equals(root)) {
                List<String> parts = new ArrayList<>();
                for (Path part : root.relativize(candidate)) {
                    parts.add(part.toString());
                }
                return String.join("/", parts);
            }
        }
        return null;
    }

    /** A selection to reveal, validated: 0-based {@code [start, end]} lines, the end at
     *  or after the start and inside the document. */
    public record LineRange(int startLine, int endLine, boolean clamped) { }

    /**
     * Maps the model's 1-based inclusive {@code startLine}/{@code endLine} to a 0-based
     * range inside a document of {@code lineCount} lines. A start below 1 or past the
     * document gives null. An end before the start becomes the start line, and an end
     * past the document is clamped; both are reported as clamped.
     */
    public static LineRange lines(long startLine, long endLine, int lineCount) {
        if (startLine < 1 || lineCount < 1 || startLine > lineCount) {
            return null;
        }
        long end = endLine < startLine ? startLine : endLine;   // half a range -> one line
        boolean clamped = end != endLine;
        if (end > lineCount) {
            end = lineCount;
            clamped = true;
        }
        return new LineRange((int) startLine - 1, (int) end - 1, clamped);
    }
}
