/*
 * Turns a list of requested context kinds into two lists. One holds items built from a snapshot of
 * editor state and from git output. The other holds missing entries, each with a reason the user
 * can act on. assemble walks the kinds in order and hands each one to a single gatherer, and every
 * gatherer adds exactly one entry to one of the two lists. The diff and gitlog gatherers first
 * share resolveRepository to settle on one repository root, then call a runner passed in from
 * outside, so tests can replace git. Kinds marked unsupported are appended to missing after all
 * gathered kinds.
 */
package ai.alrotia.ide.eclipse.context;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Assembles the context items the user checked, from data the UI layer gathered up
 * front.
 *
 * <p>Nothing in here touches the editor directly: it works over {@link EditorSnapshot}
 * data and a git runner, which keeps the per-kind gathering unit-testable and the
 * order and shape of the items deterministic.
 *
 * <p>Every kind resolves to exactly one outcome: an item, or a plain-language
 * {@code missing} entry.
 */
public final class ContextAssembler {

    /** Said when there is no active text editor to read a file or a selection from. */
    static final String NO_EDITOR =
            "No text editor is active - click into the file you mean, then try again.";

    /**
     * Static helpers only, so no instance is ever made.
     */
    private ContextAssembler() {}

    /**
     * A moment-in-time read of the host state the assembler needs.
     *
     * @param editorOpen      whether there is an active text editor
     * @param fileLabel       label of the active file
     * @param fileText        the full document text (the selection lives separately)
     * @param languageId      language id for the item
     * @param selectionText   the editor's text selection, or null/blank when none
     * @param fileLocation    absolute local path of the active file, or null
     * @param projectLocations open projects' absolute local paths — used to locate
     *                         the git repository
     * @param problems        the active file's problems, or null
     *                         when they could not be read for this file
     * @param problemsUnavailable why {@code problems} is null
     */
    public record EditorSnapshot(
            boolean editorOpen,
            String fileLabel,
            String fileText,
            String languageId,
            String selectionText,
            Path fileLocation,
            List<Path> projectLocations,
            List<ContextItems.Problem> problems,
            String problemsUnavailable) {}

    /**
     * The assembled items, in the order they were asked for, plus the kinds that came
     * back without an item.
     */
    public record Assembled(List<Map<String, Object>> items, List<Map<String, Object>> missing) {}

    /** Assembles with the default git log runner. */
    public static Assembled assemble(List<String> supportedKinds,
                                     List<String> typedUnsupported,
                                     EditorSnapshot snapshot,
                                     Function<Path, GitDiff.Result> diffRunner) {
        // Supplies GitLog::run as the log runner, while the diff runner is still supplied by the
        // caller.
        return assemble(supportedKinds, typedUnsupported, snapshot, diffRunner, GitLog::run);
    }

    /**
     * @param supportedKinds  kinds to gather, in the order asked
     * @param typedUnsupported kinds that are real but not offered here
     * @param snapshot        the gathered host state
     * @param diffRunner      runs {@code git diff HEAD} for a repository root
     * @param logRunner       runs {@code git log} for a repository root
     */
    public static Assembled assemble(List<String> supportedKinds,
                                     List<String> typedUnsupported,
                                     EditorSnapshot snapshot,
                                     Function<Path, GitDiff.Result> diffRunner,
                                     Function<Path, GitLog.Result> logRunner) {
        // Both lists fill in the order of supportedKinds, so output order follows the request. A
        // kind listed twice is gathered twice, because no repeats are removed here.
        List<Map<String, Object>> items = new ArrayList<>();
        List<Map<String, Object>> missing = new ArrayList<>();
        for (String kind : supportedKinds) {
            switch (kind) {
                case "file" -> file(snapshot, items, missing);
                case "selection" -> selection(snapshot, items, missing);
                case "diff" -> diff(snapshot, diffRunner, items, missing);
                case "diagnostics" -> diagnostics(snapshot, items, missing);
                case "gitlog" -> gitlog(snapshot, logRunner, items, missing);
                // A kind the switch does not match still yields an entry, so no requested kind
                // vanishes: "terminal" passed here becomes a missing entry with the Eclipse
                // reason.
                default -> missing.add(ContextItems.missing(kind, "Not available in Eclipse."));
            }
        }
        // A null unsupported list counts as empty. Its kinds land after every gathered kind's
        // missing entry, so missing as a whole is not in request order.
        if (typedUnsupported != null) {
            for (String kind : typedUnsupported) {
                missing.add(ContextItems.missing(kind, "Not available in Eclipse."));
            }
        }
        return new Assembled(items, missing);
    }

    /**
     * Checks run in order: no snapshot or no editor gives NO_EDITOR, unreadable text gives its own
     * reason, and otherwise one item is added, its text capped by ContextItems.item and a blank
     * label replaced by "Active file".
     */
    private static void file(EditorSnapshot s, List<Map<String, Object>> items,
                             List<Map<String, Object>> missing) {
        if (s == null || !s.editorOpen()) {
            missing.add(ContextItems.missing("file", NO_EDITOR));
            return;
        }
        if (s.fileText() == null) {
            missing.add(ContextItems.missing("file", "The active editor's text could not be read."));
            return;
        }
        items.add(ContextItems.item("file",
                labelOr(s.fileLabel(), "Active file"), s.fileText(), s.languageId()));
    }

    /**
     * The editor check comes first, so an absent editor is reported as such rather than as an
     * empty selection.
     */
    private static void selection(EditorSnapshot s, List<Map<String, Object>> items,
                                  List<Map<String, Object>> missing) {
        if (s == null || !s.editorOpen()) {
            missing.add(ContextItems.missing("selection", NO_EDITOR));
            return;
        }
        // A selection of only whitespace counts as no selection.
        if (s.selectionText() == null || s.selectionText().isBlank()) {
            // Distinct from "no editor": the user's fix is to select text, not to
            // open a file.
            missing.add(ContextItems.missing("selection", "Nothing is selected in the active editor."));
            return;
        }
        // The label counts the selection's lines, e.g. "x\ny" gives "Selection (2 lines)".
        items.add(ContextItems.item("selection", ContextItems.selectionLabel(s.selectionText()),
                s.selectionText(), s.languageId()));
    }

    /** The problems come from the snapshot, never from the file on disk. */
    private static void diagnostics(EditorSnapshot s, List<Map<String, Object>> items,
                                    List<Map<String, Object>> missing) {
        // A null problems list and an empty one differ. Null means the problems could not be read,
        // reported with the snapshot's reason or a default. Empty means the file is clean,
        // reported as missing rather than as an empty item.
        if (s == null || !s.editorOpen()) {
            missing.add(ContextItems.missing("diagnostics", NO_EDITOR));
            return;
        }
        if (s.problems() == null) {
            missing.add(ContextItems.missing("diagnostics",
                    labelOr(s.problemsUnavailable(), "Problems could not be read for this file.")));
            return;
        }
        if (s.problems().isEmpty()) {
            missing.add(ContextItems.missing("diagnostics",
                    "Eclipse reports no problems in " + labelOr(s.fileLabel(), "the active file") + "."));
            return;
        }
        // The fallback label heads the text, while the item label is the count summary such as "2
        // errors, 1 warning". languageId is null since the text is a plain list.
        String label = labelOr(s.fileLabel(), "the active file");
        items.add(ContextItems.item("diagnostics", ContextItems.problemsLabel(s.problems()),
                ContextItems.formatProblems(label, s.problems()), null));
    }

    /**
     * Resolves the repository a tree-scoped context item is about.
     *
     * <p>The active file is the preference when there is one, because it disambiguates.
     * Failing that, the open projects are probed — but only a SINGLE repository is
     * accepted from those: picking one of several would be a silent guess about which
     * tree the user meant.
     *
     * <p>Returns null and files the {@code missing} entry itself in every failure case.
     */
    static Path resolveRepository(EditorSnapshot s, String kind, List<Map<String, Object>> missing) {
        // A known active-file location decides alone: a file outside any repository files a
        // missing entry at once, and the open projects are not probed as a fallback.
        if (s != null && s.fileLocation() != null) {
            Path root = GitDiff.findGitRoot(s.fileLocation());
            if (root == null) {
                missing.add(ContextItems.missing(kind,
                        labelOr(s.fileLabel(), "The active file") + " is not inside a git repository."));
            }
            return root;
        }
        // The LinkedHashSet folds projects that share one repository into a single root, so two
        // projects in the same checkout still count as one repository.
        Set<Path> roots = new LinkedHashSet<>();
        if (s != null && s.projectLocations() != null) {
            for (Path project : s.projectLocations()) {
                Path root = GitDiff.findGitRoot(project);
                if (root != null) {
                    roots.add(root);
                }
            }
        }
        // Only exactly one distinct root is accepted. Zero roots and two or more roots each file
        // their own reason below and return null.
        if (roots.size() == 1) {
            return roots.iterator().next();
        }
        missing.add(ContextItems.missing(kind, roots.isEmpty()
                ? "No open project is inside a git repository."
                : "Several git repositories are open - open a file from the one you mean, then try again."));
        return null;
    }

    /** The repository's directory name, for the label. */
    private static String repoName(Path root) {
        // getFileName is null for a filesystem root such as "/", so the whole path is used
        // instead.
        Path name = root.getFileName();
        return name == null ? root.toString() : name.toString();
    }

    /**
     * Stops right after a failed repository lookup, which has already filed the one missing entry.
     * A runner failure passes its own reason through unchanged.
     */
    private static void gitlog(EditorSnapshot snapshot, Function<Path, GitLog.Result> logRunner,
                               List<Map<String, Object>> items, List<Map<String, Object>> missing) {
        Path root = resolveRepository(snapshot, "gitlog", missing);
        if (root == null) {
            return;
        }

        GitLog.Result result = logRunner.apply(root);
        if (!result.ok()) {
            missing.add(ContextItems.missing("gitlog", result.failure()));
            return;
        }
        // When the parsed output holds no commits, the kind is reported missing with a no-commits
        // reason instead of adding an empty item.
        List<GitLog.Commit> commits = GitLog.parse(result.output());
        if (commits.isEmpty()) {
            missing.add(ContextItems.missing("gitlog", "This repository has no commits yet."));
            return;
        }
        // The repository's directory name goes into the rendering. The item may already carry
        // truncated from the character cap, and the rendering's own flag is added on top.
        GitLog.Rendered rendered = GitLog.render(commits, repoName(root));
        Map<String, Object> item =
                ContextItems.item("gitlog", GitLog.label(rendered), rendered.text(), null);
        if (rendered.truncated()) {
            // The rendered log is not the whole history, so the item must not claim it is.
            item.put("truncated", Boolean.TRUE);
        }
        items.add(item);
    }

    /**
     * Follows the same resolve, run and check order as gitlog. A successful run with a null or
     * blank diff means no tracked file changed, and it is reported as missing with the
     * repository's name.
     */
    private static void diff(EditorSnapshot snapshot, Function<Path, GitDiff.Result> runner,
                             List<Map<String, Object>> items, List<Map<String, Object>> missing) {
        Path root = resolveRepository(snapshot, "diff", missing);
        if (root == null) {
            return;
        }

        GitDiff.Result result = runner.apply(root);
        if (!result.ok()) {
            missing.add(ContextItems.missing("diff", result.failure()));
            return;
        }
        if (result.diff() == null || result.diff().isBlank()) {
            missing.add(ContextItems.missing("diff",
                    "No uncommitted changes to tracked files in " + repoName(root) + "."));
            return;
        }
        // The label counts "diff --git" headers and languageId is "diff". Text longer than
        // MAX_CHARS is cut by item.
        Map<String, Object> item = ContextItems.item("diff",
                ContextItems.diffLabel(result.diff()), result.diff(), "diff");
        if (result.overflowed()) {
            // git was still writing when the capture limit was hit: the end is
            // missing, so say so with a count that cannot pretend to be exact.
            int shown = ContextItems.diffFileCount(result.diff());
            // Replaces the label item built: a capture cut after 3 file headers reads "Working
            // tree diff (3+ files)", a lower bound only.
            item.put("label", "Working tree diff (" + shown + "+ files)");
            item.put("truncated", Boolean.TRUE);
        }
        items.add(item);
    }

    /**
     * Null, empty and whitespace-only values all return the fallback.
     */
    private static String labelOr(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }
}
