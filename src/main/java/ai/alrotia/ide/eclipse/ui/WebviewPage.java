/*
 * Builds the HTML and JavaScript strings the chat view loads. assemble replaces script-src tags
 * and stylesheet link tags with inline blocks whose text comes from a caller-supplied resolver. It
 * then inserts caller-supplied head scripts right after the first bare head tag. transportShim and
 * edgeSeedScript produce those head scripts: one defines window.cefQuery so that requests go to a
 * host function, and the other writes settings into localStorage or an in-memory substitute.
 * deliverScript builds the JavaScript the host evaluates to push one message into the page; all
 * members are static and hold no state.
 */
package ai.alrotia.ide.eclipse.ui;

import ai.alrotia.ide.eclipse.json.Json;

import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String-level assembly of the chat bundle for hosting inside an SWT {@link
 * org.eclipse.swt.browser.Browser}: local scripts and stylesheets are inlined so the
 * page is one dependency-free document, and the host shims are injected at the start
 * of {@code <head>} so they run before the bundle.
 */
public final class WebviewPage {

    /** {@code <script ...src="x">...</script>} tags, with any attributes before/after src. */
    private static final Pattern SCRIPT_SRC = Pattern.compile(
            "<script([^>]*)\\bsrc=[\"']([^\"']+)[\"']([^>]*)>\\s*</script>");

    /** {@code <link ...>} tags. */
    private static final Pattern LINK_TAG = Pattern.compile("<link\\b[^>]*>");

    /**
     * Captures the first quoted href value inside a single link tag; single and double quotes both
     * match.
     */
    private static final Pattern HREF = Pattern.compile("\\bhref=[\"']([^\"']+)[\"']");

    /**
     * Searched within the combined attributes of a script tag to decide whether it stays a module
     * after inlining.
     */
    private static final Pattern MODULE_TYPE = Pattern.compile("\\btype=[\"']module[\"']");

    /** Error page shown when the bundle itself is missing. */
    public static final String MISSING_BUNDLE_HTML = "<html><body style=\"font:13px "
            + "sans-serif;padding:16px\"><h3>AlroTia chat UI not bundled</h3><p>This "
            + "build of the plugin carries no webview bundle. Build it with <code>cd "
            + "clients/shared &amp;&amp; npm install &amp;&amp; npm run build:webview"
            + "</code> and rebuild the plugin.</p></body></html>";

    private WebviewPage() {}

    /**
     * Inline every {@code <script src>} and stylesheet {@code <link>} from the bundle
     * and inject {@code headScripts} first inside {@code <head>}.
     *
     * @param indexHtml the bundle's index page
     * @param assets resolves a bundle-relative path to its text, or null when missing
     * @param headScripts shims to prepend ahead of everything
     */
    public static String assemble(String indexHtml, Function<String, String> assets,
            String headScripts) {
        // Scripts are inlined before stylesheets, and the head scripts are inserted last, after
        // both inlining passes have run.
        String out = inlineScripts(indexHtml, assets);
        out = inlineStylesheets(out, assets);
        // Prepend ahead of the bundle: <head> when present, else the front of the document.
        int head = out.indexOf("<head>");
        // Only a literal head tag without attributes is found. For "<html><head><title>" the
        // scripts go between head and title, while "<head lang=en>" is missed and the scripts go
        // before html.
        if (head >= 0) {
            return out.substring(0, head + "<head>".length()) + headScripts
                    + out.substring(head + "<head>".length());
        }
        return headScripts + out;
    }

    private static String inlineScripts(String html, Function<String, String> assets) {
        Matcher m = SCRIPT_SRC.matcher(html);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            // The attributes on both sides of src are joined, so type="module" is detected whether
            // it comes before or after src.
            String attrs = m.group(1) + m.group(3);
            String source = assets.apply(normalise(m.group(2)));
            String replacement;
            // A path the resolver cannot supply drops the whole tag rather than leaving an
            // external reference.
            if (source == null) {
                replacement = "";
            } else {
                // Keep module scripts as modules once inlined.
                String tag = MODULE_TYPE.matcher(attrs).find()
                        ? "<script type=\"module\">" : "<script>";
                replacement = tag + "\n" + source + "\n</script>";
            }
            // quoteReplacement keeps dollar signs and backslashes in the inlined source from being
            // read as group references.
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String inlineStylesheets(String html, Function<String, String> assets) {
        Matcher m = LINK_TAG.matcher(html);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String tag = m.group();
            String replacement = tag;
            // The test looks at the whole tag text, such as rel="stylesheet"; other link tags are
            // kept unchanged, and so is a stylesheet tag with no href.
            if (tag.contains("stylesheet")) {
                Matcher href = HREF.matcher(tag);
                if (href.find()) {
                    String source = assets.apply(normalise(href.group(1)));
                    replacement = source == null
                            ? "" : "<style>\n" + source + "\n</style>";
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Strip any leading dots and slashes so the path is bundle-relative. */
    public static String normalise(String path) {
        // Examples: "./assets/a.js" becomes "assets/a.js", "../x.css" becomes "x.css" and "/a/b"
        // becomes "a/b"; an input of only dots and slashes becomes empty.
        int i = 0;
        while (i < path.length() && (path.charAt(i) == '.' || path.charAt(i) == '/')) {
            i++;
        }
        return path.substring(i);
    }

    /**
     * The page-side transport shim, injected before the bundle loads.
     *
     * <ul>
     *   <li>Installs {@code window.cefQuery}, forwarding each string request to the
     *       host function named {@code hostFunction}.</li>
     *   <li>Buffers posts while that host function does not exist yet, and polls
     *       every 25 ms to drain them once it appears.</li>
     * </ul>
     */
    public static String transportShim(String hostFunction) {
        // The host function is looked up on every call, not captured, so it can be defined after
        // the shim runs. Non-string requests are dropped. While the host is missing, requests
        // queue in order and one 25 ms interval drains them; the interval is cleared once the host
        // appears. Errors thrown by the host are swallowed.
        return "<script>(function () {\n"
                + "  var queue = [];\n"
                + "  var timer = null;\n"
                + "  function host() { return window." + hostFunction + "; }\n"
                + "  function drain() {\n"
                + "    if (typeof host() !== 'function') { return; }\n"
                + "    if (timer) { clearInterval(timer); timer = null; }\n"
                + "    var pending = queue.splice(0, queue.length);\n"
                + "    for (var i = 0; i < pending.length; i++) {\n"
                + "      try { host()(pending[i]); } catch (postError) {}\n"
                + "    }\n"
                + "  }\n"
                + "  window.cefQuery = function (args) {\n"
                + "    var request = args && args.request;\n"
                + "    if (typeof request !== 'string') { return; }\n"
                + "    if (typeof host() === 'function') {\n"
                + "      try { host()(request); } catch (postError) {}\n"
                + "      return;\n"
                + "    }\n"
                + "    queue.push(request);\n"
                + "    if (!timer) { timer = setInterval(drain, 25); }\n"
                + "  };\n"
                + "})();</script>";
    }

    /**
     * Seeds the webview's edge settings (API base, backend, model override and the
     * local server URL and model) into {@code localStorage}. When a probe write to
     * {@code localStorage} fails, an in-memory Storage shim is installed under
     * {@code localStorage}'s name and receives the same keys.
     */
    public static String edgeSeedScript(String apiBase, String localBaseUrl, String localModel) {
        Map<String, Object> values = Json.object();
        values.put("edge.apiBase", apiBase);
        // The backend and model override are fixed values; only the API base and the local URL and
        // model come from the arguments.
        values.put("edge.backend", "ollama");
        values.put("edge.modelOverride", "hosted");
        values.put("edge.ollamaBaseUrl", localBaseUrl);
        values.put("edge.ollamaModel", localModel);
        // A probe set and remove detects a localStorage that throws. The fallback offers getItem,
        // setItem, removeItem, clear, key and length. If replacing window.localStorage fails, the
        // seed still goes into the in-memory object, and a failing write during seeding stops the
        // loop silently.
        return "<script>(function () {\n"
                + "  var seed = " + Json.write(values) + ";\n"
                + "  var store = null;\n"
                + "  try {\n"
                + "    window.localStorage.setItem('alrotia.probe', '1');\n"
                + "    window.localStorage.removeItem('alrotia.probe');\n"
                + "    store = window.localStorage;\n"
                + "  } catch (storageError) { store = null; }\n"
                + "  if (!store) {\n"
                + "    var mem = {};\n"
                + "    store = {\n"
                + "      getItem: function (k) { return Object.prototype.hasOwnProperty.call(mem, k) ? mem[k] : null; },\n"
                + "      setItem: function (k, v) { mem[k] = String(v); },\n"
                + "      removeItem: function (k) { delete mem[k]; },\n"
                + "      clear: function () { mem = {}; },\n"
                + "      key: function (i) { return Object.keys(mem)[i] || null; }\n"
                + "    };\n"
                + "    try { Object.defineProperty(store, 'length', { get: function () { return Object.keys(mem).length; } }); } catch (lengthError) {}\n"
                + "    try { Object.defineProperty(window, 'localStorage', { value: store, configurable: true }); } catch (defineError) {}\n"
                + "  }\n"
                + "  try {\n"
                + "    for (var k in seed) {\n"
                + "      if (Object.prototype.hasOwnProperty.call(seed, k)) { store.setItem(k, seed[k]); }\n"
                + "    }\n"
                + "  } catch (seedError) {}\n"
                + "})();</script>";
    }

    /**
     * The script SWT evaluates to hand one message to the page's
     * {@code window.__alrotiaDeliver}, if defined.
     */
    public static String deliverScript(Map<String, Object> message) {
        // A JS string literal whose content is the JSON-encoded message, so no message
        // content can break the call.
        String literal = Json.write(Json.write(message));
        // Encoding twice yields a JS string literal holding JSON text, so __alrotiaDeliver
        // receives a string to parse rather than an object. The && guard makes the script do
        // nothing until the page defines that function.
        return "window.__alrotiaDeliver && window.__alrotiaDeliver(" + literal + ");";
    }
}
