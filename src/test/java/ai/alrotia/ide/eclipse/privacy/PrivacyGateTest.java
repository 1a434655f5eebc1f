/*
 * Private Mode's dispatch-time check: each hosted command gets the refusal shaped for its route,
 * other commands pass, and only a real change is persisted.
 */
package ai.alrotia.ide.eclipse.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.alrotia.ide.eclipse.json.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PrivacyGateTest {

    @Test
    void hostedCommandsAreRefusedWithTheirRoutesReply() {
        List<Boolean> persisted = new ArrayList<>();
        // The gate starts off, and each value handed to the persister is recorded in the list.
        PrivacyGate gate = new PrivacyGate(false, persisted::add);
        // The first set(true) is a change and returns true. The repeat returns false and is not
        // persisted, so the list holds one value.
        assertTrue(gate.set(true));
        assertFalse(gate.set(true));
        assertEquals(List.of(true), persisted);

        // Each hosted route gets its own refusal shape. Chat gets chat.error, search gets ok
        // false, sdlc.run gets reason "unavailable", and workflow.run gets workflow.error.
        Map<String, Object> chat = gate.check(Json.parseObject("{\"type\":\"chat.send\",\"reqId\":\"1\"}")).reply();
        assertEquals("chat.error", chat.get("type"));
        Map<String, Object> search = gate.check(Json.parseObject("{\"type\":\"knowledge.search\",\"reqId\":\"2\"}")).reply();
        assertEquals(Boolean.FALSE, search.get("ok"));
        assertEquals("unavailable", gate.check(Json.parseObject("{\"type\":\"sdlc.run\",\"reqId\":\"3\"}")).reply().get("reason"));
        assertEquals("workflow.error", gate.check(Json.parseObject("{\"type\":\"workflow.run\",\"reqId\":\"4\"}")).reply().get("type"));
        // A local UI command passes, while chat.send stays blocked even without a reqId.
        assertFalse(gate.check(Json.parseObject("{\"type\":\"ui.copy\"}")).blocked());
        assertTrue(gate.check(Json.parseObject("{\"type\":\"chat.send\"}")).blocked());
    }
}
