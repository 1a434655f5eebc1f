/*
 * Builds the maps that carry context, and the strings inside them. These are items capped at
 * MAX_CHARS with a truncated flag, missing entries with a reason, and labels and bodies for
 * selections, diffs and problems. It also lists which context kinds exist and which this host
 * offers, advertises them in hostCapabilities, and splits a raw kind list into supported and
 * unsupported kinds through knownKinds. Every method is static and keeps no state between calls.
 */
package ai.alrotia.ide.eclipse.context;

import ai.alrotia.ide.eclipse.json.Json;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Pure helpers to build context items. Encapsulates all string assembly
 * and caps so multiple collectors can reuse them.
 */
public final class ContextItems {

    private ContextItems() {}

    /** Cap on the text of one context item, in chars. Longer items are cut and flagged. */
    public static final int MAX_CHARS = 24_000;

    /**
     * A text cut to at most {@code max} chars, plus whether it was cut.
     *
     * @param text      the (possibly cut) text.
     * @param truncated whether anything was cut off.
     */
    public record Truncated(String text, boolean truncated) {
    }

    /**
     * Cuts {@code text} to at most {@code max} chars. A high surrogate is never left
     * dangling at the cut.
     */
    public static Truncated truncate(String text, int max) {
        // Null text becomes an empty, untruncated result, so callers never get null text back.
        if (text == null) {
            return new Truncated("", false);
        }
        if (text.length() <= max) {
            return new Truncated(text, false);
        }
        // A negative max clamps to zero and cuts the whole text. Backing off one char when the
        // last kept char is a high surrogate keeps a surrogate pair whole: with max 5 and a pair
        // at indexes 4 and 5, the cut moves to 4 and 4 chars are kept.
        int cut = Math.max(0, max);
        if (cut > 0 && Character.isHighSurrogate(text.charAt(cut - 1))) {
            cut--;
        }
        return new Truncated(text.substring(0, cut), true);
    }

    /**
     * The default truncation at {@link #MAX_CHARS}.
     */
    public static Truncated truncate(String text) {
        return truncate(text, MAX_CHARS);
    }

    /**
     * Builds one capped + flagged item map (keys: kind, label, text, languageId,
     * truncated).
     */
    public static Map<String, Object> item(String kind, String label, String text, String languageId) {
        // The text is capped before it is stored. truncated is put only when something was cut, so
        // its absence means the text is whole. A null languageId is stored as given.
        Truncated t = truncate(text);
        Map<String, Object> m = Json.object();
        m.put("kind", kind);
        m.put("label", label);
        m.put("text", t.text());
        m.put("languageId", languageId);
        if (t.truncated()) {
            m.put("truncated", Boolean.TRUE);
        }
        return m;
    }

    /**
     * A missing-kind entry with its reason.
     *
     * @param kind the kind.
     * @param reason the reason.
     * @return the entry.
     */
    public static Map<String, Object> missing(String kind, String reason) {
        // Holds only kind and reason, with no label or text.
        Map<String, Object> m = Json.object();
        m.put("kind", kind);
        m.put("reason", reason);
        return m;
    }

    /**
     * Number of lines in a text, for the selection label ("Selection (N lines)").
     *
     * @param text the text.
     * @return the line count.
     */
    public static int lineCount(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        // Counting starts at 1 for any non-empty text and adds one per newline that is not the
        // last char: "a\nb" is 2, "a\n" is 1 and "\n" alone is 1.
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            // A trailing newline ends the last line rather than starting a new one:
            // "a\nb\n" is two lines.
            if (text.charAt(i) == '\n' && i < text.length() - 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * The selection item label.
     *
     * @param text the text.
     * @return the label.
     */
    public static String selectionLabel(String text) {
        int lines = lineCount(text);
        // One line reads "Selection (1 line)". Any other count, including 0 for empty text, takes
        // "lines".
        return "Selection (" + lines + (lines == 1 ? " line)" : " lines)");
    }

    /**
     * The number of files in a unified diff, counted by their
     * {@code diff --git} header lines.
     *
     * @param diff the diff.
     * @return the file count.
     */
    public static int diffFileCount(String diff) {
        if (diff == null || diff.isEmpty()) {
            return 0;
        }
        int count = 0;
        // A header counts only at the start of a line. The same words inside a hunk's content
        // line, which begins with "+", "-" or a space, are not counted.
        for (String line : diff.split("\n", -1)) {
            if (line.startsWith("diff --git ")) {
                count++;
            }
        }
        return count;
    }

    /**
     * The diff item label: "Working tree diff (N files)".
     *
     * @param diff the diff.
     * @return the label.
     */
    public static String diffLabel(String diff) {
        int files = diffFileCount(diff);
        // Zero files, e.g. a diff without headers, reads "Working tree diff (0 files)".
        return "Working tree diff (" + files + (files == 1 ? " file)" : " files)");
    }

    /**
     * One problem, exactly as much as the context text needs: severity,
     * the line and the message.
     */
    public record Problem(int severity, int line, String message) {}

    /** Severity value of an error. */
    public static final int SEVERITY_ERROR = 2;

    /** Severity value of a warning. */
    public static final int SEVERITY_WARNING = 1;

    /** Severity value of an info. */
    public static final int SEVERITY_INFO = 0;

    /**
     * Any value other than the error and warning constants prints as "Info", unknown values
     * included. This matches problemsLabel, which counts all such values as info.
     */
    private static String severityWord(int severity) {
        return switch (severity) {
            case SEVERITY_ERROR -> "Error";
            case SEVERITY_WARNING -> "Warning";
            default -> "Info";
        };
    }

    /**
     * The diagnostics item text. A plain list: each problem is one
     * self-contained line.
     *
     * <p>Sorted by severity, highest first, then by line.
     *
     * @param fileLabel label of the file the problems belong to.
     * @param problems  the file's problems, in any order.
     * @return the item text.
     */
    public static String formatProblems(String fileLabel, List<Problem> problems) {
        List<Problem> sorted = new ArrayList<>(problems);
        sorted.sort(Comparator
                .comparingInt(Problem::severity).reversed()
                // A line of 0 or less means no line: it sorts after all real lines.
                .thenComparingInt(p -> p.line() <= 0 ? Integer.MAX_VALUE : p.line()));
        StringBuilder out = new StringBuilder();
        out.append("Problems reported by Eclipse for ").append(fileLabel).append(":\n");
        for (Problem p : sorted) {
            out.append(severityWord(p.severity()));
            // A problem without a positive line leaves out the line part, e.g. "Error: msg".
            if (p.line() > 0) {
                out.append(" line ").append(p.line());
            }
            // Line breaks in the message are folded so each problem stays one line.
            String message = p.message() == null ? "(no message)"
                    : p.message()
                            .replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ')
                            .strip();
            // A message that is null, or empty after folding and stripping, prints as "(no
            // message)", so every problem line ends in text.
            out.append(": ").append(message.isEmpty() ? "(no message)" : message).append('\n');
        }
        return out.toString();
    }

    /**
     * The diagnostics label: "2 errors, 1 warning" style summary, or "0 problems"
     * when there are none.
     *
     * @param problems the problems.
     * @return the label.
     */
    public static String problemsLabel(List<Problem> problems) {
        // Info is everything that is neither an error nor a warning: 2 errors, 1 warning and 3
        // others give "2 errors, 1 warning, 3 info", and "info" never takes a plural.
        int errors = 0;
        int warnings = 0;
        for (Problem p : problems) {
            if (p.severity() == SEVERITY_ERROR) {
                errors++;
            } else if (p.severity() == SEVERITY_WARNING) {
                warnings++;
            }
        }
        List<String> parts = new ArrayList<>();
        if (errors > 0) {
            parts.add(errors + (errors == 1 ? " error" : " errors"));
        }
        if (warnings > 0) {
            parts.add(warnings + (warnings == 1 ? " warning" : " warnings"));
        }
        int infos = problems.size() - errors - warnings;
        if (infos > 0) {
            parts.add(infos + " info");
        }
        // Only an empty list leaves parts empty, since every problem lands in exactly one of the
        // three counts.
        return parts.isEmpty() ? "0 problems" : String.join(", ", parts);
    }

    // ---- the host capabilities advertisement ----------------------------------

    /**
     * The context kinds this host can deliver.
     */
    public static final List<String> SUPPORTED_KINDS =
            List.of("file", "selection", "diff", "diagnostics", "gitlog");

    /**
     * Every known context kind. A kind outside here is ignored; inside here but outside
     * {@link #SUPPORTED_KINDS} is a real kind this host does not offer.
     */
    public static final List<String> ALL_KINDS = List.of(
            "file", "selection", "diff", "diagnostics", "page", "gitlog", "terminal", "pageElements");

    /**
     * The capabilities this host advertises.
     *
     * @param knowledge    whether knowledge is enabled.
     * @param localRuntime whether a local runtime is available.
     * @return the capabilities map.
     */
    public static Map<String, Object> hostCapabilities(boolean knowledge, boolean localRuntime) {
        // Only knowledge and localRuntime come from the arguments. Every other capability is a
        // fixed value.
        Map<String, Object> caps = Json.object();
        // A fresh ArrayList is stored instead of the immutable List.of constant, so the map holds
        // a list that can be changed.
        caps.put("context", new ArrayList<>(SUPPORTED_KINDS));
        caps.put("insert", Boolean.TRUE);
        caps.put("newFile", Boolean.TRUE);
        caps.put("runCode", Boolean.TRUE);
        caps.put("commitMessage", Boolean.FALSE);
        caps.put("reveal", Boolean.TRUE);
        caps.put("knowledge", knowledge);
        caps.put("privateMode", Boolean.TRUE);
        caps.put("localRuntime", localRuntime);
        return caps;
    }

    /**
     * Splits a raw kind list into the supported kinds (returned) and the known but
     * unsupported ones (added to {@code unknownOut}), both in canonical casing and
     * without duplicates. Non-strings and unknown kinds are skipped.
     *
     * @param raw        the raw list of kind strings.
     * @param unknownOut receives known but unsupported kinds, or null.
     * @return the supported kinds.
     */
    public static List<String> knownKinds(Object raw, List<String> unknownOut) {
        List<String> kinds = new ArrayList<>();
        // Anything that is not a List returns an empty list, and non-string elements are skipped.
        if (raw instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String s) {
                    // Case-insensitive match, continued in the canonical casing.
                    String match = canonicalKind(s);
                    if (match == null) {
                        continue;
                    }
                    // Each kind goes in once: ["File", "file", "PAGE", "x"] returns [file], adds
                    // "page" to unknownOut and drops "x". Entries already in unknownOut are not
                    // added again, and a null unknownOut discards unsupported kinds.
                    if (SUPPORTED_KINDS.contains(match)) {
                        if (!kinds.contains(match)) {
                            kinds.add(match);
                        }
                    } else if (unknownOut != null && !unknownOut.contains(match)) {
                        unknownOut.add(match);
                    }
                }
            }
        }
        return kinds;
    }

    /** The canonical form of a known kind, or null. */
    private static String canonicalKind(String s) {
        // Scans ALL_KINDS in order and returns the first case-insensitive match in its declared
        // casing, e.g. "pageelements" gives "pageElements".
        for (String k : ALL_KINDS) {
            if (k.equalsIgnoreCase(s)) {
                return k;
            }
        }
        return null;
    }
}
