package ai.alrotia.ide.eclipse.privacy;

import ai.alrotia.ide.eclipse.json.Json;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Privacy Mode: when on, hosted platform features - chat, knowledge search, the code
 * sandbox, workflow runs - are refused with a reply shaped for the blocked route.
 */
public final class PrivacyGate {

    /** The inbound commands Privacy Mode refuses. */
    public static final List<String> BLOCKED_TYPES =
            List.of("chat.send", "knowledge.search", "sdlc.run", "workflow.run");

    /** The view's mode note. */
    public static final String VIEW_NOTICE =
            "Private Mode: no prompt, code, attachment or search query leaves this machine. "
                    + "Hosted chat, knowledge search, the code sandbox and workflow runs are "
                    + "blocked.";

    // The refusal texts.
    static final String CHAT_BLOCKED =
            "Private Mode is on - hosted chat is blocked, so this message was not sent. "
                    + "Chat in Eclipse runs on the hosted service; turn Private Mode off to "
                    + "send it.";
    static final String KNOWLEDGE_BLOCKED =
            "Private Mode is on - knowledge search is blocked, so the query was not sent.";
    static final String SANDBOX_BLOCKED =
            "Private Mode is on - the code sandbox runs on the platform, so the code was not "
                    + "sent to it.";
    static final String WORKFLOW_BLOCKED =
            "Private Mode is on - workflows run on the platform, so nothing was sent.";

    private final AtomicBoolean on;
    private final Consumer<Boolean> persist;

    /**
     * @param initial the initial mode
     * @param persist invoked only on a state change, with the new mode; may be null
     */
    public PrivacyGate(boolean initial, Consumer<Boolean> persist) {
        this.on = new AtomicBoolean(initial);
        this.persist = persist;
    }

    public boolean isPrivate() {
        return on.get();
    }

    /**
     * Applies a mode change with an atomic swap. A non-boolean value is ignored.
     *
     * @return true when the mode changed; false for an idempotent set or an invalid value
     */
    public boolean set(Object requested) {
        if (!(requested instanceof Boolean next)) {
            return false;
        }
        boolean previous = on.getAndSet(next);
        boolean changed = previous ^ next;

        if (changed && persist != null) {
            persist.accept(next);
        }
        return changed;
    }

    /** The {@code privacy.state} message with the current mode; {@code enforced} is
     *  always true. */
    public Map<String, Object> stateMessage() {
        Map<String, Object> message = Json.object();
        message.put("type", "privacy.state");
        message.put("private", on.get());
        message.put("enforced", Boolean.TRUE);
        return message;
    }

    /** Whether {@code type} is one of the commands Privacy Mode blocks. */
    public static boolean isHostedType(String type) {
        return type != null && BLOCKED_TYPES.contains(type);
    }

    /**
     * The dispatch-time check. Mode off, or a non-hosted type, passes straight through;
     * otherwise a refusal is built for the message's own request id, shaped by the
     * blocked route:
     *
     * <ul>
     *   <li>{@code chat.send} -> {@code chat.error}</li>
     *   <li>{@code knowledge.search} -> {@code knowledge.result} {ok:false}</li>
     *   <li>{@code sdlc.run} -> {@code sdlc.run.result} {ok:false, reason:'unavailable'}</li>
     *   <li>{@code workflow.run} -> {@code workflow.error}</li>
     * </ul>
     *
     * @return the verdict; blocked with a null reply when the message has no reqId
     */
    public Decision check(Map<String, Object> message) {
        String type = Json.str(message, "type");
        if (!on.get() || !isHostedType(type)) {
            return Decision.ALLOW;
        }
        String reqId = Json.str(message, "reqId");
        if (reqId == null) {
            return new Decision(true, null);   // blocked, but no one is waiting on a reply
        }
        Map<String, Object> reply = Json.object();
        switch (type) {
            case "knowledge.search" -> {
                reply.put("type", "knowledge.result");
                reply.put("reqId", reqId);
                reply.put("ok", Boolean.FALSE);
                reply.put("reason", KNOWLEDGE_BLOCKED);
            }
            case "sdlc.run" -> {
                reply.put("type", "sdlc.run.result");
                reply.put("reqId", reqId);
                reply.put("ok", Boolean.FALSE);
                reply.put("reason", "unavailable");
                reply.put("detail", SANDBOX_BLOCKED);
            }
            case "chat.send" -> {
                reply.put("type", "chat.error");
                reply.put("reqId", reqId);
                reply.put("message", CHAT_BLOCKED);
            }
            default -> {
                // workflow.run
                reply.put("type", "workflow.error");
                reply.put("reqId", reqId);
                reply.put("message", WORKFLOW_BLOCKED);
            }
        }
        return new Decision(true, reply);
    }

    /** {@link #check}'s verdict. {@code reply} is the refusal to publish; null when the
     *  command is allowed or has no reqId to answer. */
    public record Decision(boolean blocked, Map<String, Object> reply) {
        static final Decision ALLOW = new Decision(false, null);
    }
}
