/*
 * Hosts the bundled chat web app inside an Eclipse view, or shows a per-OS fix in a label when no
 * browser engine can be created. createPartControl builds the browser, a status line and a
 * WebviewBridge, then hooks the auth listener, installs the Private Mode toggle and loads the
 * page. loadPage reads webview/index.html from the plugin bundle and has WebviewPage inline its
 * assets and prepend the transport and seed scripts. It then writes the result to chat.html under
 * the plugin state location and navigates to that file URL. The static active field lets reloadAll
 * rebuild the page after a settings change, and dispose clears it and releases the listener and
 * bridge.
 */
package ai.alrotia.ide.eclipse.ui;

import ai.alrotia.ide.eclipse.AlrotiaPlugin;
import ai.alrotia.ide.eclipse.auth.TokenStore;
import ai.alrotia.ide.eclipse.privacy.PrivacyGate;
import ai.alrotia.ide.eclipse.settings.AlrotiaSettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.Bundle;

/**
 * The chat panel: the bundled webview app hosted in an Eclipse {@link ViewPart}
 * through {@link Browser}, bridged to the page's {@code window.cefQuery} transport.
 *
 * <p>Failure surfaces, each with an actionable message instead of silence:
 * <ul>
 *   <li><b>No webview engine</b> — {@code new Browser(...)} throws {@link SWTError}.
 *       The fix is shown in-panel and the error is logged.</li>
 *   <li><b>Webview bundle not built</b> — the panel explains how to build
 *       {@code clients/shared} with {@code npm run build:webview}.</li>
 * </ul>
 */
public class AlrotiaView extends ViewPart {

    public static final String VIEW_ID = "ai.alrotia.ide.eclipse.view";

    /** Last instance that finished loading, so a live view can be reloaded. */
    private static volatile AlrotiaView active;

    private Browser browser;
    private Label status;
    /**
     * Stays null when no browser engine could be created, and is nulled again by dispose; the
     * public entry points check it before forwarding.
     */
    private WebviewBridge bridge;
    /** TokenStore listener, unhooked on dispose. */
    private Runnable authListener;
    /** Top-bar Private Mode toggle. */
    private Action privateModeAction;

    /** The live view, or null when it was never opened / is gone. */
    public static AlrotiaView active() {
        // The volatile field is read once into a local, so the check and the return see the same
        // instance. An instance whose bridge is null (no engine, or disposed) counts as absent.
        AlrotiaView v = active;
        return (v == null || v.bridge == null) ? null : v;
    }

    @Override
    public void createPartControl(Composite parent) {
        // Zero margins and spacing let the browser and the status line fill the part edge to edge.
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        parent.setLayout(layout);

        browser = createBrowser(parent);
        if (browser == null) {
            // No usable engine: one actionable in-panel message instead of an empty view.
            Label msg = new Label(parent, SWT.WRAP);
            msg.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            msg.setText("AlroTia could not create an embedded browser.\n\n"
                    + engineHint() + "\n\nDetails are in the Error Log view.");
            return;
        }
        browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        status = new Label(parent, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // A null local server URL means local inference is not configured. Otherwise the label
        // says a probe is running, and later text arrives through setStatus.
        status.setText(AlrotiaSettings.localServerBaseUrl() == null
                ? "On-device engine: off - set a local inference server URL in "
                        + "Window > Preferences > AlroTia"
                : "On-device engine: probing the local server...");

        // The bridge gets setStatus as its status callback, so its messages land on the same
        // label.
        bridge = new WebviewBridge(browser, this::setStatus);
        // The bridge field is read when the listener fires, not captured here, so an auth change
        // after dispose has nulled the bridge is ignored.
        authListener = () -> {
            WebviewBridge b = bridge;
            if (b != null) {
                b.onAuthChanged();
            }
        };
        TokenStore.get().addAuthListener(authListener);

        // The toggle registers a listener on the bridge, so it must come after the bridge exists.
        // The active field is set only after the first load is started, so reloadAll never reaches
        // a half-built view.
        installPrivateModeToggle();
        loadPage();
        active = this;
        bridge.reportLocalServer();
    }

    /** Top-bar "Private Mode" toggle: drives the bridge and mirrors its state. */
    private void installPrivateModeToggle() {
        privateModeAction = new Action("Private Mode", IAction.AS_CHECK_BOX) {
            @Override
            public void run() {
                // By the time run fires, the checkbox already holds its new state, so isChecked is
                // the value the user just chose.
                if (bridge != null) {
                    bridge.setPrivateMode(isChecked());
                }
            }
        };
        privateModeAction.setToolTipText("Private Mode: keep prompts, code, attachments "
                + "and search queries on this machine. Blocks hosted chat, knowledge search, "
                + "the code sandbox and workflow runs.");
        getViewSite().getActionBars().getToolBarManager().add(privateModeAction);
        getViewSite().getActionBars().updateActionBars();

        // Registered as the bridge's privacy listener, so any state the bridge reports is mirrored
        // onto the toggle and the description, not only clicks on this button.
        bridge.setPrivacyListener(this::showPrivateMode);
        // Show the bridge's current state right away.
        showPrivateMode(bridge.isPrivateMode());
    }

    /** Reflect the privacy state onto the toggle and the part's content description. */
    private void showPrivateMode(boolean on) {
        // After dispose the bridge is null, so late privacy callbacks do not touch a torn-down
        // part.
        if (bridge == null) {
            return;
        }
        if (privateModeAction != null) {
            privateModeAction.setChecked(on);
        }
        // An empty description removes the Private Mode banner when the mode is off.
        setContentDescription(on ? PrivacyGate.VIEW_NOTICE : "");
    }

    /**
     * Create the engine-backed browser, or null when none is usable. On Windows the
     * Edge (WebView2) engine is requested explicitly.
     */
    private static Browser createBrowser(Composite parent) {
        // Only Windows asks for the Edge engine; every other OS passes SWT.NONE and gets SWT's
        // default engine for that platform.
        boolean windows = "win32".equals(Platform.getOS());
        try {
            return new Browser(parent, windows ? SWT.EDGE : SWT.NONE);
        } catch (SWTError e) {
            // Logged here; the caller shows the per-OS hint.
            AlrotiaPlugin.logError("No usable SWT Browser engine is available", e);
            return null;
        }
    }

    private void loadPage() {
        // Null covers both a bundle built without the webview and a resource that could not be
        // read.
        String html = readBundleText("webview/index.html");
        if (html == null) {
            browser.setText(WebviewPage.MISSING_BUNDLE_HTML);
            setStatus("Chat UI not bundled - build clients/shared first "
                    + "(npm run build:webview).");
            return;
        }
        // Inline the scripts and stylesheets with the shims in front, stage the
        // document as a local file and load it from its file URL.
        String head = WebviewPage.transportShim(WebviewBridge.HOST_FUNCTION)
                + WebviewPage.edgeSeedScript(AlrotiaSettings.apiBase(),
                AlrotiaSettings.localServerBaseUrl(), AlrotiaSettings.localServerModel());
        // Asset paths resolve under webview/; for example src="./assets/app.js" is normalised to
        // assets/app.js and read from webview/assets/app.js.
        String assembled = WebviewPage.assemble(html,
                path -> readBundleText("webview/" + path), head);
        try {
            Path page = writePage(assembled);
            // The bridge is told before navigation starts, so it learns of the reload ahead of the
            // new page.
            bridge.onPageReloading();
            browser.setUrl(page.toUri().toString());
        } catch (IOException e) {
            // State location unwritable: show the fallback page and point at the log.
            AlrotiaPlugin.logError("Could not stage the chat page", e);
            browser.setText(WebviewPage.MISSING_BUNDLE_HTML);
            setStatus("Could not write the chat page to the plugin's state location "
                    + "- see the Error Log.");
        }
    }

    /** The assembled page on disk, under the plugin's state location. */
    private Path writePage(String assembled) throws IOException {
        // The same chat.html is overwritten on every load, including each reload after a settings
        // change.
        Path dir = AlrotiaPlugin.getDefault().getStateLocation().toFile().toPath()
                .resolve("webview");
        Files.createDirectories(dir);
        Path page = dir.resolve("chat.html");
        Files.writeString(page, assembled, StandardCharsets.UTF_8);
        return page;
    }

    /** Read a bundled text resource (UTF-8), or null when missing/unreadable. */
    private static String readBundleText(String path) {
        // When the plugin instance is not available this returns null, the same as for a missing
        // resource.
        Bundle bundle = AlrotiaPlugin.getDefault() == null
                ? null
                : AlrotiaPlugin.getDefault().getBundle();
        if (bundle == null) {
            return null;
        }
        // Fully qualified because java.nio.file.Path is already imported; FileLocator needs
        // Eclipse's own Path type.
        URL url = FileLocator.find(bundle, new org.eclipse.core.runtime.Path(path), null);
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            AlrotiaPlugin.logWarning("could not read bundled resource " + path, e);
            return null;
        }
    }

    /** Per-OS actionable fix for the "engine absent" case. */
    private static String engineHint() {
        String os = Platform.getOS();
        if ("win32".equals(os)) {
            return "On Windows this view needs the Microsoft Edge WebView2 runtime. "
                    + "Install the WebView2 Evergreen runtime and restart Eclipse.";
        }
        if ("linux".equals(os)) {
            return "On Linux this view needs WebKitGTK (the webkit2gtk-4.1 or "
                    + "webkit2gtk-4.0 shared library). Install your distribution's "
                    + "WebKitGTK package and restart Eclipse.";
        }
        return "This platform's SWT Browser engine could not be created.";
    }

    /**
     * The label is captured in a local and the text is posted with asyncExec, so callers on any
     * thread can use this. Disposal is checked again inside the runnable because the view may
     * close before it runs.
     */
    private void setStatus(String message) {
        Label s = status;
        if (s == null || s.isDisposed()) {
            return;
        }
        s.getDisplay().asyncExec(() -> {
            if (!s.isDisposed()) {
                s.setText(message);
                // The parent is laid out again so a longer or shorter message gets room.
                s.getParent().layout();
            }
        });
    }

    /** Hands an editor selection to the chat. */
    public void sendSelection(String text, String languageId, String fileName) {
        if (bridge != null) {
            bridge.sendSelection(text, languageId, fileName);
        }
    }

    /** Prefills the composer, optionally sending it. */
    public void prefill(String text, List<String> contextKinds, boolean submit) {
        if (bridge != null) {
            bridge.prefill(text, contextKinds, submit);
        }
    }

    /**
     * Reload the page after a settings change; the local-inference URL and model are
     * baked in at load.
     */
    public void reloadFromSettings() {
        // There is nothing to reload when no engine existed or the view has been disposed.
        if (browser == null || browser.isDisposed() || bridge == null) {
            return;
        }
        loadPage();
        // Run after the reload so the status line reflects the newly saved local server settings.
        bridge.reportLocalServer();
    }

    /** Reloads the one live view, if any. */
    public static void reloadAll() {
        // Only the instance held in active is reloaded; any other view instance is left as it is.
        AlrotiaView v = active;
        if (v != null) {
            v.reloadFromSettings();
        }
    }

    @Override
    public void setFocus() {
        if (browser != null && !browser.isDisposed()) {
            browser.setFocus();
        }
    }

    @Override
    public void dispose() {
        // The field is cleared only when it still points here, so disposing an older view cannot
        // erase a newer one.
        if (active == this) {
            active = null;
        }
        if (authListener != null) {
            TokenStore.get().removeAuthListener(authListener);
            authListener = null;
        }
        if (bridge != null) {
            bridge.dispose();
            bridge = null;
        }
        super.dispose();
    }
}
