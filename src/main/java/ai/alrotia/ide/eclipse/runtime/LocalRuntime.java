/*
 * Runs a model server on the local machine. Background Eclipse jobs check the installed files at
 * startup, download and verify the runtime archive and model weights, unpack the runtime, launch
 * the server and later stop or tear it down. Shared state sits behind this object's monitor: a
 * generation counter, a cancellation token per generation, and the current job and process. Each
 * accepted install, each stop and each shutdown advances the generation under the lock, so publish
 * silently drops status from older operations. All jobs share one scheduling rule, so a new job
 * waits until a canceled one has returned.
 */
package ai.alrotia.ide.eclipse.runtime;

import ai.alrotia.ide.eclipse.AlrotiaPlugin;
import ai.alrotia.ide.eclipse.settings.AlrotiaSettings;

import java.io.IOException;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;

/**
 * The bundled on-device model runtime.
 *
 * <p>This object owns the lifecycle of running a model on the developer's own machine: it
 * downloads the inference runtime and the model weights in a background {@link Job}, verifies
 * them before trusting them, starts the local server, stops it on request or shutdown, and
 * reports progress and status to any {@link Listener}. At any moment there is at most one active
 * installation or process, and {@link #install(String)} cancels and supersedes a previous
 * in-flight attempt.</p>
 */
public final class LocalRuntime {

    /** Receives the runtime's status updates. */
    public interface Listener {
        /** Called whenever the runtime lifecycle status changes. */
        void statusChanged(RuntimeStatus status);

        /** Called only after persisted settings change; status-only changes do not call this method. */
        default void settingsChanged() {}
    }

    /** Allows at most one of the runtime's jobs at a time, even across instances. */
    private static final ISchedulingRule ONE_AT_A_TIME = new ISchedulingRule() {
        // Each rule contains only itself, so the jobs that hold this shared instance conflict with
        // one another and run one at a time. Jobs with any other rule are unaffected.
        public boolean contains(ISchedulingRule rule) {
            return rule == this;
        }
        // Identity comparison means a rule from another plugin never blocks these jobs.
        public boolean isConflicting(ISchedulingRule rule) {
            return rule == this;
        }
    };

    /** Family of the runtime's background jobs. */
    private static final String JOB_FAMILY = "ai.alrotia.ide.eclipse.runtime";

    /**
     * Root under which RuntimeCatalog resolves the runtime directory and the model files. It can
     * be set through the package-private constructor.
     */
    private final Path userHome;
    /**
     * Selects the runtime archive, the server binary name and the runtime directory. When
     * runtimeFor returns null for it, the runtime is unsupported.
     */
    private final RuntimeCatalog.Target target;
    /**
     * One client serves both the downloads and the health polling. The 20-second timeout covers
     * only connection setup, not a whole transfer.
     */
    private final HttpClient http = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(20))
        .build();
    /**
     * Copy-on-write lets fireStatus and fireSettingsChanged iterate without the lock while other
     * threads add or remove listeners. Listeners run on whichever thread publishes.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Guarded by this object's monitor. After construction it is written only in publish.
     */
    private RuntimeStatus status;
    /**
     * Increasing operation generation: every install, stop and shutdown advances it. Background
     * callbacks compare their generation with it under the lock before publishing status.
     */
    private int generation;
    /** Cancellation token of the active generation. */
    private AtomicBoolean cancel = new AtomicBoolean();
    /**
     * The install job of the current generation, or null. Only install stores a job here; the
     * startup and stopper jobs are never stored, so stop and shutdown cannot cancel them.
     */
    private Job job;
    /**
     * The server process of the current generation. Whichever path sets this field back to null
     * (stop, shutdown, a supersede, a failed health check or the exit handler) is then responsible
     * for destroying the process it took.
     */
    private Process process;
    /** Set by shutdown; afterwards no installation starts and no status is published. */
    private boolean shutDown;

    /** Uses the real home directory and host target. */
    public LocalRuntime() {
        // Falls back to the JVM's user.home property and the host's catalog target.
        this(Paths.get(System.getProperty("user.home")), RuntimeCatalog.currentTarget());
    }

    /** Uses the given home directory and target. */
    LocalRuntime(Path userHome, RuntimeCatalog.Target target) {
        this.userHome = userHome;
        this.target = target;
        // Stays ABSENT until the startup job or an install publishes something else.
        this.status = RuntimeStatus.of(RuntimeStatus.State.ABSENT);
    }

    /** Adds a status and settings listener. */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** Removes a listener. */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Returns the current status snapshot. */
    public synchronized RuntimeStatus status() {
        // Synchronized so callers on other threads see the latest value written by publish on a
        // job thread.
        return status;
    }

    /** Adds model-installation flags as required by {@link RuntimeStatus#toMessage}. */
    public Map<String, Object> statusMessage() {
        // The predicate is evaluated against the disk for every model each time a message is
        // built, so the flags reflect the current files rather than a cached state.
        return status().toMessage(RuntimeCatalog.MODELS, this::isModelInstalled);
    }

    /** Returns whether this model has a verified weight file. */
    public boolean isModelInstalled(RuntimeCatalog.Model model) {
        // Resolves the weight path under userHome and checks it against the catalog's file entry.
        // Startup, stop, status messages and the fast path in ensureModel all rely on it.
        return RuntimeFiles.looksVerified(RuntimeCatalog.modelFile(userHome, model), model.file());
    }

    /** Returns whether a runtime download exists for this platform and architecture. */
    public boolean isSupported() {
        // install refuses to proceed with an ERROR status when this is false, so runInstall can
        // assume that an archive exists.
        return RuntimeCatalog.runtimeFor(target) != null;
    }

    /** Updates status and notifies listeners only while this generation is current and not shut down. */
    private void publish(int gen, RuntimeStatus next) {
        // The comparison and the write share the lock, so a supersede cannot slip in between them.
        // Example: install A runs at generation 3, and a stop moves it to 4; a late progress
        // callback from A calling publish(3, ...) is then ignored.
        synchronized (this) {
            if (gen != generation || shutDown) {
                return; // canceled or superseded, the status belongs to a stale operation
            }
            status = next;
        }
        // Listeners get the snapshot that was just stored and run outside the monitor, so listener
        // code never executes while the lock is held.
        fireStatus(next);
    }

    /** Notifies listeners with a status snapshot and logs callback exceptions. */
    private void fireStatus(RuntimeStatus next) {
        // Each listener is isolated, so one that throws cannot keep the others from being notified
        // or abort the background job that is publishing.
        for (Listener listener : listeners) {
            try {
                listener.statusChanged(next);
            } catch (RuntimeException e) {
                AlrotiaPlugin.logWarning("on-device model status listener failed", e);
            }
        }
    }

    /**
     * Uses the same isolation as fireStatus. It is called only when RuntimeWiring reports a change
     * to persisted settings, or after the server starts running.
     */
    private void fireSettingsChanged() {
        for (Listener listener : listeners) {
            try {
                listener.settingsChanged();
            } catch (RuntimeException e) {
                AlrotiaPlugin.logWarning("on-device model settings listener failed", e);
            }
        }
    }

    /** Starts the background check and optional automatic start. */
    public void startUp() {
        // Does not advance the generation. It reads the current one when it runs, so any install,
        // stop or shutdown that happens later makes this job's publish a no-op.
        Job startup = new Job("AlroTia: checking the on-device model") {
            @Override protected IStatus run(IProgressMonitor monitor) {
                if (RuntimeWiring.onStopped(AlrotiaSettings.localServerSettings())) {
                    fireSettingsChanged(); // clearing a stale local server URL changes persisted settings
                }
                RuntimeCatalog.Model chosen = RuntimeCatalog.model(AlrotiaSettings.bundledModel());
                // A model counts as installed only if the saved choice names a known model, its
                // weights pass looksVerified and runtimeInstalled holds. runtimeInstalled may
                // write a marker as a side effect. Example: an unknown saved id gives chosen as
                // null and an ABSENT status without a model id.
                boolean installed = chosen != null && isModelInstalled(chosen) && runtimeInstalled();
                int gen;
                synchronized (LocalRuntime.this) {
                    gen = generation;
                }
                publish(gen, idleStatus(
                    installed ? RuntimeStatus.State.STOPPED : RuntimeStatus.State.ABSENT, chosen));
                // install is called from this job's thread. The job it schedules has the same
                // rule, so it starts only after this job returns.
                if (installed && AlrotiaSettings.bundledAutoStart() && isSupported()) {
                    // The files are already installed, so the installation skips the downloads.
                    install(chosen.id());
                }
                return Status.OK_STATUS;
            }
            @Override public boolean belongsTo(Object family) {
                return JOB_FAMILY.equals(family);
            }
        };
        // A system job runs without being shown to the user as a progress entry.
        startup.setSystem(true);
        startup.setRule(ONE_AT_A_TIME);
        startup.schedule();
    }

    /** Cancels work and destroys the server process tree. */
    public void shutdown() {
        // Everything is captured and cleared under the lock, then canceled and destroyed outside
        // it. After this, publish drops all updates, install and stop return at once, and the
        // raised token stops any download loop in progress.
        Job current;
        Process running;
        synchronized (this) {
            shutDown = true;
            generation++;
            cancel.set(true);
            current = job;
            job = null;
            running = process;
            process = null;
        }
        if (current != null) {
            current.cancel();
        }
        ServerLaunch.destroyTree(running);
    }

    /** Schedules installation and start of the model while canceling the previous attempt. */
    public void install(String modelId) {
        // An unknown id goes to listeners through fireStatus and not through publish. The stored
        // status and the generation stay unchanged, so whatever is running carries on.
        RuntimeCatalog.Model model = RuntimeCatalog.model(modelId);
        if (model == null) {
            fireStatus(new RuntimeStatus(RuntimeStatus.State.ERROR, modelId, null,
                "Unknown model \"" + modelId + "\".", null));
            return;
        }
        if (!isSupported()) {
            // Rejected before the generation changes, for the same reason as the unknown-model
            // case.
            fireStatus(new RuntimeStatus(RuntimeStatus.State.ERROR, model.id(), null,
                "No on-device runtime is available for " + System.getProperty("os.name")
                    + " (" + System.getProperty("os.arch") + "). Supported: Windows, macOS and"
                    + " Linux on x64 or arm64.", null));
            return;
        }
        int gen;
        AtomicBoolean token;
        Process previous;
        Job previousJob;
        synchronized (this) {
            // After shutdown, no new installation may start.
            if (shutDown) {
                return;
            }
            // Supersede before launching the new job so old callbacks can no longer publish.
            generation++;
            gen = generation;
            // Raising the old token stops the previous job's downloads and health wait even before
            // its Eclipse cancel takes effect. The new job receives a fresh token, so the old
            // signal cannot reach it.
            cancel.set(true);
            cancel = new AtomicBoolean();
            token = cancel;
            // The previous process is handed to the new job, which destroys it on the job thread
            // rather than on the caller's thread, unless the job is dropped below.
            previous = process;
            process = null;
            previousJob = job;
            job = null;
        }
        if (previousJob != null) {
            // Eclipse then calls the old job's canceling, which sets a token that is already
            // raised, and marks its monitor as canceled.
            previousJob.cancel();
        }
        // Published on the caller's thread, so listeners see DOWNLOADING right away while the job
        // waits for the scheduling rule.
        publish(gen, new RuntimeStatus(RuntimeStatus.State.DOWNLOADING, model.id(), 0.0,
            "Preparing", null));
        Job next = new Job("AlroTia: on-device model " + model.displayName()) {
            @Override protected IStatus run(IProgressMonitor monitor) {
                // Persist the selection before downloading.
                AlrotiaSettings.setBundledChoice(model.id(), true);
                // Because of the shared rule, the old install job has already returned by now, so
                // nothing else is still using this process.
                if (previous != null) {
                    ServerLaunch.destroyTree(previous);
                    if (RuntimeWiring.onStopped(AlrotiaSettings.localServerSettings())) {
                        fireSettingsChanged(); // the previous server's endpoint was cleared
                    }
                }
                // Runs with the generation and token captured under the lock, never the current
                // fields, so a later supersede is detected by comparison.
                return runInstall(gen, token, model, monitor);
            }
            @Override protected void canceling() {
                // Connects Eclipse cancellation, such as the user pressing stop in the progress
                // view, to the token checked by downloads and the health wait.
                token.set(true);
            }
            @Override public boolean belongsTo(Object family) {
                return JOB_FAMILY.equals(family);
            }
        };
        next.setRule(ONE_AT_A_TIME);
        boolean dropped;
        synchronized (this) {
            // Between the two locked sections, another install, stop or shutdown may have advanced
            // the generation. In that case this job is dropped before it is stored or scheduled.
            dropped = gen != generation;
            if (!dropped) {
                job = next;
            }
        }
        if (dropped) {
            // No one else holds the previous process it was handed, so it is destroyed here,
            // outside the lock as stop and shutdown do, since destroyTree can wait for seconds.
            ServerLaunch.destroyTree(previous);
            return; // a newer operation superseded this request before its job was stored
        }
        // Scheduled outside the lock. Any later supersede finds the job in the field and cancels
        // it.
        next.schedule();
    }

    /** Cancels any active job and stops the server process tree. */
    public void stop() {
        int gen;
        Job current;
        Process running;
        String modelId;
        synchronized (this) {
            if (shutDown) {
                return;
            }
            generation++;
            gen = generation;
            cancel.set(true);
            current = job;
            job = null;
            running = process;
            process = null;
            modelId = status.modelId();
        }
        if (current != null) {
            current.cancel();
        }
        // Shown immediately, so the UI reflects the stop before the stopper job gets the rule.
        publish(gen, new RuntimeStatus(RuntimeStatus.State.STOPPED, modelId, null, null, null));
        // Because of the shared rule, this job runs after the canceled install job returns. It
        // publishes with the captured generation, so an install started afterwards overrides its
        // final status.
        Job stopper = new Job("AlroTia: stopping the on-device model") {
            @Override protected IStatus run(IProgressMonitor monitor) {
                // A model explicitly stopped by the user should not start again automatically.
                AlrotiaSettings.setBundledChoice(null, false);
                // Falls back to the persisted model setting when the status carried no model id.
                RuntimeCatalog.Model model = RuntimeCatalog.model(modelId != null
                    ? modelId : AlrotiaSettings.bundledModel());
                ServerLaunch.destroyTree(running);
                if (RuntimeWiring.onStopped(AlrotiaSettings.localServerSettings())) {
                    fireSettingsChanged();
                }
                // Unlike startup, this checks only the weights and not runtimeInstalled.
                boolean installed = model != null && isModelInstalled(model);
                publish(gen, idleStatus(
                    installed ? RuntimeStatus.State.STOPPED : RuntimeStatus.State.ABSENT, model));
                return Status.OK_STATUS;
            }
        };
        stopper.setSystem(true);
        stopper.setRule(ONE_AT_A_TIME);
        stopper.schedule();
    }

    /** Builds an idle status that still carries the model ID. */
    private static RuntimeStatus idleStatus(RuntimeStatus.State state, RuntimeCatalog.Model model) {
        return new RuntimeStatus(state, model == null ? null : model.id(), null, null, null);
    }

    /**
     * Performs installation on the progress range 0..950 followed by the server start.
     * Being canceled is not an error and leaves the status to whoever canceled. Other failures
     * are published as an error status of the requested generation.
     */
    private IStatus runInstall(int gen, AtomicBoolean token, RuntimeCatalog.Model model,
            IProgressMonitor monitor) {
        // The 1000 units are split as follows: 0 to 50 for the runtime (0 to 40 downloading, the
        // rest unpacking) and 50 to 950 for the model. The units from 950 to 1000 are never
        // ticked; done() closes the task.
        monitor.beginTask("Getting " + model.displayName() + " ready", 1000);
        // Kept in an array so the download callbacks, which can only capture effectively final
        // variables, can still update it.
        int[] worked = new int[1]; // work already reported to the monitor
        try {
            Path binary = ensureRuntime(gen, token, model, monitor, worked);
            ensureModel(gen, token, model, monitor, worked);
            startServer(gen, token, model, binary);
            return Status.OK_STATUS;
        } catch (RuntimeFiles.CancelledException e) {
            return Status.CANCEL_STATUS; // stopped on purpose; leave the published status untouched
        } catch (InterruptedException e) {
            // restore the interrupt flag
            Thread.currentThread().interrupt();
            return Status.CANCEL_STATUS;
        } catch (IOException | RuntimeException e) {
            // With the token raised, the failure is dropped silently, because whoever canceled has
            // already published its own status.
            if (!token.get()) { // a cancellation can surface as an I/O error
                AlrotiaPlugin.logWarning("on-device model setup failed", e);
                if (RuntimeWiring.onStopped(AlrotiaSettings.localServerSettings())) {
                    fireSettingsChanged();
                }
                publish(gen, new RuntimeStatus(RuntimeStatus.State.ERROR, model.id(), null,
                    e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(), null));
            }
            return Status.OK_STATUS; // reported through the status, not the job result
        } finally {
            monitor.done();
        }
    }

    /** Converts a stage fraction into monotonic whole-job progress. */
    private static void tick(IProgressMonitor monitor, int[] worked, int from, int to, double fraction) {
        // Example: from 50 to 950 with fraction 0.25 gives a target of 50 + round(225) = 275; if
        // worked is 50, the monitor receives 225. A lower target, such as one from a download that
        // restarted, is ignored, so progress never moves backwards.
        int target = from + (int) Math.round((to - from) * fraction);
        if (target > worked[0]) { // a verified cache can make a stage jump straight to the end
            monitor.worked(target - worked[0]);
            worked[0] = target;
        }
    }

    /** Returns whether the runtime directory contains the server binary unpacked from the current archive. */
    private boolean runtimeInstalled() {
        RuntimeCatalog.Download archive = RuntimeCatalog.runtimeFor(target);
        // Without an archive for the target there is nothing to compare the installation with.
        if (archive == null) {
            return false;
        }
        Path dir = RuntimeCatalog.runtimeDir(userHome, target);
        try {
            // The binary is checked before the marker, so a tree that has lost its server binary
            // is reported as not installed even when a marker is present.
            if (RuntimeFiles.findServerBinary(dir, RuntimeCatalog.serverBinaryName(target)) == null) {
                return false;
            }
            Path marker = dir.resolve(".sha256-ok");
            if (!Files.isRegularFile(marker)) {
                // An installation without a marker is adopted and marked as the current archive.
                Files.writeString(marker, runtimeMarker(archive));
                return true;
            }
            // Only a marker beginning with the expected checksum counts as the same archive.
            return Files.readString(marker).trim()
                .toLowerCase(Locale.ROOT).startsWith(archive.sha256());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Records which exact archive a tree was unpacked from. The checksum is the part that matters;
     * the rest names the file so someone inspecting a damaged install is not left guessing which
     * runtime they are looking at.
     */
    private static String runtimeMarker(RuntimeCatalog.Download archive) {
        // The format is the checksum, a space, the archive file name and a newline, so the prefix
        // check in runtimeInstalled reads only the checksum.
        return archive.sha256() + " " + archive.fileName() + "\n";
    }

    /** Verifies/downloads/unpacks the archive and returns the located server binary. */
    private Path ensureRuntime(int gen, AtomicBoolean token, RuntimeCatalog.Model model,
            IProgressMonitor monitor, int[] worked) throws IOException, InterruptedException {
        RuntimeCatalog.Download archive = RuntimeCatalog.runtimeFor(target);
        Path dir = RuntimeCatalog.runtimeDir(userHome, target);
        String binaryName = RuntimeCatalog.serverBinaryName(target);

        // Takes the fast path, jumping progress straight to 50 and skipping both the download and
        // the extraction.
        if (runtimeInstalled()) {
            tick(monitor, worked, 0, 50, 1.0);
            return RuntimeFiles.findServerBinary(dir, binaryName);
        }

        // The archive is kept beside the runtime directory, in its parent. When it passes
        // verifyExisting, for example after an earlier attempt that downloaded it but failed to
        // unpack, it is reused rather than downloaded again.
        Path archiveFile = dir.resolveSibling(archive.fileName());
        if (!RuntimeFiles.verifyExisting(archiveFile, archive)) {
            monitor.subTask("Downloading the model runtime");
            // Each chunk publishes a status fraction from 0 to 1 and moves monitor units 0 to 40.
            // The supplier lets the download stop on either the token or the Eclipse monitor.
            RuntimeFiles.download(http, archive, archiveFile, (done, total) -> {
                publish(gen, new RuntimeStatus(RuntimeStatus.State.DOWNLOADING, model.id(),
                    RuntimeFiles.fraction(done, total),
                    RuntimeFiles.downloadDetail("the model runtime", done, total), null));
                tick(monitor, worked, 0, 40, RuntimeFiles.fraction(done, total)); // units 0..40 for the download, the rest for unpacking
            }, () -> token.get() || monitor.isCanceled());
        }
        // Also checked when the download was skipped, so a cancel that arrives during verification
        // stops the work before extraction.
        checkCancelled(token, monitor);

        publish(gen, new RuntimeStatus(RuntimeStatus.State.DOWNLOADING, model.id(), 1.0,
            "Unpacking the model runtime", null));
        monitor.subTask("Unpacking the model runtime");
        // The staging tree is named after the directory with ".extracting" appended. Deleting it
        // first removes leftovers from an extraction that was interrupted.
        Path staging = dir.resolveSibling(dir.getFileName() + ".extracting");
        RuntimeFiles.deleteTree(staging);
        // Every archive not ending in .zip is treated as tar.gz.
        if (archive.fileName().endsWith(".zip")) {
            RuntimeFiles.extractZip(archiveFile, staging);
        } else {
            RuntimeFiles.extractTarGz(archiveFile, staging);
        }
        RuntimeFiles.markExecutables(staging);
        if (RuntimeFiles.findServerBinary(staging, binaryName) == null) {
            // An archive without the server binary is a failure, not something to install.
            RuntimeFiles.deleteTree(staging);
            throw new IOException(archive.fileName() + " does not contain " + binaryName + ".");
        }
        // Mark the staging tree before moving it into place.
        Files.writeString(staging.resolve(".sha256-ok"), runtimeMarker(archive));
        // The old tree is removed first, so files from a previous runtime version cannot remain
        // mixed into the new one.
        RuntimeFiles.deleteTree(dir);
        RuntimeFiles.moveIntoPlace(staging, dir);

        Files.deleteIfExists(archiveFile); // already unpacked, do not keep it on disk
        // Also removes the companion file that RuntimeFiles.markerFor names for the archive.
        Files.deleteIfExists(RuntimeFiles.markerFor(archiveFile));
        // Covers the unpacking range from 40 to 50 after the download range.
        tick(monitor, worked, 0, 50, 1.0);
        return RuntimeFiles.findServerBinary(dir, binaryName);
    }

    /** Downloads the verified weights referenced by model. */
    private void ensureModel(int gen, AtomicBoolean token, RuntimeCatalog.Model model,
            IProgressMonitor monitor, int[] worked) throws IOException, InterruptedException {
        Path file = RuntimeCatalog.modelFile(userHome, model);
        // Takes the quick check first. Full hashing happens only when this fails but a file is
        // present.
        if (RuntimeFiles.looksVerified(file, model.file())) {
            tick(monitor, worked, 50, 950, 1.0);
            return;
        }
        if (Files.isRegularFile(file)) {
            // Hashing a large existing file takes a while. Say what is being waited for, otherwise
            // the status reads DOWNLOADING at 0% while nothing is downloading.
            publish(gen, new RuntimeStatus(RuntimeStatus.State.DOWNLOADING, model.id(), 0.0,
                "Checking the model file", null));
            monitor.subTask("Checking the model file");
            if (RuntimeFiles.verifyExisting(file, model.file())) {
                tick(monitor, worked, 50, 950, 1.0);
                return;
            }
        }
        // Checked here so a cancel during the long hash stops the work before a download starts.
        checkCancelled(token, monitor);
        monitor.subTask("Downloading " + model.displayName());
        RuntimeFiles.download(http, model.file(), file, (done, total) -> {
            publish(gen, new RuntimeStatus(RuntimeStatus.State.DOWNLOADING, model.id(),
                RuntimeFiles.fraction(done, total),
                RuntimeFiles.downloadDetail("the model", done, total), null));
            // Example: halfway through the weights, progress is 50 + round(900 × 0.5) = 500 units.
            tick(monitor, worked, 50, 950, RuntimeFiles.fraction(done, total));
        }, () -> token.get() || monitor.isCanceled());
    }

    /** Throws when the token or the Eclipse monitor reports cancellation. */
    private static void checkCancelled(AtomicBoolean token, IProgressMonitor monitor)
            throws RuntimeFiles.CancelledException {
        // Two sources are checked: the token is raised by supersede, stop and shutdown, and the
        // monitor by Eclipse job cancellation.
        if (token.get() || monitor.isCanceled()) {
            throw new RuntimeFiles.CancelledException();
        }
    }

    /**
     * Starts the server on a free local port and waits for it to become ready within the health
     * deadline, then points the settings at it.
     */
    private void startServer(int gen, AtomicBoolean token, RuntimeCatalog.Model model, Path binary)
            throws IOException, InterruptedException {
        // Null when findServerBinary found no binary in the moved tree.
        if (binary == null) {
            throw new IOException("The model runtime is missing llama-server.");
        }
        Path modelFile = RuntimeCatalog.modelFile(userHome, model);
        // The port is chosen before the launch and passed both to the process and to the health
        // URL built from it.
        int port = RuntimeFiles.freePort();
        String baseUrl = ServerLaunch.baseUrl(port);
        // Collects the server's recent output, so error messages can show why it failed.
        RuntimeFiles.OutputTail tail = new RuntimeFiles.OutputTail(40);
        publish(gen, new RuntimeStatus(RuntimeStatus.State.STARTING, model.id(), null,
            "Loading the model into memory", null));

        Process started = ServerLaunch.start(target, binary, modelFile, port, model.id(), tail);
        synchronized (this) {
            // A supersede can run while the process is launching. The new process is destroyed
            // here, because no later stop would find it in the field.
            if (gen != generation) {
                ServerLaunch.destroyTree(started); // a supersede ran after the launch
                throw new RuntimeFiles.CancelledException();
            }
            process = started;
        }
        // The wait ends on readiness, on process death, on the token or at the deadline. Every
        // result other than READY destroys the process.
        ServerLaunch.Health health = ServerLaunch.waitUntilReady(
            http, baseUrl, started, ServerLaunch.HEALTH_DEADLINE, token::get);
        if (health != ServerLaunch.Health.READY) {
            synchronized (this) {
                // The field is cleared only if it still holds this process; a supersede may
                // already have taken it and started destroying it.
                if (process == started) {
                    process = null;
                }
            }
            ServerLaunch.destroyTree(started);
            if (health == ServerLaunch.Health.CANCELLED) {
                throw new RuntimeFiles.CancelledException(); // stopped on purpose, not a failure
            }
            // Any result that is neither DIED nor CANCELLED is reported as a timeout.
            String why = health == ServerLaunch.Health.DIED
                ? "The model server exited while starting."
                : "The model server did not become ready within "
                    + ServerLaunch.HEALTH_DEADLINE.toSeconds() + " seconds.";
            String output = tail.text(); // the reason it died, worth more than the exit code
            throw new IOException(output.isBlank() ? why : why + "\n" + output);
        }
        boolean superseded;
        synchronized (this) {
            // Both the generation and the process identity are checked. The settings are rewired
            // inside the same locked section, so a stop or supersede cannot slip in between the
            // check and the wiring.
            superseded = gen != generation || process != started;
            if (!superseded) {
                // Point the settings at the server only after this process has answered its health check.
                RuntimeWiring.onRunning(AlrotiaSettings.localServerSettings(), baseUrl, model.id());
            }
        }
        if (superseded) {
            ServerLaunch.destroyTree(started); // the process must not survive its cancellation
            throw new RuntimeFiles.CancelledException();
        }
        // RUNNING is published first, then listeners are told that the persisted endpoint changed.
        publish(gen, new RuntimeStatus(RuntimeStatus.State.RUNNING, model.id(), null,
            "Serving " + model.displayName(), baseUrl));
        fireSettingsChanged();
        // Watch for the exit instead of blocking a background thread in waitFor().
        started.onExit().thenAccept(exited -> onServerExit(gen, started, model, tail));
    }

    /** Reports an unexpected server exit. */
    private void onServerExit(int gen, Process exited, RuntimeCatalog.Model model,
            RuntimeFiles.OutputTail tail) {
        synchronized (this) {
            // Only an exit nobody asked for reaches the code below.
            if (process != exited || gen != generation) {
                return; // a supersede or stop has already handled this process
            }
            process = null;
        }
        // A dead process leaves AlroTia pointing at a port nothing answers. Clear it, if the endpoint
        // still named this server.
        if (RuntimeWiring.onStopped(AlrotiaSettings.localServerSettings())) {
            fireSettingsChanged();
        }
        String output = tail.text();
        // exitValue is available because the process has already exited. The status is published
        // under the server's own generation, so a newer operation is never overwritten.
        publish(gen, new RuntimeStatus(RuntimeStatus.State.ERROR, model.id(), null,
            "The model server stopped unexpectedly (exit code " + exited.exitValue() + ")."
                + (output.isBlank() ? "" : "\n" + output), null));
    }
}
