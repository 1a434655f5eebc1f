/*
 * Context chips: every requested kind ends as an item or a reason, in the order asked.
 */
package ai.alrotia.ide.eclipse.context;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContextAssemblerTest {

    @Test
    void kindsBecomeItemsOrReasons(@TempDir Path repo) throws Exception {
        // The .git directory makes the temporary folder look like a repository root.
        Files.createDirectory(repo.resolve(".git"));
        Path file = Files.writeString(repo.resolve("A.java"), "class A {}\n");
        // The selection argument holds only spaces. The expected result lists "selection" as
        // missing, so blank text counts as no selection.
        ContextAssembler.EditorSnapshot snapshot = new ContextAssembler.EditorSnapshot(true, "app/A.java",
                "class A {}\n", "java", "  ", file, List.of(repo),
                List.of(new ContextItems.Problem(ContextItems.SEVERITY_ERROR, 1, "missing ;")), null);
        // Five kinds are requested in the first list and "terminal" in the second. Diff and log
        // come from the supplied lambdas, so no git process runs here.
        ContextAssembler.Assembled out = ContextAssembler.assemble(
                List.of("file", "selection", "diff", "diagnostics", "gitlog"), List.of("terminal"), snapshot,
                root -> GitDiff.Result.ok("diff --git a/A.java b/A.java\n+x\n", false),
                root -> GitLog.Result.failed("This repository has no commits yet."));

        // Items keep the request order, and the single-file diff and the one error get counted
        // labels.
        assertEquals(List.of("app/A.java", "Working tree diff (1 file)", "1 error"),
                out.items().stream().map(item -> item.get("label")).toList());
        // Missing entries also keep request order; index 1 is gitlog, which carries the log
        // failure text.
        assertEquals(List.of("selection", "gitlog", "terminal"),
                out.missing().stream().map(m -> m.get("kind")).toList());
        assertEquals("This repository has no commits yet.", out.missing().get(1).get("reason"));
    }

    @Test
    void gitDiffRunsAgainstARealRepository(@TempDir Path repo) throws Exception {
        // Git must be installed. The identity is passed with -c so the empty commit works without
        // any global git configuration.
        for (String[] cmd : new String[][] {{"git", "init", "-q"}, {"git", "-c", "user.name=t", "-c", "user.email=t@t",
                "commit", "-q", "--allow-empty", "-m", "first"}}) {
            assertEquals(0, new ProcessBuilder(cmd).directory(repo.toFile()).start().waitFor());
        }
        // A fresh commit leaves a clean tree, so the diff is empty and the log parses to one
        // entry.
        assertEquals("", GitDiff.run(repo).diff());
        assertEquals(1, GitLog.parse(GitLog.run(repo).output()).size());
        // The test folder's parent is expected to lie outside any repository, so the diff run
        // fails. That failure becomes a missing entry of kind diff.
        Map<String, Object> none = ContextItems.missing("diff", GitDiff.run(repo.resolve("..")).failure());
        assertEquals("diff", none.get("kind"));
    }
}
