/*
 * Sends the editor's current selection straight to the chat view: execute reads it from
 * EditorBridge, opens the view through showView and calls sendSelection with the instruction, a
 * newline and the selected text, plus the language id and file name. showView is shared with
 * PrefillHandler and returns null whenever the view cannot be reached, which ends the command
 * quietly. The three nested classes differ only in their instruction text.
 */
package ai.alrotia.ide.eclipse.actions;

import ai.alrotia.ide.eclipse.AlrotiaPlugin;
import ai.alrotia.ide.eclipse.ui.EditorBridge;
import ai.alrotia.ide.eclipse.ui.AlrotiaView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Editor actions that send the current selection to an agent with a canned
 * instruction. Shared plumbing lives here; each subclass supplies the
 * instruction.
 *
 * <p>Without a selection the action only logs and does nothing.
 */
public abstract class SelectionToChatHandler extends AbstractHandler
{
    private final String instruction;

    protected SelectionToChatHandler(final String instruction)
    {
        this.instruction = instruction;
    }

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException
    {
        final EditorBridge.Selection selection = EditorBridge.currentSelection();
        if (selection == null)
        {
            AlrotiaPlugin.logInfo("AlroTia editor action ignored - nothing selected");
            return null;
        }
        final AlrotiaView view = showView();
        if (view == null)
        {
            return null;
        }
        // The instruction becomes the first line of the message; e.g. Explain over "x++" sends
        // "Explain what this code does and point out any pitfalls.\nx++".
        view.sendSelection(instruction + "\n" + selection.text(), selection.languageId(),
            selection.fileName());
        return null;
    }

    /** Opens the chat view (or brings it forward) and returns it, or null. */
    static AlrotiaView showView()
    {
        // Without an active workbench window or page there is nowhere to show the view, so null is
        // returned and nothing is logged.
        final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window == null)
        {
            return null;
        }
        final IWorkbenchPage page = window.getActivePage();
        if (page == null)
        {
            return null;
        }
        try
        {
            // showView activates the view if it is already open instead of creating a second one.
            page.showView(AlrotiaView.VIEW_ID);
        }
        catch (final PartInitException ex)
        {
            AlrotiaPlugin.logError("Could not open the AlroTia view", ex);
            return null;
        }
        // The instance comes from AlrotiaView.active(), not from the part that showView returns,
        // so the result is whatever that static accessor holds after the view is shown.
        return AlrotiaView.active();
    }

    /** Explain the selected code. */
    public static class Explain extends SelectionToChatHandler
    {
        public Explain()
        {
            super("Explain what this code does and point out any pitfalls.");
        }
    }

    /** Find and fix bugs in the selection. */
    public static class Fix extends SelectionToChatHandler
    {
        public Fix()
        {
            super("Find and fix the bugs in this code. Reply with the corrected code and a "
                + "short note on what changed.");
        }
    }

    /** Refactor the selection. */
    public static class Refactor extends SelectionToChatHandler
    {
        public Refactor()
        {
            super("Refactor this code for clarity and maintainability without changing behavior. "
                + "Reply with the refactored code.");
        }
    }
}
