/*
 * The script the host evaluates to deliver a message: evaluated by node, it must hand the page
 * the same message, whatever characters it holds. The page's own script, run by node over a
 * minimal document, must post a chat.send the bridge answers even with no agent to choose, must
 * turn knowledge search off once the user signs out, must link a URL whole, and must send an editor
 * selection to the model the user has chosen.
 */
package ai.alrotia.ide.eclipse.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.alrotia.ide.eclipse.json.Json;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebviewPageTest {

    @Test
    void deliverScriptRoundTripsAwkwardTextThroughJavaScript(@TempDir Path dir) throws Exception {
        Map<String, Object> message = Json.object();
        message.put("type", "chat.chunk");
        message.put("delta", "say \"hi\"\\ now\n</script><b>\u2028\u2029 caf\u00e9 \ud83d\ude00\t\u0001");
        message.put("username", null);
        message.put("hits", List.of(1L, 2.5, true));
        String script = WebviewPage.deliverScript(message);
        assertFalse(script.contains("</script"));

        Path js = dir.resolve("deliver.js");
        Files.writeString(js, "var window = { __alrotiaDeliver: function (text) { process.stdout.write(text); } };\n"
                + script + "\n", StandardCharsets.UTF_8);
        Process node = new ProcessBuilder("node", js.toString()).redirectErrorStream(true).start();
        String out = new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, node.waitFor());
        assertEquals(message, Json.parseObject(out));
    }

    @Test
    void assembledPageRunsTheShimsBeforeThePageScript() throws Exception {
        String html = Files.readString(Path.of("webview/index.html"));
        String head = WebviewPage.transportShim(WebviewBridge.HOST_FUNCTION)
                + WebviewPage.edgeSeedScript("https://api.example", "http://127.0.0.1:9", "m");
        String page = WebviewPage.assemble(html, path -> null, head);
        int shim = page.indexOf("window.cefQuery = function");
        int seed = page.indexOf("\"edge.ollamaBaseUrl\":\"http://127.0.0.1:9\"");
        int deliver = page.indexOf("window.__alrotiaDeliver = function");
        assertTrue(shim > page.indexOf("<head>") && seed > shim && deliver > seed);
        assertTrue(page.contains("toHost({ type: 'ready' })"));
    }

    @Test
    void sendWithNoAgentListedStillReachesTheBridgesReply(@TempDir Path dir) throws Exception {
        Map<String, Object> result = runPage(dir,
                "window.__alrotiaDeliver(JSON.stringify({ type: 'init', auth: { signedIn: false }, agents: [] }));",
                "document.getElementById('composer').value = 'are you there';",
                "elements.send.onclick();",
                "var send = posted.filter(function (m) { return m.type === 'chat.send'; })[0];",
                "window.__alrotiaDeliver(JSON.stringify({ type: 'chat.error', reqId: send.reqId,"
                        + " message: 'Sign in to use a hosted agent.' }));",
                "process.stdout.write(JSON.stringify({ send: send, reply: elements.log.lastChild,"
                        + " stop: elements.stop.disabled }));");
        Map<?, ?> send = (Map<?, ?>) result.get("send");
        // WebviewBridge.handleChatSend drops a chat.send whose agentId is null, with no reply.
        assertNotNull(send.get("agentId"));
        assertEquals("are you there", send.get("message"));
        assertEquals("Sign in to use a hosted agent.", ((Map<?, ?>) result.get("reply")).get("textContent"));
        assertEquals(true, result.get("stop"));
    }

    @Test
    void signingOutTurnsKnowledgeSearchOff(@TempDir Path dir) throws Exception {
        // handleKnowledgeSearch answers "signed-out" to anyone without a full sign-in.
        Map<String, Object> result = runPage(dir,
                "window.__alrotiaDeliver(JSON.stringify({ type: 'init', auth: { signedIn: true, mode: 'jwt' },"
                        + " agents: [], capabilities: { knowledge: true } }));",
                "window.__alrotiaDeliver(JSON.stringify({ type: 'auth.changed',"
                        + " auth: { signedIn: false, username: null, mode: null } }));",
                "process.stdout.write(JSON.stringify({ search: elements.search.disabled }));");
        assertEquals(true, result.get("search"));
    }

    @Test
    void urlWithAPortIsOneLinkBesideFileLines(@TempDir Path dir) throws Exception {
        Map<String, Object> result = runPage(dir,
                "document.getElementById('composer').value = 'where';",
                "elements.send.onclick();",
                "var id = posted.pop().reqId;",
                "window.__alrotiaDeliver(JSON.stringify({ type: 'chat.chunk', reqId: id,"
                        + " delta: 'http://alrotia.test:8765/help calc.py:2-4' }));",
                "window.__alrotiaDeliver(JSON.stringify({ type: 'chat.done', reqId: id }));",
                "process.stdout.write(JSON.stringify(elements.log.lastChild.lastChild));");
        assertEquals("<a href=\"#\" data-url=\"http://alrotia.test:8765/help\">http://alrotia.test:8765/help</a>"
                + " <a href=\"#\" data-path=\"calc.py\" data-start=\"2\" data-end=\"4\">calc.py:2-4</a>",
                result.get("innerHTML"));
    }

    @Test
    void selectionGoesToTheChosenOnDeviceModel(@TempDir Path dir) throws Exception {
        Map<String, Object> result = runPage(dir,
                "var fetched = [];",
                "globalThis.fetch = function (url) { fetched.push(url); return new Promise(function () {}); };",
                "window.__alrotiaDeliver(JSON.stringify({ type: 'init',"
                        + " edgeSettings: { 'edge.ollamaBaseUrl': 'http://127.0.0.1:9' } }));",
                "document.getElementById('backend').value = 'local';",
                "window.__alrotiaDeliver(JSON.stringify({ type: 'selection.context', text: 'Fix x = 1' }));",
                "process.stdout.write(JSON.stringify({ url: fetched.pop(),"
                        + " hosted: posted.some(function (m) { return m.type === 'chat.send'; }) }));");
        assertEquals(false, result.get("hosted"));
        assertEquals("http://127.0.0.1:9/v1/chat/completions", result.get("url"));
    }

    /** Runs the page's own script under node over a minimal document, then the given steps. */
    private static Map<String, Object> runPage(Path dir, String... steps) throws Exception {
        String html = Files.readString(Path.of("webview/index.html"));
        String script = html.substring(html.indexOf("<script>") + 8, html.indexOf("</script>"));
        Path js = dir.resolve("page.js");
        Files.writeString(js, String.join("\n",
                "var posted = [], elements = {};",
                "function element() { return { value: '', style: {}, dataset: {},"
                        + " appendChild: function (c) { this.lastChild = c; }, addEventListener: function () {} }; }",
                "var document = { body: {}, createElement: element, querySelectorAll: function () { return []; },",
                "  getElementById: function (id) { return elements[id] || (elements[id] = element()); } };",
                "var window = { cefQuery: function (q) { posted.push(JSON.parse(q.request)); } };",
                script, String.join("\n", steps)), StandardCharsets.UTF_8);
        Process node = new ProcessBuilder("node", js.toString()).redirectErrorStream(true).start();
        String out = new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, node.waitFor(), out);
        return Json.parseObject(out);
    }
}
