/*
 * Builds the preference page and moves settings between its widgets, the instance preference node
 * and secure storage. createContents creates four groups of widgets, then load fills them, and
 * performOk writes them back, flushes the node and reloads open views. The environment combo turns
 * the two custom base fields on or off and decides whether validate's loopback check applies;
 * validate runs on combo and text changes and again before saving. When a supported runtime
 * exists, the bundled-model group registers a listener with LocalRuntime, and its callbacks update
 * the status and the local server fields on the display thread through onUi; dispose unregisters
 * it.
 */
package ai.alrotia.ide.eclipse.settings;

import ai.alrotia.ide.eclipse.AlrotiaPlugin;
import ai.alrotia.ide.eclipse.auth.TokenStore;
import ai.alrotia.ide.eclipse.runtime.LocalRuntime;
import ai.alrotia.ide.eclipse.runtime.RuntimeCatalog;
import ai.alrotia.ide.eclipse.runtime.RuntimeFiles;
import ai.alrotia.ide.eclipse.runtime.RuntimeStatus;
import ai.alrotia.ide.eclipse.ui.AlrotiaView;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The AlroTia preferences page: tenant, API keys, the bundled on-device model, the local
 * inference server and the coding-agent settings.
 */
public class AlrotiaPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

  /** Environment picker order; the ids are what the preference node stores. */
  private static final String[] ENV_IDS = {
      Environments.ENV_PRODUCTION, Environments.ENV_STAGING, Environments.ENV_CUSTOM
  };

  /**
   * Display labels in the same order as ENV_IDS: the combo's selection index is used directly as
   * an index into ENV_IDS, so both arrays must keep the same length and order.
   */
  private static final String[] ENV_LABELS = {
      "Production (api.prod.example)",
      "Staging (api.staging.example)",
      "Custom (self-hosted)"
  };

  private Combo environment;
  private Text customApiBase;
  private Text customAuthBase;
  private Text apiKey;
  private Text localServerBaseUrl;
  private Text localServerModel;
  private Text agentBaseUrl;
  private Text agentModel;
  private Spinner agentMaxSteps;
  private Button agentAutoApproveEdits;
  private Button agentAutoApproveCommands;
  private Text agentApiKey;

  /**
   * Widgets of the bundled-model group; onUi and showRuntime test runtimeStatus for null or
   * disposed before touching any of them.
   */
  private Label runtimeStatus;
  private Combo runtimeModel;
  private Button runtimeRun;
  private Button runtimeStop;
  /**
   * Assigned only when a runtime exists and reports itself supported; it stays null otherwise, so
   * dispose has nothing to unregister.
   */
  private LocalRuntime.Listener runtimeListener;

  @Override
  public void init(IWorkbench workbench) {
    setDescription("Agent chat, workflow runs and on-device inference for Eclipse.");
  }

  @Override
  protected Control createContents(Composite parent) {
    Composite root = new Composite(parent, SWT.NONE);
    root.setLayout(new GridLayout(1, false));
    root.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    createEnvironmentGroup(root);
    createBundledRuntimeGroup(root);
    createLocalInferenceGroup(root);
    createAgentGroup(root);

    // load must come after all four create calls because it writes into fields from every group.
    // Selecting a combo item in code sends no Selection event, so updateCustomEnabled and validate
    // are called here to match the loaded environment.
    load();
    updateCustomEnabled();
    validate();
    return root;
  }

  private void createEnvironmentGroup(Composite parent) {
    Group group = group(parent, "AlroTia tenant");

    new Label(group, SWT.NONE).setText("Environment:");
    environment = new Combo(group, SWT.READ_ONLY);
    environment.setItems(ENV_LABELS);
    environment.setLayoutData(fill());
    // Changing the environment enables or disables the custom fields and reruns the check, so
    // leaving Custom clears an error raised by a loopback base.
    environment.addListener(SWT.Selection, e -> {
      updateCustomEnabled();
      validate();
    });

    new Label(group, SWT.NONE).setText("Custom API base:");
    customApiBase = new Text(group, SWT.BORDER);
    customApiBase.setMessage("https://api.example.com");
    customApiBase.setLayoutData(fill());
    // Validated on every edit so the error message and the OK state follow the text as it is
    // typed.
    customApiBase.addListener(SWT.Modify, e -> validate());

    new Label(group, SWT.NONE).setText("Custom auth base:");
    customAuthBase = new Text(group, SWT.BORDER);
    customAuthBase.setMessage("https://auth.example.com");
    customAuthBase.setLayoutData(fill());
    customAuthBase.addListener(SWT.Modify, e -> validate());

    new Label(group, SWT.NONE).setText("API key (vmcp_):");
    // Never filled from storage: load only sets a placeholder saying a key is stored, so the
    // secret is not shown again.
    apiKey = new Text(group, SWT.BORDER | SWT.PASSWORD);
    apiKey.setLayoutData(fill());
    hint(group, "A scoped vmcp_ key is the headless fallback for the interactive sign-in. It "
        + "reaches only the blocking /api/dev/v1 surface, so replies arrive in one piece instead "
        + "of streaming. Stored encrypted in Eclipse's secure storage, never in this preference file.");
  }

  private void createBundledRuntimeGroup(Composite parent) {
    Group group = group(parent, "Bundled on-device model");
    // Null when the plugin is not active; the branches further down handle that case for the
    // status label and the buttons.
    LocalRuntime runtime = AlrotiaPlugin.localRuntime();

    new Label(group, SWT.NONE).setText("Status:");
    runtimeStatus = new Label(group, SWT.WRAP);
    runtimeStatus.setLayoutData(fill());

    new Label(group, SWT.NONE).setText("Model:");
    runtimeModel = new Combo(group, SWT.READ_ONLY);
    runtimeModel.setLayoutData(fill());
    // With no stored choice the recommended entry is selected, otherwise the entry whose id
    // matches. select stays 0 (the first model) if nothing matches, and if several entries qualify
    // the last one wins because the loop keeps overwriting it.
    String chosen = AlrotiaSettings.bundledModel();
    int select = 0;
    for (int i = 0; i < RuntimeCatalog.MODELS.size(); i++) {
      RuntimeCatalog.Model model = RuntimeCatalog.MODELS.get(i);
      boolean installed = runtime != null && runtime.isModelInstalled(model);
      // Items are added in catalogue order, so combo index i is RuntimeCatalog.MODELS index i,
      // which the Run handler relies on. "(downloaded)" takes precedence over "(recommended)".
      runtimeModel.add(model.displayName()
          + " - " + RuntimeFiles.formatBytes(model.file().sizeBytes())
          + (installed ? " (downloaded)" : model.recommended() ? " (recommended)" : ""));
      if (chosen == null ? model.recommended() : model.id().equals(chosen)) {
        select = i;
      }
    }
    runtimeModel.select(select);

    new Label(group, SWT.NONE).setText("");
    Composite buttons = new Composite(group, SWT.NONE);
    GridLayout row = new GridLayout(2, false);
    row.marginWidth = 0;
    row.marginHeight = 0;
    buttons.setLayout(row);
    runtimeRun = new Button(buttons, SWT.PUSH);
    // In SWT button text a single ampersand marks a mnemonic, so the doubled one displays as a
    // literal "&".
    runtimeRun.setText("Download && run");
    runtimeRun.addListener(SWT.Selection, e -> {
      // The runtime is looked up again at click time. getSelectionIndex returns -1 when nothing is
      // selected, and in that case the click does nothing.
      LocalRuntime current = AlrotiaPlugin.localRuntime();
      int index = runtimeModel.getSelectionIndex();
      if (current != null && index >= 0) {
        current.install(RuntimeCatalog.MODELS.get(index).id());
      }
    });
    runtimeStop = new Button(buttons, SWT.PUSH);
    runtimeStop.setText("Stop");
    runtimeStop.addListener(SWT.Selection, e -> {
      LocalRuntime current = AlrotiaPlugin.localRuntime();
      if (current != null) {
        current.stop();
      }
    });

    hint(group, "Downloads llama.cpp's llama-server (about 12-18 MB) and the chosen model into "
        + ".alrotia in your home folder, checks both against pinned SHA-256 checksums, and runs "
        + "it on this machine only (127.0.0.1). While it runs it is filled in as the local "
        + "inference server below. The download carries none of your content, so it is allowed in "
        + "Private Mode. The JetBrains plugin uses the same folders, so a model downloaded there is "
        + "not downloaded again.");

    // With no runtime, showRuntime(null) writes the "not active" message, both buttons stay
    // disabled and no listener is registered.
    if (runtime == null) {
      showRuntime(null);
      runtimeRun.setEnabled(false);
      runtimeStop.setEnabled(false);
      return;
    }
    if (!runtime.isSupported()) {
      // No listener is registered on this path either, so this text stays unchanged while the page
      // is open.
      runtimeStatus.setText("Not available on this operating system or processor.");
      runtimeRun.setEnabled(false);
      runtimeStop.setEnabled(false);
      return;
    }
    // Shows the current status before subscribing; later changes arrive through the listener.
    showRuntime(runtime.status());
    runtimeListener = new LocalRuntime.Listener() {
      @Override
      public void statusChanged(RuntimeStatus status) {
        // SWT widgets may only be touched on the display thread, so each callback is posted there
        // through onUi.
        onUi(() -> showRuntime(status));
      }

      @Override
      public void settingsChanged() {
        onUi(() -> {
          // Replaces whatever is in the two local server fields with the stored values; the
          // disposed check skips this once the page has closed.
          if (localServerBaseUrl != null && !localServerBaseUrl.isDisposed()) {
            localServerBaseUrl.setText(nullToEmpty(AlrotiaSettings.localServerBaseUrl()));
            localServerModel.setText(nullToEmpty(AlrotiaSettings.localServerModel()));
          }
        });
      }
    };
    runtime.addListener(runtimeListener);
  }

  /**
   * Returns without posting if the page is already gone. The disposed check is repeated inside the
   * posted task because the page can close between posting and running.
   */
  private void onUi(Runnable task) {
    if (runtimeStatus == null || runtimeStatus.isDisposed()) {
      return;
    }
    runtimeStatus.getDisplay().asyncExec(() -> {
      if (!runtimeStatus.isDisposed()) {
        task.run();
      }
    });
  }

  private void showRuntime(RuntimeStatus status) {
    if (runtimeStatus == null || runtimeStatus.isDisposed()) {
      return;
    }
    if (status == null) {
      runtimeStatus.setText("Unavailable - the AlroTia plugin is not active.");
      return;
    }
    String text = status.describe();
    // progress is a fraction: for example 0.374 times 100 is 37.4, which rounds to 37 and appends
    // " (37%)". It is shown only while downloading and only when the progress is known.
    if (status.state() == RuntimeStatus.State.DOWNLOADING && status.progress() != null) {
      text = text + " (" + Math.round(status.progress().doubleValue() * 100.0) + "%)";
    }
    runtimeStatus.setText(text);
    // Run is disabled while the runtime is busy, and Stop is enabled while it is busy or running.
    boolean active = status.busy() || status.state() == RuntimeStatus.State.RUNNING;
    runtimeRun.setEnabled(!status.busy());
    runtimeStop.setEnabled(active);
    // Lays the group out again because the wrapped status text can change the label's height.
    runtimeStatus.getParent().layout();
  }

  private static String nullToEmpty(String value) {
    return value == null ? "" : value;
  }

  @Override
  public void dispose() {
    // Unregisters the listener so the runtime stops calling into a disposed page. Nulling the
    // field means a second dispose removes nothing.
    LocalRuntime runtime = AlrotiaPlugin.localRuntime();
    if (runtime != null && runtimeListener != null) {
      runtime.removeListener(runtimeListener);
    }
    runtimeListener = null;
    super.dispose();
  }

  private void createLocalInferenceGroup(Composite parent) {
    Group group = group(parent, "Local inference server");

    new Label(group, SWT.NONE).setText("Base URL:");
    localServerBaseUrl = new Text(group, SWT.BORDER);
    localServerBaseUrl.setMessage("http://127.0.0.1:11434");
    localServerBaseUrl.setLayoutData(fill());

    new Label(group, SWT.NONE).setText("Model:");
    localServerModel = new Text(group, SWT.BORDER);
    localServerModel.setMessage("(first model the server lists)");
    localServerModel.setLayoutData(fill());

    hint(group, "Your own OpenAI-compatible server - Ollama, LM Studio, llama.cpp. This is the "
        + "one address in this page that may be a loopback URL: it is your machine, not a AlroTia "
        + "service. Blank means local inference is off, and nothing is probed. The plugin reports "
        + "what it finds at this address in the status line under the AlroTia view. The bundled "
        + "on-device model above fills these in while it runs.");
  }

  private void createAgentGroup(Composite parent) {
    Group group = group(parent, "Coding agent");

    new Label(group, SWT.NONE).setText("Endpoint:");
    agentBaseUrl = new Text(group, SWT.BORDER);
    agentBaseUrl.setMessage("(discover a local server)");
    agentBaseUrl.setLayoutData(fill());

    new Label(group, SWT.NONE).setText("Model:");
    agentModel = new Text(group, SWT.BORDER);
    agentModel.setMessage("(first model the endpoint lists)");
    agentModel.setLayoutData(fill());

    new Label(group, SWT.NONE).setText("Max steps:");
    agentMaxSteps = new Spinner(group, SWT.BORDER);
    // These limits are the same constants that agentMaxSteps clamps to when it reads the stored
    // value.
    agentMaxSteps.setMinimum(AlrotiaSettings.AGENT_MIN_STEPS);
    agentMaxSteps.setMaximum(AlrotiaSettings.AGENT_MAX_STEPS);

    new Label(group, SWT.NONE).setText("Provider API key:");
    agentApiKey = new Text(group, SWT.BORDER | SWT.PASSWORD);
    agentApiKey.setLayoutData(fill());

    new Label(group, SWT.NONE).setText("");
    agentAutoApproveEdits = new Button(group, SWT.CHECK);
    agentAutoApproveEdits.setText("Apply file edits without asking");

    new Label(group, SWT.NONE).setText("");
    agentAutoApproveCommands = new Button(group, SWT.CHECK);
    agentAutoApproveCommands.setText("Run commands without asking");

    hint(group, "These settings are stored for parity with the VS Code and JetBrains plugins. "
        + "The coding agent itself is NOT implemented in this Eclipse plugin yet - see the README. "
        + "The provider key is stored in secure storage and is never sent to AlroTia.");
  }

  private void load() {
    // indexOfEnvironment maps a missing or unknown stored id to index 0.
    environment.select(indexOfEnvironment(AlrotiaSettings.environment()));
    IEclipsePreferences node = AlrotiaSettings.node();
    customApiBase.setText(node.get(AlrotiaSettings.P_CUSTOM_API_BASE, ""));
    customAuthBase.setText(node.get(AlrotiaSettings.P_CUSTOM_AUTH_BASE, ""));
    localServerBaseUrl.setText(node.get(AlrotiaSettings.P_LOCAL_SERVER_BASE_URL, ""));
    localServerModel.setText(node.get(AlrotiaSettings.P_LOCAL_SERVER_MODEL, ""));
    agentBaseUrl.setText(node.get(AlrotiaSettings.P_AGENT_BASE_URL, ""));
    agentModel.setText(node.get(AlrotiaSettings.P_AGENT_MODEL, ""));
    agentMaxSteps.setSelection(AlrotiaSettings.agentMaxSteps());
    agentAutoApproveEdits.setSelection(AlrotiaSettings.agentAutoApproveEdits());
    agentAutoApproveCommands.setSelection(AlrotiaSettings.agentAutoApproveCommands());

    // Only the placeholder signals a stored key. The field text stays empty, so performOk keeps
    // the stored key unless something is typed.
    apiKey.setMessage(TokenStore.get().apiKey() != null ? "(stored - type to replace)" : "");
    agentApiKey.setMessage(TokenStore.get().agentApiKey() != null
        ? "(stored - type to replace)" : "");
  }

  /**
   * Linear lookup in ENV_IDS: "custom" gives 2, while null or an unknown id such as "qa" falls
   * through to 0.
   */
  private static int indexOfEnvironment(String id) {
    for (int i = 0; i < ENV_IDS.length; i++) {
      if (ENV_IDS[i].equals(id)) {
        return i;
      }
    }
    return 0;
  }

  @Override
  public boolean performOk() {
    // Checks again before anything is written; returning false keeps the page open with the error
    // shown.
    if (!validate()) {
      return false;
    }
    IEclipsePreferences node = AlrotiaSettings.node();
    node.put(AlrotiaSettings.P_ENVIRONMENT,
        ENV_IDS[Math.max(0, environment.getSelectionIndex())]);
    // Values are trimmed before they are stored. An empty string is stored as it is, and the
    // AlrotiaSettings getters read blank values as unset.
    node.put(AlrotiaSettings.P_CUSTOM_API_BASE, customApiBase.getText().trim());
    node.put(AlrotiaSettings.P_CUSTOM_AUTH_BASE, customAuthBase.getText().trim());
    node.put(AlrotiaSettings.P_LOCAL_SERVER_BASE_URL, localServerBaseUrl.getText().trim());
    node.put(AlrotiaSettings.P_LOCAL_SERVER_MODEL, localServerModel.getText().trim());
    node.put(AlrotiaSettings.P_AGENT_BASE_URL, agentBaseUrl.getText().trim());
    node.put(AlrotiaSettings.P_AGENT_MODEL, agentModel.getText().trim());
    node.putInt(AlrotiaSettings.P_AGENT_MAX_STEPS, agentMaxSteps.getSelection());
    node.putBoolean(AlrotiaSettings.P_AGENT_AUTO_APPROVE_EDITS,
        agentAutoApproveEdits.getSelection());
    node.putBoolean(AlrotiaSettings.P_AGENT_AUTO_APPROVE_COMMANDS,
        agentAutoApproveCommands.getSelection());
    try {
      // If the flush fails, the page stays open with an error message, and the secure-storage
      // writes and view reload below are skipped.
      node.flush();
    } catch (BackingStoreException e) {
      AlrotiaPlugin.logError("Could not save AlroTia preferences", e);
      setErrorMessage("Could not save preferences - see the Error Log.");
      return false;
    }

    // Secure storage is separate from the preference node, so it is written explicitly - and only
    // on a non-blank entry, so reopening the page and pressing OK never wipes a stored key.
    if (!apiKey.getText().isBlank()) {
      TokenStore.get().setApiKey(apiKey.getText());
      // Clears the field after saving so the secret does not stay in the widget.
      apiKey.setText("");
    }
    if (!agentApiKey.getText().isBlank()) {
      TokenStore.get().setAgentApiKey(agentApiKey.getText());
      agentApiKey.setText("");
    }

    // Reload every open view against the new settings.
    AlrotiaView.reloadAll();
    return true;
  }

  @Override
  protected void performDefaults() {
    // Resets only the widgets and writes nothing until OK is pressed. The stored keys, the two
    // password fields and the bundled model selection are left as they are.
    environment.select(0);
    customApiBase.setText("");
    customAuthBase.setText("");
    localServerBaseUrl.setText("");
    localServerModel.setText("");
    agentBaseUrl.setText("");
    agentModel.setText("");
    agentMaxSteps.setSelection(AlrotiaSettings.AGENT_DEFAULT_MAX_STEPS);
    agentAutoApproveEdits.setSelection(false);
    agentAutoApproveCommands.setSelection(false);
    // Needed because select(0) sends no Selection event, so the custom fields would otherwise keep
    // their previous enabled state.
    updateCustomEnabled();
    validate();
    super.performDefaults();
  }

  private void updateCustomEnabled() {
    boolean custom = Environments.ENV_CUSTOM.equals(
        ENV_IDS[Math.max(0, environment.getSelectionIndex())]);
    customApiBase.setEnabled(custom);
    customAuthBase.setEnabled(custom);
  }

  /** A custom AlroTia base must not be a loopback address. */
  private boolean validate() {
    setErrorMessage(null);
    // Non-custom environments skip the check, so loopback text left in the disabled custom fields
    // does not block saving.
    String chosen = ENV_IDS[Math.max(0, environment.getSelectionIndex())];
    if (!Environments.ENV_CUSTOM.equals(chosen)) {
      setValid(true);
      return true;
    }
    // Either base pointing at loopback fails the page, and setValid(false) marks the page invalid
    // so it cannot be completed until the text changes.
    if (Environments.isLoopback(customApiBase.getText())
        || Environments.isLoopback(customAuthBase.getText())) {
      setErrorMessage("A AlroTia API or auth base cannot point at localhost - use the public "
          + "hostname of your deployment.");
      setValid(false);
      return false;
    }
    setValid(true);
    return true;
  }

  /**
   * Two-column layout: labels go in the first column and fields in the second, while hint labels
   * span both.
   */
  private static Group group(Composite parent, String text) {
    Group group = new Group(parent, SWT.NONE);
    group.setText(text);
    group.setLayout(new GridLayout(2, false));
    group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    return group;
  }

  private static GridData fill() {
    GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
    // The fixed preferred width keeps fields from being sized to their initial text.
    data.widthHint = 320;
    return data;
  }

  private static void hint(Composite parent, String text) {
    Label label = new Label(parent, SWT.WRAP);
    // Spans both columns. The width hint gives the wrapping label a width to wrap at, so it grows
    // downward instead of widening into one long line.
    GridData data = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
    data.widthHint = 420;
    label.setLayoutData(data);
    label.setText(text);
  }
}
