#!/usr/bin/env python3
"""Stand-in for the remote AlroTia service (the README names it), Python standard library only.

Serves, on one port, the auth base (OAuth 2.0 device grant under
/realms/agentic-ai/protocol/openid-connect) and the API base (/api and its /api/dev/v1 mirror)
that the plug-in calls: agents, streamed chat, workflows, the code sandbox and knowledge search.
Every answer is computed from the request; nothing is canned.

    python3 stubs/alrotia-server/server.py --port 8765 [--api-key KEY] [--host-name alrotia.test]
"""
import argparse
import base64
import hashlib
import hmac
import html
import json
import os
import re
import secrets
import subprocess
import sys
import tempfile
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

OIDC = "/realms/agentic-ai/protocol/openid-connect"
CLIENT_ID = "agentic-ai-ide"
DEVICE_GRANT = "urn:ietf:params:oauth:grant-type:device_code"
ACCESS_SECONDS = 300
DEVICE_SECONDS = 600
INTERVAL = 2
WORKFLOW_SECONDS = 4
SANDBOX_SECONDS = 10
SANDBOX_COMMANDS = {"python": ["python3", "main.py"], "node": ["node", "main.js"], "bash": ["bash", "main.sh"]}
SANDBOX_FILES = {"python": "main.py", "node": "main.js", "bash": "main.sh"}

AGENTS = [
    {"id": "echo", "name": "Echo", "description": "Repeats your message back with a word count.", "model": "stand-in-echo"},
    {"id": "reviewer", "name": "Reviewer", "description": "Lists the lines of your message and counts them.", "model": "stand-in-lines"},
]
WORKFLOWS = [
    {"id": "summarize", "name": "Summarize", "description": "Counts the words and lines of the input."},
    {"id": "uppercase", "name": "Uppercase", "description": "Turns the input into upper case."},
]

SECRET = secrets.token_bytes(32)
LOCK = threading.Lock()
DEVICES = {}     # device_code -> {user_code, expires, interval, last_poll, state, username}
ACCESS = {}      # access token -> {username, expires}
REFRESH = {}     # refresh token -> username
SESSIONS = {}    # session id -> number of turns
RUNS = {}        # run id -> run record plus its input and start time
KNOWLEDGE = []   # chunks: {id, content, source, collectionId, documentId}


def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def issue_tokens(username):
    """A JWT-shaped access token (HMAC-signed) and a fresh refresh token for the user."""
    now = int(time.time())
    header = b64url(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
    payload = b64url(json.dumps({"preferred_username": username, "exp": now + ACCESS_SECONDS,
                                 "iat": now, "jti": uuid.uuid4().hex}).encode())
    signature = b64url(hmac.new(SECRET, f"{header}.{payload}".encode(), hashlib.sha256).digest())
    access = f"{header}.{payload}.{signature}"
    refresh = secrets.token_urlsafe(24)
    ACCESS[access] = {"username": username, "expires": now + ACCESS_SECONDS}
    REFRESH[refresh] = username
    return {"access_token": access, "token_type": "Bearer", "expires_in": ACCESS_SECONDS,
            "refresh_token": refresh, "scope": "openid offline_access"}


def load_knowledge(folder):
    """Each file under knowledge/<collection-id>/ is a document; its paragraphs are the chunks."""
    for collection in sorted(p for p in folder.iterdir() if p.is_dir()):
        for document in sorted(collection.glob("*.txt")):
            document_id = str(uuid.uuid5(uuid.NAMESPACE_URL, document.name))
            for number, paragraph in enumerate(document.read_text(encoding="utf-8").split("\n\n")):
                if paragraph.strip():
                    KNOWLEDGE.append({"id": f"{document_id}:{number}", "content": paragraph.strip(),
                                      "source": document.name, "collectionId": collection.name,
                                      "documentId": document_id})


def search(query, top_k, collection_ids):
    terms = set(re.findall(r"\w+", query.lower()))
    hits = []
    for chunk in KNOWLEDGE:
        if collection_ids and chunk["collectionId"] not in collection_ids:
            continue
        words = set(re.findall(r"\w+", chunk["content"].lower()))
        matched = len(terms & words)
        if matched:
            hits.append(dict(chunk, distance=round(1 - matched / len(terms), 4)))
    hits.sort(key=lambda hit: hit["distance"])
    return hits[:top_k]


def chat_reply(agent_id, message, turn):
    words = len(message.split())
    lines = message.splitlines() or [""]
    if agent_id == "reviewer":
        listed = "\n".join(f"{n}. {line}" for n, line in enumerate(lines, 1))
        return f"Turn {turn}. Your message has {len(lines)} lines:\n{listed}"
    return f"Turn {turn}. You said ({words} words): {message}"


def run_state(run):
    """A run completes WORKFLOW_SECONDS after it starts, or fails at once on empty input."""
    record = {k: v for k, v in run.items() if not k.startswith("_")}
    if not run["_input"].strip():
        record.update(status="FAILED", errorMessage="The workflow input is empty.",
                      completedAt=record["startedAt"])
    elif time.time() - run["_started"] >= WORKFLOW_SECONDS:
        text = run["_input"]
        output = text.upper() if run["workflowId"] == "uppercase" else \
            f"{len(text.split())} words, {len(text.splitlines())} lines"
        record.update(status="COMPLETED", output=output,
                      completedAt=time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(run["_started"] + WORKFLOW_SECONDS)),
                      outputFileName=f"{run['workflowId']}-{run['id']}.txt")
    return record


def run_code(code, language):
    with tempfile.TemporaryDirectory(prefix="alrotia-sandbox-") as folder:
        Path(folder, SANDBOX_FILES[language]).write_text(code, encoding="utf-8")
        try:
            done = subprocess.run(SANDBOX_COMMANDS[language], cwd=folder, capture_output=True,
                                  text=True, timeout=SANDBOX_SECONDS, stdin=subprocess.DEVNULL)
            return {"stdout": done.stdout, "stderr": done.stderr, "exitCode": done.returncode, "timedOut": False}
        except subprocess.TimeoutExpired as e:
            return {"stdout": (e.stdout or b"").decode(errors="replace"), "stderr": (e.stderr or b"").decode(errors="replace"),
                    "exitCode": -1, "timedOut": True}
        except FileNotFoundError:
            return {"stdout": "", "stderr": f"{SANDBOX_COMMANDS[language][0]} is not installed.", "exitCode": 127, "timedOut": False}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    api_key = None
    _raw = None

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.command, fmt % args))

    # ---- plumbing -------------------------------------------------------------------------------

    def body(self):
        """The request body, read once, so an early answer never leaves it in the connection."""
        if self._raw is None:
            length = int(self.headers.get("Content-Length") or 0)
            self._raw = self.rfile.read(length).decode("utf-8") if length else ""
        return self._raw

    def json_body(self):
        try:
            value = json.loads(self.body() or "{}")
            return value if isinstance(value, dict) else {}
        except ValueError:
            return {}

    def send(self, status, payload, content_type="application/json", headers=None):
        data = (json.dumps(payload) if content_type == "application/json" else payload).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def caller(self):
        """('user', name), ('key', None) or (None, None) from the Authorization header."""
        auth = self.headers.get("Authorization", "")
        token = auth[7:] if auth.startswith("Bearer ") else None
        if token and token == self.api_key:
            return "key", None
        with LOCK:
            entry = ACCESS.get(token)
        if entry and entry["expires"] > time.time():
            return "user", entry["username"]
        return None, None

    # ---- routes ---------------------------------------------------------------------------------

    def do_GET(self):
        url = urlparse(self.path)
        self._raw = None
        if url.path == OIDC + "/device":
            return self.device_page(parse_qs(url.query).get("user_code", [""])[0])
        self.api("GET", url.path)

    def do_POST(self):
        url = urlparse(self.path)
        self._raw = None
        self.body()
        if url.path == OIDC + "/auth/device":
            return self.device_start(parse_qs(self.body()))
        if url.path == OIDC + "/token":
            return self.token(parse_qs(self.body()))
        if url.path == OIDC + "/device":
            return self.device_decide(parse_qs(self.body()))
        self.api("POST", url.path)

    def device_start(self, form):
        if form.get("client_id", [""])[0] != CLIENT_ID:
            return self.send(401, {"error": "invalid_client", "error_description": "Unknown client."})
        device_code = secrets.token_urlsafe(24)
        user_code = "-".join(secrets.token_hex(2).upper() for _ in range(2))
        with LOCK:
            DEVICES[device_code] = {"user_code": user_code, "expires": time.time() + DEVICE_SECONDS,
                                    "interval": INTERVAL, "last_poll": 0, "state": "pending", "username": None}
        # The approval page is opened by a browser on this machine, which need not know the
        # host name the plug-in uses.
        base = f"http://localhost:{self.server.server_port}{OIDC}/device"
        print(f"Sign-in waiting: approve code {user_code} at {base}?user_code={user_code}", flush=True)
        self.send(200, {"device_code": device_code, "user_code": user_code, "verification_uri": base,
                        "verification_uri_complete": f"{base}?user_code={user_code}",
                        "interval": INTERVAL, "expires_in": DEVICE_SECONDS})

    def device_page(self, user_code):
        code = html.escape(user_code)
        self.send(200, f"""<!doctype html><html><head><title>AlroTia sign-in</title></head>
<body style="font:15px sans-serif;padding:24px"><h2>Sign in to AlroTia (stand-in)</h2>
<form method="post"><p>Code: <input name="user_code" value="{code}"></p>
<p>User name: <input name="username" value="developer"></p>
<button name="decision" value="approve">Approve</button> <button name="decision" value="deny">Deny</button>
</form></body></html>""", "text/html")

    def device_decide(self, form):
        user_code = form.get("user_code", [""])[0].strip().upper()
        username = form.get("username", ["developer"])[0].strip() or "developer"
        decision = form.get("decision", [""])[0]
        with LOCK:
            device = next((d for d in DEVICES.values() if d["user_code"] == user_code and d["state"] == "pending"), None)
            if device:
                device["state"] = "approved" if decision == "approve" else "denied"
                device["username"] = username
        text = "No sign-in is waiting for that code." if not device else \
            ("Signed in as " + html.escape(username) + ". You can close this page." if decision == "approve"
             else "Sign-in denied.")
        self.send(200 if device else 404, f"<html><body style='font:15px sans-serif;padding:24px'><p>{text}</p></body></html>", "text/html")

    def token(self, form):
        grant = form.get("grant_type", [""])[0]
        if form.get("client_id", [""])[0] != CLIENT_ID:
            return self.send(401, {"error": "invalid_client"})
        if grant == "refresh_token":
            with LOCK:
                username = REFRESH.pop(form.get("refresh_token", [""])[0], None)
                if username is None:
                    return self.send(400, {"error": "invalid_grant", "error_description": "Unknown refresh token."})
                return self.send(200, issue_tokens(username))
        if grant != DEVICE_GRANT:
            return self.send(400, {"error": "unsupported_grant_type"})
        with LOCK:
            device = DEVICES.get(form.get("device_code", [""])[0])
            if device is None:
                return self.send(400, {"error": "invalid_grant"})
            now = time.time()
            if now > device["expires"]:
                return self.send(400, {"error": "expired_token"})
            too_fast = now - device["last_poll"] < device["interval"] - 0.5
            device["last_poll"] = now
            if device["state"] == "denied":
                return self.send(400, {"error": "access_denied"})
            if too_fast:
                return self.send(400, {"error": "slow_down"})
            if device["state"] == "pending":
                return self.send(400, {"error": "authorization_pending"})
            DEVICES.pop(form.get("device_code", [""])[0])
            return self.send(200, issue_tokens(device["username"]))

    def api(self, method, path):
        dev = path.startswith("/api/dev/v1/")
        route = "/api/" + path[len("/api/dev/v1/"):] if dev else path
        kind, username = self.caller()
        # The dev mirror takes only the API key; the canonical surface only a signed-in user's token.
        if kind is None or dev != (kind == "key"):
            return self.send(401, {"error": "Not signed in, or the token has expired."})
        requested_by = username or "api-key"
        parts = route.strip("/").split("/")
        if method == "GET" and route == "/api/agents":
            return self.send(200, AGENTS)
        if method == "GET" and route == "/api/workflows":
            return self.send(200, WORKFLOWS)
        if method == "POST" and len(parts) == 4 and parts[1] == "agents" and parts[3] == "chat":
            return self.chat(parts[2], self.json_body(), dev)
        if method == "POST" and len(parts) == 4 and parts[1] == "workflows" and parts[3] == "run":
            return self.start_run(parts[2], self.json_body(), requested_by)
        if method == "GET" and len(parts) == 5 and parts[1] == "workflows" and parts[3] == "runs":
            with LOCK:
                run = RUNS.get(parts[4])
            if run is None or run["workflowId"] != parts[2]:
                return self.send(404, {"error": "no such run"})
            return self.send(200, run_state(run))
        if method == "POST" and route == "/api/sdlc/sandbox/run-code" and not dev:
            body = self.json_body()
            if body.get("language") not in SANDBOX_COMMANDS:
                return self.send(400, {"error": "language must be python, node or bash"})
            return self.send(200, run_code(str(body.get("code", "")), body["language"]))
        if method == "POST" and route == "/api/knowledge/search" and not dev:
            body = self.json_body()
            top_k = body.get("topK") if isinstance(body.get("topK"), int) else 5
            return self.send(200, search(str(body.get("query", "")), top_k, body.get("collectionIds") or []))
        self.send(404, {"error": "no such endpoint"})

    def chat(self, agent_id, body, dev):
        if not any(a["id"] == agent_id for a in AGENTS):
            return self.send(404, {"error": "no such agent"})
        message = str(body.get("message", ""))
        with LOCK:
            session = body.get("sessionId") if body.get("sessionId") in SESSIONS else str(uuid.uuid4())
            SESSIONS[session] = SESSIONS.get(session, 0) + 1
            turn = SESSIONS[session]
        reply = chat_reply(agent_id, message, turn)
        if dev:
            return self.send(200, {"reply": reply, "sessionId": session})
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream; charset=utf-8")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("X-Session-Id", session)
        self.send_header("Connection", "close")
        self.end_headers()
        self.close_connection = True
        self.wfile.write(b": stream open\n\n")
        for piece in re.findall(r"\S+\s*|\s+", reply):
            data = "".join(f"data: {line}\n" for line in piece.split("\n"))
            self.wfile.write((data + "\n").encode("utf-8"))
            self.wfile.flush()
            time.sleep(0.05)

    def start_run(self, workflow_id, body, requested_by):
        workflow = next((w for w in WORKFLOWS if w["id"] == workflow_id), None)
        if workflow is None:
            return self.send(404, {"error": "no such workflow"})
        run_id = str(uuid.uuid4())
        now = time.time()
        run = {"id": run_id, "workflowId": workflow_id, "workflowName": workflow["name"], "status": "RUNNING",
               "requestedBy": requested_by, "startedAt": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(now)),
               "_input": str(body.get("input", "")), "_started": now}
        with LOCK:
            RUNS[run_id] = run
        record = {k: v for k, v in run.items() if not k.startswith("_")}
        self.send(200, record)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--bind", default="127.0.0.1")
    parser.add_argument("--api-key", default=os.environ.get("ALROTIA_STUB_API_KEY") or "vmcp_" + secrets.token_hex(12))
    parser.add_argument("--host-name", default="alrotia.test")
    args = parser.parse_args()
    Handler.api_key = args.api_key
    load_knowledge(Path(__file__).parent / "knowledge")
    server = ThreadingHTTPServer((args.bind, args.port), Handler)
    base = f"http://{args.host_name}:{args.port}"
    print(f"AlroTia stand-in serving on {args.bind}:{args.port}\n"
          f"  Custom API base:  {base}\n  Custom auth base: {base}\n  API key:          {args.api_key}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
