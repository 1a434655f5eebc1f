/*
 * Connects a chat page running in an SWT Browser to the IDE host. The page calls a registered
 * browser function with JSON strings. Each one is parsed, checked by a privacy gate and dispatched
 * by its type to a handler. Host-to-page messages go through post and deliver, which run scripts
 * on the UI thread. Blocking work such as API calls, context assembly, probes and workflow polling
 * runs on a daemon thread pool via submit, and every result returns through post. The pendingPosts
 * list is also the monitor guarding pageReady and pageGeneration: sends made before the page
 * reports ready are queued and flushed after init, and a reload bumps the generation so stale
 * flushes drop out. activeChats maps request ids to abort flags and is shared by the chat worker,
 * the abort handler and dispose.
 */
package ai.alrotia.ide.eclipse.ui;

import ai.alrotia.ide.eclipse.AlrotiaPlugin;
import ai.alrotia.ide.eclipse.api.ApiClient;
import ai.alrotia.ide.eclipse.api.ApiException;
import ai.alrotia.ide.eclipse.api.Knowledge;
import ai.alrotia.ide.eclipse.api.LocalServerProbe;
import ai.alrotia.ide.eclipse.api.Models;
import ai.alrotia.ide.eclipse.auth.DeviceFlowLogin;
import ai.alrotia.ide.eclipse.auth.TokenStore;
import ai.alrotia.ide.eclipse.context.ContextAssembler;
import ai.alrotia.ide.eclipse.context.ContextItems;
import ai.alrotia.ide.eclipse.context.GitDiff;
import ai.alrotia.ide.eclipse.context.GitLog;
import ai.alrotia.ide.eclipse.json.Json;
import ai.alrotia.ide.eclipse.privacy.PrivacyGate;
import ai.alrotia.ide.eclipse.runtime.LocalRuntime;
import ai.alrotia.ide.eclipse.runtime.RuntimeCatalog;
import ai.alrotia.ide.eclipse.runtime.RuntimeStatus;
import ai.alrotia.ide.eclipse.runtime.RuntimeWiring;
import ai.alrotia.ide.eclipse.settings.AlrotiaSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.widgets.Display;

/**
 * The Eclipse half of the chat bridge: the chat page in an SWT Browser, talking to the host through a
 * {@link BrowserFunction}.
 *
 * <p>THREADING: SWT {@code execute} only runs on the UI thread, so every delivery goes via {@code display.asyncExec}.
 * INIT ORDERING: messages are queued until {@code ready} arrives, THEN init + queued traffic are flushed together,
 * in order, off the UI thread (the api lookups block).
 */
public final class WebviewBridge {

    /** Name of the global the page calls: {@code window.__alrotiaToHost}. */
    public static final String HOST_FUNCTION = "__alrotiaToHost";

    /**
     * The page's widget; deliver checks it for disposal before running each script, since it can
     * close while work is still in flight.
     */
    private final Browser browser;
    /**
     * Captured once so worker threads can schedule onto the UI thread with asyncExec without
     * touching the widget.
     */
    private final Display display;
    /**
     * May be null; report checks it and then drops status lines instead of failing.
     */
    private final Consumer<String> statusReporter;
    /**
     * A cached pool reuses idle threads or starts new ones, so a chat stream or a workflow poll
     * lasting up to ten minutes never holds up other requests. Daemon threads do not keep the JVM
     * alive, and dispose calls shutdownNow to interrupt whatever is still running.
     */
    private final ExecutorService work =
            Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "alrotia-bridge");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Keyed by the page's reqId, with the abort flag handed to streamChat as the value. The worker
     * removes its entry in a finally block. A duplicate reqId replaces the earlier flag, so an
     * abort then reaches only the newer chat.
     */
    private final Map<String, AtomicBoolean> activeChats = new ConcurrentHashMap<>();
    /**
     * A plain ArrayList, so every read and write happens under synchronized(pendingPosts), which
     * also guards pageReady and pageGeneration.
     */
    private final List<Map<String, Object>> pendingPosts = new ArrayList<>();
    /**
     * Atomic so that dispose runs its teardown once, and so worker threads and UI callbacks see
     * the flip without locking.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);

    /**
     * Guarded by the pendingPosts monitor: false from construction until the post-ready flush, and
     * reset to false by each reload.
     */
    private boolean pageReady;
    /**
     * Bumped on each reload; async init work captures it first and compares it again before
     * delivering, which detects a page change in between.
     */
    private int pageGeneration;
    /**
     * Cleared to null by dispose after the function is disposed.
     */
    private BrowserFunction hostFunction;

    /**
     * The gate starts from the stored private-mode value and is given the settings setter as its
     * callback.
     */
    private final PrivacyGate privacy = new PrivacyGate(AlrotiaSettings.privateMode(), AlrotiaSettings::setPrivateMode);
    /**
     * Volatile because it is set and read on different threads; setPrivateMode copies it into a
     * local once, so a concurrent change cannot null it between the check and the call.
     */
    private volatile Consumer<Boolean> privacyListener;

    /** Forwards runtime status changes to the page, and refreshes init when the local settings change. */
    private final LocalRuntime.Listener runtimeListener = new LocalRuntime.Listener() {
        @Override public void statusChanged(RuntimeStatus status) {
            // The runtime is looked up on each event rather than captured, and may be null when
            // the plugin is not active, in which case the status is not forwarded.
            LocalRuntime runtime = AlrotiaPlugin.localRuntime();
            if (runtime != null) {
                // The status message is built against the model catalog, with the runtime's
                // installed check deciding each model's installed flag.
                post(status.toMessage(RuntimeCatalog.MODELS, runtime::isModelInstalled));
            }
        }

        @Override public void settingsChanged() {
            // Rebuilding init lets hostLocalEngine and edgeSettings pick up the new local server
            // base URL and model.
            resendInit();   // the edge-local target
            reportLocalServer();
        }
    };

    /**
     * Registers the runtime listener and installs the page-facing function under HOST_FUNCTION.
     * SWT runs BrowserFunction callbacks on the UI thread, so onWebviewMessage starts there.
     */
    public WebviewBridge(Browser browser, Consumer<String> statusReporter) {
        this.browser = browser;
        this.display = browser.getDisplay();
        this.statusReporter = statusReporter;

        LocalRuntime runtime = AlrotiaPlugin.localRuntime();
        if (runtime != null) {
            runtime.addListener(runtimeListener);
        }

        hostFunction = new BrowserFunction(browser, HOST_FUNCTION) {
            @Override public Object function(Object[] arguments) {
                // Only a single leading String argument counts as a message; no arguments or a
                // non-string first argument is dropped, and null is always returned to the page.
                if (arguments != null && arguments.length > 0 && arguments[0] instanceof String raw) {
                    try {
                        onWebviewMessage(raw);
                    } catch (RuntimeException ex) {
                        AlrotiaPlugin.logWarning("webview message failed", ex);
                    }
                }
                return null;
            }
        };
    }

    /**
     * Idempotent: the compareAndSet lets only the first call tear down, so repeated calls return
     * at once.
     */
    public void dispose() {
        if (!disposed.compareAndSet(false, true)) {
            return;
        }
        LocalRuntime runtime = AlrotiaPlugin.localRuntime();
        if (runtime != null) {
            runtime.removeListener(runtimeListener);
        }
        // Flags are set before the map is cleared so running streams see the abort; a worker's
        // later remove on the cleared map does nothing.
        for (AtomicBoolean flag : activeChats.values()) {
            flag.set(true);
        }
        activeChats.clear();
        if (hostFunction != null && !hostFunction.isDisposed()) {
            hostFunction.dispose();
        }
        hostFunction = null;
        // shutdownNow interrupts pool threads, which ends the workflow poll's sleep through its
        // InterruptedException path.
        work.shutdownNow();
    }

    /** Work that posts back to the browser bails quietly once disposed. */
    private void submit(Runnable runnable) {
        // Fast path after dispose; the narrower race between this check and execute is covered by
        // the rejection catch below.
        if (disposed.get()) {
            return;
        }
        try {
            work.execute(runnable);
        } catch (RejectedExecutionException ignore) {
            // disposed between the check and the submit
        }
    }

    /** Call just before navigating: back to the "not yet ready" state, queue cleared, and the generation bumped
     *  so an in-flight flush for the old page keeps silent. */
    public void onPageReloading() {
        // Shares the monitor with post and the flush, so a reload cannot interleave with a flush
        // that is draining the queue.
        synchronized (pendingPosts) {
            pageReady = false;
            pageGeneration++;
            // Messages queued for the old page are dropped rather than carried over to the new
            // one.
            pendingPosts.clear();
        }
    }

    // ---- privacy ---------------------------------------------------------

    public boolean isPrivateMode() {
        return privacy.isPrivate();
    }

    public void setPrivacyListener(Consumer<Boolean> listener) {
        this.privacyListener = listener;
    }

    /** The {@code privacy.mode} message takes this same path. */
    public void setPrivateMode(boolean on) {
        // The gate records the new value, and the state message is then posted, which queues it if
        // the page is not yet ready.
        privacy.set(on);
        post(privacy.stateMessage());

        Consumer<Boolean> listener = privacyListener;
        if (listener != null) {
            // The value is read back from the gate rather than reusing the argument, so the
            // listener sees the state the gate actually holds.
            boolean now = privacy.isPrivate();
            if (display != null && !display.isDisposed()) {
                // Runs the listener on the UI thread whatever thread called in, and skips it once
                // the display is gone.
                display.asyncExec(() -> listener.accept(now));
            }
        }
    }

    // ---- host -> page pushes ---------------------------------------------

    /** Sends the editor selection to the page as selection context. */
    public void sendSelection(String text, String languageId, String fileName) {
        // Arguments go into the message as given, including nulls; how those serialize is up to
        // Json.
        Map<String, Object> message = Json.object();
        message.put("type", "selection.context");
        message.put("text", text);
        message.put("languageId", languageId);
        message.put("fileName", fileName);
        post(message);
    }

    /** Seeds (and optionally sends) the chat input. */
    public void prefill(String text, List<String> contextKinds, boolean send) {
        Map<String, Object> message = Json.object();
        message.put("type", "ui.prefill");
        message.put("text", text);
        if (contextKinds != null && !contextKinds.isEmpty()) {
            // Copied into a new list so later changes to the caller's list cannot alter a message
            // that may sit in the queue.
            message.put("context", new ArrayList<>(contextKinds));
        }
        message.put("send", send);
        post(message);
    }

    // ---- page -> host ----------------------------------------------------

    private void onWebviewMessage(String raw) {
        Map<String, Object> message;
        try {
            // A parse failure is logged and ignored, and the page gets no reply.
            message = Json.parseObject(raw);
        } catch (RuntimeException parseFailure) {
            AlrotiaPlugin.logWarning("unparseable webview message", parseFailure);
            return;
        }
        String type = Json.str(message, "type");
        // When Json.str yields no type, the message is dropped silently before the privacy gate.
        if (type == null) {
            return;
        }

        // Enforced here, before dispatch, so no message type can skip it.
        PrivacyGate.Decision gate = privacy.check(message);
        // A blocked message is never dispatched; the gate may supply a reply, which is then
        // posted.
        if (gate.blocked()) {
            if (gate.reply() != null) {
                post(gate.reply());
            }
            return;
        }

        switch (type) {
            // The page's ready signal starts the handshake that sends init and drains the queue.
            case "ready" -> sendInitThenFlush();
            case "chat.send" -> handleChatSend(message);
            case "chat.abort" -> {
                AtomicBoolean flag = activeChats.get(Json.str(message, "reqId"));
                if (flag != null) {
                    flag.set(true);
                }
            }
            case "context.request" -> handleContextRequest(message);
            // The callback reports only failures; a successful sign-in produces no status line
            // here.
            case "auth.signIn" -> DeviceFlowLogin.signIn(error -> {
                if (error != null) {
                    report("Sign-in failed: " + error);
                }
            });
            case "auth.signOut" -> TokenStore.get().signOut();
            case "ui.insert" -> EditorBridge.insertAtCaret(Json.str(message, "text"), this::report);
            case "ui.copy" -> EditorBridge.copyToClipboard(Json.str(message, "text"));
            case "ui.setCommitMessage" -> {
                String commit = Json.str(message, "text");
                // Absent or empty text does nothing, and the message is copied to the clipboard
                // rather than written to Git.
                if (commit != null && !commit.isEmpty()) {
                    EditorBridge.copyToClipboard(commit);
                    report("Commit message copied to the clipboard - paste it into the Git Staging view.");
                }
            }
            case "ui.newFile" -> {
                String content = Json.str(message, "text");
                String language = Json.str(message, "languageId");
                if (content != null) {
                    // Handed to the worker pool with report as the callback; a null language is
                    // passed through.
                    submit(() -> EditorBridge.openInNewEditor(content, language, this::report));
                }
            }
            case "ui.reveal" -> EditorBridge.reveal(Json.str(message, "path"),
                    Json.num(message, "startLine", 0L), Json.num(message, "endLine", 0L), this::report);
            case "ui.openExternal" -> {
                String url = Json.str(message, "url");
                // Only URLs with an http or https prefix are opened; any other scheme or a null
                // url is ignored.
                if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
                    DeviceFlowLogin.openInBrowser(url);
                }
            }
            case "runtime.query" -> postRuntimeStatus();
            case "runtime.install" -> {
                LocalRuntime runtime = AlrotiaPlugin.localRuntime();
                String modelId = Json.str(message, "modelId");
                if (runtime == null) {
                    // With no runtime, an error status echoing the requested model id is posted;
                    // with a runtime but no modelId, nothing happens.
                    post(runtimeUnavailable(modelId));
                } else if (modelId != null) {
                    runtime.install(modelId);
                }
            }
            case "runtime.stop" -> {
                LocalRuntime runtime = AlrotiaPlugin.localRuntime();
                if (runtime != null) {
                    // Ignored when no runtime is available.
                    runtime.stop();
                }
            }
            case "knowledge.search" -> handleKnowledgeSearch(message);
            case "workflow.run" -> handleWorkflowRun(message);
            case "sdlc.run" -> handleSdlcRun(message);
            case "privacy.mode" -> {
                Object requested = message.get("private");
                // Only a real JSON boolean switches the mode; a string such as "true" falls
                // through to the echo branch.
                if (requested instanceof Boolean on) {
                    setPrivateMode(on);
                } else {
                    // Echo the current mode so the page converges on the truth.
                    post(privacy.stateMessage());
                }
            }
            case "engine.status" -> handleEngineStatus(message);
            default -> {
                // Unknown type: ignore.
            }
        }
    }

    // =======================================================================
    // The init handshake
    // =======================================================================

    /** Builds init off the UI thread, then under the queue's monitor delivers init, the privacy state and every
     *  queued message, and marks the page ready. A reload in the meantime (generation change) drops the flush. */
    private void sendInitThenFlush() {
        // The generation is read under the lock before submitting, so a reload anywhere between
        // now and the task's lock is detected.
        int generation;
        synchronized (pendingPosts) {
            generation = pageGeneration;
        }
        submit(() -> {
            Map<String, Object> init;
            try {
                // buildInit makes blocking calls for token state and list fetches, which is why it
                // runs on the pool.
                init = buildInit();
            } catch (RuntimeException ex) {
                // A failed lookup still lets the page get its privacy state and queued messages.
                AlrotiaPlugin.logError("building the chat init message failed", ex);
                init = null;
            }
            synchronized (pendingPosts) {
                // Example: ready arrives at generation 3, and a reload bumps it to 4 before this
                // task locks. The task returns, the queue was already cleared by the reload,
                // pageReady stays false, and the new page's own ready starts a fresh flush.
                if (generation != pageGeneration) {
                    return; // the page this is for is gone
                }
                if (init != null) {
                    // Uses deliver rather than post, because pageReady is still false and post
                    // would only queue the message again.
                    deliver(init);
                }
                deliver(privacy.stateMessage());
                // Set under the same lock before the queue drains, so any post after the lock is
                // released delivers directly. The page receives init, then the privacy state, then
                // queued messages in arrival order.
                pageReady = true;
                for (Map<String, Object> queued : pendingPosts) {
                    deliver(queued);
                }
                pendingPosts.clear();
            }
        });
    }

    private Map<String, Object> buildInit() {
        TokenStore tokens = TokenStore.get();
        // A stored API key counts as signed in as well as a token sign-in, and that decides
        // whether the lists are fetched.
        boolean signedIn = tokens.isSignedIn() || tokens.apiKey() != null;
        Lists lists = fetchListsSafely(signedIn);

        Map<String, Object> message = Json.object();
        message.put("type", "init");
        message.put("platform", "eclipse");
        // When the theme cannot be read, the theme field is left out rather than sent as null.
        String theme = ideTheme();
        if (theme != null) {
            message.put("theme", theme);
        }
        message.put("apiBase", AlrotiaSettings.apiBase());
        message.put("auth", authJson());
        message.put("agents", lists.agentMaps());
        message.put("workflows", lists.workflowMaps());
        // Local engine and edge settings both derive from the configured local server.
        String localBase = AlrotiaSettings.localServerBaseUrl();
        LocalRuntime runtime = AlrotiaPlugin.localRuntime();
        // hostLocalEngine receives a null status when the plugin is not active.
        message.put("hostLocalEngine", RuntimeWiring.hostLocalEngine(localBase,
                runtime == null ? null : runtime.status()));
        message.put("edgeSettings", RuntimeWiring.edgeSettings(localBase, AlrotiaSettings.localServerModel()));
        // Knowledge search needs a full sign-in, as handleKnowledgeSearch checks; an API key alone
        // does not have it.
        message.put("capabilities", ContextItems.hostCapabilities(
                tokens.isSignedIn(),
                runtime != null && runtime.isSupported()));
        return message;
    }

    /** Re-send init after a settings change so the page re-derives its local-edge routing. No-op before the page
     *  has signalled ready. */
    private void resendInit() {
        // Before ready there is nothing to refresh, because the first flush builds a current init
        // anyway.
        int generation;
        synchronized (pendingPosts) {
            if (!pageReady) {
                return;
            }
            generation = pageGeneration;
        }
        submit(() -> {
            Map<String, Object> init;
            try {
                init = buildInit();
            } catch (RuntimeException ex) {
                AlrotiaPlugin.logError("rebuilding the chat init message failed", ex);
                return;
            }
            synchronized (pendingPosts) {
                // pageReady is rechecked too, since a reload resets it even when a later ready has
                // not yet flushed.
                if (generation != pageGeneration || !pageReady) {
                    return; // navigated since the lookup
                }
                deliver(init);
                deliver(privacy.stateMessage());   // the re-sent init carries no privacy state; re-assert it
            }
        });
    }

    private void postRuntimeStatus() {
        // Runs on the pool, and the reply goes through post, so it is queued if the page is not
        // ready.
        submit(() -> {
            LocalRuntime runtime = AlrotiaPlugin.localRuntime();
            post(runtime == null ? runtimeUnavailable(null) : runtime.statusMessage());
        });
    }

    private static Map<String, Object> runtimeUnavailable(String requestModelId) {
        // An ERROR status carrying the requested model id, if any; the installed check always
        // answers false, so every catalog model shows as not installed.
        return new RuntimeStatus(RuntimeStatus.State.ERROR, requestModelId, null,
                "The on-device runtime is not available - the AlroTia plugin is not active.", null)
                .toMessage(RuntimeCatalog.MODELS, id -> false);
    }

    /** {@code light}/{@code dark} from the active E4 theme; null if it can't be read, and the caller then leaves
     *  the field out. */
    static String ideTheme() {
        try {
            // Reads the themeid key of the E4 CSS theme preference node with an empty default.
            // LinkageError is caught as well, covering platform classes that cannot be loaded.
            String id = Platform.getPreferencesService()
                    .getString("org.eclipse.e4.ui.css.swt.theme", "themeid", "", null);
            return themeFromId(id);
        } catch (RuntimeException | LinkageError ignore) {
            return null;
        }
    }

    /** Any theme id containing "dark" maps to {@code dark}, any other to {@code light}; null for no id. */
    public static String themeFromId(String themeId) {
        if (themeId == null || themeId.isEmpty()) {
            return null;
        }
        // Example: "org.eclipse.e4.ui.css.theme.e4_dark" contains "dark" and yields "dark", while
        // "org.eclipse.e4.ui.css.theme.e4_default" yields "light". Locale.ROOT keeps the
        // lowercasing independent of the user's locale.
        return themeId.toLowerCase(Locale.ROOT).contains("dark") ? "dark" : "light";
    }

    // =======================================================================
    // context.request
    // =======================================================================

    private void handleContextRequest(Map<String, Object> message) {
        // Without a reqId no reply is sent, since the page could not match it to a request.
        String reqId = Json.str(message, "reqId");
        if (reqId == null) {
            return;
        }
        List<String> unknown = new ArrayList<>();
        // Kinds this host can't supply are collected and handed to the assembler alongside the known ones.
        List<String> kinds = ContextItems.knownKinds(message.get("kinds"), unknown);
        // Read on the UI thread NOW; the assemble runs off it.
        ContextAssembler.EditorSnapshot snapshot = EditorContext.snapshot();

        submit(() -> {
            Map<String, Object> result = Json.object();
            result.put("type", "context.result");
            result.put("reqId", reqId);
            try {
                ContextAssembler.Assembled assembled = ContextAssembler.assemble(kinds, unknown, snapshot,
                        GitDiff::run, GitLog::run);
                result.put("items", assembled.items());
                if (!assembled.missing().isEmpty()) {
                    result.put("missing", assembled.missing());
                }
            } catch (RuntimeException ex) {
                AlrotiaPlugin.logWarning("assembling chat context failed", ex);
                List<Map<String, Object>> missing = new ArrayList<>();
                // On failure, every requested known kind is reported missing with the same text
                // and items is empty; unknown kinds are not listed in this path.
                for (String kind : kinds) {
                    missing.add(ContextItems.missing(kind, "Could not read this context - see the Error Log."));
                }
                result.put("items", List.of());
                result.put("missing", missing);
            }
            post(result);
        });
    }

    // =======================================================================
    // auth, agents, chat
    // =======================================================================

    public void onAuthChanged() {
        // Runs on the pool because the list fetch blocks. The page always receives auth.changed
        // before agents.changed, since both are posted from this one task.
        submit(() -> {
            Map<String, Object> changed = Json.object();
            changed.put("type", "auth.changed");
            changed.put("auth", authJson());
            post(changed);

            TokenStore tokens = TokenStore.get();
            Lists lists = fetchListsSafely(tokens.isSignedIn() || tokens.apiKey() != null);
            Map<String, Object> agents = Json.object();
            agents.put("type", "agents.changed");
            agents.put("agents", lists.agentMaps());
            agents.put("workflows", lists.workflowMaps());
            post(agents);
        });
    }

    private Map<String, Object> authJson() {
        TokenStore tokens = TokenStore.get();
        Map<String, Object> auth = Json.object();
        // The same rule as buildInit: a token sign-in or a stored API key counts as signed in.
        auth.put("signedIn", tokens.isSignedIn() || tokens.apiKey() != null);
        auth.put("username", tokens.username());
        auth.put("mode", tokens.authMode());
        return auth;
    }

    /**
     * Holds the fetched summaries; each converter builds a fresh list of maps for the JSON
     * message.
     */
    private record Lists(List<Models.AgentSummary> agents, List<Models.WorkflowSummary> workflows) {
        List<Map<String, Object>> agentMaps() {
            List<Map<String, Object>> maps = new ArrayList<>();
            for (Models.AgentSummary agent : agents) {
                maps.add(agent.toMap());
            }
            return maps;
        }

        List<Map<String, Object>> workflowMaps() {
            List<Map<String, Object>> maps = new ArrayList<>();
            for (Models.WorkflowSummary workflow : workflows) {
                maps.add(workflow.toMap());
            }
            return maps;
        }
    }

    /**
     * When signed out, this returns two empty lists without any network call.
     */
    private Lists fetchListsSafely(boolean signedIn) {
        if (!signedIn) {
            return new Lists(List.of(), List.of());
        }
        List<Models.AgentSummary> agents = List.of();
        List<Models.WorkflowSummary> workflows = List.of();
        try {
            // Separate try blocks so a failure in one list still returns the other; failures are
            // logged at info level with only the exception message.
            agents = ApiClient.get().listAgents();
        } catch (RuntimeException e) {
            // A failing list must not blank the other one.
            AlrotiaPlugin.logInfo("listAgents failed: " + e.getMessage());
        }
        try {
            workflows = ApiClient.get().listWorkflows();
        } catch (RuntimeException e) {
            AlrotiaPlugin.logInfo("listWorkflows failed: " + e.getMessage());
        }
        return new Lists(agents, workflows);
    }

    private void handleChatSend(Map<String, Object> message) {
        String reqId = Json.str(message, "reqId");
        String agentId = Json.str(message, "agentId");
        String text = Json.str(message, "message");
        // A message missing any of the three required fields is dropped with no reply.
        if (reqId == null || agentId == null || text == null) {
            return;
        }
        String sessionId = Json.str(message, "sessionId");

        // With no auth mode, a chat.error tagged with the reqId is posted at once and no worker is
        // started.
        if (TokenStore.get().authMode() == null) {
            Map<String, Object> error = Json.object();
            error.put("type", "chat.error");
            error.put("reqId", reqId);
            error.put("message", "Sign in to use a hosted agent.");
            post(error);
            return;
        }

        // Registered before the worker starts, so an early chat.abort still finds the id.
        AtomicBoolean abort = new AtomicBoolean(false);
        activeChats.put(reqId, abort);
        submit(() -> {
            try {
                // streamChat blocks on this worker thread until the stream ends, with the abort
                // flag passed in. Each delta is posted as a chat.chunk, and chunks from this
                // single thread reach the UI queue in order.
                ApiClient.ChatResult result = ApiClient.get().streamChat(agentId, text, sessionId, abort,
                        delta -> {
                            Map<String, Object> chunk = Json.object();
                            chunk.put("type", "chat.chunk");
                            chunk.put("reqId", reqId);
                            chunk.put("delta", delta);
                            post(chunk);
                        });
                // chat.done carries the session id from the result, so the page can continue in
                // that session.
                Map<String, Object> done = Json.object();
                done.put("type", "chat.done");
                done.put("reqId", reqId);
                done.put("sessionId", result.sessionId());
                post(done);
            } catch (RuntimeException ex) {
                Map<String, Object> error = Json.object();
                error.put("type", "chat.error");
                error.put("reqId", reqId);
                // A failure with a null message is reported as "Chat failed.".
                error.put("message", ex.getMessage() == null ? "Chat failed." : ex.getMessage());
                post(error);
            } finally {
                // Removed on every outcome, so a later chat.abort for this id finds nothing.
                activeChats.remove(reqId);
            }
        });
    }

    // =======================================================================
    // knowledge, workflows, code runs
    // =======================================================================

    /** Empty queries and signed-out users are answered without a request. */
    private void handleKnowledgeSearch(Map<String, Object> message) {
        String reqId = Json.str(message, "reqId");
        if (reqId == null) {
            return;
        }
        // When normalizeQuery returns null, a prompt to type something is sent and no request is
        // made.
        String query = Knowledge.normalizeQuery(Json.str(message, "query"));
        if (query == null) {
            post(Knowledge.result(reqId, null, "Type something to search the knowledge base for."));
            return;
        }
        // Only isSignedIn is checked here; a stored API key is not consulted for knowledge search.
        if (!TokenStore.get().isSignedIn()) {
            post(Knowledge.result(reqId, null, Knowledge.REASON_SIGNED_OUT));
            return;
        }
        // topK is clamped by Knowledge and the collection ids are parsed from the raw value before
        // the worker starts.
        int topK = Knowledge.clampTopK(message.get("topK"));
        List<String> collections = Knowledge.collectionIds(message.get("collectionIds"));

        submit(() -> {
            try {
                post(Knowledge.result(reqId,
                        ApiClient.get().searchKnowledge(query, topK, collections), null));
            } catch (ApiException e) {
                // API errors are mapped to a reason from their status and message; any other
                // runtime failure is logged and reported as "unavailable".
                post(Knowledge.result(reqId, null, Knowledge.reasonFor(e.status(), e.getMessage())));
            } catch (RuntimeException e) {
                AlrotiaPlugin.logWarning("knowledge search failed", e);
                post(Knowledge.result(reqId, null, Knowledge.REASON_UNAVAILABLE));
            }
        });
    }

    /** Starts a workflow run and polls it until it ends, the bridge is disposed, or
     *  {@link #EXECUTION_DEADLINE_MS} passes. */
    private void handleWorkflowRun(Map<String, Object> message) {
        String reqId = Json.str(message, "reqId");
        String workflowId = Json.str(message, "workflowId");
        if (reqId == null || workflowId == null) {
            return;
        }
        // A missing input defaults to an empty string.
        String input = Json.str(message, "input", "");
        submit(() -> {
            try {
                Models.WorkflowRun run = ApiClient.get().runWorkflow(workflowId, input);
                postWorkflowStatus(reqId, run);
                // The deadline starts after the first run status has been posted: 600,000 ms,
                // which at 2,000 ms per poll allows about 300 polls.
                long deadline = System.currentTimeMillis() + EXECUTION_DEADLINE_MS;
                // The loop stops at whichever comes first: a terminal run state, the deadline, or
                // dispose.
                while (!run.isTerminal() && System.currentTimeMillis() < deadline && !disposed.get()) {
                    Thread.sleep(POLL_INTERVAL_MS);
                    run = ApiClient.get().getWorkflowRun(workflowId, run.id());
                    postWorkflowStatus(reqId, run);
                }
                // After dispose the task ends with no further message to the page.
                if (disposed.get()) {
                    return;
                }
                // A run still going at the deadline gets a workflow.error, though it may still
                // finish on the server.
                if (!run.isTerminal()) {
                    Map<String, Object> error = Json.object();
                    error.put("type", "workflow.error");
                    error.put("reqId", reqId);
                    error.put("message", "Still running after 10 minutes - check the web console for the result.");
                    post(error);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; this path is reached when shutdownNow interrupts
                // the sleep, and it posts nothing.
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                Map<String, Object> error = Json.object();
                error.put("type", "workflow.error");
                error.put("reqId", reqId);
                error.put("message", e.getMessage() == null ? "Workflow run failed." : e.getMessage());
                post(error);
            }
        });
    }

    /**
     * 10 × 60 × 1000 = 600,000 ms, the ten minutes quoted in the timeout message.
     */
    private static final long EXECUTION_DEADLINE_MS = 10 * 60 * 1000L;
    private static final long POLL_INTERVAL_MS = 2000L;

    private void postWorkflowStatus(String reqId, Models.WorkflowRun run) {
        Map<String, Object> status = Json.object();
        status.put("type", "workflow.status");
        status.put("reqId", reqId);
        status.put("run", run.toMap());
        post(status);
    }

    /** Results go back to the page; the editor is never touched. Unrunnable is a distinct {@code reason} - "couldn't
     *  run this" and "ran and failed" look identical otherwise. */
    private void handleSdlcRun(Map<String, Object> message) {
        String reqId = Json.str(message, "reqId");
        if (reqId == null) {
            return;
        }
        // Missing code defaults to an empty string, which is still sent to the sandbox.
        String code = Json.str(message, "code", "");
        String languageId = Json.str(message, "languageId");
        // A null result means no sandbox language matches, which includes an untagged block with a
        // null languageId.
        String sandboxLanguage = Models.toSandboxLanguage(languageId);

        if (sandboxLanguage == null) {
            Map<String, Object> unavailable = Json.object();
            unavailable.put("type", "sdlc.run.result");
            unavailable.put("reqId", reqId);
            unavailable.put("ok", false);
            unavailable.put("reason", "unavailable");
            // The detail text depends on whether the block named a language that the sandbox does
            // not support or named none at all.
            unavailable.put("detail", languageId != null
                    ? "\"" + languageId + "\" isn't runnable here - the sandbox supports python, node (JS/TS), and bash."
                    : "Tag the code block with a language, e.g. ```python, so the sandbox knows what to run.");
            post(unavailable);
            return;
        }

        submit(() -> {
            try {
                Models.RunCodeResult run = ApiClient.get().runCode(code, sandboxLanguage);
                Map<String, Object> result = Json.object();
                result.put("type", "sdlc.run.result");
                result.put("reqId", reqId);
                result.put("ok", true);
                result.put("stdout", run.stdout());
                result.put("stderr", run.stderr());
                result.put("exitCode", run.exitCode());
                result.put("timedOut", run.timedOut());
                post(result);
            } catch (ApiException ex) {
                // 403 is reported as "forbidden", other API errors as "unavailable".
                post(sdlcFailure(reqId, ex.status() == 403 ? "forbidden" : "unavailable",
                        ex.getMessage() == null ? "Run failed." : ex.getMessage()));
            } catch (RuntimeException ex) {
                // Non-API failures get the reason "unknown", with a generic detail when the
                // exception carries no message.
                post(sdlcFailure(reqId, "unknown", ex.getMessage() == null ? "Run failed." : ex.getMessage()));
            }
        });
    }

    /**
     * Builds the shared ok=false result shape used by both failure paths.
     */
    private static Map<String, Object> sdlcFailure(String reqId, String reason, String detail) {
        Map<String, Object> result = Json.object();
        result.put("type", "sdlc.run.result");
        result.put("reqId", reqId);
        result.put("ok", false);
        result.put("reason", reason);
        result.put("detail", detail);
        return result;
    }

    /** Logs the engine status the page reports and re-probes the local server. */
    private void handleEngineStatus(Map<String, Object> message) {
        // A message without a status object is ignored.
        Map<String, Object> status = Json.obj(message, "status");
        if (status == null) {
            return;
        }
        AlrotiaPlugin.logInfo("webview engine status: "
                + Json.str(status, "state", "unavailable") + " (" + Json.str(status, "detail", "no detail") + ")");
        reportLocalServer();
    }

    /** Probes the configured URL off the UI thread and reports through {@link #report}. */
    public void reportLocalServer() {
        // The base URL is read on the calling thread, while the probe, which may block on the
        // network, runs on the pool.
        String baseUrl = AlrotiaSettings.localServerBaseUrl();
        submit(() -> report(LocalServerProbe.describe(LocalServerProbe.probe(baseUrl), baseUrl)));
    }

    private void report(String message) {
        // With no reporter, status lines are dropped.
        if (statusReporter != null) {
            statusReporter.accept(message);
        }
    }

    // =======================================================================
    // delivery
    // =======================================================================

    /** Safe from any thread; sends before {@code ready} park in {@code pendingPosts}. The ready-check and the
     *  enqueue are one monitor so a pre-ready message can't slip between {@link #sendInitThenFlush}'s flush and
     *  its flag-flip and be lost. */
    private void post(Map<String, Object> message) {
        // Whether to deliver is decided under the lock, while the delivery itself happens after
        // the lock is released.
        boolean deliverNow;
        synchronized (pendingPosts) {
            if (pageReady) {
                deliverNow = true;
            } else {
                // The queued map is stored by reference and serialized only when it is flushed.
                pendingPosts.add(message);
                deliverNow = false;
            }
        }
        if (deliverNow) {
            deliver(message);
        }
    }

    private void deliver(Map<String, Object> message) {
        // After dispose nothing more is scheduled on the UI thread.
        if (disposed.get()) {
            return;
        }
        // The script is built on the calling thread, so only browser.execute runs on the UI
        // thread.
        String script = WebviewPage.deliverScript(message);
        if (display != null && !display.isDisposed()) {
            // asyncExec runs tasks in submission order, so messages delivered from one thread
            // reach the page in the order they were sent.
            display.asyncExec(() -> {
                if (disposed.get() || browser.isDisposed()) {
                    return; // closed between the check and the slot
                }
                try {
                    // A failed execute is logged and not retried; the message is lost for this
                    // page.
                    browser.execute(script);
                } catch (RuntimeException e) {
                    AlrotiaPlugin.logWarning("delivering to the webview failed", e);
                }
            });
        }
    }
}
