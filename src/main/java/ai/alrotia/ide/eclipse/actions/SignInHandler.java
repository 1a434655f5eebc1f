/*
 * Starts DeviceFlowLogin.signIn and returns at once; the callback treats a null reason as nothing
 * to report and otherwise shows the reason text in an error dialog.
 */
package ai.alrotia.ide.eclipse.actions;

import ai.alrotia.ide.eclipse.auth.DeviceFlowLogin;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Starts the AlroTia device-flow sign-in and shows an error dialog if it
 * fails.
 */
public class SignInHandler extends AbstractHandler
{
    @Override
    public Object execute(final ExecutionEvent event)
    {
        DeviceFlowLogin.signIn(reason -> {
            if (reason == null)
            {
                return;
            }
            // asyncExec queues the dialog on the SWT UI thread, so it opens there whatever thread
            // the callback runs on; the active shell is looked up only when the queued task runs.
            PlatformUI.getWorkbench().getDisplay().asyncExec(
                () -> MessageDialog.openError(
                    PlatformUI.getWorkbench().getDisplay().getActiveShell(),
                    "AlroTia sign-in failed", reason));
        });
        return null;
    }
}
