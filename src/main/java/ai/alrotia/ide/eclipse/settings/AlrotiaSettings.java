/*
 * Static accessors over the instance-scope preference node. Each getter reads one key with a
 * fallback; most string getters trim the value and return null for blank so callers can test for
 * unset, and environment returns its stored value or "production" as it is. Base addresses are
 * resolved through Environments, and the step budget is clamped when read. The setters shown flush
 * straight away and log, rather than throw, if the store cannot be written. localServerSettings
 * hands the local-server keys and the bundled address key to RuntimeWiring through an anonymous
 * adapter.
 */
package ai.alrotia.ide.eclipse.settings;

import ai.alrotia.ide.eclipse.AlrotiaPlugin;
import ai.alrotia.ide.eclipse.runtime.RuntimeWiring;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Plugin preferences, backed by Eclipse's instance-scoped preference store.
 *
 * <p>The tenant environment plus explicit custom bases, the local inference server, the bundled
 * on-device model, Private Mode and the coding-agent settings (endpoint, step budget,
 * auto-approve switches).
 *
 * <p>The credentials are NOT here - the API key and the provider key live in Eclipse's secure
 * storage (see {@code TokenStore}).
 */
public final class AlrotiaSettings {

  /** Preference-node qualifier. */
  public static final String NODE = "ai.alrotia.ide.eclipse";

  /**
   * Keys written by the preference page and by the adapter below; renaming one leaves existing
   * stored values under the old key.
   */
  public static final String P_ENVIRONMENT = "environment";
  public static final String P_CUSTOM_API_BASE = "customApiBase";
  public static final String P_CUSTOM_AUTH_BASE = "customAuthBase";
  public static final String P_LOCAL_SERVER_BASE_URL = "localServerBaseUrl";
  public static final String P_LOCAL_SERVER_MODEL = "localServerModel";
  public static final String P_AGENT_BASE_URL = "agentBaseUrl";
  public static final String P_AGENT_MODEL = "agentModel";
  public static final String P_AGENT_MAX_STEPS = "agentMaxSteps";
  public static final String P_AGENT_AUTO_APPROVE_EDITS = "agentAutoApproveEdits";
  public static final String P_AGENT_AUTO_APPROVE_COMMANDS = "agentAutoApproveCommands";
  public static final String P_PRIVATE_MODE = "privateMode";
  public static final String P_BUNDLED_MODEL = "bundledRuntimeModel";
  public static final String P_BUNDLED_AUTOSTART = "bundledRuntimeAutoStart";
  public static final String P_BUNDLED_BASE_URL = "bundledRuntimeBaseUrl";

  /** Bounds and default of the agent step budget. */
  public static final int AGENT_MIN_STEPS = 1;
  /**
   * Used both for clamping in agentMaxSteps and as the spinner limits on the page.
   */
  public static final int AGENT_MAX_STEPS = 300;
  public static final int AGENT_DEFAULT_MAX_STEPS = 24;

  private AlrotiaSettings() {
  }

  /** The instance-scoped preference node backing every setting here. */
  public static IEclipsePreferences node() {
    // Looked up on every call rather than cached, so each read and write goes to the node
    // registered under NODE.
    return InstanceScope.INSTANCE.getNode(NODE);
  }

  private static String get(String key, String fallback) {
    return node().get(key, fallback);
  }

  public static String environment() {
    // Returns "production" when no value has been stored; the stored value is not checked against
    // the known ids here.
    return get(P_ENVIRONMENT, Environments.ENV_PRODUCTION);
  }

  /** The AlroTia REST base the plugin talks to, per the active environment. */
  public static String apiBase() {
    // The custom base is passed whatever the environment is; choosing between it and a built-in
    // base is left to Environments.apiBase.
    return Environments.apiBase(environment(), get(P_CUSTOM_API_BASE, ""));
  }

  /** The AlroTia auth origin, per the active environment. */
  public static String authBase() {
    return Environments.authBase(environment(), get(P_CUSTOM_AUTH_BASE, ""));
  }

  /** An OpenAI-compatible local server for chat, or {@code null} when none is configured. */
  public static String localServerBaseUrl() {
    // The raw value goes through Environments.trimTrailingSlashes before the blank check, and a
    // blank result becomes null, meaning no local server.
    String raw = Environments.trimTrailingSlashes(get(P_LOCAL_SERVER_BASE_URL, ""));
    return raw.isBlank() ? null : raw;
  }

  public static String localServerModel() {
    String raw = get(P_LOCAL_SERVER_MODEL, "").trim();
    return raw.isBlank() ? null : raw;
  }

  /** The coding-agent endpoint, or {@code null} to discover a local one. NOT YET WIRED. */
  public static String agentBaseUrl() {
    String raw = Environments.trimTrailingSlashes(get(P_AGENT_BASE_URL, ""));
    return raw.isBlank() ? null : raw;
  }

  public static String agentModel() {
    String raw = get(P_AGENT_MODEL, "").trim();
    return raw.isBlank() ? null : raw;
  }

  /** Step budget, clamped to the bounds so a hand-edited store stays in range. */
  public static int agentMaxSteps() {
    int stored = node().getInt(P_AGENT_MAX_STEPS, AGENT_DEFAULT_MAX_STEPS);
    // Clamp examples: a stored 0 reads as 1, 500 reads as 300, and a missing or non-numeric value
    // reads as the default of 24.
    return Math.max(AGENT_MIN_STEPS, Math.min(AGENT_MAX_STEPS, stored));
  }

  public static boolean agentAutoApproveEdits() {
    return node().getBoolean(P_AGENT_AUTO_APPROVE_EDITS, false);
  }

  public static boolean agentAutoApproveCommands() {
    return node().getBoolean(P_AGENT_AUTO_APPROVE_COMMANDS, false);
  }

  /** The Private Mode master toggle, off by default. */
  public static boolean privateMode() {
    return node().getBoolean(P_PRIVATE_MODE, false);
  }

  /**
   * If the flush fails, only a warning is logged; the value has already been put into the node.
   */
  public static void setPrivateMode(boolean on) {
    IEclipsePreferences node = node();
    node.putBoolean(P_PRIVATE_MODE, on);
    try {
      node.flush();
    } catch (BackingStoreException e) {
      AlrotiaPlugin.logWarning("could not save the Private Mode preference", e);
    }
  }

  /** Which catalogue model the bundled on-device runtime uses, or {@code null} for the default. */
  public static String bundledModel() {
    String raw = get(P_BUNDLED_MODEL, "").trim();
    return raw.isBlank() ? null : raw;
  }

  public static boolean bundledAutoStart() {
    return node().getBoolean(P_BUNDLED_AUTOSTART, false);
  }

  public static void setBundledChoice(String modelId, boolean autoStart) {
    IEclipsePreferences node = node();
    // A null modelId leaves the stored model choice unchanged, but the autostart flag is still
    // written.
    if (modelId != null) {
      node.put(P_BUNDLED_MODEL, modelId);
    }
    node.putBoolean(P_BUNDLED_AUTOSTART, autoStart);
    flush(node, "the on-device model choice");
  }

  /**
   * This module's view of where the preferences live, handed to {@code RuntimeWiring}.
   *
   * <p>The bundled server's address has its own slot, apart from the user-owned local-server
   * pair, so the two are never conflated.
   */
  public static RuntimeWiring.LocalServerSettings localServerSettings() {
    // Each call returns a new adapter with no fields of its own; every method reads or writes the
    // preference node.
    return new RuntimeWiring.LocalServerSettings() {
      @Override
      public String localServerBaseUrl() {
        return AlrotiaSettings.localServerBaseUrl();
      }

      @Override
      public String localServerModel() {
        return AlrotiaSettings.localServerModel();
      }

      @Override
      public void setLocalServer(String baseUrl, String model) {
        IEclipsePreferences node = AlrotiaSettings.node();
        // Null is stored as an empty string, which the getters above read back as null.
        node.put(P_LOCAL_SERVER_BASE_URL, baseUrl == null ? "" : baseUrl);
        node.put(P_LOCAL_SERVER_MODEL, model == null ? "" : model);
        AlrotiaSettings.flush(node, "the local inference server");
      }

      @Override
      public String bundledBaseUrl() {
        // Blank after trimming reads as null, meaning no bundled address is recorded.
        String raw = AlrotiaSettings.get(P_BUNDLED_BASE_URL, "").trim();
        return raw.isBlank() ? null : raw;
      }

      @Override
      public void setBundledBaseUrl(String baseUrl) {
        IEclipsePreferences node = AlrotiaSettings.node();
        if (baseUrl == null) {
          // Null removes the key instead of storing an empty string.
          node.remove(P_BUNDLED_BASE_URL);
        } else {
          node.put(P_BUNDLED_BASE_URL, baseUrl);
        }
        AlrotiaSettings.flush(node, "the on-device model address");
      }
    };
  }

  /**
   * Used by the bundled-choice setter and the adapter's setters. A failure is logged as a warning
   * and not rethrown, so those callers cannot tell that the write was not saved.
   */
  private static void flush(IEclipsePreferences node, String what) {
    try {
      node.flush();
    } catch (BackingStoreException e) {
      AlrotiaPlugin.logWarning("could not save " + what, e);
    }
  }
}
