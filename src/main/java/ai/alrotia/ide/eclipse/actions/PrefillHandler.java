/*
 * Backs the prefill commands: each nested subclass passes a fixed instruction, the context kinds
 * to attach and whether a text selection is required, and execute opens the chat view through
 * SelectionToChatHandler.showView and hands instruction and kinds to the view's prefill. The
 * selected text is never read here; it is only checked for presence when needsSelection is true.
 * ReviewChanges, which attaches "diff", therefore runs with or without a selection.
 */
package ai.alrotia.ide.eclipse.actions;

import ai.alrotia.ide.eclipse.AlrotiaPlugin;
import ai.alrotia.ide.eclipse.ui.EditorBridge;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

/**
 * Shared behaviour for the code-aware chat-input prefills. Unlike {@link
 * SelectionToChatHandler}, it does <em>not</em> auto-send: it opens the view
 * and pre-fills the composer with an instruction and the given context kinds
 * so the user can refine it before sending.
 */
public abstract class PrefillHandler extends AbstractHandler
{
    private final String instruction;

    /**
     * Passed unchanged to the view's prefill; the subclasses build it with List.of, which gives an
     * immutable list.
     */
    private final List<String> contextKinds;

    private final boolean needsSelection;

    protected PrefillHandler(final String instruction, final List<String> contextKinds,
        final boolean needsSelection)
    {
        this.instruction = instruction;
        this.contextKinds = contextKinds;
        this.needsSelection = needsSelection;
    }

    @Override
    public Object execute(final ExecutionEvent event)
    {
        // Commands that work on the selection do nothing without one.
        if (needsSelection && EditorBridge.currentSelection() == null)
        {
            // Only the selection-based commands reach this, so nothing is opened or prefilled when
            // the editor has no selection.
            AlrotiaPlugin.logInfo("AlroTia command ignored - nothing selected");
            return null;
        }
        // A null view (no active window or page, or the view failed to open) ends the command
        // without prefilling.
        final var view = SelectionToChatHandler.showView();
        if (view != null)
        {
            view.prefill(instruction, contextKinds, false);
        }
        return null;
    }

    /** The diff + a review prompt. */
    public static class ReviewChanges extends PrefillHandler
    {
        public ReviewChanges()
        {
            // needsSelection is false here, so the review prefill opens even with no editor
            // selection and asks only for the "diff" context.
            super("Review my uncommitted changes in the attached diff. List real problems first - " +
                "bugs, unhandled edge cases, security issues, missing tests - each with the file and " +
                "line it is in and a concrete fix. Skip style nitpicks. If nothing needs changing, say so.",
                List.of("diff"), false);
        }
    }

    /** Selected code + a "write tests" prompt. */
    public static class WriteTests extends PrefillHandler
    {
        public WriteTests()
        {
            // Passes true, so with no selection execute logs and returns before the view is
            // opened.
            super("Write tests for this code, covering the main behavior and realistic edge cases. " +
                "Match whatever test framework/style is already evident in this file or project; if none " +
                "is evident, pick the conventional default for the language. Reply with the test code.",
                List.of("selection"), true);
        }
    }

    /** Selected code + an "add docs" prompt. */
    public static class AddDocs extends PrefillHandler
    {
        public AddDocs()
        {
            // Like WriteTests this requires a selection and attaches only the "selection" context
            // kind.
            super("Add clear documentation to this code (docstrings/JSDoc/doc-comments as appropriate " +
                "for the language). Cover non-obvious parameters, return values, thrown errors, and any " +
                "important behavior - don't restate what's already obvious from the names. " +
                "Reply with the fully documented code.",
                List.of("selection"), true);
        }
    }
}
