/*
 * Runs the bundle's start and stop. Start publishes the instance in a static field, pins SWT's
 * browser engine on Windows and then starts a LocalRuntime; stop shuts that runtime down and
 * clears both references. The static accessors read each volatile field once into a local, so a
 * caller on another thread sees either the live value or null. Logging goes to the bundle log
 * while an instance is published and to standard error otherwise.
 */
package ai.alrotia.ide.eclipse;

import ai.alrotia.ide.eclipse.runtime.LocalRuntime;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plugin lifecycle for {@code ai.alrotia.ide.eclipse}: picks the SWT browser
 * engine on Windows, owns the on-device model server and provides logging.
 */
public class AlrotiaPlugin extends AbstractUIPlugin
{
    public static final String PLUGIN_ID = "ai.alrotia.ide.eclipse";

    /**
     * SWT's property for choosing the {@code Browser} engine. See {@link
     * #chooseWindowsBrowserEngine()}.
     */
    public static final String SWT_BROWSER_TYPE_PROPERTY = "org.eclipse.swt.browser.DefaultType";

    /**
     * Set in start and cleared in stop, so it is null before start and after stop; while it is
     * null, log writes to standard error instead.
     */
    private static volatile AlrotiaPlugin plugin;

    private volatile LocalRuntime localRuntime;

    @Override
    public void start(final BundleContext context) throws Exception
    {
        super.start(context);
        // Published before chooseWindowsBrowserEngine so that method's logInfo reaches the bundle
        // log rather than standard error.
        plugin = this;

        chooseWindowsBrowserEngine();

        // Bring up the bundled on-device model server.
        localRuntime = new LocalRuntime();
        localRuntime.startUp();
    }

    @Override
    public void stop(final BundleContext context) throws Exception
    {
        final var runtime = localRuntime;
        // Cleared before shutdown so localRuntime() already returns null while the server is going
        // down.
        localRuntime = null;
        if (runtime != null)
        {
            try
            {
                runtime.shutdown();
            }
            catch (final RuntimeException ex)
            {
                // Only a RuntimeException is caught, so a failing shutdown still lets plugin be
                // cleared and super.stop run.
                logWarning("stopping the on-device model server failed", ex);
            }
        }
        plugin = null;
        super.stop(context);
    }

    /** The live plugin instance, or {@code null} after {@code stop()}. */
    public static AlrotiaPlugin getDefault()
    {
        return plugin;
    }

    /**
     * The shared on-device model server owner, or {@code null} when the plugin
     * is not running.
     */
    public static LocalRuntime localRuntime()
    {
        final var current = plugin;
        return current == null ? null : current.localRuntime;
    }

    /**
     * Steers SWT {@code Browser} to <b>Edge</b> on Windows, unless
     * {@link #SWT_BROWSER_TYPE_PROPERTY} is already set, in which case the
     * existing value is respected. Has to run before the first {@code Browser}
     * is created.
     */
    static void chooseWindowsBrowserEngine()
    {
        // Platform.getOS() reports "win32" on Windows; every other OS keeps SWT's own default
        // engine.
        if (!"win32".equals(Platform.getOS()))
        {
            return;
        }
        final var existing = System.getProperty(SWT_BROWSER_TYPE_PROPERTY);
        // A blank value counts as unset and is overwritten, e.g. "  " becomes "edge" while "ie" is
        // kept.
        if (existing != null && !existing.isBlank())
        {
            logInfo("SWT browser type already pinned to '" + existing + "' - leaving it alone");
            return;
        }
        System.setProperty(SWT_BROWSER_TYPE_PROPERTY, "edge");
    }

    public static void logInfo(final String message)
    {
        log(new Status(IStatus.INFO, PLUGIN_ID, message));
    }

    public static void logWarning(final String message, final Throwable error)
    {
        log(new Status(IStatus.WARNING, PLUGIN_ID, message, error));
    }

    /** Logs at ERROR severity; reserve this for genuine failures. */
    public static void logError(final String message, final Throwable error)
    {
        log(new Status(IStatus.ERROR, PLUGIN_ID, message, error));
    }

    private static void log(final IStatus status)
    {
        // Read once so a concurrent stop cannot null the field between the check and getLog();
        // without an instance only the message text is printed, not the severity or the exception.
        final var current = plugin;
        if (current != null)
        {
            current.getLog().log(status);
        }
        else
        {
            System.err.println("[" + PLUGIN_ID + "] " + status.getMessage());
        }
    }
}
