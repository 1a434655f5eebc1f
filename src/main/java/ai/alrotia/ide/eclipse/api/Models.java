/*
 * Turns JSON maps returned by the API into immutable records and, for the workflow and agent
 * records, back into maps with the same keys. Each from factory reads fields by name through
 * Json.str, Json.num and Json.bool. Defaults are supplied only for a run's status and for the
 * sandbox result's streams, exit code and timeout flag. WorkflowRun.isTerminal ties the run record
 * to the shared TERMINAL_RUN_STATUSES set. toSandboxLanguage independently maps editor language
 * ids onto the three sandbox runtimes.
 */
package ai.alrotia.ide.eclipse.api;

import ai.alrotia.ide.eclipse.json.Json;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Typed records over the {@link Json} maps returned by the API.
 */
public final class Models {

    private Models() {
    }

    /** Keycloak realm and public client id the IDE signs in with. */
    public static final String KEYCLOAK_REALM = "agentic-ai";
    public static final String IDE_CLIENT_ID = "agentic-ai-ide";

    /**
     * toMap writes back exactly the three keys that from reads, so a summary survives a round trip
     * through the map form.
     */
    public record WorkflowSummary(String id, String name, String description) {
        public static WorkflowSummary from(Map<String, Object> o) {
            return new WorkflowSummary(Json.str(o, "id"), Json.str(o, "name"), Json.str(o, "description"));
        }

        public Map<String, Object> toMap() {
            Map<String, Object> m = Json.object();
            m.put("id", id);
            m.put("name", name);
            m.put("description", description);
            return m;
        }
    }

    public record WorkflowRun(String id,
                              String workflowId,
                              String workflowName,
                              String status,
                              String requestedBy,
                              String errorMessage,
                              String startedAt,
                              String completedAt,
                              String outputFileName) {
        /**
         * Status defaults to the empty string so isTerminal always tests a non-null value; every
         * other field is taken from Json.str as is.
         */
        public static WorkflowRun from(Map<String, Object> o) {
            return new WorkflowRun(
                    Json.str(o, "id"),
                    Json.str(o, "workflowId"),
                    Json.str(o, "workflowName"),
                    Json.str(o, "status", ""),
                    Json.str(o, "requestedBy"),
                    Json.str(o, "errorMessage"),
                    Json.str(o, "startedAt"),
                    Json.str(o, "completedAt"),
                    Json.str(o, "outputFileName"));
        }

        /**
         * Matching is exact and case-sensitive, so "completed", "RUNNING" or the empty default are
         * all non-terminal.
         */
        public boolean isTerminal() {
            return TERMINAL_RUN_STATUSES.contains(status);
        }

        /** Mirrors {@link #from}. */
        public Map<String, Object> toMap() {
            Map<String, Object> m = Json.object();
            m.put("id", id);
            m.put("workflowId", workflowId);
            m.put("workflowName", workflowName);
            m.put("status", status);
            m.put("requestedBy", requestedBy);
            m.put("errorMessage", errorMessage);
            m.put("startedAt", startedAt);
            m.put("completedAt", completedAt);
            m.put("outputFileName", outputFileName);
            return m;
        }
    }

    /** Result of a sandbox code run. */
    public record RunCodeResult(String stdout, String stderr, int exitCode, boolean timedOut) {
        /**
         * A missing exitCode becomes -1 and missing streams become empty strings. The long from
         * Json.num is cast to int, so an out-of-range code wraps.
         */
        public static RunCodeResult from(Map<String, Object> o) {
            return new RunCodeResult(
                    Json.str(o, "stdout", ""),
                    Json.str(o, "stderr", ""),
                    (int) Json.num(o, "exitCode", -1L),
                    Json.bool(o, "timedOut", false));
        }
    }

    /** An agent entry as returned by the API. */
    public record AgentSummary(String id, String name, String description, String model) {
        /**
         * No field has a default; each is whatever Json.str yields for its key.
         */
        public static AgentSummary from(Map<String, Object> o) {
            return new AgentSummary(
                    Json.str(o, "id"),
                    Json.str(o, "name"),
                    Json.str(o, "description"),
                    Json.str(o, "model"));
        }

        public Map<String, Object> toMap() {
            Map<String, Object> m = Json.object();
            m.put("id", id);
            m.put("name", name);
            m.put("description", description);
            m.put("model", model);
            return m;
        }
    }

    /**
     * Set.of makes the set immutable. It is read from WorkflowRun.isTerminal, which decides when a
     * run has reached one of the three final states.
     */
    public static final Set<String> TERMINAL_RUN_STATUSES = Set.of("COMPLETED", "FAILED", "CANCELLED");

    /**
     * Editor language id → execution-sandbox language ({@code node},
     * {@code bash} or {@code python}), or {@code null} when the sandbox
     * cannot run it.
     */
    public static String toSandboxLanguage(String languageId) {
        if (languageId == null) return null;
        // Lowercasing with Locale.ROOT makes ids such as "TypeScript" or "Python" match regardless
        // of the default locale. For example, "JavaScriptReact" maps to node, while an unlisted id
        // such as "java" returns null.
        switch (languageId.toLowerCase(Locale.ROOT)) {
            case "javascript":
            case "javascriptreact":
            case "typescript":
            case "typescriptreact":
                return "node";
            case "sh":
            case "bash":
            case "shellscript":
                return "bash";
            case "python":
                return "python";
            default:
                return null;
        }
    }
}
